/*
 * Builds and opens the child nodes of archive-backed book items. loadArchive opens a zip or epub
 * node through its renderer and stamps the renderer label with the node name, so a later call with
 * the same name reuses the existing children. It then turns the renderer's entry names into child
 * BookItems that share the parent's settings. openContainer handles a child whose parent is a zip,
 * cbz, pdf, tiff, svg or jp2 item: it reopens the parent renderer when its label no longer
 * matches, then extracts the child's entry to the requested output path. Failures return false and
 * in some cases set BookController.statusText.
 */
package app.book;

import app.catalog.FileType;
import app.catalog.RecentCache;
import app.catalog.SortField;
import app.catalog.SortMode;
import app.dropbox.TlsStreamProxy;
import app.remote.ViewUtils;
import app.viewer.FileOps;

import android.content.Context;

import java.util.List;

public abstract class ArchiveLoader extends BaseHandler {



  /**
   * Returns true when the node already has children or once children are built; returns false for
   * null, a name that isn't zip or epub, a failed open, or an exception reaching the outer
   * handler.
   */
  public static boolean loadArchive(final Context context, BookItem c) {
      if (c == null)
          return false;

			try {
			    if (!FileType.isZipOrEpubName(c.getName()))
				return false;

				try {
				    // A label that differs from the node name (case ignored) means the renderer
				    // holds something else, so the renderer and the stale children are both
				    // discarded before the empty-children check below.
				    if (c.getRenderer().label == null || c.getRenderer().label.isEmpty() || !c.getRenderer().label.equalsIgnoreCase(c.getName())) {
			    		c.getRenderer().reset();
					c.getChildren().clear();
			    	    }
				} catch (Exception ignored) {
				}

		    if (!c.getChildren().isEmpty())
			return true;

        String actualPath = BookItem.getDisplayPath(context, c);

          try {
              TlsStreamProxy proxy = null;
              // A stream proxy is passed only for paths the proxy reports as supported archives;
              // otherwise the renderer opens the path with a null proxy.
              if (TlsStreamProxy.isSupportedArchive(context, actualPath))
                  proxy = FileOps.getCacheManager().getStreamProxy();
              boolean ok = c.getRenderer().open(context, proxy, actualPath, true);
              if (!ok) {
                  BookController.statusText = "invalid file";
                  // A renderer that reports a password requirement marks the shared settings so
                  // the caller can ask for one.
                  if (c.getRenderer().isPasswordRequired())
                      c.getSettings().passwordNeeded = true;
                  return false;
              }
          } catch (Exception e) {
              try {
                  // An exception during open is handed to the renderer's password handling, and
                  // the status text is set only if the renderer then reports a password is
                  // required.
                  c.getRenderer().handlePasswordError(actualPath, e);
                  if (c.getRenderer().isPasswordRequired())
                      BookController.statusText = "invalid file";
              } catch (Exception ignoredAgain) {
      		}
      	    }

        // Setting the label to the node name is what lets the label check above skip reloading on
        // the next call.
        c.getRenderer().label = c.getName();

        List<String> names = c.getRenderer().getItems();
        
        if (c.settings.fullMode) {
          // Keep only the first 1000 entries before sorting.
          if (names.size() > 1000) {
              try {
                // Clearing the tail sublist trims the list in place, e.g. 1500 names become the
                // first 1000.
                names.subList(1000, names.size()).clear();
              } catch (Exception ignored) {
              }
            }
            
            // Sorting runs after trimming, so the kept entries are the first 1000 in the
            // renderer's order, not the first 1000 by name.
            ViewUtils.sortNames(names, SortMode.FILE, false, false, SortField.NAME, true, false);
          }
	    
        try {
            for (String name : names) {
        	    // Each child is opened by its entry name and shares the parent's settings object.
        	    BookItem node = new BookItem(c);
        	    node.open(context, name, false);
        	    node.settings = c.settings;
        	    node.parent = c;
        	    c.getChildren().add(node);          

        	    // Without fullMode only the first entry is loaded.
        	    if (c.settings.fullMode)
        		    continue;
            	    
        		break;
            }
	} catch (Exception ignored) {
        }

      } catch (Exception ignored) {
          return false;
      }
      return true;
  }
  
  
  	/**
  	 * actualPath is used both as an extraction target and as the path the parent renderer reopens,
  	 * while outputPath receives the final extraction for the child c.
  	 */
  	public static boolean openContainer(Context context, BookItem c, String outputPath, String actualPath, String innerPath) {
                if (c == null)
                	return false;
                  
              BookItem parent = c.getParentNode();
              if (parent == null)
                  return false;
                   
            FileType type = FileType.typeOfName(parent.getName());
            
	    // Any parent type outside these six returns false before the renderer is touched.
	    if (type != FileType.ZIP && type != FileType.CBZ  && type != FileType.PDF && type != FileType.TIFF && type != FileType.SVG && type != FileType.JP2)
		return false;
		
		        try {
		                  if (parent.getRenderer().label == null || parent.getRenderer().label.isEmpty() || !parent.getRenderer().label.equalsIgnoreCase(parent.getName())) {
		                         parent.getRenderer().reset();
			    
                                    if (!BaseHandler.extractEntry(context, parent, actualPath, innerPath, c))
                                        return false;
        
                                    // The entry just extracted to actualPath is evicted from
                                    // RecentCache before the renderer reopens that path.
                                    RecentCache.evict(actualPath);

                                    if (!parent.getRenderer().openPath(context, actualPath, true)) {
                                        BookController.statusText = "invalid file";
                                        return false;
                                    }
                          }
		          } catch (Exception ignored) {
		          }
                        
                        // This runs even if the reopen block threw, since its exceptions are
                        // swallowed; the result of this extraction is the method's result.
                        boolean result = BaseHandler.extractEntry(context, parent, outputPath, innerPath, c);
                        return result;
        }
        
}
