/*
 * Loads multi-page TIFF files as page nodes and renders single pages to cache files using a
 * TiffDecoder in the document node's settings. openDocument opens or reuses the decoder and stores
 * its page count. loadPages builds one zero-based child per page under the document node, and
 * openPage renders an explicit page number clamped to that count. Failed opens and empty documents
 * set the status text to "invalid file".
 */
package app.book;

import app.catalog.CacheManager;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.decode.CacheConfig;
import app.decode.TiffDecoder;
import app.layout.Direction;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class TiffLoader extends BaseHandler {
  
  /**
   * Returns true when the decoder is open with at least one page; every failure path resets the
   * node's caches.
   */
  private static boolean openDocument(Context context, BookItem c, String actualPath) {
      if (c == null)
          return false;

      try {
          if (actualPath == null || actualPath.isEmpty()) {
              c.resetCaches();
              return false;
          }

          c.getSettings().setFileType(FileType.TIFF);

          // Reuse without reopening requires a matching page count, the same source, and a passing
          // recency check with a zero timeout.
          if (c.getSettings().getDecoder() != null && c.getSettings().pageCount > 0 &&
              c.getSettings().pageCount == c.getSettings().getDecoder().getPageCount2()) {
              if (c.getSettings().getDecoder().isSameSource(actualPath) && SafFileUtils.isRecentWithin(context, actualPath, 0))
                  return true;
          }

          // An existing decoder is reopened on the new path rather than replaced.
          if (c.getSettings().getDecoder() == null)
              c.getSettings().setDecoder(new TiffDecoder());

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
	      // A node whose name isn't a TIFF is treated as a page child and replaced by its parent.
	      if (FileType.typeOfArchive(parent.getName()) != FileType.TIFF)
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
                     // Names are zero-based, e.g. 3 pages give "0", "1", "2".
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
 * Render a single TIFF page to the given output path.
 * Checks if the page is already cached; if so, returns success without re-rendering.
 */
public static boolean openPage(Context context, BookItem node, String outputPath, String actualPath, int pageNum) {
      if (node == null)
          return false;

      try {
          if (!openDocument(context, node, actualPath))
              return false;
          
          if (node.getSettings().getDecoder() == null)
              return false;

          if (node.getSettings().pageCount <= 0)
              return false;

          // The freshness check comes after the document is opened, so an unreadable source
          // returns false even when a recent output file exists.
          if (SafFileUtils.isRecentWithin(context, outputPath, CacheManager.getTimeout()))
              return true;

          // Out-of-range numbers are clamped, e.g. with 4 pages 9 renders page 3 and -1 renders
          // page 0.
          if (pageNum >= node.getSettings().pageCount)
              pageNum = node.getSettings().pageCount - 1;

          if (pageNum < 0)
              pageNum = 0;
          
          // The flag passed is the inverse of the shared settings' fullMode.
          CacheConfig targetSize = CacheConfig.thumbFromDefault(!node.getSettings().fullMode);
          boolean decodeSuccess = node.getSettings().getDecoder().saveToCache(context, outputPath, pageNum, targetSize);
              return decodeSuccess;
     } catch (Exception e) {
       return false;
    }
 }

}
