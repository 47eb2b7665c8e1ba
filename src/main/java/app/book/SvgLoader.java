/*
 * Renders an SVG file to a single cached image using an SvgImageLoader kept in the document node's
 * settings. loadSvg resolves the source path for a document node or its child, forces the page
 * count to one, and picks an output path that differs from the source file before handing off to
 * openPage. openPage opens or reuses the decoder through openDocument, then either keeps a fresh
 * output file or renders a new one with saveDefault.
 */
package app.book;

import app.cache.CachePaths;
import app.catalog.CacheManager;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.decode.CacheConfig;
import app.decode.SvgImageLoader;
import app.layout.Direction;
import app.remote.ViewUtils;

import android.content.Context;

public abstract class SvgLoader extends BaseHandler {



      /**
       * Returns true only when the decoder reports a positive page count; an exception returns
       * false without resetting the caches, unlike a failed open.
       */
      private static boolean openDocument(Context context, BookItem c, String actualPath) {
          if (c == null)
              return false;

          try {
              if (actualPath == null || actualPath.isEmpty()) {
                  c.resetCaches();
                  return false;
              }

              c.getSettings().setFileType(FileType.SVG);

	      // The decoder is reused only when the stored page count matches the decoder's, the
	      // source is the same, and the zero-timeout recency check passes.
	      if (c.getSettings().getDecoder() != null && c.getSettings().pageCount > 0 &&
	          c.getSettings().pageCount == c.getSettings().getDecoder().getPageCount2()) {
              	if (c.getSettings().getDecoder().isSameSource(actualPath) && SafFileUtils.isRecentWithin(context, actualPath, 0))
              	    return true;
	      }

              if (c.getSettings().getDecoder() == null)
                  c.getSettings().setDecoder(new SvgImageLoader());

              if (!c.getSettings().getDecoder().open(context, actualPath)) {
                      c.resetCaches();
                      return false;
              }

              c.getSettings().pageCount = c.getSettings().getDecoder().getPageCount2();
            } catch (Exception ignored) {
            	return false;
          }

          return (c.getSettings().pageCount > 0);
      }





      public static boolean loadSvg(Context context, BookItem c) {
              if (c == null)
                  return false;

              c.direction = Direction.HORZ;

	      	BookItem parent = c;
              try {
	      	if (FileType.typeOfArchive(parent.getName()) != FileType.SVG)
	    		parent = parent.getParentNode();

                if (parent == null)
                	return false;

              	// A tab in the tabbed path switches to the display path; otherwise the tabbed
              	// path, which then contains no tab, is used as is.
              	String tabbedPath = BookItem.getTabbedPath(context, parent);
                int tabPos = tabbedPath.indexOf('\t');
              	String actualPath = (tabPos >= 0) ? BookItem.getDisplayPath(context, parent) : tabbedPath;
                
                // The chosen path is combined with the node name by BaseHandler.resolvePath before
                // opening.
                actualPath = BaseHandler.resolvePath(actualPath, parent.getName());
              
                if (!openDocument(context, parent, actualPath))
            		return false;
              
                  // The page count is forced to 1 after opening, whatever the decoder reported.
                  parent.getSettings().pageCount = 1;

                  String actualPathForDisplayPath = BookItem.getDisplayPath(context, parent);
                  // The output starts as the display path and moves to the cache only when it
                  // matches the source.
                  String outputPath = actualPathForDisplayPath;                        
              
                  String actualPathNormalized = ViewUtils.normalizePath(actualPath);
                  String outputPathNormalized = ViewUtils.normalizePath(outputPath);

		              // Render into the cache when the output would overwrite the source file.
		              if (outputPathNormalized.equals(actualPathNormalized)) {
		                // For a source such as a.svg, the cache location is derived from the name
		                // a.svg.jpg.
		                outputPath = CachePaths.getCachedPath(context, CachePaths.getCachePathFor(context, actualPath + ".jpg"));
		              }
              
                boolean result = openPage(context, parent, outputPath, actualPath);
                return result;
              } catch (Exception e) {
                  parent.resetCaches();
                  return false;
              }
      }





  /**
   * Render a single SVG page to the given output path.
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

            // A fresh output file gets its modification time set to now, which restarts its
            // timeout window for later checks.
            if (SafFileUtils.isRecentWithin(context, outputPath, CacheManager.getTimeout())) {
              SafFileUtils.setModified(context, outputPath, System.currentTimeMillis());
                  return true;
            }

            // The flag passed is the inverse of the shared settings' fullMode.
            CacheConfig targetSize = CacheConfig.thumbFromDefault(!node.getSettings().fullMode);
            // saveDefault takes no page index, so one image is produced per SVG.
            boolean decodeSuccess = node.getSettings().getDecoder().saveDefault(context, outputPath, targetSize);
            return decodeSuccess;
        } catch (Exception e) {
          return false;
        }
    }   

}
