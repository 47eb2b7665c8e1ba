package app.book;

import android.content.Context;

import app.archive.ArchiveReader;
import app.cache.CachePaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.convert.FileMatcher;
import app.layout.Direction;
import app.prefs.PairList;
import app.remote.LockHolder;
import app.remote.ViewUtils;
import app.remote.SortKeyUtils;
import com.longluo.ebookreader.libs.LibMobi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

// =====================================================================
// 节点模型 BookItem
// =====================================================================
public class BookItem
{



    /*********************************************************************************************************************
     * 查找子节点索引（重载，仅按名称）
     *
     * @param children 子节点列表
     * @param name     目标名称
     * @return 索引，不存在为 -1
     *********************************************************************************************************************/
    public static int indexOfName(List children,String name)
    {
        return findIndex(children,name,false);
    }

    /*********************************************************************************************************************
     * 查找子节点索引（对外版本）
     * 先按排序键二分查找，再按完整名称精确匹配，最后忽略大小写匹配
     *
     * @param children       子节点列表
     * @param name           目标名称
     * @param ignoreSuffix   是否解析名称以确定排序键的可见性参数
     * @return 子节点索引或 -1
     *********************************************************************************************************************/
    public static int findIndex(List children,String name,boolean ignoreSuffix)
    {
        if (children==null)
            return -1;

        // Any failure, such as a non-BookItem element or a null child name, is swallowed and
        // reported as -1, the same as "not found".
        try {
            // A null or empty name never matches anything, even a child with an empty name.
            if ((name != null) && (name.length() > 0)) {
                boolean isVisible;
                if (ignoreSuffix)
                {
                    BookEntry file=BookEntry.parse(name);
                    isVisible=file!=null?file.isVisible():false;
                }
                else
                {
                    isVisible=true;
                }

                // The probe key is built the same way getSortKey() builds a node's key, so an
                // exact match means the same name. With ignoreSuffix false the key is always built
                // as visible, which is what getSortKey() itself uses.
                String tempName=SortKeyUtils.makeSortKeyExt(name,isVisible);
                int size=children.size()-1;
                int index=0;
                while (index<=size)
                {
                    // Binary search over the children sorted by sort key; it only finds a match if
                    // the list is ordered by getSortKey(), so callers must keep children in that
                    // order.
                    int mid=(size+index)/2;
                    BookItem node=(BookItem) children.get(mid);
                    int c=tempName.compareTo(node.getSortKey());
                    if (c==0)
                    {
                        return mid;
                    }
                    else if (c<0)
                    {
                        size=mid-1;
                    }
                    else
                    {
                        index=mid+1;
                    }
                }

                // Fallback for lists that are not sorted by key, or for keys built with a
                // different visibility: a linear scan on the exact name. Children must be BookItem
                // instances, or the cast throws and the method returns -1.
                for (int i=0;i<children.size();i++)
                {
                    String fullName=((BookItem) children.get(i)).getName();
                    if (fullName.equals(name))
                    {
                        return i;
                    }
                }

                // Last resort is a case-insensitive match, so "Cover.JPG" finds "cover.jpg". It
                // only runs after the exact pass, so an exact name always wins over a case
                // variant.
                for (int i=0;i<children.size();i++)
                {
                    String shortName=((BookItem) children.get(i)).getName();
                    if (shortName.equalsIgnoreCase(name))
                    {
                        return i;
                    }
                }

            }
        }
        catch (Exception ignored)
        {
        }

        return -1;
    }

    public static String getDisplayPath(Context context, BookItem node)
    {
        return node==null?"":resolveCachedPath(context, node,node.getSettings().invertColors);
    }
    public static String resolveCachedPath(Context context,BookItem node, boolean invert)
    {
        FileType vtype = FileType.typeOfViewable(node.getName());
        FileType vptype = FileType.NONE;
        BookItem source;
        // When the node itself is not an EPUB, the parent's type decides. This covers an entry
        // inside an EPUB, whose cache text lives under the book's cache folder. vptype stays NONE
        // when there is no parent, so a top-level node always gets the raw path.
        if (vtype != FileType.EPUB && (source = node.getParentNode()) != null)
        {
            vtype = FileType.typeOfViewable(source.getName());
            vptype = FileType.typeOfViewable(source.getName());
        }
        else
        {
            source = node;
        }

        String rawPath = ViewUtils.normalizeSeparators(getPathFor(context, node, null));
        if (vptype == FileType.EPUB)
        {
            // Inverted and normal rendering use separate cache folders, so switching invertColors
            // never reuses text cached for the other mode.
            String variant = invert ? "_epub_all" : "_epub";
            String dir = variant + "_ver240107";
            // Images inside an EPUB are shown from their own path. The image is kept only when
            // colours are not inverted; with inversion on it also gets a cache text path.
            if (!invert && FileType.typeOfViewable(node.getName()) == FileType.IMAGE)
            {
                return rawPath;
            }
            BookEntry bf = source.getBookInfo(context);
            // Without book info the cache name is derived from the raw path alone, with 0 as the
            // extra key argument.
            if (bf == null)
            {
                // 无书籍信息时回退到缓存文件名
                return CachePaths.getCachedPath(context, ViewUtils.sanitize(CachePaths.getCachePath(context, rawPath, 0L))) + "._cache_epub.txt";
            }

            String bookcacheFile = bf.joinTabbed(false, true, true);
            bookcacheFile = ViewUtils.removeExtension(bookcacheFile) + dir;
            String cachePath = CachePaths.buildCachePath(context, ViewUtils.joinPath(CachePaths.getDefaultCacheDir(context), bookcacheFile), false);
            String destPath = ViewUtils.joinPath(cachePath,ViewUtils.removeExtension(node.getName()) + "._cache_epub.txt");

            // The destination file is created before it is returned, so callers may open it
            // straight away.
            SafFileUtils.ensureExists(context, destPath);
            return destPath;
        }

        return rawPath;
    }


    public static boolean isOfType(BookItem node, FileType... expectedTypes)
    {
        if (node == null)
        {
            return false;
        }
        else
        {
            try
            {
                FileType type = FileType.typeOfName(node.getName());
                for (FileType expected : expectedTypes) {
                    if (type == expected) return true;
                }
            }
            catch (Exception ignored)
            {
            }
            return false;
        }
    }

    /**
     * 返回自身或父节点中符合指定类型的节点（先查自身，再查父节点）
     */
    public static BookItem findOfType(BookItem node, FileType... expectedTypes)
    {
        if (node == null)
        {
            return null;
        }
        try
        {
            if (expectedTypes != null && expectedTypes.length > 0)
            {
                if (!isOfType(node, expectedTypes))
                {
                    node = node.getParentNode();
                    if (node == null)
                    {
                        return null;
                    }
                    if (!isOfType(node, expectedTypes))
                    {
                        return null;
                    }
                }
                return node;
            }
        }
        catch (Exception ignored)
        {
        }
        return null;
    }

    public static String getPathWithSeparator(Context context, BookItem node, String sep, boolean forCache)
    {
        return buildPath(context, node, null, sep, forCache);
    }
    public static String getTabbedPath(Context context, BookItem node)
    {
        return buildPath(context,node,null,"\t",false);
    }
    public static String getPathFor(Context context, BookItem node, String typeOrName)
    {
        return buildPath(context, node, typeOrName, "/", true);
    }
    private static String buildPath(Context context,BookItem node, String fileOrType, String delim, boolean forCache)
    {
        // Cache paths always use "/" whatever delimiter is asked for; the tab form is only
        // produced when forCache is false.
        String sep=forCache?"/":delim;
        boolean asFolder=false;
        if (node==null)
            return "";

        String name=node.getName();
        if (fileOrType!=null&&!fileOrType.isEmpty())
        {
            name=fileOrType;
        }

        if (node.getSettings()!=null)
        {
            try {
                asFolder=node.getSettings().singleFile;
            }
            catch (Exception ignored){}
        }

        StringBuilder path=new StringBuilder(name);

        try {
            FileType type=FileType.typeOfArchive(node.getName());
            // An ISS archive reached for caching maps straight to a cached ".txt" file, with no
            // tree walk.
            if (forCache&&type==FileType.ISS)
            {
                return CachePaths.getCachedPath(context,CachePaths.getCachePathFor(context,path.toString()+".txt"));
            }
            else
            {
                int depth=0;

                BookItem tempNode=node;
                // Walks up the tree and prefixes each ancestor name, so a node "p1" under
                // "book.zip" under "/sdcard" becomes "/sdcard/book.zip/p1". depth counts the
                // levels climbed.
                while (tempNode.getParentNode()!=null)
                {
                    ++depth;
                    BookItem pnode=tempNode.getParentNode();
                    // An ancestor whose name is an absolute path that the built path already
                    // starts with ends the walk. This keeps an absolute root from being prefixed
                    // twice.
                    if (pnode!=null&&pnode.getName().startsWith("/"))
                    {
                        if (path.indexOf(pnode.getName())==0)
                            break;
                    }

                    path.insert(0,tempNode.getParentNode().getName()+sep);

                    tempNode=tempNode.getParentNode();
                }

                // The entry size comes from the parent's renderer and stays 0 if it cannot be
                // read. Calling getRenderer() here creates the parent's renderer if it does not
                // exist yet.
                long fileSize=0;
                if (node.getParentNode()!=null)
                {
                    try {
                        if (node.getParentNode().getRenderer()!=null)
                        {
                            fileSize=node.getParentNode().getRenderer().getFileSize(name);
                        }
                    }
                    catch (Exception ignored){}
                }

                // asFolder comes from the settings' singleFile flag and is passed on together with
                // depth and the entry size.
                return BookEntry.resolveCoverPath(context, path, name, fileSize, depth, forCache,asFolder);
            }
        }
        catch (Exception ex)
        {
            return path.toString();
        }
    }

    public static String resolveConvertedFile(Context context,BookItem node,String renderKey)
    {
        String cachePath;
        try {
            if (ViewUtils.isInList(renderKey,";.mobi;;.mobi;.azw;.azw3;.azw4;"))
            {
                String epubPath=getEpubCachePath(context,renderKey);
                cachePath=getCachePath(context,renderKey);
                // A recent converted file is only touched to refresh its time; conversion runs
                // only when no recent copy exists.
                if (SafFileUtils.isRecent(context,cachePath))
                {
                    SafFileUtils.touchFile(context,cachePath);
                }
                else
                {
                    try {
                        // If conversion fails or throws, the original key is returned, so the
                        // caller always gets a path it can open.
                        if (!LibMobi.convertToEpub(renderKey,epubPath))
                            return renderKey;
                    }
                    catch (Exception ex)
                    {
                        return renderKey;
                    }
                }
            }
            else if (ViewUtils.isInList(renderKey,""))
            {
                String htmlPath=getEpubCachePath(context,renderKey);
                String targetPath=getCachePath(context,renderKey);
                if (SafFileUtils.isRecent(context,targetPath))
                {
                    return targetPath;
                }
                try {
                    if (FileMatcher.matches(renderKey,htmlPath))
                        return targetPath;
                }
                catch (Exception ignored)
                {
                }
                return renderKey;
            }
            else
            {
                return renderKey;
            }
        }
        catch (Exception ignored)
        {
            return renderKey;
        }

        try {
            if (node!=null&&node.getRenderer()!=null)
            {
                // The chosen cache path is recorded as the renderer label. getRenderer() creates a
                // renderer here if the node had none.
                node.getRenderer().label =cachePath;
            }
            return cachePath;
        }
        catch (Exception ignored)
        {
        }

        return renderKey;
    }
    public static String getCachePath(final Context context,final String renderKey)
    {
        try
        {
            if (ViewUtils.isInList(renderKey, ";.mobi;;.mobi;.azw;.azw3;.azw4;"))
            {
                final String base=getBaseCacheName(context,renderKey);
                final String dir=ViewUtils.parentDir(base);
                final String name=getHashKey(context,base);
                // The cache file name is derived from the hashed base name; ".epub" is appended
                // afterwards.
                final String cacheFile=ViewUtils.joinPath(dir,name+name);
                return CachePaths.buildCachePath(context, cacheFile + ".epub", true);
            }
            if (ViewUtils.isInList(renderKey, ""))
            {
                final String base=getBaseCacheName(context,renderKey);
                final String dir=ViewUtils.parentDir(base);
                final String name=getHashKey(context,base);
                final String cacheFile=ViewUtils.joinPath(dir,name+name);
                return CachePaths.buildCachePath(context, cacheFile + ".html", true);
            }
        }
        catch (Exception ignored)
        {
        }
        return renderKey;
    }
    public static String getEpubCachePath(final Context context,final String renderKey)
    {
        try
        {
            if (ViewUtils.isInList(renderKey, ";.mobi;;.mobi;.azw;.azw3;.azw4;"))
            {
                final String base=getBaseCacheName(context,renderKey);
                final String parentDir=ViewUtils.parentDir(base);
                final String baseName=getHashKey(context,base);
                // The EPUB working folder is placed in the same cache directory as the converted
                // ".epub" and named after the base key.
                final String cacheDir=ViewUtils.parentDir(CachePaths.buildCachePath(context, ViewUtils.joinPath(parentDir, baseName + ".epub"), true));
                return ViewUtils.joinPath(cacheDir,baseName);
            }
            if (ViewUtils.isInList(renderKey, ""))
            {
                final String base=getBaseCacheName(context,renderKey);
                final String parentDir=ViewUtils.parentDir(base);
                final String baseName=getHashKey(context,base);
                return CachePaths.buildCachePath(context, ViewUtils.joinPath(parentDir, baseName + ".html"), true);
            }
        }
        catch (Exception ignored)
        {
        }
        return renderKey;
    }

    private static String getBaseCacheName(Context context,final String path)
    {
        try {
            // The ".epub" suffix is added here for every format. getHashKey then strips one
            // extension, so base and hash stay in step.
            final String cacheFile=CachePaths.getCachePathFor(context,path);
            return cacheFile + ".epub";
        } catch (Exception ex) {
            return path;
        }
    }
    private static String getHashKey(final Context context,final String path)
    {
        try {
            return ViewUtils.removeExtension(ViewUtils.fileName(path));
        } catch (Exception ex) {
            return path;
        }
    }



    public BookItem getRoot()
    {
        // 循环向上，直到根节点
        BookItem root = this;
        try {
            // Stops at the first node without a parent. A cycle in parent links would loop
            // forever.
            while (true) {
                BookItem parent = root.getParentNode();
                if (parent == null) break;
                root = parent; // 向上移动到父节点
            }
            return root;
        } catch (Exception ignored) {
        }
        return this;
    }

    // =============================
    // 基础字段与通用数据
    // =============================
    public String name = "";                 // 节点显示名称
    public String rawName = "";              // 原始完整名称
    public String sortKey = "";              // 排序键，用于文件名排序
    public String tag = "";                  // 自定义标签
    public String summary = "";             // 摘要
    public BookItem parent;                  // 父节点
    public BookItem activeChild = null;     // 当前激活的子节点
    private long position = 0;         // 位置
    public final PairList normalCache = new PairList(false);   // 正向缓存
    public final PairList reverseCache = new PairList(true); // 反向缓存
    // 附加项列表（重置时清空）
    public final List items = new ArrayList();
    // 布局方向与阅读模式
    public Direction direction = Direction.HORZ;
    public Direction mode = Direction.AUTO;
    // 渲染器（按需创建）
    private ArchiveReader render = null;

    // =============================
    // 生命周期与状态
    // =============================
    protected boolean opened = false; // 打开标记


    public BookItem(BookItem parentNode) {
        // 初始化父节点，并尽量继承设置
        parent = parentNode;
        try {
            // Children share the parent's settings object rather than a copy, so changes through
            // one node are seen by the whole tree.
            if (parentNode != null) this.settings = parentNode.settings;
            else this.settings = null;
        } catch (Exception ignored) {
        }
    }

    // ===== 字符串属性读取 =====
    public String getTag() {
        if (tag == null) tag = "";
        return tag;
    }

    protected BookController settings = null;

    public BookController getSettings() {
        return settings;
    }

    public BookItem getParent() {
        return parent;
    }

    private List children=null;
    public List getChildren() {
        try {
            if (children == null) children = new ArrayList();
        } catch (Exception ignored) {
        }
        return children;
    }

    /*********************************************************************************************************************
     * 查找子节点索引（重载，仅按名称）
     *
     * @param name 目标名称
     * @return 索引，不存在为 -1
     *********************************************************************************************************************/
    public int indexOfChild(String name) {
        List children = getChildren();
        if ((children==null)||(children.isEmpty()))
            return -1;

        // Strict name matches are tried on every child before any loose match, so an exact name
        // beats an earlier near-match.
        for (int i=0;i<children.size();i++)
        {
            BookItem node = (BookItem) children.get(i);
            if (ViewUtils.matchesName(node.getName(),name,false))
            {
                return i;
            }
        }

        for (int i=0;i<children.size();i++)
        {
            BookItem node = (BookItem) children.get(i);
            if (ViewUtils.matchesName(node.getName(),name,true))
            {
                return i;
            }
        }
        return -1;
    }

    public String getBookText(Context context, BookItem node) {
        try {
            BookEntry file = loadBookInfo(context, node);
            if (file == null || file.isEmpty2()) return "";
            return file.toString();
        } catch (Exception ignored) {
        }
        return "";
    }

    public String getCachePathOf(Context context) {
        if (name == null) name = "";
        return getCachePath(context, name);
    }
    public BookEntry getBookInfo(Context context)
    {
        return loadBookInfo(context,getActiveChild());
    }
    public String getName() {
        if (name == null) name = "";
        return name;
    }

    public String getSortKey() {
        if (sortKey == null || sortKey.isEmpty())
            sortKey = SortKeyUtils.makeSortKeyExt(this.name, true);
        return sortKey;
    }
    // ===== 对象属性读取 =====
    public BookItem getActiveChild() {
        return activeChild;
    }

    public BookItem getChildByName(String name) {
        // 按名称查找子节点
        int idx = indexOfChild(name);
        if (idx < 0) return null;
        try {
            return (BookItem) getChildren().get(idx);
        } catch (Exception ignored) {
        }
        return null;
    }

    public BookItem getSiblingByName(String name, boolean next) {
        // 在同层中按名称查找下一个/上一个
        int index = indexOfChild(name);
        if (index < 0) return null;

        // Gives null at either end of the list instead of wrapping around.
        index = next ? index + 1 : (index - 1);
        try {
            if (index >= 0 && index < getChildren().size())
                return (BookItem) getChildren().get(index);

        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The renderer is created lazily. This needs non-null settings; a node built without a parent
     * has none, and the call then throws.
     */
    public ArchiveReader getRenderer() {
        if (render == null)
            render = new ArchiveReader(!getSettings().singleFile);
        return render;
    }

    // 不创建渲染器，直接返回当前实例
    public ArchiveReader getRendererOrNull() {
        return render;
    }

    public PairList getNormalCache(Context context) {
        FileType type = FileType.typeOfName(getName());
        // PDF 缓存需要时先加载
        if ((type == FileType.PDF || type == FileType.EPUB) && type == FileType.PDF && normalCache.isEmpty()) {
            PdfLoader.readBookmarks(context, this);
        }
        return normalCache;
    }

    public PairList getReverseCache(Context context) {
        FileType type = FileType.typeOfName(getName());
        // PDF 缓存需要时先加载
        if ((type == FileType.PDF || type == FileType.EPUB) && type == FileType.PDF && reverseCache.isEmpty()) {
            PdfLoader.readBookmarks(context, this);
        }
        return reverseCache;
    }

    // ===== 通用查询 =====
    public boolean hasChildren() {
        return (children != null) && !children.isEmpty();
    }

    /**
     * 打开文件
     * 执行步骤：
     * 1) 名称变更时重置节点；
     * 2) 设置 rawName 与 name；
     * 3) 将自身设为激活节点；
     * 4) 按需立即准备加载。
     */
    public boolean open(Context context, String legacyName, boolean readChildren) {
        // 输入合法性校验
        if ((legacyName == null) || (legacyName.isEmpty())) return false;

        // 若目标名称变更，清理旧状态
        if ((this.name == null) || (this.name.isEmpty()) || (!this.name.equalsIgnoreCase(legacyName)))
            resetNode(this);

        // 记录名称
        setRawName(legacyName);

        // An opened node is its own active child until prepare() moves activity elsewhere.
        this.activeChild = this;

        // 立即加载或延后加载
        if (readChildren) return prepare(context);
        return true;
    }

    // =============================
    // 浏览与导航
    // =============================
    public void propagateActive(BookItem legacyNode) {
        // 获取根节点
        BookItem root = getRoot();

        // 设置激活子节点
        root.activeChild = legacyNode;
    }


    public boolean prepare(Context context) {
        final String node1Name=getName();
        if (getParentNode()!=null)
        {
            final BookItem parentNode=getParentNode();
            FileType parentViewType=FileType.typeOfArchive(parentNode.getName());
            FileType viewType=FileType.typeOfViewable(getName());
            FileType parentType=FileType.typeOfViewable(parentNode.getName());
            // Page caches are kept when either this node or its parent is an EPUB; all other
            // formats start with fresh caches.
            if ((viewType!=FileType.EPUB)&&(parentType!=FileType.EPUB))
            {
                this.normalCache.clear();
                this.reverseCache.clear();
            }
            if ((parentViewType==FileType.ZIP)||(parentViewType==FileType.CBZ)||(parentViewType==FileType.PDF)||(parentViewType==FileType.TIFF)||(parentViewType==FileType.SVG)||(parentViewType==FileType.JP2)||(parentViewType==FileType.PSD)||(FileType.isImageType(parentViewType))||(parentViewType==FileType.EPUB)||(parentViewType==FileType.FB2)||(parentViewType==FileType.MOBI)||(parentViewType==FileType.CHM)||(parentViewType==FileType.DOC)||(parentViewType==FileType.ISS))
            {
                // The container is loaded before the child is looked up in it. A failed load makes
                // prepare() fail.
                final boolean loadOk=BookLoader.ensureLoaded(context, parentNode);
                if (!loadOk)
                {
                    return false;
                }
                else
                {
                    if (parentNode.getChildren().size()>0)
                    {
                        int index=indexOfName(parentNode.getChildren(),node1Name);
                        if (index<0)
                        {
                            // If the name is not found among the siblings it may be an index. An
                            // empty name means index 0, and "3" selects the fourth child if it
                            // exists.
                            String name2=node1Name;
                            if (name2.isEmpty())
                                name2="0";
                            if (ViewUtils.isNumeric(name2))
                            {
                                try {
                                    index=Integer.parseInt(name2);
                                    if ((index<0)||(index>=parentNode.getChildren().size()))
                                    {
                                        index=-1;
                                    }
                                }
                                catch (Exception ignored)
                                {}
                            }
                        }
                        // An unknown entry falls back to the first child, which is then prepared
                        // in place of this node.
                        if (index<0)
                        {
                            final BookItem first=(BookItem) parentNode.getChildren().get(0);
                            first.propagateActive(first);

                            // 获取根节点
                            BookItem root = getRoot();

                            // 设置激活子节点
                            root.activeChild = first;

                            return first.prepare(context);
                        }
                        else
                        {
                            propagateActive(this);

                            // 获取根节点
                            BookItem root = getRoot();

                            // 设置激活子节点
                            root.activeChild = this;
                            // The active child is set before loading so the loader sees this node
                            // as current, and set again after a successful load.
                            if (BookLoader.loadChild(context, parentNode, this))
                            {
                                propagateActive(this);

                                // 获取根节点
                                root = getRoot();

                                // 设置激活子节点
                                root.activeChild = this;
                            }
                        }
                    }
                    else
                    {
                        // An empty container is treated as a failure.
                        return false;
                    }
                }
            }
        }

        // A top-level node, or a parent of another type, becomes active and is loaded by itself.
        BookItem bitNode=this;

        bitNode.propagateActive(bitNode);
        getRoot().activeChild = bitNode;
        if (FileType.isZipName(getName()))
        {
            return BookLoader.ensureLoaded(context, this);
        }

        return BookLoader.ensureLoaded(context, this);
    }

    protected int getPageCount() {


        try {
            BookItem node = this.getActiveChild();
            if (getActiveChild() != null) {

                FileType type = FileType.typeOfName(getActiveChild().getName());
                // Entries of page-based containers are counted against their container, so the
                // count is the number of pages in the parent.
                if ((type != FileType.ZIP) && (type != FileType.CBZ) && (type != FileType.EPUB) && (type != FileType.PDF) && (type != FileType.TIFF) && (type != FileType.SVG) && (type != FileType.JP2)) {
                    BookItem parent = getActiveChild().getParentNode();
                    if (parent != null) {
                        type = FileType.typeOfName(parent.getName());
                        if ((type == FileType.ZIP) || (type == FileType.CBZ) || (type == FileType.EPUB) || (type == FileType.PDF) || (type == FileType.TIFF) || (type == FileType.SVG) || (type == FileType.JP2))
                            node = parent;

                    }
                }

                type = FileType.typeOfName(node.getName());
                int count = node.getChildren().size();
                // A plain single file with no children counts as one page. A container type with
                // no children reports 0.
                if ((count <= 0) && (type != FileType.ZIP) && (type != FileType.CBZ) && (type != FileType.EPUB) && (type != FileType.PDF) && (type != FileType.TIFF) && (type != FileType.SVG) && (type != FileType.JP2))
                    count = 1;

                return count;
            }
        } catch (Exception ignored) {
        }
        // 0 means no active child, or that an error happened.
        return 0;
    }

    public BookEntry loadBookInfo(Context context, BookItem target) {
        try {
            if (target == null) target = this;

            final String node2Path=BookItem.getTabbedPath(context,target);
            BookEntry file = BookEntry.parse(node2Path);
            if (file == null) return new BookEntry();
            // The page index and page count are stored on the parsed info for the active target.
            file.setPageFloor(getCurrentIndex());
            file.setCompressedSize(getPageCount());
            return file;
        } catch (Exception ignored) {
        }
        return new BookEntry();
    }

    public void releaseRender(BookItem node) {
        if (node == null || node.render == null)
            return;

        Lock lock = null;
        try {
            // The renderer is only reset while the shared lock is held. With no lock available it
            // is left untouched.
            lock = LockHolder.getLock();
            if (lock == null) {
                return; // 无锁时直接返回
            }
            try {
                node.render.reset();
            } catch (Exception e) {
                // 忽略释放异常
            }
            node.render = null;
        } finally {
            if (lock != null) {
                // The lock is handed back to LockHolder in every case, including when reset
                // throws.
                LockHolder.register(lock);
            }
        }
    }

    public void resetNode(BookItem node) {
        if (node == null) {
            return;
        }

        try {
            // ===== 1. 递归释放子节点 =====
            if (node.hasChildren()) {
                // Children are reset depth-first before the list is cleared, so every descendant
                // renderer is released.
                for (BookItem child : (List<BookItem>) node.getChildren()) {
                    resetNode(child);
                }
                List children = node.children;
                if (children != null) {
                    children.clear();
                }
            }

            // ===== 2. 重置基础字段 =====
            node.name = "";
            node.rawName = "";
            // sortKey is set to null, not "", and getSortKey() rebuilds it from the name on next
            // use.
            node.sortKey = null;

            // 解除父节点引用，防止循环引用
            node.parent = null;

            node.tag = "";
            node.summary = "";

            // ===== 3. 清空缓存 =====
            this.normalCache.clear();
            this.reverseCache.clear();
            this.items.clear();

            // ===== 4. 释放渲染器 =====
            releaseRender(node);

            resetCaches();
        } catch (Exception ignored) {
            // 忽略重置异常
        }
    }

    public BookItem getParentNode()
    {
        return getParent();
    }

    public void resetCaches() {
        if (getSettings() != null) {
            // Shared settings are rewound to index 0 and their view is closed. Since children
            // share settings, this affects the whole tree.
            getSettings().startIndex = 0;
            getSettings().closeView();
        }

        this.normalCache.clear();
        this.reverseCache.clear();
    }

    protected int getCurrentIndex() {
        try {

            BookItem node = this.getActiveChild();
            if (node != null) {

                String childName = node.getName();

                FileType type = FileType.typeOfName(node.getName());
                if ((type != FileType.ZIP) && (type != FileType.CBZ) && (type != FileType.EPUB) && (type != FileType.PDF) && (type != FileType.TIFF) && (type != FileType.SVG) && (type != FileType.JP2)) {
                    BookItem parent = node.getParentNode();
                    if (parent != null) {
                        type = FileType.typeOfName(parent.getName());
                        if ((type == FileType.ZIP) || (type == FileType.CBZ) || (type == FileType.EPUB) || (type == FileType.PDF) || (type == FileType.TIFF) || (type == FileType.SVG) || (type == FileType.JP2))
                            node = parent;
                    }
                }

                // Index of the active entry within its container. A name that is not found gives
                // 0, and no active child gives -1.
                int index = indexOfName(node.getChildren(), childName);
                if (index < 0) index = 0;

                return index;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    public boolean validate(Context context) {
        boolean result;
        final String node1Name=this.getName();
        BookItem bitNode=getParentNode();
        if (bitNode!=null)
        {
            BookItem parent=getParentNode();
            FileType parentViewType=FileType.typeOfArchive(parent.getName());
            final FileType vtype=FileType.typeOfViewable(getName());
            final FileType vptype=FileType.typeOfViewable(parent.getName());
            // Caches are kept for an EPUB, or when the display node is a PDF; otherwise they are
            // cleared.
            BookItem node2=getSettings().findDisplayNode(context,this);
            if (((node2==null)||(FileType.typeOfViewable(node2.getName())!=FileType.PDF))&&((vtype!=FileType.EPUB)&&(vptype!=FileType.EPUB)))
            {
                this.normalCache.clear();
                this.reverseCache.clear();
            }

            if ((parentViewType==FileType.ZIP)||(parentViewType==FileType.CBZ)||(parentViewType==FileType.PDF)||(parentViewType==FileType.TIFF)||(parentViewType==FileType.SVG)||(parentViewType==FileType.JP2)||(parentViewType==FileType.PSD)||(FileType.isImageType(parentViewType))||(parentViewType==FileType.EPUB)||(parentViewType==FileType.FB2)||(parentViewType==FileType.MOBI)||(parentViewType==FileType.CHM)||(parentViewType==FileType.DOC)||(parentViewType==FileType.ISS)) {
                try {
                    if (parent.getChildren().size()>0)
                    {
                        int index=indexOfName(parent.getChildren(),node1Name);
                        if (index<0)
                        {
                            String name = node1Name;
                            if (name.isEmpty())
                                name="0";
                            if (ViewUtils.isNumeric(name))
                            {
                                try {
                                    index=Integer.parseInt(name);
                                    if ((index<0)||(index>=parent.getChildren().size()))
                                        index=-1;
                                }
                                catch (Exception ignored)
                                {}
                            }
                        }
                        // Unlike prepare(), an unknown entry makes validation fail instead of
                        // falling back to the first child. Nodes with no parent, or with a parent
                        // of another type, always pass.
                        if (index>=0)
                        {
                            bitNode=this;

                            BookLoader.loadChild(context,parent,bitNode);
                            result=true;
                        }
                        else
                        {
                            result=false;
                        }
                    }
                    else
                    {
                        result=false;
                    }
                }
                catch (Exception ex)
                {
                    result=false;
                }
            }
            else
            {
                result=true;
            }
        }
        else
        {
            result=true;
        }
        return result;
    }
    public void setRawName(String name) {
        // input: rawName 自身；return: 无

        if (name == null) {
            // null is stored as "" so getName() and the comparisons in open() never see null.
            name = "";
        }
        String tempName = name;
        try {
            // name keeps only the first segment of a parsed name, while rawName keeps the full
            // input. Lookups by name therefore match only that first segment.
            BookEntry book = BookEntry.parse(name);
            if (book != null) {
                tempName = book.getFirstSegment();
            }
        } catch (Exception ignored) {
        }
        this.name = tempName;
        this.rawName = name;
    }
    // =============================
    // 目录树与子节点管理
    // =============================
    public void setActiveChild(BookItem node) {
        this.activeChild = node;
    }

    public void setParent(BookItem parentNode) {
        this.parent = parentNode;
    }
    public long getPosition() {
        return position;
    }
    public void setPosition(long legacyInt) {
        this.position = legacyInt;
    }

    // ---- the names the loaders use for this node's parts

    /** The book (controller) this node belongs to. */
    public BookController getDocument() { return getSettings(); }

    /** The reader of this node's container (ZIP, CHM ...), made when first asked for. */
    public ArchiveReader getArchive() { return getRenderer(); }

    public ArchiveReader getRender() { return getRendererOrNull(); }

    /** The node this one sits in. */
    public BookItem getOwner() { return getParent(); }

    public String getTitle() { return getName(); }

    public void reset() { resetCaches(); }
    /** The path (name) this node was opened with; for the root, the book's file. */
    public String getPath() { return getName(); }

    /** The node a group of pages was opened from, kept for the image viewer. */
    public BookItem groupNode = null;
    /** Makes node the page shown in this node's book (the viewers' name for propagateActive). */
    public void setCurrent(BookItem node) { propagateActive(node); }

    public void setCurrentItem(BookItem node) { propagateActive(node); }
}
