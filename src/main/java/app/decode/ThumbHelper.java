/*
 * Builds, finds, writes and deletes cached JPEG thumbnails for book entries, and picks a
 * representative file inside a folder to draw a thumbnail from. Entry strings go through
 * BookEntry.parse, and buildThumbnailPath hashes the first segment into a file name under the
 * directory CachePaths gives for StorageType.ICON; the isTree flag keys the name on the parent
 * folder instead. Bitmaps pass through scaleThumbnail, which clamps aspect ratio and size, and
 * writeThumbnail then stores them as JPEG. Folder scans split by storage kind:
 * collectFolderEntries walks java.io.File directories, collectTreeEntries walks Storage Access
 * Framework trees, and both rank candidates by a type prefix plus a sort key. The static maxDepth
 * and maxDirs fields bound both scans for every caller.
 */
package app.decode;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.alvario.easyview.MyApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import androidx.documentfile.provider.DocumentFile;
import app.compat.BitmapOptionsHelper;
import app.cache.CachePaths;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;
import app.remote.SortKeyUtils;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

/**
 * Declared abstract and holding only static members, so it is used through the class name and
 * never instantiated.
 */
public abstract class ThumbHelper {

  // recursion limits for folder scans
  public static int maxDepth;
  /**
   * Both limits are public static ints that start at 0, so until a caller sets them every
   * subdirectory is skipped: depth becomes 1, which is already greater than a maxDepth of 0.
   */
  public static int maxDirs;

  // 썸네일 경로를 찾아 캐시에 저장
  public static void cacheThumbnail(Context context, String filePath, Bitmap thumb) {
    if (thumb == null) return;
    try {
      // Only paths that StoragePaths.isNonSystemPath accepts get a cached thumbnail; for the rest
      // the method returns without writing.
      if (!StoragePaths.isNonSystemPath(context, filePath)) return;
      BookEntry entry = BookEntry.parse(filePath);
      if (entry == null) return;
      String outPath = ThumbHelper.thumbnailPath(context, entry.getFirstSegment(), false);
      // Returns before scaling when SafFileUtils.isRecent accepts the target, which avoids
      // decoding and compressing again for a cache file already in place.
      if (SafFileUtils.isRecent(context, outPath)) return;
      Bitmap scaled = scaleThumbnail(context, thumb, false);
      if (scaled == null) return;

      // writeThumbnail runs scaleThumbnail a second time; for an already scaled bitmap whose ratio
      // is within 1:2..2:1 and whose shorter side is at most 729 pixels, that call hands back the
      // same bitmap.
      boolean ok = writeThumbnail(context, outPath, scaled, false);
      // The touch runs only after a successful write, so a failed write leaves the target's
      // timestamp alone.
      if (ok) SafFileUtils.touchFile(context, outPath);
    } catch (Exception ignored) {
    }
  }

  // 썸네일 경로를 찾아 캐시에 저장
  public static void cacheThumbnailForFile(Context context, BookEntry entry, Bitmap thumb) {
    if (entry == null) return;
    if (thumb == null) return;
    try {
      if (!StoragePaths.isNonSystemFile(context, entry)) return;
      String outPath = ThumbHelper.thumbnailPath(context, entry.getFirstSegment(), true);
      if (SafFileUtils.isRecent(context, outPath)) return;
      Bitmap scaled = scaleThumbnail(context, thumb, false);
      if (scaled == null) return;

      boolean ok = writeThumbnail(context, outPath, scaled, true);
      if (ok) SafFileUtils.touchFile(context, outPath);
    } catch (Exception ignored) {
    }
  }

  // 썸네일 경로를 찾아 캐시에 저장
  public static void cacheThumbnailByPath(Context context, String thumbPath, Bitmap thumb) {
    if (thumb == null) return;
    try {
      // A null result from BookEntry.parse is not checked here; cacheThumbnailForFile returns at
      // its own null check.
      cacheThumbnailForFile(context, BookEntry.parse(thumbPath), thumb);
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns the path of the best-ranked ebook or image directly in a local folder or, through
   * recursion, in its subfolders; an empty string means nothing was found or an exception
   * occurred. Paths that StoragePaths.isExternalPath accepts are left to collectTreeEntries and
   * give "" here.
   */
  public static String collectFolderEntries(Context context, int depth, String path) {
    try {
      String rootPath = StoragePaths.resolveAbsolute(context, path);
      if (StoragePaths.isExternalPath(rootPath)) return "";

      BookEntry root = BookEntry.parse(rootPath);
      if (root == null) return "";

      String resolved = root.getFirstSegment();
      File rootDir = new File(resolved);
      // A missing path or a plain file yields "", so only a real directory is listed.
      if (!rootDir.exists() || !rootDir.isDirectory()) return "";

      File[] files = rootDir.listFiles();
      if (files == null) return "";

      String ext = AppPaths.getEbookPattern();
      KeyValueStore prioritized = new KeyValueStore();
      TextBuilder left = new TextBuilder();
      TextBuilder right = new TextBuilder();
      TextBuilder sign = new TextBuilder();

      int dirCount = 0;
      int duplicatedFileName = 0;

      // Candidate order follows File.listFiles, which gives no particular order, so the sort key
      // below is what ranks entries.
      for (File item : files) {
        if (item == null) continue;
        boolean isFile = item.isFile();
        // Names starting with a dot are skipped for files and directories alike.
        if (item.getName().startsWith(".")) continue;

        String entry;
        String baseEntry;

        if (!isFile) {
          ++dirCount;
          depth++;
          // Each subdirectory raises both dirCount and depth before the check; once either limit
          // is passed, that subdirectory is skipped but the loop goes on to the remaining items.
          if (depth > maxDepth || dirCount > maxDirs) continue;
          String p = collectFolderEntries(context, depth, item.getAbsolutePath());
          entry = p;
          // For a subdirectory, the entry is the path the recursive call picked, and its file name
          // (after trailing separators are trimmed) is what gets typed and sorted.
          baseEntry = ViewUtils.getFileName(ViewUtils.trimTrailingSeparators(p));
        } else {
          if (!ViewUtils.matchesPattern(item.getName(), ext)) continue;
          entry = item.getAbsolutePath();
          baseEntry = item.getName();
        }

        if (entry == null || entry.isEmpty()) continue;

        // Counts every non-empty candidate, even one whose type is then disabled, so at most 100
        // candidates are considered: the 101st breaks the loop before it is stored.
        duplicatedFileName++;
        FileType type = resolveFileType(baseEntry);
        if (type == FileType.NONE) continue;

        if (duplicatedFileName > 100) break;

        // Images get the prefix "0?" and all other enabled types get "9?"; since '0' comes before
        // '9', images rank ahead of other types in any lexical key order.
        String prefix = (type == FileType.IMAGE ? "0?" : "9?");

        String key = SortKeyUtils.buildSortKey(baseEntry, -1, true, left, right, sign).toLowerCase();
        // Entries whose prefixed, lowercased sort keys are equal share a store key, and the later
        // putString call writes over the earlier entry.
        prioritized.putString(prefix + key, entry);

        if (prioritized.size() > 100) break;
      }

      if (prioritized.isEmpty()) return "";
      // The result is the value at index 0 of the store, so ranking depends on the order
      // KeyValueStore keeps its keys in.
      return prioritized.valueAt(0);

    } catch (Exception ignored) {
      return "";
    }
  }

  public static String listFolderEntries(Context context, String path) {
    return collectFolderEntries(context, 0, path);
  }

  // 디렉토리 접근용 (SAF): SortKeyUtils으로 정렬된 첫 파일 경로 반환
  public static String collectTreeEntries(Context context, int depth, String path) {
    try {
      String resolved = StoragePaths.resolveAbsolute(context, path);
      if (!StoragePaths.isExternalPath(resolved)) return "";

      BookEntry root = BookEntry.parse(resolved);
      if (root == null) return "";

      String rootPath = root.getFirstSegment();
      String ext = AppPaths.getEbookPattern();

      String resolvedPath = StoragePaths.toContentUri(context, rootPath, false);
      // An empty content URI from StoragePaths.toContentUri stops the scan before any URI is
      // parsed.
      if (resolvedPath.isEmpty()) return "";

      Uri treeUri = Uri.parse(resolvedPath);
      if (treeUri == null) return "";

      // shared by the cursor pass and the listing pass below
      int dirCount = 0;

      Uri docTreeUri = SafFileUtils.parseTreeUri(context, resolvedPath);
      if (docTreeUri != null) {
        Uri childUri = SafFileUtils.listChildDocuments(context, resolved, false);
        if (childUri != null) {
          ContentResolver resolver = context.getContentResolver();
          String[] projection = {"document_id"};
          // Only the document_id column is read, and each id is turned into a document URI under
          // the same tree before its name and kind are looked up.
          try (Cursor cursor = resolver.query(childUri, projection, null, null, null)) {

            int duplicatedFileName = 0;

            // Both grants run before the cursor is read, whether or not the query returned rows.
            SafFileUtils.grantUriPermission(context, treeUri);

            SafFileUtils.grantUriPermission(context, childUri);

            // When the cursor pass finds a candidate, it returns here. Otherwise control falls
            // through to the DocumentFile listing below, which may rescan the same children.
            if (cursor != null && cursor.moveToFirst()) {

              KeyValueStore prioritized = new KeyValueStore();
              TextBuilder left = new TextBuilder();
              TextBuilder right = new TextBuilder();
              TextBuilder sign = new TextBuilder();

              // Inside this do-while, continue jumps to the cursor.moveToNext() condition, so a
              // skipped row still advances the cursor rather than looping on it.
              do {

                String docId = cursor.getString(0);
                Uri itemUri = DocumentsContract.buildDocumentUriUsingTree(docTreeUri, docId);
                DocumentFile doc;
                // Document URIs are opened as single documents and anything else as a tree, so
                // that both URI forms produce a DocumentFile.
                if (DocumentFile.isDocumentUri(context, itemUri)) {
                  doc = DocumentFile.fromSingleUri(context, itemUri);
                } else {
                  doc = DocumentFile.fromTreeUri(context, itemUri);
                }

                if (doc == null) continue;
                if (doc.getName() == null) continue;
                if (doc.getName().startsWith(".")) continue;

                boolean isFile = doc.isFile();

                String entry;
                String baseEntry;

                if (!isFile) {
                  ++dirCount;
                  depth++;
                  if (depth > maxDepth) continue;
                  if (dirCount > maxDirs) continue;
                  // Recurses on the media path StoragePaths.getMediaRwPath gives for the child, so
                  // the nested call resolves it again from a path rather than from the URI.
                  String p = collectTreeEntries(context, depth,
                      StoragePaths.getMediaRwPath(context, doc.getUri()));
                  entry = p;
                  baseEntry = ViewUtils.getFileName(ViewUtils.trimTrailingSeparators(p));
                } else {
                  if (!ViewUtils.matchesPattern(doc.getName(), ext)) continue;
                  entry = StoragePaths.getMediaRwPath(context, doc.getUri());
                  baseEntry = doc.getName();
                }

                if (entry != null && !entry.isEmpty()) {

                  duplicatedFileName++;
                  FileType type = resolveFileType(baseEntry);
                  if (type != FileType.NONE) {

                    // Same limit of 100 counted candidates as the local scan; break leaves the
                    // do-while, and whatever was collected so far is returned below.
                    if (duplicatedFileName > 100) break;

                    String prefix = (type == FileType.IMAGE ? "0?" : "9?");

                    String key = SortKeyUtils.buildSortKey(baseEntry, -1, true, left, right, sign).toLowerCase();
                    prioritized.putString(prefix + key, entry);

                    if (prioritized.size() > 100) break;
                  }
                }

              } while (cursor.moveToNext());

              // An empty store falls through to the listing pass instead of returning "", so a
              // folder the cursor could not read gets a second try.
              if (!prioritized.isEmpty()) return prioritized.valueAt(0);

            }

          } catch (Exception e) {
          }

        }
      }

      DocumentFile treeDoc = DocumentFile.fromTreeUri(context, treeUri);
      if (treeDoc == null) return "";

      DocumentFile[] files = treeDoc.listFiles();
      // An empty first listing triggers a chain of other URIs for the same folder; each one that
      // yields a DocumentFile replaces files, so the last successful listing is the one scanned.
      if (files.length == 0) {

        ContentResolver resolver = context.getContentResolver();

        // Asks for the alternate content-URI form by passing true instead of false.
        resolvedPath = StoragePaths.toContentUri(context, rootPath, true);
        Uri altTreeUri = Uri.parse(resolvedPath);
        SafFileUtils.grantUriPermission(context, altTreeUri);
        treeDoc = DocumentFile.fromTreeUri(context, altTreeUri);
        if (treeDoc != null) {
          files = treeDoc.listFiles();
        }

        // A mapping stored in MyApp.settings for this URI takes over when it is non-empty; without
        // one, the alternate URI from above is used again.
        String redirectedUriString = MyApp.settings.getMappedTreeUri(context, resolvedPath);
        if (redirectedUriString != null && !redirectedUriString.isEmpty()) {
          resolvedPath = redirectedUriString;
        }

        altTreeUri = Uri.parse(resolvedPath);
        SafFileUtils.grantUriPermission(context, altTreeUri);
        treeDoc = DocumentFile.fromTreeUri(context, altTreeUri);
        if (treeDoc != null) {
          files = treeDoc.listFiles();
        }

        // DocumentsContract.getTreeDocumentId throws when altTreeUri is not a tree URI, and the
        // outer catch then turns the whole scan into "".
        Uri redirectedUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
            DocumentsContract.getTreeDocumentId(altTreeUri));
        SafFileUtils.grantUriPermission(context, redirectedUri);
        treeDoc = DocumentFile.fromTreeUri(context, redirectedUri);
        if (treeDoc != null) {
          files = treeDoc.listFiles();
        }

        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,
            DocumentsContract.getTreeDocumentId(altTreeUri));
        SafFileUtils.grantUriPermission(context, childrenUri);
        treeDoc = DocumentFile.fromTreeUri(context, childrenUri);
        if (treeDoc != null) {
          files = treeDoc.listFiles();
        }

        // grant and persist read/write access to the tree and document uris
        try {
          context.grantUriPermission(context.getPackageName(), treeUri,
              Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {
        }
        try {
          resolver.takePersistableUriPermission(treeUri,
              Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {
        }

        try {
          context.grantUriPermission(context.getPackageName(), redirectedUri,
              Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {
        }
        try {
          resolver.takePersistableUriPermission(redirectedUri,
              Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {
        }

        // Lists the last tree document once more after the permission calls, which may now succeed
        // where the earlier listing returned nothing.
        if (treeDoc != null) {
          files = treeDoc.listFiles();
        }
      }

      // Starts a fresh candidate count and store for this pass, while dirCount carries on from the
      // cursor pass, so directories already counted there count against maxDirs here too.
      int duplicatedFileName = 0;

      KeyValueStore prioritized = new KeyValueStore();
      TextBuilder left = new TextBuilder();
      TextBuilder right = new TextBuilder();
      TextBuilder sign = new TextBuilder();

      // Same filtering, recursion, ranking and limits as the cursor pass, applied to the
      // DocumentFile array.
      for (DocumentFile doc : files) {
        if (doc == null) continue;
        if (doc.getName() == null) continue;
        if (doc.getName().startsWith(".")) continue;

        boolean isFile = doc.isFile();

        String entry;
        String baseEntry;

        if (!isFile) {
          ++dirCount;
          depth++;
          if (depth > maxDepth) continue;
          if (dirCount > maxDirs) continue;
          String p = collectTreeEntries(context, depth, StoragePaths.getMediaRwPath(context, doc.getUri()));
          entry = p;
          baseEntry = ViewUtils.getFileName(ViewUtils.trimTrailingSeparators(p));
        } else {
          if (!ViewUtils.matchesPattern(doc.getName(), ext)) continue;
          entry = StoragePaths.getMediaRwPath(context, doc.getUri());
          baseEntry = doc.getName();
        }

        if (entry == null || entry.isEmpty()) continue;

        duplicatedFileName++;
        FileType type = resolveFileType(baseEntry);
        if (type == FileType.NONE) continue;

        if (duplicatedFileName > 100) break;

        String prefix = (type == FileType.IMAGE ? "0?" : "9?");
        String key = SortKeyUtils.buildSortKey(baseEntry, -1, true, left, right, sign).toLowerCase();

        prioritized.putString(prefix + key, entry);
        if (prioritized.size() > 100) break;
      }

      if (prioritized.isEmpty()) return "";
      return prioritized.valueAt(0);

    } catch (Exception ignored) {
      return "";
    }
  }

  public static String listTreeEntries(Context context, String path) {
    return collectTreeEntries(context, 0, path);
  }


  /**
   * 썸네일 비트맵 처리: crops to at most 1:2 or 2:1 and halves the size until the shorter side is at most 729 pixels.
   */
  public static Bitmap scaleThumbnail(Context context, Bitmap src, boolean rejectSquare) {
    if (src == null) return null;
    try {
      int w = src.getWidth();
      int h = src.getHeight();
      if (w <= 2 || h <= 2) return null;
      Bitmap.Config cfg = src.getConfig();
      Bitmap converted = src;

      // Height over width: 3000/1000 gives 3.0 and takes the tall branch, and 1600x1200 gives 0.75
      // and takes neither crop.
      float ratio = (float) h / (float) w;
      if (ratio > 2) {
        // Crop to 1:2 from the top
        converted = Bitmap.createBitmap(w, w * 2, cfg);
        Canvas cvs = new Canvas(converted);
        cvs.drawBitmap(src, 0, 0, null);
      } else if (ratio < 0.5f) {
        // Crop to 2:1 from the left
        converted = Bitmap.createBitmap(h * 2, h, cfg);
        Canvas cvs = new Canvas(converted);
        cvs.drawBitmap(src, 0, 0, null);
      } else if (rejectSquare) {
        // ratio already within 1:2..2:1
        return null;
      }

      int dw2 = converted.getWidth();
      int dh2 = converted.getHeight();
      if (dw2 <= 0) dw2 = 1;
      if (dh2 <= 0) dh2 = 1;

      // target size
      int label = (dw2 > dh2 ? dh2 : dw2);
      int unit = 1;
      while (label > 729) {
        label /= 2;
        dw2 /= 2;
        dh2 /= 2;
        unit *= 2;
      }
      // Resizes only when at least one halving happened; otherwise the bitmap from above, possibly
      // src itself, is returned as is.
      if (unit > 1) {
        converted = ThumbnailUtil.resizeBitmapFiltered(context, converted, dw2, dh2, false);
      }
      return converted;
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Decodes a reduced bitmap from filePath: for images, first a cropped region and then a full
   * downsampled decode; for any type, BitmapLoader.decodeDefault when those gave nothing. Returns
   * null when FileValidator rejects the path or every attempt fails.
   */
  public static Bitmap loadThumbnail(Context context, String filePath) {
    try {
      FileType _type_ = FileType.typeOfName(filePath);
      FileValidator _validator_ = new FileValidator(context, filePath);
      if (!_validator_.isValid()) return null;

      Bitmap thumb = null;
      if (_type_ == FileType.IMAGE) {
        Point sz = ThumbnailUtil.getImageSize(context, filePath);
        // No size from ThumbnailUtil.getImageSize means the image header could not be read, so no
        // decode is tried.
        if (sz == null)
          return null;
        final BitmapFactory.Options _options = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          BitmapOptionsHelper.applyConfig(_options, BitmapConfigHelper.defaultConfig());
        }
        int wh = sz.x;
        int ht = sz.y;
        int _scale_ = 1;
        // For the region decode, the scale doubles only while both sides stay over 576 by 768;
        // 3000x2000 goes to 2 (1500x1000) and stops at 4, where 500 is not above 768.
        while (sz.x / _scale_ > 576 && sz.y / _scale_ > 768) {
          _scale_ *= 2;
          wh /= 2;
          ht /= 2;
        }
        _options.outWidth = wh;
        _options.outHeight = ht;
        _options.inJustDecodeBounds = false;
        _options.inSampleSize = _scale_;
        ThumbnailUtil.Orientation ori = ThumbnailUtil.getOrientation(sz);
        if (ori != ThumbnailUtil.Orientation.NONE) {
          try (InputStream streamz = new FileInputStream(filePath);
               BufferedInputStream bufs = new BufferedInputStream(streamz)) {
            // Uses the one-argument newInstance on Android S and later and the two-argument form
            // before that.
            BitmapRegionDecoder decoder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? BitmapRegionDecoder.newInstance(bufs) : BitmapRegionDecoder.newInstance(bufs, false);
            Rect rect;
            // The region matches the crop scaleThumbnail would make: the top sz.x by 2*sz.x block
            // for VERT, otherwise the left 2*sz.y by sz.y block.
            if (ori == ThumbnailUtil.Orientation.VERT) {
              rect = new Rect(0, 0, sz.x, sz.x * 2);
            } else {
              rect = new Rect(0, 0, sz.y * 2, sz.y);
            }
            thumb = decoder.decodeRegion(rect, _options);
          } catch (Exception ignored) {
          }
        }
        if (thumb == null) {
          _scale_ = 1;
          wh = sz.x;
          ht = sz.y;
          // This loop doubles while either side is over its limit, so the same 3000x2000 image
          // reaches 8 (375x250) instead of 4.
          while (sz.x / _scale_ > 576 || sz.y / _scale_ > 768) {
            _scale_ *= 2;
            wh /= 2;
            ht /= 2;
          }
          _options.outWidth = wh;
          _options.outHeight = ht;
          _options.inJustDecodeBounds = false;
          _options.inSampleSize = _scale_;
          try (InputStream is = SafFileUtils.openInputStream2(context, filePath);
               BufferedInputStream streamy = new BufferedInputStream(is, 163840)) {
            thumb = BitmapFactory.decodeStream(streamy, null, _options);
          } catch (Exception ignored) {
          }
        }
      }

      if (thumb == null) {
        // Every type, images included, ends up here when no bitmap was decoded above.
        thumb = BitmapLoader.decodeDefault(context, filePath, true, 0);
      }
      if (thumb == null) return null;
      return thumb;
    } catch (Exception _ee_) {
      return null;
    }
  }

  /**
   * Maps a name to its viewable type, then returns NONE when the thumbnail setting for that type
   * is off; types other than ZIP, EPUB, PDF and IMAGE share the otherEnabled flag.
   */
  public static FileType resolveFileType(String filePath) {
    try {

      FileType type = FileType.typeOfViewable(filePath);
      // Arrow cases do not fall through, so each type checks only its own flag and then reaches
      // the return below.
      switch (type) {
        case ZIP -> {
          if (!MyApp.settings.thumbnailSettings().zipEnabled) {
            return FileType.NONE;
          }
        }
        case EPUB -> {
          if (!MyApp.settings.thumbnailSettings().epubEnabled) {
            return FileType.NONE;
          }
        }
        case PDF -> {
          if (!MyApp.settings.thumbnailSettings().pdfEnabled) {
            return FileType.NONE;
          }
        }
        case IMAGE -> {
          if (!MyApp.settings.thumbnailSettings().imageEnabled) {
            return FileType.NONE;
          }
        }
        default -> {
          if (!MyApp.settings.thumbnailSettings().otherEnabled) {
            return FileType.NONE;
          }
        }
      }
      return type;
    } catch (Exception ignored) {
      // Any exception, including from reading the settings, makes the name count as having no
      // thumbnail.
      return FileType.NONE;
    }
  }

  /**
   * Unlike cacheThumbnail there is no recency check, but writeThumbnail still runs with
   * replaceExisting false, so an existing valid file is only touched and false is returned.
   */
  public static boolean saveThumbnail(Context context, String filePath, Bitmap thumb) {
    try {
      if (!StoragePaths.isNonSystemPath(context, filePath)) return false;
      if (thumb == null) return false;
      BookEntry entry = BookEntry.parse(filePath);
      if (entry == null) return false;
      String cachePath = ThumbHelper.thumbnailPath(context, entry.getFirstSegment(), false);
      boolean ok = ThumbHelper.writeThumbnail(context, cachePath, thumb, false);
      if (ok) SafFileUtils.touchFile(context, cachePath);
      return ok;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Decodes sourcePath, which must match the image pattern, and stores the result under the
   * thumbnail name for entryPath, so one image can serve as another entry's thumbnail.
   */
  public static boolean saveThumbnailFromSource(Context context, String entryPath, String sourcePath) {
    try {
      if (!StoragePaths.isNonSystemPath(context, entryPath)) return false;
      if (!ViewUtils.matchesPattern(sourcePath, AppPaths.getImagePattern())) return false;
      Bitmap thumb = loadThumbnail(context, sourcePath);
      if (thumb == null) return false;
      return saveThumbnail(context, entryPath, thumb);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Removes both names derived from the entry, the parent-folder one (isTree true) and the file
   * one, since either may have been written.
   */
  public static void deleteThumbnails(Context context, String filePath) {
    try {
      BookEntry entry = BookEntry.parse(filePath);
      if (entry == null) return;

      String firstSegment = entry.getFirstSegment();
      String folderThumb = ThumbHelper.thumbnailPath(context, firstSegment, true);
      String fileThumb = ThumbHelper.thumbnailPath(context, firstSegment, false);

      // Delete both thumbnails
      SafFileUtils.deleteFile(context, folderThumb);
      SafFileUtils.deleteFile(context, fileThumb);
    } catch (Exception ignored) {
    }
  }

  /**
   * Local folders are scanned with listFolderEntries; external ones are tried as SAF trees first
   * and fall back to the file scan when the tree scan finds nothing.
   */
  public static String findFirstEntry(Context context, String path) {
    try {
      BookEntry entry = BookEntry.parse(path);
      if (entry == null) return "";
      String p = StoragePaths.resolveAbsolute(context, entry.getFirstSegment());
      if (StoragePaths.isExternalPath(p)) {
        String ret = listTreeEntries(context, p);
        if (ret.isEmpty()) return listFolderEntries(context, p);
        return ret;
      }
      return listFolderEntries(context, p);
    } catch (Exception ignored) {
    }
    return "";
  }

  /**
   * Returns the cache path only when SafFileUtils.isRecentWithin accepts it with a zero window;
   * otherwise, or on any exception, returns "".
   */
  public static String findThumbnail(Context context, String filePath, boolean isTree) {
    try {
      String thumb = thumbnailPath(context, filePath, isTree);
      if (!SafFileUtils.isRecentWithin(context, thumb, 0L)) return "";
      return thumb;
    } catch (Exception ignored) {
    }
    return "";
  }

  /**
   * Unlike thumbnailPath, the folder key here comes straight from the caller's entryName rather
   * than from the entry's parent path.
   */
  public static String folderThumbnailPath(Context context, String entryPath, String entryName) {
    try {
      return buildThumbnailPath(context, entryPath, entryName, ".jpg");
    } catch (Exception ignored) {
    }
    return "";
  }

  public static String findFolderThumbnail(Context context, String entryPath, String entryName) {
    try {
      String thumb = ThumbHelper.folderThumbnailPath(context, entryPath, entryName);
      if (!SafFileUtils.isRecentWithin(context, thumb, 0L)) return "";
      return thumb;
    } catch (Exception ignored) {
    }
    return "";
  }

  public static boolean hasThumbnail(Context context, String filePath, boolean isTree) {
    try {
      String p = ThumbHelper.thumbnailPath(context, filePath, isTree);
      return SafFileUtils.isRecentWithin(context, p, 0L);
    } catch (Exception ignored) {
    }
    return false;
  }

  public static String thumbnailPath(Context context, String entryPath, boolean isTree) {
    try {
      return thumbnailPathWithExtension(context, entryPath, isTree, ".jpg");
    } catch (Exception ignored) {
    }
    return "";
  }

  /**
   * Names the file from a hash of the lowercased first segment, "<hash>.ez.thumb<ext>", unless
   * entryName is non-empty, in which case only the hash of the lowercased, trimmed entryName
   * counts: "<hash>.ez.thumb_folder<ext>". Lowercasing first makes paths that differ only in
   * letter case map to the same file.
   */
  public static String buildThumbnailPath(Context context, String entryPath, String entryName, String ext) {
    try {
      BookEntry entry = BookEntry.parse(entryPath);
      if (entry == null) return "";
      String rootPath = entry.getFirstSegment().toLowerCase();
      rootPath = rootPath.toLowerCase();
      entryName = entryName.toLowerCase();
      String cacheRoot = CachePaths.getTypeDirPath(context, StorageType.ICON, false);
      String fileName = ViewUtils.hashKey(rootPath) + ".ez.thumb" + ext;
      if (!entryName.isEmpty()) {
        entryName = ViewUtils.trimTrailingSeparators(entryName);
        String hashedEntry = ViewUtils.hashKey(entryName);
        fileName = hashedEntry + ".ez.thumb_folder" + ext;
      }
      String fullPath = ViewUtils.joinPath(cacheRoot, fileName);
      // The joined path is then passed through CachePaths.getCachedPath, and its result is what
      // callers read and write.
      fullPath = CachePaths.getCachedPath(context, fullPath);
      return fullPath;
    } catch (Exception ignored) {
    }
    return "";
  }

  public static String thumbnailPathWithExtension(Context context, String entryPath, boolean isTree, String customExt) {
    try {
      BookEntry entry = BookEntry.parse(entryPath);
      if (entry == null) return "";
      String rootPath = entry.getFirstSegment();
      // With isTree, the key is the parent path of the entry's first segment, with trailing
      // separators trimmed before and after, so every entry in one folder maps to the same folder
      // thumbnail.
      String entryName = isTree ? ViewUtils.trimTrailingSeparators(ViewUtils.getParentPath(ViewUtils.trimTrailingSeparators(rootPath))) : "";
      return buildThumbnailPath(context, entryPath, entryName, customExt);
    } catch (Exception ignored) {
    }
    return "";
  }

  /**
   * Returns true only after the JPEG has been compressed into the stream. With replaceExisting
   * false, a path that FileValidator accepts is touched and false is returned, so callers cannot
   * tell that case from a failed write.
   */
  public static boolean writeThumbnail(Context context, String path, Bitmap bitmap, boolean replaceExisting) {
    try {
      if (bitmap == null) return false;
      boolean result = false;
      try {
        if (!replaceExisting) {
          FileValidator validator = new FileValidator(context, path);
          if (validator.isValid()) {
            SafFileUtils.touchFile(context, path);
            return false;
          }
        }
        // Falls back to the bitmap as given when scaling returns null.
        Bitmap scaled = scaleThumbnail(context, bitmap, false);
        if (scaled != null) bitmap = scaled;
        try (OutputStream stream = SafFileUtils.openOutputStream2(context, path);
             BufferedOutputStream bos = new BufferedOutputStream(stream)) {
          if (stream == null)
            return false;
          // JPEG quality comes from the percent in CacheConfig.thumbFromDefault(true).
          int quality = CacheConfig.thumbFromDefault(true).getPercent();
          bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
          try {
            // A failed flush is ignored, and result is still set to true below.
            bos.flush();
          } catch (Exception ignored2) {
          }
        }
        result = true;
      } catch (OutOfMemoryError | FileNotFoundException ignored1) {
      }
      return result;
    } catch (Exception ignored) {
    }
    return false;
  }

}
