/*
 * Loads PSD files as page nodes and renders them to cache files using a PsdDecoder stored in the
 * document node's settings. openDocument opens or reuses that decoder and records its page count.
 * loadPages builds one child per page under the document node, named by zero-based index, and
 * openPage renders the page given by the node's name. Failed opens and empty documents set the
 * status text to "invalid file".
 */
package app.book;

import app.catalog.CacheManager;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.decode.CacheConfig;
import app.decode.PsdDecoder;
import app.layout.Direction;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class PsdLoader extends BaseHandler {
  
  /**
   * Returns true once the decoder is open with a positive page count; every failure path resets
   * the node's caches, and decoder or page-count failures also set the status text.
   */
  private static boolean openDocument(Context context, BookItem c, String actualPath) {
      if (c == null)
          return false;

      try {
          if (actualPath == null || actualPath.isEmpty()) {
              c.resetCaches();
              return false;
          }

          c.getSettings().setFileType(FileType.PSD);

          // The decoder is reused without reopening only when the stored page count matches the
          // decoder's, the source is the same, and the recency check with a zero timeout passes.
          if (c.getSettings().getDecoder() != null && c.getSettings().pageCount > 0 &&
              c.getSettings().pageCount == c.getSettings().getDecoder().getPageCount2()) {
              if (c.getSettings().getDecoder().isSameSource(actualPath) && SafFileUtils.isRecentWithin(context, actualPath, 0))
                  return true;
          }

          // An existing decoder is reopened on the new path rather than replaced.
          if (c.getSettings().getDecoder() == null)
              c.getSettings().setDecoder(new PsdDecoder());

          if (!c.getSettings().getDecoder().open(context, actualPath)) {
              BookController.statusText = "invalid file";
              c.resetCaches();
              return false;
          }

          c.getSettings().pageCount = c.getSettings().getDecoder().getPageCount2();

          if (c.getSettings().pageCount <= 0) {
             BookController.statusText = "invalid file";
             c.resetCaches();
             return false;
          }
      } catch (Exception ignored) {
          c.resetCaches();
          return false;
      }
      return true;
  }
  
  public static boolean loadPages(Context context, BookItem c) {
        if (c == null)
            return false;

        c.direction = Direction.HORZ;

	      BookItem parent = c;
        try {
	      // A node whose name isn't a PSD is treated as a page child and replaced by its parent.
	      if (FileType.typeOfArchive(parent.getName()) != FileType.PSD)
	    	  parent = parent.getParentNode();
          
	      if (parent == null)
                  return false;
                  
	      String actualPath = BookItem.getDisplayPath(context, parent);
	      if (!openDocument(context, parent, actualPath))
	    	  return false;
           
              // Children are built only once; later calls just refresh the decoder through
              // openDocument.
              if (!parent.getChildren().isEmpty())
                  return true;

              // A zero page count still returns true, leaving the node without children.
              if (parent.getSettings().pageCount <= 0)
                 return true;
                   
                     List<String> names = new ArrayList<String>();
                     // Names are zero-based indices, e.g. 2 pages give "0" and "1", which
                     // pageIndexOf later parses back.
                     for (int i = 0; i < parent.getSettings().pageCount; i++)
                            names.add(String.valueOf(i));
                            
                     try {
                            for (String name : names) {
                                    BookItem node = new BookItem(parent);
                                    node.open(context, name, false);
                                    node.parent = parent;
                                    node.settings = parent.settings;
                                    parent.getChildren().add(node);
                            }
                     } catch (Exception ignored) {
                     } 
                     
                 return true;
         } catch (Exception e) {
                 // If the exception came before the step up, parent is still the node passed in.
                 parent.resetCaches();
         return false;
       }
   }

 
  /**
   * Render a single PSD page to the given output path.
   * Checks if the page is already cached; if so, returns success without re-rendering.
   */
  public static boolean openPage(Context context, BookItem node, String outputPath, String actualPath) {
      if (node == null)
          return false;

      try {
          if (!openDocument(context, node, actualPath))
              return false;
          
          if (node.getSettings().getDecoder() == null)
              return false;

          if (node.getSettings().pageCount <= 0)
              return false;

          // The document is opened before this freshness check, so a source that can't be opened
          // returns false even when a recent output file exists.
          if (SafFileUtils.isRecentWithin(context, outputPath, CacheManager.getTimeout()))
              return true;

          // The flag passed is the inverse of the shared settings' fullMode.
          CacheConfig targetSize = CacheConfig.thumbFromDefault(!node.getSettings().fullMode);
          // The page index comes from the child's name; the document node itself renders page 0.
          boolean decodeSuccess = node.getSettings().getDecoder().saveToCache(context, outputPath, pageIndexOf(node), targetSize);
              return decodeSuccess;
          } catch (Exception e) {
              return false;
          }
  }

  /**
   * Maps a page node's name to its index, e.g. "3" gives 3, while a non-numeric name such as the
   * document's file name gives 0.
   */
  private static int pageIndexOf(BookItem node) {
      try {
          return Integer.parseInt(node.getName());
      } catch (NumberFormatException e) {
          return 0;
      }
  }

}
