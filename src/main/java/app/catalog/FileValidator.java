/*
 * Wraps a path as either a Storage Access Framework DocumentFile or a java.io.File, chooses once
 * in the constructor, and forwards each operation to whichever one was chosen. For
 * external-storage paths it tries a tree URI first and then a single-document URI, and uses File
 * only when neither gives a DocumentFile. Document entries are turned back into path strings
 * through StoragePaths, so list, listFiles and getAbsolutePath2 return paths that can be passed
 * back to the constructor. Each method returns false, 0, "" or null when neither backing is set.
 */
package app.catalog;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;

import app.remote.StoragePaths;
import app.remote.ViewUtils;

public class FileValidator {
    public Context context;
    public File file;
    public DocumentFile documentFile;
    /**
     * Holds whichever URI produced documentFile. isDirectory, mkdirs and toPath2 read it.
     */
    public Uri documentUri;
    /**
     * Set in the constructor to match whether documentFile was found. isSymlink reads it.
     */
    public boolean useDocument = false;
    /**
     * Becomes false only when the single-document fallback is used. mkdirs reads it to decide
     * whether to decode the path.
     */
    public boolean treeMode = true;

    public static boolean isDocumentSupported() {
        return true;
    }

    /**
     * Worked case: for an external path with a usable tree URI, documentFile comes from
     * fromTreeUri. If that yields null, the single URI is tried and treeMode turns false. If both
     * fail, or the path is not external, file is set and documentFile stays null.
     */
    public FileValidator(Context context, String path) {
        this.context = context;
        Uri treeUri = null;
        Uri fileUri = null;
        if (isDocumentSupported() && StoragePaths.isExternalPath(path)) {
            treeUri = SafFileUtils.getDocumentUri(context, path, true);
            documentUri = treeUri;
            if (treeUri != null) {
                documentFile = DocumentFile.fromTreeUri(context, treeUri);
            }
            if (documentFile == null) {
                fileUri = SafFileUtils.getDocumentUri(context, path, false);
                documentUri = fileUri;
                if (fileUri != null) {
                    documentFile = DocumentFile.fromSingleUri(context, fileUri);
                    treeMode = false;
                }
            }
        }
        if (documentFile != null) {
            useDocument = true;
        } else {
			useDocument = false;
            file = new File(path);
        }
    }
    
    public FileValidator(Context context, String path, String filename) {
        this(context, ViewUtils.joinPath(path, filename));
    }
    
    /**
     * The parent's absolute path is used, so a document-backed parent contributes its media path,
     * not a URI.
     */
    public FileValidator(Context context, FileValidator path, String filename) {
        this(context, ViewUtils.joinPath(path.getAbsolutePath2(), filename));
    }

	public boolean delete() {
        if (documentFile != null)
            return documentFile.delete();
        else if (file != null)
            return file.delete();
        else
            return false;
	}

	public boolean exists() {
        if (documentFile != null)
            return documentFile.exists();
        else if (file != null)
            return file.exists();
        else
            return false;
	}

	public String getAbsolutePath2() {
        if (documentFile != null) {
            // Converts the document URI back to a path through StoragePaths, so this result can
            // seed a new FileValidator.
            return StoragePaths.getMediaRwPath(context, documentFile.getUri());
        } else if (file != null)
            return file.getAbsolutePath();
        else
            return "";
	}

	public String getName() {
        if (documentFile != null)
            return documentFile.getName();
        else if (file != null)
            return file.getName();
        else
            return "";
	}

	public String getPath() {
        if (documentFile != null)
            return getAbsolutePath2();
        else if (file != null)
            return file.getPath();
        else
            return "";
	}

	/**
	 * For documents this queries the document ID at documentUri, rebuilds a document URI under the
	 * tree root parsed from the path, and asks that DocumentFile. A null cursor, an empty cursor
	 * or any exception gives false.
	 */
	public boolean isDirectory() {
        if (isDocumentSupported()) {
            if (documentFile != null) {
                try {
                    Uri treeUri = documentUri;
                    if (treeUri == null)
                        return false;
                    try (Cursor c = context.getContentResolver().query(treeUri,
                            new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null)) {
                        if (c == null)
                            return false;
                        if (!c.moveToFirst())
                            return false;
                        String treePath = StoragePaths.uriToMediaRwPath(context, treeUri);
                        Uri treeRoot = SafFileUtils.parseTreeUri(context, treePath);
                        String docId = c.getString(0);
                        Uri resolvedDocUri = DocumentsContract.buildDocumentUriUsingTree(treeRoot, docId);
                        // Tree-style URIs open with fromTreeUri; other URIs open as single
                        // documents.
                        DocumentFile f = DocumentFile.isDocumentUri(context, resolvedDocUri)
                                ? DocumentFile.fromTreeUri(context, resolvedDocUri)
                                : DocumentFile.fromSingleUri(context, resolvedDocUri);
                        return f != null && f.isDirectory();
                    }
                } catch (Exception e) {
                    return false;
                }
            } else if (file != null)
                return file.isDirectory();
            else
                return false;
        } else {
            if (file != null)
                return file.isDirectory();
            else
                return false;
        }
	}

	/**
	 * For documents this is the negation of isDirectory, so a failed directory query counts as a
	 * file.
	 */
	public boolean isFile() {
        if (documentFile != null)
            return !isDirectory();
        else if (file != null)
            return file.isFile();
        else
            return false;
	}

	public long lastModified() {
        if (documentFile != null)
            return documentFile.lastModified();
        else if (file != null)
            return file.lastModified();
        else
            return 0;
	}

	public long length() {
        if (documentFile != null)
            return documentFile.length();
        else if (file != null)
            return file.length();
        else
            return 0;
	}

	public String[] list() {
        if (documentFile != null) {
            DocumentFile[] docs = documentFile.listFiles();
            if (docs == null)
                return null;
            // For documents each entry is a full path from StoragePaths, while the File branch
            // gives bare names.
            String[] names = new String[docs.length];
            for (int i = 0; i < docs.length; i++)
                names[i] = StoragePaths.getMediaRwPath(context, docs[i].getUri());
            return names;
        } else if (file != null)
            return file.list();
        else
            return null;
	}

	public FileValidator[] listFiles() {
        if (documentFile != null) {
            DocumentFile[] docs = documentFile.listFiles();
            if (docs == null)
                return null;
            FileValidator[] files = new FileValidator[docs.length];
            for (int i = 0; i < docs.length; i++)
                files[i] = new FileValidator(context, StoragePaths.getMediaRwPath(context, docs[i].getUri()));
            return files;
        } else if (file != null) {
            File[] files2 = file.listFiles();
            if (files2 == null)
                return null;
            FileValidator[] files = new FileValidator[files2.length];
            for (int i = 0; i < files2.length; i++)
                files[i] = new FileValidator(context, files2[i].getAbsolutePath());
            return files;
        } else
            return null;
	}

	/**
	 * In document mode the URI is turned back into a path and split into a volume root and a
	 * relative path. Each missing segment is then created under the root. An empty root or path
	 * gives false. Otherwise the method returns true once the loop ends, whether or not each
	 * createDirectory succeeded.
	 */
	public boolean mkdirs() {
        if (documentFile != null) {
            String decoded = StoragePaths.uriToMediaRwPath(context, documentUri);
            if (treeMode) {
                decoded = ViewUtils.normalizePath(ViewUtils.decodePath(decoded));
            }
            String root = StoragePaths.getVolumePrefix(context, decoded);
            String path = ViewUtils.normalizePath(StoragePaths.removeVolumePrefix(context, decoded));
            if (root == null || root.isEmpty() || path == null || path.isEmpty())
                return false;
            // Splitting "/a/b" gives "", "a", "b"; empty elements are skipped.
            String[] paths = path.split("/");
            // create each missing segment below the volume root, one level at a time
            for (String p : paths) {
                // Empty segments are skipped, so "a//b" creates "a" and then "b".
                if (p.isEmpty() || p.equals("/"))
                    continue;
                // The parent is resolved again on every pass because the DocumentFile returned by
                // createDirectory is not kept. If resolution fails, the loop stops.
                DocumentFile f = SafFileUtils.resolveDocumentFile(context, root, false);
                if (f == null)
                    break;
                try {
                    f.createDirectory(p);
                } catch (Exception e) {
                }
                // Worked case: with root R and path "/a/b", "a" is created in R, root becomes R/a,
                // and then "b" is created there.
                root = ViewUtils.joinPath(root, p);
            }
            return true;
        } else if (file != null) { 
            // The result comes from isDirectory, so a folder that already exists gives true even
            // though mkdir and mkdirs return false for it.
            file.mkdir();
            file.mkdirs();
            return file.isDirectory();
        } else
            return false;
	}

	public boolean renameTo(FileValidator dest) {
        if (documentFile != null) {
            // Only the last name component of dest is used, so a document is renamed inside its
            // current folder.
            String name = ViewUtils.toFileName(ViewUtils.normalizePath(dest.getAbsolutePath2()));
            return documentFile.renameTo(name);
        } else if (file != null)
            return file.renameTo(dest.file);
        else
            return false;
	}

	public boolean setLastModified(long modifiedTime) {
        if (documentFile != null) {
            // Documents have no way here to set the time, so this branch returns false.
            return false;
        } else if (file != null)
            return file.setLastModified(modifiedTime);
        else
            return false;
	}

	/**
	 * For documents this tries to set the DOS read-only attribute on the mapped path on API 26 and
	 * above, ignores any failure, and returns false whatever happens.
	 */
	public boolean setWritable(boolean writable) {
        if (documentFile != null) {
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    Files.getFileAttributeView(toPath2(), DosFileAttributeView.class).setReadOnly(!writable);
                }
            } catch (Exception e) {
            }
            return false;
        } else if (file != null)
            return file.setWritable(writable);
        else
            return false;
	}

	/**
	 * Returns null below API 26 and for a document with no documentUri. For documents the Path is
	 * built from the media path and not from the URI.
	 */
	public Path toPath2() {
        if (Build.VERSION.SDK_INT >= 26) {
            if (documentFile != null) {
                if (documentUri != null) {
                    String absPath = getAbsolutePath2();
                    return new File(absPath).toPath();
                }
            } else if (file != null)
                return file.toPath();
        }
        return null;
	}

	public boolean isValid() {
		return exists();
	}

	public long getSize() {
		return length();
	}

	public long size() {
		return length();
	}

	public FileValidator[] listChildren() {
		return listFiles();
	}

	/** True for a symbolic link; only file-backed entries can be links. */
	public boolean isSymlink() {
		try {
			Path path = toPath2();
			// The useDocument test makes document-backed entries always report false.
			return path != null && useDocument == false && java.nio.file.Files.isSymbolicLink(path);
		} catch (Exception e) {
			return false;
		}
	}


    /** The number of entries in this folder; 0 for a file or a folder that cannot be listed. */
    public int getCount() {
        // Counts what list returns, so for documents this is the number of child paths, and null
        // gives 0.
        String[] names = list();
        return names == null ? 0 : names.length;
    }
}
