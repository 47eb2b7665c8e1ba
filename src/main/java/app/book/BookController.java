/*
 * Holds the state of one opened book: a tree of BookItem nodes whose root's active child is the
 * page being shown, plus title, font, cover and link tables. load parses an entry path into
 * segments and walks them from the root, opening each container and picking or creating a child
 * per segment while moving the active child down; resetState rebuilds the tree when the root
 * file's name or size changes. Most getters start from getCurrentNode and step up to its parent
 * when the current node is not a container but the parent is. ParseState store keeps id, path and
 * label maps that resolveAndStore, storeMapping and addImage fill and that getTitleFor,
 * getLabelFor and getFileFor read. Background work runs through one BackgroundTask, and postRender
 * and postBackground cancel the running task before starting another.
 */
package app.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.archive.ArchiveReader;
import app.cache.CacheCleaner;
import app.cache.CachePaths;
import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.charset.TextDecoder;
import app.decode.BitmapConfigHelper;
import app.decode.BitmapDecoder;
import app.decode.ThumbnailUtil;
import app.download.BackgroundTask;
import app.prefs.KeyValueStore;
import app.prefs.PairList;
import app.prefs.TextBuilder;
import app.reader.options.SearchMode;
import app.remote.ShuffleCache;
import app.remote.SortKeyUtils;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.viewer.PagePreloader;

import com.alvario.easyview.MyApp;

import hangul.HtmlTextUtils;

import html.CssStyleParser;
import html.HtmlRenderer;
import html.ParseState;
import html.TableRenderer;

import app.layout.Direction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * statusText and lastPath are static, so every controller shares them; load clears both at the
 * start of each open.
 */
public class BookController {
    public static String statusText = "";
    public static String lastPath = "";

    private boolean enabled = true;

    /**
     * Link table for pictures carried inside the book's text, link to file. addImage fills it and
     * resolve reads it; load, resetState, clearCaches and clearImages empty it.
     */
    public final KeyValueStore pathList = new KeyValueStore();
    /**
     * Id maps of the book's pages: id to path (getIds), id to label (getNames), label to id
     * (getWordIds) and the ordered label list (getItems). storeMapping writes all four together.
     */
    protected final ParseState store = new ParseState();
    /**
     * Reset by load, resetState and clearCaches; hasEmbeddedFont reads its fontPath.
     */
    protected final CssStyleParser layoutCache = new CssStyleParser();
    /**
     * The one background runner. postRender and postBackground cancel it before starting new work,
     * and its getLastTouched value serves as the render revision that isRenderedAt compares.
     */
    protected final BackgroundTask renderer = new BackgroundTask();

    private final KeyValueStore pendingList = new KeyValueStore();
    /**
     * Holds saveRecent records keyed by the page they led to; clearTemp, resetState and
     * clearCaches empty it together with pendingList.
     */
    private final KeyValueStore recentList = new KeyValueStore();

    public String title = "";
    public String titleCandidate = "";
    public String groupKey = "";
    public String fontFile = "";
    public String fontName = "";
    public String coverPath = "";

    public String baseDir = "";
    public String coverId = "";
    public String coverImagePath = "";
    public String selectedItem = "";

    /**
     * Set by load from the entry's page floor; the value 1999999999 makes load open the last child
     * of a container reached through an empty segment.
     */
    public int totalPages = 0;

    /**
     * Set by load from the entry's compressed-size field.
     */
    public long lastModified = 0;

    public boolean loaded = false;
    public boolean singleFile = false;
    public boolean invertColors = false;
    public boolean ready = false;
    public boolean dirty = false;


    public String requestedPath = "";

    protected int startIndex = 0;
    protected String displayName = "";

    /**
     * Static, so one thumbnail size holds for the whole process; set and read only through the
     * static accessors.
     */
    private static int thumbWidth = 0;
    private static int thumbHeight = 0;

    private static boolean useCache = true;
    /**
     * Static like the thumbnail size; read through isDoubleSpread.
     */
    private static boolean doubleSpread = true;

    /**
     * Root of the page tree; its active child is the page being shown. resetState replaces it with
     * a fresh node, so a reference taken before a reset points at the discarded tree.
     */
    private BookItem root = null;

    private boolean finished = false;

    /**
     * Decoder of the open document. closeView resets and drops it, and isActiveFor drops it when
     * its format differs from the one asked for.
     */
    private BitmapDecoder activeView = null;


    /**
     * The root node links back to this controller through settings. invertColors starts from
     * HtmlTextUtils.enabled, but a single-file controller never starts inverted; applyProfile
     * applies the same rule for schemes other than BLACK and WHITE.
     */
    public BookController(boolean singleFile) {
        root = newNode(null);
        root.settings = this;
        this.singleFile = singleFile;
        this.invertColors = HtmlTextUtils.enabled;
       	if ( singleFile)
       		this.invertColors = false;
    }
    
    public BookController() { this(false);}

    /**
     * The node's owner is treated as the container, and pageIndex selects one of its children.
     * Only a PDF or TIFF container yields a PageInfo; any other type, an index out of range or an
     * exception gives null. With requireNotCached, a page whose output file is already recent also
     * gives null. Example: owner doc.pdf with 12 children and pageIndex 3 yields item = child 3,
     * pageCount 12, type PDF.
     */
    public static PageInfo createPageInfo(Context context, BookItem node, int pageIndex, boolean requireNotCached) {
        if (node == null) return null;
        if (node.getOwner() == null) return null;
        try {
            BookItem parentZip = node.getOwner();
            if (parentZip == null) return null;

            List<BookItem> zipChildren = parentZip.getChildren();
            if (zipChildren != null && pageIndex >= 0 && pageIndex < zipChildren.size()) {
                BookItem pdfItem = zipChildren.get(pageIndex);
                String zipPath = BookItem.getDisplayPath(context, parentZip);
                FileType ztype = FileType.typeOfName(zipPath);

                if (zipPath != null && !zipPath.isEmpty() &&
                        (ztype == FileType.PDF || ztype == FileType.TIFF)) {
                    String pdfPath = BookItem.getDisplayPath(context, pdfItem);

                    if (requireNotCached && SafFileUtils.isRecent(context, pdfPath))
                        return null;

                    PageInfo result = new PageInfo();
                    result.item = pdfItem;
                    result.containerPath = zipPath;
                    result.entryName = pdfItem.getName();
                    result.outputPath = pdfPath;
                    result.pageCount = zipChildren.size();
                    result.type = ztype;

                    return result;
                }
                // Reached for an in-range page of a container that is neither PDF nor TIFF:
                // pending preloads are cancelled and null is returned.
                PagePreloader.cancelAll();
            }

        } catch (Exception e) {
        }
        return null;
    }


    public static int getThumbWidth() { return thumbWidth; }

    public static int getThumbHeight() { return thumbHeight; }

    public static String getNodeLabel(Context context, BookItem item) {
        return "";
    }

    /**
     * Only these six types have pages of their own; load prepares them and walks into their
     * children, and the getters below treat every other type as a leaf page.
     */
    public static boolean isContainerType(FileType type) {
        return type == FileType.ZIP
                || type == FileType.CBZ
                || type == FileType.EPUB
                || type == FileType.CHM
                || type == FileType.PDF
                || type == FileType.TIFF;
    }

    public static boolean isContainerPath(String name) {
        return isContainerType(FileType.typeOfName(name));
    }

    public static boolean isDoubleSpread() { return doubleSpread; }

    private ParseState store() { return store; }

    /**
     * Recursively collects the archive item paths of a ZIP and of every ZIP child below it. Each
     * item becomes the ZIP's tab-joined path, a tab, then the item name; an item named like the
     * ZIP itself becomes the bare prefix. Example: tab path d/a.zip with items [x.jpg] adds
     * d/a.zip, a tab, x.jpg. Paths already in result are not added again, and a non-ZIP item or
     * one with no archive items adds nothing.
     */
    private void collectZipPaths(Context context, BookItem item, List result) {
        if (item == null) return;
        if (FileType.typeOfName(item.getName()) != FileType.ZIP) return;
        if (item.getArchive().getItems() == null || item.getArchive().getItems().isEmpty()) return;

        List paths = new ArrayList(item.getArchive().getItems());
        String prefix = getTabbedPath(context, item);
        // An empty prefix gets no tab, so items under a node with no path stay bare names.
        if (!prefix.isEmpty()) prefix += "\t";
        for (int i = 0; i < paths.size(); i++) {
            if (item.getName().equalsIgnoreCase((String) paths.get(i)))
                paths.set(i, prefix);
            else
                paths.set(i, prefix + (String) paths.get(i));
        }
        if (result != null) {
            for (int i = 0; i < paths.size(); i++) {
                if (!result.contains(paths.get(i))) result.add((String) paths.get(i));
            }
        }
        if (paths.isEmpty()) return;
        for (int i = 0; i < item.getChildren().size(); i++) {
            BookItem child = (BookItem) item.getChildren().get(i);
            if (child != null && FileType.typeOfName(child.getName()) == FileType.ZIP)
                collectZipPaths(context, child, result);
        }
    }

    /**
     * Acts only when the item's cached page path lies inside the default cache folder. If it lies
     * in a subfolder rather than in the cache folder itself, that subfolder is trimmed by
     * CacheCleaner.trimDir with 100 passed as both limits. Both folders are normalized with
     * ViewUtils.normalizeDir before the prefix test, and any failure is ignored.
     */
    public static void openPathIfChanged(Context context, BookItem item, boolean check) {
        try {
            String pagePath = BookItem.resolveCachedPath(context, item, check);
            if (pagePath == null || pagePath.isEmpty()) return;

            String curDir = ViewUtils.normalizeDir(CachePaths.getDefaultCacheDir(context));
            String pageDir = ViewUtils.normalizeDir(ViewUtils.getParentPath(pagePath));
            if (!pageDir.startsWith(curDir)) return;

            if (!pageDir.equalsIgnoreCase(curDir)) {
                long limitSize = 100;
                CacheCleaner.trimDir(context, pageDir, limitSize, limitSize, true, 0);
            }
        } catch (Exception e) {
        }
    }

    public static void setUseCache(boolean v) { useCache = v; }

    public static void setDoubleSpread(boolean v) { doubleSpread = v; }

    public static void setThumbWidth(int v) { thumbWidth = v; }

    public static void setThumbHeight(int v) { thumbHeight = v; }

    // walks up the tree until a neighbouring entry is found
    private BookItem findSibling(BookItem node, boolean next) {
        // Each pass climbs one level and looks the previous node's name up among the parent's
        // children. When the neighbour index is in range that child is returned; when the node was
        // first or last, the climb goes on, so the neighbour of an enclosing folder or container
        // comes back instead of a page. Example: the last page of chapter c1, with next set,
        // returns chapter c2 itself. Reaching a node with no parent, or any exception, gives null.
        try {
            while (node != null) {
                String name = node.getName();
                if (node.getParent() == null) break;
                node = node.getParent();
                int index = indexOfName(node.getChildren(), name);
                // A name missing from its parent's children skips this level, and the climb
                // continues from the parent.
                if (index < 0) continue;
                if (next) index++;
                else index--;

                if (index >= 0 && index < node.getChildren().size()) {
                    BookItem sibling = null;
                    ((BookItem) node.getChildren().get(index)).setParent(node);
                    sibling = (BookItem) node.getChildren().get(index);
                    List list = sibling.getParent().getArchive().getItems();
                    if (list != null) {
                        for (Iterator it = list.iterator(); it.hasNext(); ) {
                            it.next();
                        }
                    }
                    return sibling;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Titles shorter than five characters come back unchanged; longer ones starting with _$_ are
     * cut by ViewUtils.substringFrom(name, 5). A missing current node or any exception yields an
     * empty string.
     */
    public String getTitle(Context context) {
        try {
            BookItem node = getCurrentNode();
            if (node == null) return "";

            String name = node.getTitle();
            if (name.length() < 5) return name;
            if (name.startsWith("_$_")) name = ViewUtils.substringFrom(name, 5);
            return name;
        } catch (Exception e) {
            return "";
        }
    }

    public BookItem getPrevious(BookItem node) {
        return findSibling(node, false);
    }

    /**
     * The current node's owner is the container whose pageIndex-th child is described;
     * createPageInfo decides the cases that give null.
     */
    public PageInfo getPageInfo(Context context, int pageIndex, boolean requireNotCached) {
        return createPageInfo(context, getCurrentNode(), pageIndex, requireNotCached);
    }

    /**
     * The nearest EPUB is found through the owner chain, and EpubLoader resolves the relative path
     * against that EPUB's slash-joined path; an empty string without an EPUB or on failure.
     */
    public String resolveRelativePath(Context context, String relativePath) {
        try {
            BookItem node = findEpubNode();
            if (node == null) return "";
            return EpubLoader.resolveImagePath(context, node, relativePath, BookItem.getPathWithSeparator(context, node, "/", false));
        } catch (Exception e) {
            return "";
        }
    }

    public String getDisplayPath(Context context) {
        return getEntryString(context, getCurrentNode());
    }

    /**
     * Starts from the current node, or from its parent when only the parent is a container. Only
     * an EPUB or PDF returns its normal cache as a PairList; every other case, failure included,
     * returns an empty one.
     */
    public PairList getCoverImages(Context context) {
        try {
            BookItem node = getCurrentNode();
            if (node == null) return new PairList(false);
            if (!isContainerType(FileType.typeOfName(node.getName()))) {
                BookItem pnode = node.getParent();
                if (pnode == null || !isContainerType(FileType.typeOfName(pnode.getName()))) return new PairList(false);
                node = pnode;
            }
            FileType ext = FileType.typeOfName(node.getName());
            if (ext == FileType.EPUB || ext == FileType.PDF) {
                return new PairList(node.getNormalCache(context), false);
            }
        } catch (Exception e) {
        }
        return new PairList(false);
	}

    /**
     * The item's tab-joined path is parsed into an entry, then its page floor and compressed-size
     * fields are overwritten with getPageIndex and getChildCount, which read the current node, not
     * the item passed in. A path that does not parse, or any failure, yields an empty string.
     */
    public String getEntryString(Context context, BookItem item) {
        try {
            BookEntry entry = BookEntry.parse(getTabbedPath(context, item));
            if (entry == null) return "";

            entry.setPageFloor(getPageIndex());
            entry.setCompressedSize(getChildCount());
            return entry.toString();
        } catch (Exception e) {
        }
        return "";
    }

    public BookEntry getEntry(Context context) {
        return getEntryOf(context, getCurrentNode());
    }

    public String getCurrentName(Context context) {
        return getNameOf(context, getCurrentNode());
    }

    /**
     * Round-trips through getEntryString, so the entry carries the current page index and count;
     * an empty BookEntry is returned on failure, never null.
     */
    public BookEntry getEntryOf(Context context, BookItem item) {
        try {
            BookEntry entry = BookEntry.parse(getEntryString(context, item));
            return entry == null ? new BookEntry() : entry;
        } catch (Exception e) {
        }
        return new BookEntry();
    }

    /**
     * Display path of the item, or an empty string for null or on failure.
     */
    public String getNameOf(Context context, BookItem item) {
        try {
            return item == null ? "" : BookItem.getDisplayPath(context, item);
	    } catch (Exception e) {
	    }
        return "";
    }

    /**
     * Lists the child names of the current EPUB, found as in getCoverImages, skipping children
     * whose title is empty. Any other container, or an EPUB whose archive has no item list, gives
     * an empty list.
     */
    public List getEpubChapters(Context context) {
        try {
	        BookItem node = getCurrentNode();
        	if ( node == null)
        		return new ArrayList();
            if (!isContainerType(FileType.typeOfName(node.getName()))) {
                BookItem pnode = node.getParent();
                if (pnode == null || !isContainerType(FileType.typeOfName(pnode.getName()))) return new ArrayList();
                node = pnode;
            }
            if (node.getArchive().getItems() == null) return new ArrayList();
            if (FileType.typeOfName(node.getName()) == FileType.EPUB) {
            	List plist = new ArrayList();
           		for ( int ii = 0; ii < node.getChildren().size(); ii++)
           		{
	        		if( ((BookItem)node.getChildren().get(ii)).getTitle().isEmpty()) continue;
	        		plist.add( ((BookItem)node.getChildren().get(ii)).getName());
           		}
            	return plist;
            }
        } catch (Exception e) {
        }
        return new ArrayList();
	}

    /**
     * displayName is cleared by resetState; while it is empty, the current node's display path is
     * returned.
     */
    public String getTitleOrName(Context context) {
        if (displayName == null || displayName.isEmpty())
        	return getNameOf(context, getCurrentNode());
        return displayName;
    }

    /**
     * Chooses what to list: the current node's container parent when the current node is not a
     * container itself; with checkParent and a parent other than ZIP or PDF, the grandparent is
     * taken only when it is a ZIP. When a container was chosen its children are listed, otherwise
     * the files of the folder holding the book are. An empty searchValue matches every name; a
     * non-empty one filters names through ViewUtils.matchesExtensions.
     */
    public List searchEntries(AppCompatActivity activity, String searchValue, boolean checkParent) {
    	List slist = null;
        try {
        	BookItem node = getCurrentNode();
        	if (node == null)
        		return new ArrayList();
        	FileType tp = FileType.typeOfName(node.getName());
        	if ( !isContainerType(tp)) {
        		BookItem pnode = node.getParent();
		        if (pnode != null) {
			    	tp = FileType.typeOfName(pnode.getName());
			    	if ( isContainerType(tp)) {
			    		if ( checkParent && tp != FileType.ZIP && tp != FileType.PDF) {
			    			pnode = pnode.getParent();
			    			if ( pnode != null) {
			    				tp = FileType.typeOfName(pnode.getName());
					        	if ( tp != FileType.ZIP) {
					        		pnode = node.getParent();
					        	}
			    			} else
				        		pnode = node.getParent();
			    		}
			    		node = pnode;
			    	}
		        }
        	}
            slist = new ArrayList();
            // Taken when the walk above moved off the current node and the type is not TIFF; a
            // current node that is itself a container, or a TIFF, falls to the folder listing
            // below.
            if (node != getCurrentNode() && tp != FileType.TIFF) {
	            TextBuilder sb = new TextBuilder();
	            BookEntry sinfo = new BookEntry();
	            for (int ii = 0; ii < node.getChildren().size(); ii++) {
	            	BookItem cNode = (BookItem)node.getChildren().get(ii);
	            	// Every PDF page is listed whatever searchValue says; children of other
	            	// containers must pass the filter.
	            	if ( (tp == FileType.PDF) || searchValue.isEmpty() || ViewUtils.matchesExtensions( cNode.getName(), searchValue)) {
		                // sinfo and sb are reused for every child, so reset clears the previous
		                // child's fields before the new entry is parsed.
		                sinfo.reset();
		                String entry = getEntryString(activity, cNode);
		                sinfo.reparse(entry);
		                // keep the child's original index
		                if ( tp == FileType.PDF || tp == FileType.TIFF) {
		                	sinfo.setPageFloor(ii);
		                }
		                else if ( tp == FileType.IMAGE || tp == FileType.ZIP || tp == FileType.CBZ)
		                	sinfo.setPageFloor(ii);

		                // For other container types, such as EPUB or CHM, the page floor stays as
		                // getEntryString wrote it, which is the current page index.
		                slist.add(sinfo.toRecordText(sb));
	            	}
	            }
            }
            else {
            	// In folder mode, a current node that fails the filter returns the empty list at
            	// once.
            	if ( !searchValue.isEmpty() && !ViewUtils.matchesExtensions( node.getName(), searchValue))
            		return slist;
            	
                String entry = getEntryString( activity, node);
                BookEntry sinfo = new BookEntry();
                sinfo.reparse(entry);
                StoragePaths.stripRootAlias(activity, ViewUtils.getParentPath(sinfo.getFirstSegment()));
                // The folder listed is the parent of the entry's first segment, the root file.
                // Only visible entries that pass the filter are kept, as entry strings; a null
                // listing leaves the empty list made above.
                List<BookEntry> plist = MyApp.instance.listFolder( activity, ViewUtils.getParentPath(sinfo.getFirstSegment()), false);
                if (plist != null) {
                    slist = new ArrayList();
                    for ( Iterator<BookEntry> iterator = plist.iterator(); iterator.hasNext(); ) {
                        BookEntry pinfo = iterator.next();
                        if (!pinfo.isVisible()) continue;
                        if (!searchValue.isEmpty() && !ViewUtils.matchesExtensions( pinfo.getFirstSegment(), searchValue)) continue;
                        slist.add(pinfo.toString());
                    }
                }
            }
            return slist;
        } catch (Exception e) {
        }
        // Any failure returns an empty list rather than null.
        return new ArrayList();
	}

    public ParseState getStore() { return store(); }

    /**
     * Joins the item's path segments with tabs, the form that BookEntry.parse reads back in
     * getEntryString.
     */
    public String getTabbedPath(Context context, BookItem item) {
        return getPathWithSeparator(context, item, "\t", false);
    }

    /**
     * Same container choice as getCoverImages, but an EPUB or PDF returns its reverse cache
     * instead of the normal one.
     */
    public PairList getPageImages(Context context) {
        try {
	        BookItem node = getCurrentNode();
        	if ( node == null)
        		return new PairList(false);
            if (!isContainerType(FileType.typeOfName(node.getName()))) {
                BookItem pnode = node.getParent();
                if (pnode == null || !isContainerPath(pnode.getName())) return new PairList(false);;
                node = pnode;
            }
            FileType ext = FileType.typeOfName(node.getName());
            if (ext == FileType.EPUB || ext == FileType.PDF) {
                PairList plist = new PairList(node.getReverseCache(context), false);
                for (int ii = 0; ii < plist.count(); ii++) {
                    String name = plist.getKey(ii);
                    plist.setKeyAt(ii, name);
                }
                return plist;
            }
        } catch (Exception e) {
        }
        return new PairList(false);
    }

    public String getPathWithSeparator(Context context, BookItem item, String separator, boolean skipHeaderValues) {
        try {
            return item == null ? "" : BookItem.getPathWithSeparator(context, item, separator, skipHeaderValues);
	    } catch (Exception e) {
	    }
        return "";
    }

    /**
     * The current node's own direction counts only when resolveFileType(true) finds an EPUB at the
     * current node or its parent; every other case, including no current node, reads horizontally.
     */
    public Direction getReadingDirection() {
        BookItem node = getCurrentNode();
        if ( node == null) return Direction.HORZ;
        FileType pageType = resolveFileType(true);
        if ( pageType == FileType.EPUB)
        	return node.direction;
        return Direction.HORZ;
    }

    public FileType currentFileType() { return getFileType(); }

    public FileType getFileType() {
    	return resolveFileType(false);
    }
    
    public ArchiveReader getCurrentProperties() { return getPropertiesOf(getCurrentNode()); }

    /**
     * Walks the parent chain from the item itself and returns the first archive reader found; null
     * when none is set or on failure.
     */
    public ArchiveReader findProperties(BookItem item) {
        if (item == null) return null;
        try {
            BookItem currentItem = item;
            while (currentItem != null) {
                if (currentItem.getArchive() != null) return currentItem.getArchive();
                currentItem = currentItem.getParent();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the current node's type, except that a page whose parent is a PDF or TIFF, or an
     * EPUB when checkEpub is set, reports the parent's type. Example: p1.jpg under doc.pdf gives
     * PDF; ch1.xhtml under b.epub gives EPUB only with checkEpub, and otherwise its own type. NONE
     * without a current node or on failure.
     */
    public FileType resolveFileType(boolean checkEpub) {
        try {
	        BookItem node = getCurrentNode();
        	if ( node == null) return FileType.NONE;
        	FileType ext = FileType.typeOfName( node.getName());
        	if ( ext != FileType.PDF && ext != FileType.TIFF) {
	        	BookItem pnode = node.getParent();
	        	if ( pnode != null) {
		        	FileType pext = FileType.typeOfName( pnode.getName());
		        	if ( pext == FileType.PDF || pext == FileType.TIFF || checkEpub && pext == FileType.EPUB)
		        		node = pnode;
	        	}
        	}
            return  FileType.typeOfName( node.getName());
        } catch (Exception e) {
        }
        return FileType.NONE;
	}

    /**
     * Display path of the ZIP-named node found by getLastPage, the current node or its container
     * parent; an empty string when there is none.
     */
    public String getFirstName(Context context) {
        try {
            BookItem item = getLastPage(context);
            return item == null ? "" : BookItem.getDisplayPath(context, item);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Moves to the pageIndex-th sibling of the current node and reopens through load with the new
     * entry string and no start page. With shuffle, the index is applied to the ShuffleCache order
     * kept for the parent's tab path. The bounds test uses the parent's child count, so an index
     * outside 0 to count minus 1 returns false without moving.
     */
    public boolean jumpToPage(Context context, int pageIndex, boolean shuffle) {
        try {
            BookItem node = getCurrentNode();
            if (node == null) return false;
            if (node.getParent() == null) return false;

            BookItem parentNode = node.getParent();
            if (pageIndex < 0 || pageIndex >= parentNode.getChildren().size()) return false;
            ((BookItem) parentNode.getChildren().get(pageIndex)).setParent(parentNode);

            BookItem targetNode = shuffle
                    ? (BookItem) ShuffleCache.getShuffledItems(getTabbedPath(context, parentNode), parentNode.getChildren()).get(pageIndex)
                    : (BookItem) parentNode.getChildren().get(pageIndex);

            root.setActiveChild(targetNode);
            // load keeps the existing tree while the root file's name and size are unchanged, so
            // this reopen walks the cached nodes instead of rebuilding them.
            load(context, getDisplayPath(context), -1);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Same walk as collectZipPaths, over each ZIP's nested archives instead of its items. Returns
     * this level's prefixed list, or null for a non-ZIP item or one with no nested archives, while
     * target gathers the paths of this level and of every ZIP child without duplicates.
     */
    public List collectZipEntries(Context context, BookItem zipItem, List target) {
        if (zipItem == null) return null;
        if (FileType.typeOfName(zipItem.getName()) != FileType.ZIP) return null;
        if (zipItem.getArchive().getNestedArchives() == null || zipItem.getArchive().getNestedArchives().isEmpty()) return null;
        List paths = new ArrayList(zipItem.getArchive().getNestedArchives());
        String tabPath = getTabbedPath(context, zipItem);
        if (!tabPath.isEmpty()) tabPath += "\t";
        for (int i = 0; i < paths.size(); i++) {
            if (zipItem.getName().equalsIgnoreCase((String) paths.get(i)))
                paths.set(i, tabPath);
            else
                paths.set(i, tabPath + (String) paths.get(i));
        }
        if (target != null) {
            for (int i = 0; i < paths.size(); i++) {
                if (!target.contains(paths.get(i))) target.add((String) paths.get(i));
            }
        }
        if (paths.isEmpty()) return null;
        for (int i = 0; i < zipItem.getChildren().size(); i++) {
            BookItem child = (BookItem) zipItem.getChildren().get(i);
            if (child != null && FileType.typeOfName(child.getName()) == FileType.ZIP)
                collectZipEntries(context, child, target);
        }
        return paths;
    }

    /**
     * Like jumpToPage, but the pages come from getTiffNode: the current container, or for a TIFF
     * its parent, so the move happens among the TIFF's siblings.
     */
    public boolean selectPage(Context context, int pageIndex, boolean shuffle) {
        try {
            BookItem containerNode = getTiffNode(context);
            if (containerNode == null || pageIndex < 0 || pageIndex >= containerNode.getChildren().size()) return false;
            ((BookItem) containerNode.getChildren().get(pageIndex)).setParent(containerNode);
            BookItem targetNode = shuffle
                    ? (BookItem) ShuffleCache.getShuffledItems(getTabbedPath(context, containerNode), containerNode.getChildren()).get(pageIndex)
                    : (BookItem) containerNode.getChildren().get(pageIndex);
            root.setActiveChild(targetNode);
            load(context, getDisplayPath(context), -1);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Collects nested archive paths from the root, then rebuilds the list from a KeyValueStore
     * keyed by SortKeyUtils.makeSortKeyExt of each path and of whether its entry is visible; the
     * returned order is that store's value order.
     */
    public List getSortedZipEntries(Context context) {
        List paths = new ArrayList();
        try {
            BookItem rootNode = getRootNode();
            if (rootNode == null) return paths;
            collectZipEntries(context, rootNode, paths);
            KeyValueStore sortMap = new KeyValueStore();
            Iterator it = paths.iterator();
            while (it.hasNext()) {
                String path = (String) it.next();
                BookEntry entry = BookEntry.parse(path);
                String sortKey = SortKeyUtils.makeSortKeyExt(path, entry != null ? entry.isVisible() : false);
                sortMap.putString(sortKey, path);
            }
            paths.clear();
            paths.addAll(sortMap.getValues());
        } catch (Exception e) {
        }
        return paths;
    }

    public boolean isFinished() { return finished; }

    /**
     * Same as getSortedZipEntries, over the archive item paths gathered by collectZipPaths.
     */
    public List getSortedEntries(Context context) {
        List items = new ArrayList();
        try {
            BookItem rootItem = getRootNode();
            if (rootItem == null) return items;
            collectZipPaths(context, rootItem, items);
            KeyValueStore sortedMap = new KeyValueStore();
            Iterator itr = items.iterator();
            while (itr.hasNext()) {
                String path = (String) itr.next();
                BookEntry entry = BookEntry.parse(path);
                String key = SortKeyUtils.makeSortKeyExt(path, entry != null ? entry.isVisible() : false);
                sortedMap.putString(key, path);
            }
            items.clear();
            items.addAll(sortedMap.getValues());
        } catch (Exception e) {
        }
        return items;
    }

    /**
     * Position of name in list through BookItem.findIndex; findByName and findSibling treat a
     * negative result as not found.
     */
    public int indexOfName(List list, String name) {
        return BookItem.findIndex(list, name, true);
    }

    public BitmapDecoder getActiveView() { return activeView; }

    public BookItem findByName(List list, String name) {
        try {
            int index = indexOfName(list, name);
            return index < 0 ? null : (BookItem) list.get(index);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Starts at the current node's parent, which must be a ZIP or EPUB. An EPUB whose normal cache
     * is not empty returns that cache's keys; otherwise the archive item names whose viewable type
     * is IMAGE come back in archive order. Every other case gives an empty list.
     */
    public List getImageNames(Context context) {
        try {
            BookItem parent = getParentNode(context);
            if (parent == null) return new ArrayList();

            FileType pageType = FileType.typeOfName(parent.getName());
            if (pageType != FileType.ZIP && pageType != FileType.EPUB)
                return new ArrayList();

            if (pageType == FileType.EPUB) {
                PairList items = parent.getNormalCache(context);
                if (!items.isEmpty()) {
                    List names = new ArrayList();
                    for (int i = 0; i < items.count(); i++)
                        names.add(items.getKey(i));
                    return names;
                }
            }

            if (parent.getArchive() == null || parent.getArchive().getItems().isEmpty())
                return new ArrayList();

            List original = parent.getArchive().getItems();

            List images = new ArrayList();
            for (Iterator it = original.iterator(); it.hasNext(); ) {
                String name = (String) it.next();
                if (FileType.typeOfViewable(name) == FileType.IMAGE)
                    images.add(name);
            }
            return images;
        } catch (Exception e) {
        }
        return new ArrayList();
    }

    /**
     * Clears the finished flag, the label list and the inline state but keeps the id, path and
     * label maps; resetState clears those too.
     */
    public void reset() {
        finished = false;
        getStore().clearItems();
        getStore().resetInline();
    }

    public BookItem getParentNode(Context context) {
        BookItem node = getCurrentNode();
        return node == null ? null : node.getParent();
    }

    public boolean isInvertColors() { return invertColors; }

    /**
     * Number of stored ids, not the number of children in the tree.
     */
    public int getPageCount() { return store().getIds().size(); }

    public String getPathAt(int index) { return store().getIds().valueAt(index); }

    /**
     * True when the active child is the last page by the rules of isLastInDir.
     */
    public boolean hasNextFile(Context context) {
        try {
            BookItem currentNode = root.getActiveChild();
            return isLastInDir(context, currentNode);
        } catch (Exception e) {
        }
        return false;
    }

    public String getTitleFor(String key) { return store().getIds().getString(key); }

    /**
     * A root whose name is an image never counts. The node is last when its book path equals that
     * of the last leaf under the root. For an EPUB path it also counts as last when invertColors
     * is on, when it is the only child, or when it is the final child of its parent; a missing
     * node, any other case or a failure gives false.
     */
    public boolean isLastInDir(Context context, BookItem node) {
        if (node == null) return false;

        try {
        	// This local shadows the root field but holds the same node, taken through
        	// getRootNode.
        	BookItem root = getRootNode();
        	if ( root == null) return false;
        	if ( FileType.typeOfViewable(root.getName()) == FileType.IMAGE) return false;
        	
            BookItem last = getLastNode(context);
            if (last == null) return false;

            String nodePath = node.getBookInfo(context).buildPath(false, false);
            String lastPath = last.getBookInfo(context).buildPath(false, false);
            FileType rootType = FileType.typeOfName(nodePath);
            if (nodePath.equalsIgnoreCase(lastPath)) return true;

            if (rootType == FileType.EPUB) {
            	if ( invertColors)
            		return true;
	            BookItem parent = node.getParent();
	            if (parent == null) return false;

	            List items = parent.getChildren();
	            if (items == null || items.isEmpty()) return false;
	            if ( items.size() == 1) return true;

	            int idx = indexOfName(items, node.getName());
	            if (idx < 0) return false;
	            if (idx >= items.size() - 1) return true;
            }

        } catch (Exception x) {
        }
        return false;
    }

    public String getLabelFor(String key) { return store().getNames().getString(key); }

    /**
     * The render revision is the runner's last-touched value; a caller keeps it, and isStale turns
     * true once that value has changed.
     */
    public long getRenderRevision() { return renderer.getLastTouched(); }

    public boolean isStale(long revision) { return !isRenderedAt(revision); }

    public CssStyleParser getLayoutCache() { return layoutCache; }

    public BookItem getNextNode() { return findNext(getCurrentNode()); }

    public boolean isRenderedAt(long revision) { return renderer.getLastTouched() == revision; }

    public BookItem findNext(BookItem node) { return findSibling(node, true); }

    public boolean isVertical() {
    	Direction ndir = getReadingDirection();
        return (ndir == Direction.VERT_RTL || ndir == Direction.VERT_LTR);
	}
    
    /**
     * Null until a root with an active child exists; load and findOrCreateChild set the active
     * child as they walk.
     */
    public BookItem getCurrentNode() {
        if ( root != null && root.getActiveChild() != null)
        	return root.getActiveChild();
        return null;
    }

    /**
     * A page whose output file is already recent counts as rendered without decoding. Otherwise
     * the page's type picks the loader: PDF and TIFF also receive the spread, PSD and ZIP do not,
     * and any other type or a failure returns false.
     */
    public boolean tryRender(Context context, PageInfo pageData, int spread) {
        if (pageData == null) return false;
        try {
            if (SafFileUtils.isRecent(context, pageData.outputPath))
                return true;

            FileType typeOfPage = pageData.type;
            if (typeOfPage == FileType.PDF)
                return PdfLoader.openPage(context, pageData.item, pageData.outputPath, pageData.containerPath, spread);
            else if (typeOfPage == FileType.TIFF)
                return TiffLoader.openPage(context, pageData.item, pageData.outputPath, pageData.containerPath, spread);
            else if (typeOfPage == FileType.PSD)
            	return PsdLoader.openPage(context, pageData.item, pageData.outputPath, pageData.containerPath);
            else if ( typeOfPage == FileType.ZIP)
                return ArchiveLoader.openContainer(context, pageData.item, pageData.outputPath, pageData.containerPath, pageData.entryName);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Unlike getArchiveNode, a current node that is not a container is returned as it is when its
     * parent is not one either.
     */
    public BookItem getContainerNode() {
        try {
            BookItem node = getCurrentNode();
            if (node == null) return null;
            if (!isContainerType(FileType.typeOfName(node.getName()))) {
                BookItem pnode = node.getParent();
                if (pnode != null && isContainerType(FileType.typeOfName(pnode.getName()))) {
                    node = pnode;
                }
            }
            return node;
        } catch (Exception e) {
        }
        return null;
    }

	public boolean openPath( Context c, String path, int startPage) {
		return load( c, path, startPage);
	}

    /**
     * Returns the render reader of the nearest ebook or ZIP owner found by findPrimary, or null
     * when there is none.
     */
    public ArchiveReader getPropertiesOf(BookItem item) {
        if (item == null) return null;
        try {
            BookItem zipItem = findPrimary(item);
            if (zipItem != null && zipItem.getRender() != null) return zipItem.getRender();
        } catch (Exception e) {
        }
        return null;
    }


    public BookItem getRootNode() { return root; }

    /**
     * Opens an entry path: per-open fields are cleared first, then the entry is parsed into
     * segments and walked from the root, rebuilding the tree through resetState only when the root
     * file changed. Returns false for an entry that does not parse, an empty first segment, a PDF
     * or TIFF that cannot be prepared, or a failure; reaching a page, an empty container or an
     * unresolved child returns true. Synchronized, so opens on one controller run one at a time.
     */
    public synchronized boolean load(Context context, String path, int startPage) {
        try {
	        lastPath = "";
		    ArchiveReader.lastPasswordPath = "";
	        this.dirty = false;
	        requestedPath = path;
	        setTitle(context, "");
	        statusText = "";
	        ready = false;
	        fontFile = "";
	        pathList.clear();
	        layoutCache.reset();
	        // The per-open fields above are cleared even when there is no root to walk.
	        if (root == null) return false;

	        // Sets the static TextDecoder.asciiOnly flag when the search mode is FAST and clears
	        // it otherwise, for every decoder at once.
	        TextDecoder.asciiOnly = MyApp.instance.getSearchMode() == SearchMode.FAST;

	        // Any render still running is cancelled before the tree it reads is changed.
	        cancelRender();

	        BookEntry info = BookEntry.parse(path);

	        if (info == null) return false;
	        if (info.getFirstSegment().isEmpty()) return false;

	        // totalPages takes the entry's page floor, which getEntryString fills with the page
	        // index, and lastModified its compressed-size field, which getEntryString fills with
	        // the child count.
	        totalPages = info.getPageFloor();
	        lastModified = info.getCompressedSize();

	        // A different or empty root name forces a new tree; the same name keeps it only while
	        // the file size matches the size stored in the root's position at the last open.
	        // Example: a.zip reopened at 1000 bytes after a 1000-byte open keeps the tree, while
	        // at 1200 bytes it is rebuilt.
	        if (root.getName().isEmpty() || !root.getName().equalsIgnoreCase(info.getFirstSegment())) {
	            resetState();
            }
	        else if (!root.getName().isEmpty() && root.getName().equalsIgnoreCase(info.getFirstSegment())) {
	        	long nsize =  SafFileUtils.getFileSize( context, info.getFirstSegment());
	        	if ( root.getPosition() != nsize)
	        		resetState();
	        }

            // Stores the current file size for the comparison at the next open.
            root.setPosition(SafFileUtils.getFileSize(context, info.getFirstSegment()));

	        List<String> segments = info.getSegments();
	        BookItem rootNode = root;
	        // The root itself is active until a child is chosen, so an early return before that
	        // leaves the root as the current node.
	        root.setActiveChild(rootNode);
	        for (int ii = 0; ii < segments.size(); ii++) {
	            String childName = segments.get(ii);
	            // The first segment is the root file itself: it is opened in place, and a
	            // container is prepared. Only PDF and TIFF fail the load when preparing fails; a
	            // container with no children ends the walk with true, and a lone segment gets an
	            // empty one appended so the loop goes on to choose a page.
	            if (ii == 0) {
	                rootNode.open(context, childName, true);
	                root.setActiveChild(rootNode);
	                FileType ktype = FileType.typeOfName(rootNode.getName());
	                if (isContainerType(ktype)) {
	                    boolean exists = rootNode.prepare(context);
	                    if (!exists) {
	                        if (ktype == FileType.PDF || ktype == FileType.TIFF)
                            	return false;
                        }

	                    if (rootNode.getChildren().size() == 0) return true;
	                    if (segments.size() <= 1) segments.add("");
	                }
	            } else {
	                // An empty segment asks for a default page of the container reached so far.
	                if (childName.isEmpty()) {
	                    FileType ktype = FileType.typeOfName(rootNode.getName());
	                    if (isContainerType(ktype)) {
	                        boolean exists = rootNode.prepare(context);
	                        if (!exists) {
	                            if (ktype == FileType.PDF || ktype == FileType.TIFF)
                            		return false;
                        	}
	                        // openIndex starts at the child count, so the last child is that count
	                        // minus one. Example: 5 children with a saved page of 1999999999 open
	                        // child 4; any other saved page opens child 0.
	                        int openIndex = rootNode.getChildren().size();
	                        if (openIndex == 0) return true;
	                        // a saved page of 1999999999 opens the last child, except in EPUB
	                        if (totalPages != 1999999999 || ktype == FileType.EPUB)
	                        	openIndex = 0;
	                        else
	                            openIndex--;
	                        // Keeps the index at zero or above.
	                        if (openIndex < 0) openIndex = 0;
	                        childName = ((BookItem) rootNode.getChildren().get(openIndex)).getName();
	                    }
	                }

	                // An empty segment under a non-container ends the walk.
	                if (childName.isEmpty()) return true;

	                // checkFile is true, so a child that cannot be prepared gives null and the
	                // walk still ends with true, after findOrCreateChild has already made that
	                // child active.
	                BookItem childNode = findOrCreateChild(context, rootNode, childName, true);
	                if (childNode == null)
		                   return true;
	                root.setActiveChild(childNode);
	                childNode.setParent(rootNode);
	                FileType type = FileType.typeOfName(childNode.getName());
	                // A container as the last segment gets an empty segment appended so the next
	                // pass picks its page; a document or image page ends the walk; any other name
	                // becomes the parent for the next segment.
	                if (isContainerType(type)) {
	                    if (ii == segments.size() - 1)
	                    	segments.add("");
	                } else if (ViewUtils.matchesExtensions(childName, AppPaths.getDocumentExtensions()) || ViewUtils.matchesExtensions(childName, AppPaths.getImageExtensions()))
	                    return true;

	                rootNode = childNode;
	            }
	        }

	        return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * cancelRender runs first, so a task started here replaces whatever the runner was doing; this
     * method uses startThread while postBackground uses execute.
     */
    public void postRender(Runnable task) {
        if (task == null) return;
        try {
            cancelRender();
            renderer.startThread(task);
        } catch (Exception e) {
        }
    }

    public BookItem findEpubNode() { return findEpubAncestor(getCurrentNode()); }

    /**
     * The title is set first, even when owner is null. The named entry is then extracted to its
     * zip-entry URI under the book's root path unless that file is already recent; when extraction
     * fails on an encrypted archive, extractFailed is set on the owner's settings.
     */
    public void applyTitleImage(Context context, BookItem owner, String value) {
        setTitle(context, value);
        if (owner == null) return;
        try {
            BookItem rootItem = owner.getRoot();
            BookEntry bookInfo = rootItem.getBookInfo(context);
            String rootPath = bookInfo.getFirstSegment();
            String entryUri = StoragePaths.getZipEntryUri(context, rootPath, value);
            boolean available = SafFileUtils.isRecent(context, entryUri);
            if (!available && !owner.getArchive().extractFile(context, entryUri, value) && owner.getArchive().isEncrypted())
                owner.getSettings().extractFailed = true;
        } catch (Exception e) {
        }
    }

    /**
     * Each normalized key keeps one id: a key seen before reuses its id from the word-id map, and
     * a new key gets one from store.idFor. The mapping is written again either way, so the id's
     * path becomes href.
     */
    public String resolveAndStore(String rawKey, String href) {
        String normalized = EpubLoader.normalizeCase(rawKey);
        String id = store().getWordIds().getStringValue(normalized);
        if (id.isEmpty()) id = store().idFor(normalized);
        storeMapping(id, normalized, href);
        return id;
    }

    /**
     * The current EPUB: the current node, or its container parent, when that node is an EPUB; null
     * otherwise.
     */
    public BookItem getEpubNode(Context context) {
        try {
            BookItem node = getCurrentNode();
            if (node == null) return null;
            if (!isContainerType(FileType.typeOfName(node.getName()))) {
                BookItem pnode = node.getParent();
                if (pnode == null || !isContainerType(FileType.typeOfName(pnode.getName()))) return null;
                node = pnode;
            }
            return FileType.typeOfName(node.getName()) == FileType.EPUB ? node : null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A null title is stored through ViewUtils.nonNull, and the font file is touched on every
     * title change.
     */
    public void setTitle(Context context, String title) {
        this.title = ViewUtils.nonNull(title);
        SafFileUtils.touchFile( context, fontFile);
    }

    /**
     * Writes the id's path, its normalized label and the label-to-id entry, and appends the label
     * to the item list only once, so repeated calls keep that list free of duplicates.
     */
    public void storeMapping(String id, String k, String path) {
        String value = EpubLoader.normalizeCase(k);
        store().getIds().putString(id, path);
        store().getNames().putString(id, value);
        store().getWordIds().putEntry(value, id);
        if (!store().getItems().contains(value)) store().getItems().add(value);
    }

    /**
     * Walks owner links, not parent links, from the node itself to the first EPUB; null when there
     * is none or on failure.
     */
    public BookItem findEpubAncestor(BookItem node) {
        if (node == null) return null;
        try {
            BookItem current = node;
            while (current != null) {
                if (FileType.typeOfName(current.getName()) == FileType.EPUB) {
                    return current;
                }
                current = current.getOwner();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Only .ttf or .otf names are kept; any other value leaves fontFile empty. When the font file
     * is not recent, extraction of the entry named fontName is tried from c's current node and at
     * most two of its ancestors, stopping at the first success; the file is touched afterwards in
     * every case.
     */
    public void applyFontFrom(Context context, BookController c, String value) {
        if ( !ViewUtils.matchesExtensions( value, ".ttf;.otf"))
        	value = "";
        fontFile = value;
        if (!SafFileUtils.isRecentWithin(context, fontFile, 0)) {
            BookItem item = c.getCurrentNode();
            for (int counter = 0; counter < 3 && item != null; counter++) {
                if (item.getArchive().extractFile(context, fontFile, fontName))
                    break;
                item = item.getParent();
            }
        }

        SafFileUtils.touchFile( context, fontFile);
    }


    /**
     * Finds the child for name by trying, in order: an exact name match, the name read as an index
     * (an empty name counts as 0), a match after ViewUtils.normalizeName, and the first child.
     * Only an empty child list creates and opens a new node. The node found is made the active
     * child of the tree's root before it is prepared, and with checkFile a failed prepare returns
     * null. Example: name 3 among 5 children, none named 3, picks child 3.
     */
    public BookItem findOrCreateChild(Context context, BookItem parentNode, String name, boolean checkFile) {
        if (parentNode == null) return null;
        try {
            List files = parentNode.getChildren();
            if (files == null) files = new ArrayList();
            BookItem node = findByName(files, name);
            if (node == null) {
            	if ( name.isEmpty())
            		name = "0";
            	if ( ViewUtils.isNumber( name)) {
	                try {
	                    int index = Integer.parseInt(name);
	                    if (index >= 0 && index < files.size())
	                        node = (BookItem) files.get(index);
	                } catch (Exception x) {
	                }
            	}
            }
            if (node == null) {
                String newName = ViewUtils.normalizeName(name);
                for (int ii = 0; ii < files.size(); ii++)
                    if (ViewUtils.normalizeName(((BookItem) files.get(ii)).getName()).equalsIgnoreCase(newName))
                        node = (BookItem) files.get(ii);
                // An unmatched name in a non-empty container falls back to its first page.
                if (node == null && !files.isEmpty()) node = (BookItem) files.get(0);
                if (node == null) {
                    node = newNode(parentNode);
                    files.add(node);
                    node.open(context, name, checkFile);
                }
            }
            node.setParent(parentNode);
            parentNode.getRoot().setActiveChild(node);
            if (checkFile)
                if (!node.prepare(context)) return null;
            return node;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The current node, or its container parent, only when the result is a container; null
     * otherwise.
     */
    public BookItem getArchiveNode(Context context) {
        try {
	        BookItem node = getCurrentNode();
	        if (node == null)
	        	return null;
        	if ( !isContainerType(FileType.typeOfName( node.getName()))) {
        		BookItem pnode = node.getParent();
        		if ( pnode != null) {
		        	FileType ptype = FileType.typeOfName( pnode.getName());
		        	if ( isContainerType(ptype))
		        		node = pnode;
        		}
        	}
	    	if ( !isContainerType(FileType.typeOfName( node.getName())))
	    		return null;
	        return node;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Keeps only .ttf or .otf names, as applyFontFrom does, but tries no extraction.
     */
    public void setFont(Context context, String value) {
        if ( !ViewUtils.matchesExtensions( value, ".ttf;.otf"))
        	value = "";
        fontFile = value;
        SafFileUtils.touchFile( context, fontFile);
    }


    /**
     * A decoder of another format is closed here, so the next open starts with no active view.
     */
    public boolean isActiveFor(FileType    	type) {
        if (activeView == null) return false;
        if (activeView.format != type) {
    		closeView();
    		return false;
        }
        return true;
	}

    public String resolveCoverPath(Context context, BookItem node, String coverFileName, String cacheFile) {
        return renderThumbnail(context, node, coverFileName, cacheFile, null);
    }

    public void markFinished() { finished = true; }

    /**
     * The old tree is reset through its root before a fresh root is made. Each block is guarded on
     * its own, so a failing tree reset still clears the strings and tables. invertColors,
     * singleFile and the active view are left as they are; closeDocument closes the view first.
     */
    public void resetState() {
        if ( root == null)
        	return;
        try {
	        root.resetNode(root);
	        root = newNode(null);
        } catch (Exception e) {
        }
        try {
	        displayName = "";
	        title = "";
	        titleCandidate = "";
	        groupKey = "";
	        fontFile = "";
	        fontName = "";
	        coverPath = "";
	        baseDir = "";
	        coverId = "";
	        coverImagePath = "";
	        pathList.clear();
	        pendingList.clear();
	        recentList.clear();
	        store.resetAll();
	        layoutCache.reset();
        } catch (Exception e) {
        }
        clearCaches( null);
        clearTemp();
    }

    /**
     * Returns cacheFile at once when it is already recent, and an empty string without an EPUB
     * ancestor. A name that HtmlRenderer.isTag accepts is drawn by TableRenderer from the name
     * minus its first character; if that draws nothing, a transparent 300 by 1 bitmap is saved
     * instead. Other names are extracted from the EPUB archive into cacheFile.
     */
    public String renderThumbnail(Context context, BookItem node, String entryName, String cacheFile, TextView textView) {
        try {
            String coverFileName = EpubLoader.normalizeCase(entryName);
            if (SafFileUtils.isRecent(context, cacheFile)) return cacheFile;

            BookItem ep = findEpubAncestor(node);
            if (ep == null) return "";

            if ( HtmlRenderer.isTag( coverFileName)) {
	            TableRenderer tr = new TableRenderer(context, this);
	            tr.setTextView(textView);
	            tr.clear();
	            tr.parseRows(ViewUtils.substringFrom( coverFileName, 1));
	            Bitmap map = tr.render();
	            if ( map == null) {
					map = Bitmap.createBitmap( 300, 1, BitmapConfigHelper.defaultConfig());
				    Canvas canvas = new Canvas( map);
				    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
	            }
	            if (ThumbnailUtil.saveBitmap( context, cacheFile, map, true))
	                return cacheFile;
            } else {
	            boolean saved = ep.getArchive().extractFile(context, cacheFile, coverFileName);
	            if (saved) return cacheFile;
            }
        } catch (Exception e) {
        }
        return "";
    }

    public void setActiveView(BitmapDecoder v) { activeView = v; }

    public String getThumbFor(Context context, String key) { return resolveThumbPath(context, getCurrentNode(), key); }

    /**
     * Uses the path and label stored for key. Without a stored path, a cache path is built from
     * the node's slash-joined path, the node's name and the image name, which for a tag is key
     * plus .jpg. resolveCoverPath then fills that file unless it is already recent.
     */
    public String resolveThumbPath(Context context, BookItem node, String key) {
        try {
            String path = getTitleFor(key);
            String originalKey = getLabelFor(key);
            if ( originalKey.isEmpty())
            	originalKey = key;
            if ( path.isEmpty()) {
            	String imageName = HtmlRenderer.isTag( originalKey) ? key + ".jpg" : originalKey;
                path = CachePaths.getCachedPath(context, CachePaths.getCachePathFor(context, ViewUtils.joinPath(ViewUtils.joinPath(BookItem.getPathWithSeparator(context, node, "/", false), node.getName()), imageName)));
            }
            return resolveCoverPath(context, node, originalKey, path);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Values inside the default cache folder are ignored, and a list entry equal to the value's
     * path, ignoring case, is replaced by that path with nothing added. Otherwise empty entries
     * are dropped and the tail is trimmed: a ZIP value removes entries back through the last ZIP,
     * and any other value removes entries back to the last ZIP or EPUB, which stays. The value is
     * then appended.
     */
    public void addRecent(Context context, List pathList, String value) {
        try {
            if (context == null || value == null || value.isEmpty()) return;
            FileType ztype = FileType.typeOfName(value);
            String defaultCache = CachePaths.getDefaultCacheDir(context).toLowerCase();
            if (value.toLowerCase().contains(defaultCache)) return;

            BookEntry info = BookEntry.parse(value);
            if (info == null) return;
            String rootPath = info.getPath();

            // The pathList parameter shadows the field, so the list passed in is the one edited.
            for (int ii = 0; ii < pathList.size(); ii++) {
                if (((String) pathList.get(ii)).equalsIgnoreCase(rootPath)) {
                    pathList.set(ii, rootPath);
                    return;
                }
            }

            for (int ii = pathList.size() - 1; ii >= 0; ii--)
                if (((String) pathList.get(ii)).isEmpty())
                    pathList.remove(ii);
            // Example: [a.zip, b.jpg] plus c.jpg gives [a.zip, c.jpg], while [a.zip, b.jpg] plus
            // d.zip gives [d.zip].
            for (int ii = pathList.size() - 1; ii >= 0; ii--) {
                FileType ktype = FileType.typeOfName((String) pathList.get(ii));
                if (ztype == FileType.ZIP) {
                    if (ktype == FileType.ZIP) {
                        pathList.remove(ii);
                        break;
                    }
                } else {
                    if (ktype == FileType.ZIP || ktype == FileType.EPUB)
                        break;
                }
                pathList.remove(ii);
            }
            pathList.add(value);
        } catch (Exception e) {
        }
    }

    public String getCoverFor(Context context, String name, String cacheFile) { return resolveCoverPath(context, getCurrentNode(), name, cacheFile); }

	public void clearTemp() {
		pendingList.clear();
		recentList.clear();
	}


    public List getPageList(Context context) { return getStore().getItems(); }

	/**
	 * Clears only the id-to-path map; the labels and the label list stay.
	 */
	public void clearRecent() { store().getIds().clear(); }


    public BookItem getLastNode(Context context) { return findLastLeaf(context, getRootNode()); }

	public void closeView() {
		if ( activeView != null) {
			try {
				activeView.reset();
			} catch ( Exception x) {
			}
			activeView = null;
		}
	}

    /**
     * Follows the last child at each level down to a node without children; a null last child
     * stops the descent at its parent.
     */
    public BookItem findLastLeaf(Context context, BookItem node) {
        if (node == null) return null;
        try {
            List children = node.getChildren();
            if (children == null || children.isEmpty()) return node;
            BookItem child = (BookItem) children.get(children.size() - 1);
            if (child == null) return node;
            child = findLastLeaf(context, child);
            if (child == null) return node;
            return child;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Counts the pages of the current container, the current node or its container parent. A
     * non-container with no children counts as one page, while a container with no children counts
     * as zero.
     */
    public int getChildCount() {
        try {
	        BookItem node = getCurrentNode();
        	if ( node == null)
        		return 0;
            if (!isContainerType(FileType.typeOfName(node.getName()))) {
                BookItem pnode = node.getParent();
                if (pnode != null && isContainerType(FileType.typeOfName(pnode.getName()))) {
                    node = pnode;
                }
            }
            int count = node.getChildren().size();
            if ( count == 0) {
	            FileType ktype = FileType.typeOfName(node.getName());
	            if (!isContainerType(ktype)) // a single non-container item counts as one page
	            	count = 1;
            }
            return count;
        } catch (Exception e) {
        }
        return 0;
    }

    public BookItem getLastPage(Context context) { return findDisplayNode(context, getCurrentNode()); }


    public void postBackground(Runnable task) {
        if (task == null) return;
        try {
            cancelRender();
            renderer.execute(task);
        } catch (Exception e) {
        }
    }


    /**
     * Like getChildCount, but the step to a container parent is skipped only for ZIP, EPUB and PDF
     * nodes, and a TIFF moves up one more level so its siblings are counted. A childless node of
     * any type other than ZIP, EPUB or PDF counts as one.
     */
    public int getRenderedCount() {
        try {
	        BookItem node = getCurrentNode();
        	if ( node == null)
        		return 0;
            FileType rootFiletype = FileType.typeOfName(node.getName());
            if (rootFiletype != FileType.ZIP && rootFiletype != FileType.EPUB && rootFiletype != FileType.PDF) {
                BookItem pnode = node.getParent();
                if (pnode != null && isContainerType(FileType.typeOfName(pnode.getName()))) {
	            	node = pnode;
                }
            }
            rootFiletype = FileType.typeOfName(node.getName());
            if ( rootFiletype == FileType.TIFF) {
	            BookItem tnode = node.getParent();
	            node = (tnode == null) ? node : tnode;
            }
            int count = node.getChildren().size();
            if ( count == 0 && rootFiletype != FileType.ZIP && rootFiletype != FileType.EPUB && rootFiletype != FileType.PDF)
            	count = 1;
            return count;
        } catch (Exception e) {
        }
        return 0;
    }


    /**
     * Returns the current node or its container parent only when FileType.isZipName accepts its
     * name; null otherwise.
     */
    public BookItem findDisplayNode(Context context, BookItem node) {
        if (node == null) return null;
        try {
            if (!isContainerType(FileType.typeOfName(node.getName()))) {
                BookItem pnode = node.getParent();
                if (pnode != null && isContainerType(FileType.typeOfName(pnode.getName())))
                    node = pnode;
            }
            return FileType.isZipName(node.getName()) ? node : null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Cancellation failures are swallowed, so load and the post methods always go on.
     */
    public void cancelRender() {
        if ( renderer == null)
        	return;
        try {
			renderer.cancelNow();
		} catch ( Exception x) {
		}
    }


    /**
     * Every node made here points back to this controller through settings.
     */
    public BookItem newNode(BookItem item) {
		BookItem bn  = new BookItem(item);
        bn.setParent(item);
		bn.settings = this;
		return bn;
    }

    public BookItem getOwnerNode() { return findPrimary(getCurrentNode()); }

    public String getCurrentTitle() { return title; }



    // nearest ancestor that is an ebook or a ZIP archive
    public BookItem findPrimary(BookItem node) {
        // Walks owner links from the node itself, taking each name's type from
        // FileType.typeOfArchive.
        if (node == null) return null;
        try {
            BookItem current = node;
            while (current != null) {
                FileType ext = FileType.typeOfArchive(current.getName());
                if (FileType.isEbookTypeOpt(ext, true) || ext == FileType.ZIP) {
                    return current;
                }
                current = current.getOwner();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Needs an EPUB ancestor and a non-empty title. The title is resolved against the EPUB, and
     * the entry is extracted to its cache path unless that file is already recent; the cache path
     * is returned even when extraction fails.
     */
    public String resolveTitlePath(Context context) {
        try {
            String pending = getCurrentTitle();
            BookItem book = findEpubNode();
            if (book != null)
                pending.isEmpty();
            if (book == null) return "";
            pending.isEmpty();
            if (pending.isEmpty()) return "";

            String resolved = EpubLoader.resolveRelativePath(context, book, pending);
            String dstPath = EpubLoader.cachePathFor(context, book, resolved, BookItem.getPathWithSeparator(context, book, "/", false));
            if (!SafFileUtils.isRecent(context, dstPath)) {
            	book.getArchive().extractFile(context, dstPath, resolved);
            }
            return dstPath;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Linear search of the id-to-path map for value, ignoring case; returns the label stored for
     * the first matching id, or an empty string.
     */
    public String getFileFor(Context context, String value) {
        KeyValueStore src = store().getIds();
        for (int i = 0; i < src.size(); i++) {
            String v = src.getValueAt(i);
            if (v.equalsIgnoreCase(value)) {
            	String n = getLabelFor( src.keyAt(i));
            	return n;
            }
        }
    	return "";
    }


    public String getEpubText(Context context) {
        try {
            BookItem epubNode = getEpubNode(context);
            return epubNode == null ? "" : BookItem.getDisplayPath(context, epubNode);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Index of the current node's name among its container's children; a name not found gives 0,
     * and no current node or a failure gives -1. When neither the node nor its parent is a
     * container, the node's own children are searched.
     */
    public int getPageIndex() {
        try {
	        BookItem node = getCurrentNode();
	        if (node == null)
	        	return -1;
            String virtualDirName = node.getName();
            if ( !isContainerType( FileType.typeOfName( node.getName()))) {
	        	BookItem pnode = node.getParent();
	        	if ( pnode != null && isContainerType(FileType.typeOfName( pnode.getName())))
	        		node = pnode;
            }
            int index = BookItem.indexOfName( node.getChildren(), virtualDirName);
            return index < 0 ? 0 : index;
        } catch (Exception e) {
        }
        return -1;
    }


    public void setEnabled(boolean value) { enabled = value; }

    public String getFontFile() { return fontFile; }

    public boolean isReady() { return ready; }

    public BookItem getPrevNode() { return getPrevious(getCurrentNode()); }

    /**
     * True only when the book is ready, a font file is set and the app has fonts enabled.
     */
    public boolean canResume() { return ready && !getFontFile().isEmpty() && MyApp.instance.isFontEnabled(); }

    public void setInvertColors(boolean value) { invertColors = value; }

    /**
     * Ignored when there is no root.
     */
    public void setGroupNode(BookItem item) { if ( root != null) root.groupNode = item; }

    /**
     * The archive node from getArchiveNode, or for a TIFF its parent when it has one.
     */
    public BookItem getTiffNode(Context context) {
        try {
	        BookItem node = getArchiveNode(context);
	        if (node == null)
	        	return null;
	        FileType ktype = FileType.typeOfName( node.getName());
			if ( ktype == FileType.TIFF) {
		        BookItem pnode = node.getParent();
	    		node = (pnode == null) ? node : pnode;
			}
	        return node;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Clears the stored id maps, the link and recent tables and the layout cache; the page tree
     * stays.
     */
    public void clearCaches(Context context) {
        try {
	        getStore().resetAll();
	        pathList.clear();
	        store.resetAll();
	        layoutCache.reset();
	        pendingList.clear();
	        recentList.clear();
        } catch (Exception e) {
        }
    }

    // ---- the open page decoder and its state, under the names the loaders use

    /** Pages the open document (PDF, TIFF, PSD, SVG ...) has; 0 until it is open. */
    public int pageCount = 0;
    /** A full open: every entry is listed and pages are decoded at full size; a preview (first page only) clears it. */
    public boolean fullMode = true;
    /** The archive asks for a password: the open stopped there. */
    public boolean passwordNeeded = false;
    /** A page could not be taken out of its container. */
    public boolean extractFailed = false;

    /** The decoder of the open document; null before one is set. */
    public BitmapDecoder getDecoder() { return activeView; }

    /**
     * Writes the same field as setActiveView.
     */
    public void setDecoder(BitmapDecoder decoder) { activeView = decoder; }

    /** Records the format of the open document on its decoder. */
    public void setFileType(FileType type) {
        // Does nothing when no decoder is set.
        if (activeView != null) activeView.format = type;
    }

    // ---- what the text viewer asks of the open book

    /** The book's navigation (contents) is kept hidden. */
    public boolean navHidden = false;
    /** A recent-pages record was made for this book since it opened. */
    public boolean recentOpened = false;
    /** The book's own (embedded) fonts are used. */
    public boolean epubFont = true;

    /** Opens a file of remote storage through the app's file task manager. */
    public void openRemote(AppCompatActivity activity, android.os.Handler handler, app.dropbox.FileTaskManager.TaskListener listener,
                           String path, app.settings3.FileKind kind, boolean restart) {
        app.viewer.FileOps.getCacheManager().openFile(activity, handler, listener, path, kind, restart);
    }

    /** The folder the user's fonts are kept in. */
    public String getFontFolder() {
        return MyApp.settings.getFontFolderPath();
    }

    public void setChanged(boolean changed) {
        dirty = changed;
    }

    public void setEpubFont(boolean use) {
        epubFont = use;
    }

    /** The book's picture pages, in reading order. */
    public List getBookList(Context context) {
        return getImageNames(context);
    }

    /** The title kept for a contents tag. */
    public String resolveDisplayName(Context context, String tag) {
        return getTitleFor(tag);
    }

    /** The label kept for a page's path. */
    public String getDisplayName(Context context, String path) {
        return getLabelFor(path);
    }

    /** The page's file, resolved against the page being read; "" when it has none. */
    public String getContent(Context context, String path) {
        String resolved = resolveRelativePath(context, path);
        return resolved == null ? "" : resolved;
    }

    /** Keeps the pages the reader went through (files) under the page they led to. */
    public void saveRecent(Context context, List files, String content) {
        // The files are joined with a vertical bar in list order and stored under content; an
        // empty list stores an empty string.
        StringBuilder joined = new StringBuilder();
        for (Object f : files) {
            if (joined.length() > 0) joined.append('|');
            joined.append(f);
        }
        recentList.putString(content, joined.toString());
        recentOpened = true;
    }

    /** Where the pages taken out of an EPUB are kept. */
    public String getEpubCachePath(Context context) {
        // Both cache paths derive from groupKey, which resetState clears.
        return BookItem.getEpubCachePath(context, groupKey);
    }

    /** Where the pages taken out of the book are kept. */
    public String getBookCachePath(Context context) {
        return BookItem.getCachePath(context, groupKey);
    }

    /** The path of the archive (or book file) being read. */
    public String getArchivePath(Context context) {
        return getDisplayPath(context);
    }

    public BookItem getCurrentItem() {
        return getCurrentNode();
    }

    /** What stands in for a page's pictures when the page is read as text ("" drops them). */
    public String config = "";
    // ---- pictures a book carries inside its text (FB2 <binary> elements), by the link the text
    // gives them ("#cover.jpg"): the link table is pathList (link -> file), as HtmlRenderer reads it

    public BookController getLinks() { return this; }

    /** The id the book's text knows a link by; made on first use. */
    public String resolve(String href) {
        // The path stored with the id is whatever pathList holds for href at this moment, and the
        // id is made on first use.
        return resolveAndStore(href, pathList.getString(href));
    }

    /**
     * Writes the link table and the id maps together; because the label-to-id entry is stored, a
     * later resolve of the same link reuses this id.
     */
    public void addImage(String id, String href, String path) {
        pathList.putString(href, path);
        storeMapping(id, href, path);
    }

    public void clearImages() {
        pathList.clear();
    }
    // ---- what the page preview (TextPageView) asks of the book it opens

    /** Loading may show the app's progress indicator; a preview turns it off. */
    public boolean showProgress = true;

    /** The EPUB's cover picture (named in its manifest), taken out into the cache; "" without one. */
    public String getCoverImage(Context context) {
        // Needs a cover path and a current node. resolveThumbPath already fills the cache file, so
        // the renderThumbnail call after it returns that file at once when it is recent.
        if (coverImagePath == null || coverImagePath.isEmpty()) return "";
        BookItem node = getCurrentNode();
        if (node == null) return "";
        String cacheFile = resolveThumbPath(context, node, coverImagePath);
        return renderThumbnail(context, node, coverImagePath, cacheFile, null);
    }
    /** The encoding the book's text pages are read with; ttAuto detects it page by page. */
    private app.charset.TextEncoding encoding = app.charset.TextEncoding.ttAuto;

    public void setEncoding(app.charset.TextEncoding encoding) {
        // Null falls back to ttAuto, so the field never holds null.
        this.encoding = encoding == null ? app.charset.TextEncoding.ttAuto : encoding;
    }

    /** The charset name of the chosen encoding; "" when it is detected. */
    public String getCharsetName() {
        return app.charset.TextEncoding.toName(encoding);
    }
    // ---- the opened book as the viewers (image pages, EPUB chapters, the file list) ask for it

    /** Chapter file names are used as given, without a container segment added (EPUB/CHM). */
    public boolean directMode = false;
    /** A missing password does not close the view to ask for it. */
    public boolean passwordPromptDisabled = false;
    /** The next open shows no message; the viewer sets it around opens it makes by itself. */
    public boolean silentOpen = false;
    /** Opening may show the open/progress dialog. */
    public boolean showDialog = true;
    /** The page the reader is on, as the viewer last reported it. */
    public int currentPage = 0;
    /** The link (of an HTML page) the reader asked to follow, resolved to its file. */
    public String pendingPath = "";
    /** Where the book's load stands; the HTML renderer marks a render under way with -2. */
    private int state = 0;
    /** Files renamed (or moved) while the app runs: old absolute path -> new one. */
    private final java.util.Map<String, String> renameTable = new java.util.HashMap<>();

    public void setState(int value) { state = value; }

    public java.util.Map<String, String> getRenameTable() { return renameTable; }

    public BookItem getOwner() { return getOwnerNode(); }

    public BookItem getRootItem() { return getRootNode(); }

    public ParseState getPageInfoManager() { return getStore(); }

    /** The EPUB's reading order: page file -> its page label. */
    public PairList getSpineList(Context context) { return getPageImages(context); }

    /** The book's contents: page file -> chapter title. */
    public PairList getTocList(Context context) { return getCoverImages(context); }

    public List getZipList(Context context) { return getSortedEntries(context); }

    public List getFolderListAll(Context context) { return getSortedEntries(context); }

    public List getFolderListLast(Context context) { return getSortedZipEntries(context); }

    /** Makes key the page of the innermost container in segments (what follows it is dropped). */
    public void appendSegment(Context context, List segments, String key) {
        // Finds the last segment that names a container (index 0 when none does), drops everything
        // after it and appends key. Example: [d/a.zip, b.cbz, p1.jpg] with key p2.jpg gives
        // [d/a.zip, b.cbz, p2.jpg]; with no container the first segment is kept and key follows
        // it. A null list or an empty key leaves segments unchanged.
        if (segments == null || key == null || key.isEmpty()) return;
        int container = 0;
        for (int i = 0; i < segments.size(); i++) {
            if (isContainerPath(String.valueOf(segments.get(i)))) container = i;
        }
        while (segments.size() > container + 1) segments.remove(segments.size() - 1);
        segments.add(key);
    }

    public BookItem getBookItem(Context context) { return getEpubNode(context); }

    public int indexOfChapter(List list, String key) { return indexOfName(list, key); }

    public int getChapterIndex() { return getPageIndex(); }

    public int getDefaultPage() { return getPageIndex(); }

    public int getPage() { return getPageIndex(); }

    public int getDefaultCount() { return getChildCount(); }

    public int getPageMax() { return getChildCount(); }

    public FileType getFileTypeLast() { return getFileType(); }

    /** Opens the document at a page; a password asked for by an earlier open no longer counts. */
    public boolean openDocument(Context context, String path, int startPage) {
        // Clears passwordNeeded before load; openPath and isOpenable leave it as it is.
        passwordNeeded = false;
        return load(context, path, startPage);
    }

    public boolean isOpenable(Context context, String path, int startPage) { return openPath(context, path, startPage); }

    /** Closes the book: its tree, caches and view are dropped. */
    public void closeDocument() {
        // The view is closed before the tree and caches are reset.
        closeView();
        resetState();
    }

    public ArchiveReader getArchiveReader() { return getCurrentProperties(); }

    /** The entry (path with its inner segments) of the page being shown. */
    public String getDocumentPath(Context context) { return getEntryString(context, getCurrentNode()); }

    /** The file opened: the archive that holds the page, else the page's own file. */
    public String getOpenedFilePath(Context context) {
        // Prefers the ZIP-named node from getFirstName; without one, the current node's display
        // path.
        String archive = getFirstName(context);
        return archive.isEmpty() ? getCurrentName(context) : archive;
    }

    public String getLastPath(Context context) { return getFirstName(context); }

    public String getDefaultPath(Context context) { return getFirstName(context); }

    /** The file the page being shown was taken out to. */
    public String getExtractedFilePath(Context context) { return getCurrentName(context); }

    public String getFallbackPath(Context context) { return getCurrentName(context); }

    public BookEntry getOpenedEntry(Context context) { return getEntry(context); }

    public BookEntry loadEntry(Context context) { return getEntry(context); }

    /** The entry the book was opened with. */
    public BookEntry getOpenedEntry() {
        // Parses the path last passed to load; an empty BookEntry when it does not parse.
        BookEntry entry = BookEntry.parse(requestedPath);
        return entry == null ? new BookEntry() : entry;
    }

    public BookItem getOpenedBook() { return getCurrentNode(); }

    public void setOpenedBook(BookItem item) {
        if (item != null) item.propagateActive(item);
    }

    public BookItem getActiveBook(AppCompatActivity activity) { return getContainerNode(); }

    public BookItem getCurrentBook(Context context) { return getParentNode(context); }

    public String getBookPathFor(Context context, BookItem item) { return BookItem.getDisplayPath(context, item); }

    /** The entry of the last page of the book. */
    public String getLastEntry(AppCompatActivity activity) { return getEntryString(activity, getLastPage(activity)); }

    /** The entry of the first page of the book (of its container). */
    public String getFirstEntry(AppCompatActivity activity) {
        BookItem container = getContainerNode();
        // The entry of the container's first child; its page floor still holds the current page
        // index, as getEntryString writes it.
        if (container == null || container.getChildren().isEmpty()) return getEntryString(activity, getCurrentNode());
        return getEntryString(activity, (BookItem) container.getChildren().get(0));
    }

    /** The names of the container's pages whose extension is one of extensions (";.jpg;.png;"). */
    public List listFiles(AppCompatActivity activity, String extensions, boolean sorted) {
        // Keeps the names of the container's children that pass ViewUtils.hasExtension; with
        // sorted, they are ordered by name through ViewUtils.sortNames.
        List names = new ArrayList();
        BookItem container = getContainerNode();
        if (container == null) return names;
        for (Object child : container.getChildren()) {
            String name = ((BookItem) child).getName();
            if (ViewUtils.hasExtension(name, extensions)) names.add(name);
        }
        if (sorted) ViewUtils.sortNames(names, app.catalog.SortMode.FILE, false, false, app.catalog.SortField.NAME, true, false);
        return names;
    }

    public List getImageList(Context context) { return getImageNames(context); }

    public BookItem getNextItem(BookItem item) { return findNext(item); }

    /** The page after (before) the one being shown, without moving to it. */
    public BookItem peekNextItem() { return findNext(getCurrentNode()); }

    public BookItem peekPrevItem() { return getPrevious(getCurrentNode()); }

    /** The book's root: moving its current page (setCurrent) is what the viewers follow. */
    public BookItem getListener() { return root; }

    public BookItem getFolderTracker() { return root; }

    /** The folder (or file) the book was opened from. */
    public String getRootDirectory() { return root == null ? "" : root.getName(); }

    /** The EPUB brings its own font (one it names and holds). */
    public boolean hasEmbeddedFont() { return !getLayoutCache().fontPath.isEmpty(); }

    public boolean isFontReady() { return isReady(); }

    public String getFontPath() { return getFontFile(); }

    public void installFont(AppCompatActivity activity, BookController book, String fontPath) { applyFontFrom(activity, book, fontPath); }

    public void saveFontPath(AppCompatActivity activity, String fontPath) { setFont(activity, fontPath); }

    /** Colours of the book's HTML pages: BLACK shows them inverted, WHITE as they are. */
    public void applyProfile(app.settings3.ColorScheme scheme) {
        // BLACK inverts unless single-file, WHITE never does, and any other scheme uses the
        // constructor's rule.
        if (scheme == app.settings3.ColorScheme.BLACK) invertColors = !singleFile;
        else if (scheme == app.settings3.ColorScheme.WHITE) invertColors = false;
        else invertColors = HtmlTextUtils.enabled && !singleFile;
    }
    public String getBookPath(Context context, BookItem item, String separator, boolean forCache) {
        return getPathWithSeparator(context, item, separator, forCache);
    }

    /** The full path (joined by separator) of the book's node named name; other names stay. */
    public String resolveRelative(Context context, String name, String separator, boolean forCache) {
        // Only the root's name, compared case-sensitively, is expanded to its joined path; any
        // other name comes back unchanged.
        if (root != null && root.getName().equals(name)) return BookItem.getPathWithSeparator(context, root, separator, forCache);
        return name;
    }
}
