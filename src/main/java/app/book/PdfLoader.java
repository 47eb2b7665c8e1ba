/*
 * Turns a PDF into page nodes, renders single pages to cache files, and reads page labels and
 * outline bookmarks. The rendering entry points go through openDocument, which keeps one
 * PdfDecoder in the node's settings and reuses it while its page count and source still match, so
 * repeated calls don't reopen the file. loadPages creates one child per page named by its
 * zero-based index, openPage renders a clamped page index with the shared decoder, and
 * readBookmarks parses the file separately with PDFBox to fill the node's two caches. A page child
 * is mapped back to its PDF node through findPdfSource, which steps up one level.
 */
package app.book;

import app.catalog.CacheManager;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.decode.CacheConfig;
import app.decode.PdfDecoder;
import app.pdf.PdfDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import app.layout.Direction;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.alvario.easyview.R;
import app.prefs.PairList;
import app.remote.ViewUtils;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class PdfLoader extends BaseHandler {

      /**
       * Returns true when the decoder is open on the path with at least one page; every failure
       * path except an unavailable decoder resets the node's caches.
       */
      private static boolean openDocument(Context context, BookItem node, String physicalPathOrNull) {
          if (!PdfDecoder.isAvailable()) {
              return false;
          }

                  try {
              String path = physicalPathOrNull;
            if (path == null || path.isEmpty()) {
                        node.resetCaches();
            	return false;
            }

            node.getSettings().setFileType(FileType.PDF);

	    // Reuse requires a positive stored page count equal to the decoder's own count, the same
	    // source, and a passing recency check with a zero timeout; otherwise both caches are
	    // cleared and the decoder is reopened.
	    if (node.getSettings().getDecoder() != null && node.getSettings().pageCount > 0 && node.getSettings().pageCount == node.getSettings().getDecoder().getPageCount2()) {
              	if (node.getSettings().getDecoder().isSameSource(path) && SafFileUtils.isRecentWithin(context, path, 0)) {
              	    return true;
              	}
	    }

            node.normalCache.clear();
            node.reverseCache.clear();

            // An existing decoder is kept and reopened on the new path rather than replaced.
            if (node.getSettings().getDecoder() == null) {
                node.getSettings().setDecoder(new PdfDecoder());
            }

            if (!node.getSettings().getDecoder().open(context, path)) {
                node.resetCaches();
                return false;
            }

            // The stored page count is what loadPages and openPage read afterwards and what the
            // reuse check compares on the next call.
            node.getSettings().pageCount = node.getSettings().getDecoder().getPageCount2();

            if (node.getSettings().pageCount <= 0) {
                        node.resetCaches();
                        return false;
            }

            } catch (Exception e) {
                      String msg = e.getMessage();
                      if (msg == null)
                          msg = "";

                      // Only messages containing these fragments reach the status text; any other
                      // exception fails silently, and a null message becomes empty so it matches
                      // none.
                      if (msg.contains("ncorrect") || msg.contains("corrupted") || msg.contains("format")) {
                            BookController.statusText = msg;
                      }

                      node.resetCaches();
              return false;
            }

            return true;
        }
        
        /**
     * Adds the outline bookmarks to the list, walking the outline tree recursively.
     */
  private static void addBookmarks(Context context, PairList pageNames, int level, long parentPage,
                                      PdfDocument doc, PDOutlineNode outline) {
        if (outline == null)
            return;

        try {
            PDOutlineItem item = outline.getFirstChild();
            if (item == null)
                return;

            // Items in this loop are labelled with level, and their own children with subLevel,
            // one deeper.
            int subLevel = level + 1;
            // Keeps the previous page index when a destination can't be resolved.
            long docPageIndex = parentPage;
            while (item != null) {
                try {
                    // If finding or indexing the destination throws, docPageIndex keeps the
                    // previous sibling's value, or parentPage for the first item.
                    PDPage dest = item.findDestinationPage(doc.document);
                    docPageIndex = doc.document.getPages().indexOf(dest);
                } catch (Exception e) {
                }

                String title = item.getTitle();
                int pageValue = 99;
                // The title is prefixed with EpubLoader.formatSuffix for this level, with 99 as
                // its second argument for every entry.
                String displayName = EpubLoader.formatSuffix(level, pageValue) + title;
                // Keys are zero-based page indices as text, e.g. a bookmark on the third page is
                // stored under "2".
                String pageKey = String.valueOf(docPageIndex);

                pageNames.put(pageKey, displayName);

                // This item's page index is passed down as parentPage, so a child whose
                // destination can't be resolved inherits it.
                addBookmarks(context, pageNames, subLevel, docPageIndex, doc, item);
                item = item.getNextSibling();
            }
        } catch (Exception ignored) {
        }
    }       

  /**
   * Returns an empty string when no source node is found.
   */
  public static String getPath(Context context, BookItem c) {
          BookItem parent = findPdfSource(context, c);
          if (parent == null)
              return "";
  
          return BookItem.getDisplayPath(context, parent);
  }


  /**
   * Steps up at most one level: a node whose name isn't a PDF is treated as a page child and its
   * parent is returned, which may be null.
   */
  public static BookItem findPdfSource(Context context, BookItem node) {
          if (node == null)
              return null;

          BookItem p = node;
          if (FileType.typeOfArchive(p.getName()) != FileType.PDF)
              p = p.getParentNode();
          
          return p;
  }

          public static boolean loadPages(Context context, BookItem c) {
                    if (c == null)
                        return false;

                    // Direction is set on the node passed in, even when the rest of the work is
                    // done on its parent.
                    c.direction = Direction.HORZ;

                    // Fast-fail if the PDF decoder isn't available.
                    if (!PdfDecoder.isAvailable()) {
                        return false;
                    }

		      BookItem parent = c;
                      try {
		      // Same one-level step up as findPdfSource.
		      if (FileType.typeOfArchive(parent.getName()) != FileType.PDF)
		          parent = parent.getParentNode();
		      
		      if (parent == null)
                          return false;

		      String actualPath = BookItem.getDisplayPath(context, parent);
                      // The document is opened before the children check, so the decoder and page
                      // count are refreshed even when pages are already listed.
                      if (!openDocument(context, parent, actualPath)) {
                          return false;
                      }

		                    // Existing children are kept as they are, so page nodes are built only
		                    // once per document node.
		                    if (!parent.getChildren().isEmpty())
		                        return true;
		                        
		                    if (parent.getSettings().pageCount > 0) {
		                        List<String> names = new ArrayList<String>();
		                                    // Page names are zero-based, e.g. a page count of 3
		                                    // gives "0", "1", "2".
		                                    for (int i = 0; i < parent.getSettings().pageCount; i++)
		                                        names.add(String.valueOf(i));
		                        
		                        List<BookItem> children = parent.getChildren();
		                    	    
		                        	try {
		                            for (String name : names) {
		                              BookItem node = new BookItem(parent);
		                              node.open(context, name, false);
		                              node.parent = parent;
		                              // All page nodes share the document node's settings and
		                              // therefore its single decoder.
		                              node.settings = parent.settings;
		                              children.add(node);
		                            }
		                        } catch (Exception ignored) {
		                        }
		                      // Runs over every child, including those added before an exception
		                      // stopped the loop, and points each at this document node.
		                      for (BookItem sub : children) {
		                        if (sub != null && sub.parent != parent)
		                              	  sub.parent = parent;
		                      }
		                    }
                    
                          return true;
                    } catch (Exception e) {
		                          // If the exception came before the step up, parent is still the
		                          // node passed in, so that node's caches are reset.
		                          parent.resetCaches();
		                    return false;
		                  }
	 }
	 
	  public static boolean readBookmarks(Context context, BookItem c) {
	          if (c == null)
	              return false;

	          try {
	              // Accepts either the document node or one of its page children.
	              BookItem parent = findPdfSource(context, c);
	              if (parent == null) {
	                  c.resetCaches();
	                  return false;
	              }

	              // Caches are reset before reading, so a failure further down leaves them reset
	              // rather than holding old entries.
	              parent.resetCaches();

	              // getPath repeats the source lookup on the node already found; as its name is a
	              // PDF, it returns that node's display path.
	              String actualPath = getPath(context, parent);

	              // A path the validator rejects returns false without opening a stream.
	              FileValidator fv = new FileValidator(context, actualPath);
	              if (!fv.isValid())
	                  return false;

                      // try-with-resources closes both the stream and the document, even when
                      // reading the outline throws.
                      try (InputStream is = SafFileUtils.openInputStream2(context, actualPath); PdfDocument doc = PdfDocument.load(is)) {
                          int total = doc.getPageCount();

                          // Add page entries first, then bookmarks.
                          int pageNumber = 0;
                          String pageLabel = ViewUtils.getString(context, R.string.page_up_text);

                          for (int i = 0; i < total; i++) {
                              // Page keys are one-based, e.g. the first page is stored under "1"
                              // with the page label followed by 1, while bookmark keys in
                              // normalCache are zero-based page indices.
                              String key = String.valueOf(++pageNumber);
                              String value = EpubLoader.pageSuffix(0) + pageLabel + " " + pageNumber;
                              parent.reverseCache.put(key, value);
                          }

                          PDDocumentOutline root = doc.document.getDocumentCatalog().getDocumentOutline();

                          // The outline walk starts at level 0, with page 0 as the fallback index
                          // for top-level entries whose destination can't be resolved.
                          addBookmarks(context, parent.normalCache, 0, 0, doc, root);
                      }


	              return true;
	          } catch (Exception e) {
	              return false;
	          }
	  }


        /**
     * Render a single page to the given output path.
     * Checks if the page is already cached; if so, returns success without re-rendering.
         */
  public static boolean openPage(Context context, BookItem node, String outputPath, String actualPath, int pageIdx) {
          if (node == null)
              return false;

          // Fast-fail if the PDF decoder isn't available.
          if (!PdfDecoder.isAvailable()) {
              return false;
          }


          try {
	      // A recent enough output file counts as already rendered and returns before the document
	      // is opened.
	      if (SafFileUtils.isRecentWithin(context, outputPath, CacheManager.getTimeout()))
	              return true;

	      if (!openDocument(context, node, actualPath)) {
	          return false;
	      }
	      
	      if (node.getSettings().pageCount <= 0)
                    return false;

              // Out-of-range indices are clamped, e.g. with 5 pages an index of 7 renders page 4
              // and -2 renders page 0.
              if (pageIdx >= node.getSettings().pageCount)
                  pageIdx = node.getSettings().pageCount - 1;

              if (pageIdx < 0)
                  pageIdx = 0;
              
              // The flag passed is the inverse of fullMode, so the render size follows the shared
              // settings' mode.
              CacheConfig targetSize = CacheConfig.thumbFromDefault(!node.getSettings().fullMode);
              boolean decodeSuccess = node.getSettings().getDecoder().saveToCache(context, outputPath, pageIdx, targetSize);
              return decodeSuccess;
          } catch (Exception e) {
              return false;
          }
    }

}
