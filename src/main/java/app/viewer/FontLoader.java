/*
 * Downloads fonts, as single files or zip archives, into the download folder's "font/" directory
 * and records the file names each download installed in a ".ezfontinfo" list, which removeFont
 * later reads back to delete those files. loadFontInfos builds the downloadable catalogue from the
 * bundled asset font/font.dat. loadFontList either delivers a cached list of font paths or scans
 * the folder and caches what it finds. That cache is two app files: the parent folders and the
 * paths. buildFontLabel names a font from its metadata, falling back to the file name.
 */
package app.viewer;

import app.archive.ArchiveReader;
import app.catalog.AppPaths;
import app.catalog.AssetText;
import app.catalog.FileSearcher;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.charset.TextEncoding;
import app.download.DownloadListener;
import app.download.FileDownloader;
import app.download.ThreadUtils;
import app.fontinfo.FontMeta;
import app.fontinfo.FontMetaReader;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.LogLevel;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FontLoader {


    /**
     * One catalogue entry parsed from font.dat. path holds the download address, either absolute
     * or joined with the font server, and normalizedName is the value ViewUtils.getFileName gives
     * for that address, set once in the constructor.
     */
    public static class FontInfo {
        public String fileName;
        public String displayName;
        public int index;
        public String path;
        public String extraInfo;
        public String normalizedName = "";
        public FontInfo(String fileName, String displayName, int index, String path, String extraInfo) {
            this.fileName = fileName;
            this.displayName = displayName;
            this.index = index;
            this.path = path;
            this.extraInfo = extraInfo;
            normalizedName = ViewUtils.getFileName(path);
        }
    }


    /**
     * Same as addLowerName; downloadFont uses it to seed the info list with the downloaded file's
     * own name before any extracted names are appended.
     */
    static void addFontName(List list,String path){
        addLowerName(list,path);
    }
    /**
     * Thin entry point to storeFontLists, called by the scan in loadFontList once the found paths
     * are normalized.
     */
    static void storeFontNames(Context context,List list){
        storeFontLists(context,list);
    }

    /**
     * Stores only the lowercased file-name part, once, so findFontInfoPath can match a path with a
     * lowercase contains check. For example "/x/Fonts/Nanum.TTF" is stored as "nanum.ttf". A null
     * list, a null or empty path, and any exception leave the list unchanged.
     */
    private static void addLowerName(List list,String path){
        try{
            if(list == null || path == null || path.isEmpty()){
                return;
            }
            path = ViewUtils.getFileName(path).toLowerCase();
            if(!list.contains(path)) {
                list.add(path);
            }
        }catch(Exception e){

        }
    }


    /**
     * Finds the info file whose list names this font, then deletes every listed file from the
     * font's folder and finally the info file itself. An unreadable or empty info file is simply
     * deleted. When canRemoveFont refuses, nothing is deleted at all.
     */
    public static void removeFont(Context context, String path) {
        String localInfoPath = findFontInfoPath(context, path);

        List list = SafFileUtils.readLinesWithEncoding(context, localInfoPath, TextEncoding.ttUTF8);
        if (list == null || list.isEmpty()) {
            SafFileUtils.deleteFile(context, localInfoPath);
            return;
        }

        if (!canRemoveFont(context, list, path)) {
            return;
        }

        // Listed names are resolved against the folder of the given font path, not the info file's
        // folder.
        String parentDir = ViewUtils.getParentPath(path);
        for (Object item : list) {
            String name = (String) item;
            String target = findListedFile(parentDir, name);
            SafFileUtils.deleteFile(context, target);
        }

        SafFileUtils.deleteFile(context, localInfoPath);
    }

    // The info file holds the names lowercased, so a listed name is matched to the file in the
    // folder ignoring case.
    private static String findListedFile(String parentDir, String name) {
        // Default used when no entry matches, so callers still get a path to pass to deleteFile or
        // isRecent. If several entries differ only in case, the last one listed wins.
        String target = ViewUtils.joinPath(parentDir, name);
        File[] files = new File(parentDir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equalsIgnoreCase(name)) {
                    target = file.getAbsolutePath();
                }
            }
        }
        return target;
    }

    /**
     * Returns false, blocking the whole removal, when any listed non-zip file is reported recent
     * by SafFileUtils.isRecent. Zip names are left out of that check. An empty list or any
     * exception also gives false.
     */
    private static boolean canRemoveFont(Context context, List list, String path) {
        try {
            if (list == null || list.isEmpty()) {
                return false;
            }

            String parentDir = ViewUtils.getParentPath(path);
            for (Object item : list) {
                String name = (String) item;

                if (FileType.isZipName(name)) {
                    continue;
                }

                String target = findListedFile(parentDir, name);
                if (SafFileUtils.isRecent(context, target)) {
                    return false;
                }
            }

            return true;
        } catch (Exception ignored) {
            return false;
        }
    }




    /**
     * Gate checked before every download; as written it returns true, so downloadFont continues
     * past its check.
     */
    public static boolean canDownload(){
        boolean canDown = true;
        return canDown;
    }

    public static void downloadFont(final AppCompatActivity activity, final String url, final String saveDir, final int state, final DownloadListener listener) {
        try {

            if(!canDownload()) {
                if(listener != null) {
                    listener.onError(MyApp.AppUtils.getResString(activity, R.string.only_full_version));
                }
                MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.ERROR, R.string.only_full_version);
                return;
            }

            String targetPath = saveDir;
            final String downloadPath;
            // Example: saveDir "" and a url ending in "Nanum.zip" give a downloadPath of
            // "<down>/font/Nanum.zip", with the folder created first.
            if (targetPath.isEmpty()) {
                targetPath = StoragePaths.resolveSpecialPath(activity, "#DOWN");
                targetPath = ViewUtils.joinPath(targetPath, "font/");
                downloadPath = ViewUtils.joinPath(targetPath, ViewUtils.getFileName(url));
                SafFileUtils.ensureExists(activity, targetPath);
            } else {
                downloadPath = targetPath;
                SafFileUtils.ensureExists(activity, ViewUtils.getParentPath(downloadPath));
            }


            FileDownloader fileDownloader = new FileDownloader();
            fileDownloader.download(url, downloadPath, new DownloadListener() {
                @Override
                public void onError(String error) {
                    // The partially written file is removed before reporting, and an empty error
                    // text is replaced with a generic message.
                    SafFileUtils.deleteFile(activity, downloadPath);
                    if (error == null || error.isEmpty()) {
                        error = "file download error";
                    }
                    if (listener != null) {
                        listener.onError(error);
                    }
                }


                @Override
                public void onProgress(long downloadBytes, long totalBytes) {
                    if (listener != null) {
                        listener.onProgress(downloadBytes, totalBytes);
                    }
                }

                @Override
                public void onSpeed(long bytesPerSecond, long remainSeconds) {
                    if (listener != null) {
                        listener.onSpeed(bytesPerSecond, remainSeconds);
                    }
                }

                @Override
                public void onRetry(long retryCount, long maxRetry) {
                    if(listener != null) {
                        listener.onRetry(retryCount,maxRetry);
                    }
                }


                @Override
                public void onComplete() {
                    super.onComplete();
                    try{
                        // The list starts with the downloaded file's own lowercased name, and
                        // extractFontZip appends each name it extracts. Writing the list
                        // afterwards therefore lets removeFont delete both the archive and its
                        // fonts.
                        FileType pType = FileType.typeOfName(downloadPath);
                        List list = new ArrayList();
                        addFontName(list,downloadPath);
                        if(pType == FileType.ZIP) {
                            extractFontZip(activity,list,downloadPath,state,listener);
                        }

                        // If an existing info file already lists this name, that file is reused
                        // and rewritten; otherwise "<name>.ezfontinfo" in the font folder is used.
                        String localInfoPath = findFontInfoPath(activity, downloadPath);
                        SafFileUtils.createFile(activity, localInfoPath);
                        SafFileUtils.writeLines(localInfoPath, list);

                        if (listener != null) {
                            listener.onComplete();
                        }
                    }catch(Exception e){
                        if (listener != null) {
                            listener.onError("file download error");
                        }
                    }
                }
            });
        } catch (Exception ignored) {
            if (listener != null) {
                listener.onError("file download error");
            }
        }
    }

    /**
     * Scans "<#DOWN>/font/" for ".ezfontinfo" files and returns the first one whose lines contain
     * the lowercased file name of path. For example, "Nanum.ttf" extracted from Nanum.zip is found
     * through "Nanum.zip.ezfontinfo", whose list holds "nanum.ttf". If there is no match, or
     * listing fails, the result is "<original-case name>.ezfontinfo" in that folder.
     */
    public static String findFontInfoPath(Context context, String path) {
        String downloadDir = StoragePaths.resolveSpecialPath(context, "#DOWN");
        String targetPath = ViewUtils.joinPath(downloadDir, "font/");

        String fileName = ViewUtils.getFileName(path);
        String fallbackPath = ViewUtils.joinPath(targetPath, fileName + ".ezfontinfo");
        try {
            File[] files = new File(targetPath).listFiles();
            if (files != null) {
                String name = fileName.toLowerCase();
                for (File file : files) {
                    String filepath = file.getAbsolutePath();
                    if (!ViewUtils.hasSuffix(filepath, ".ezfontinfo")) {
                        continue;
                    }

                    List infoLines = SafFileUtils.readLinesWithEncoding(context, filepath, TextEncoding.ttUTF8);
                    if (infoLines == null) {
                        continue;
                    }
                    if (infoLines.contains(name)) {
                        return filepath;
                    }
                }
            }
        } catch (Exception ignored) {
        }


        return fallbackPath;
    }




    /**
     * Each asset line becomes one FontInfo. Blank lines and lines starting with ";" or "#" are
     * skipped. Fields are tab-separated when the line contains a tab, otherwise comma-separated:
     * file name, index, Korean name, other name, address, and optional extra info. Lines with
     * fewer than five fields, an empty file name or a non-numeric index are dropped by the
     * per-line catch. A failure to read the asset returns the list built so far.
     */
    public static List loadFontInfos(Context context){
        List fontList = new ArrayList();
        try{
            List assetLines = AssetText.splitAssetLines(context, "font/font.dat");
            if (assetLines == null) {
                return fontList;
            }
            String fileName = "";
            int index = 0;
            String displayName = "";
            String altDisplayName = "";
            String fileURL = "";
            String fileInfo = "";

            // Korean uses the third field and other languages the fourth. If the chosen name is
            // empty the line is dropped, even when the other name is set. For example,
            // "a.ttf,0,kr-name,Nanum,fonts/a.ttf" gives "Nanum" for a non-Korean language.
            boolean krLan = MyApp.AppUtils.getLanguageCode().equalsIgnoreCase("ko");
            for (Object rawLine : assetLines) {
                try {
                    String line = ((String) rawLine).trim();
                    if (line == null || line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                        continue;
                    }
                    String delim = ",";
                    if (line.contains("\t")) {
                        delim = "\t";
                    }
                    // String.split drops trailing empty fields, so a line ending in an empty sixth
                    // field counts as five parts and gets empty extraInfo.
                    String[] parts = line.split(delim);
                    if (parts == null || parts.length < 5) {
                        continue;
                    }
                    fileName = parts[0];
                    if (fileName.isEmpty()) {
                        continue;
                    }
                    // Integer.parseInt throws on text like "x", which the inner catch turns into
                    // skipping this line only.
                    int idx = Integer.parseInt(parts[1]);
                    index = idx;

                    displayName = parts[2].trim();
                    altDisplayName = parts[3].trim();
                    if (!(displayName.isEmpty() && altDisplayName.isEmpty())) {

                        if (!krLan) {
                            displayName = altDisplayName;
                        }

                        if (!displayName.isEmpty()) {

                            fileURL = parts[4].trim();
                            // A relative address lies on the font server that the setting
                            // "font.server" (a system property, e.g. http://127.0.0.1:8080) names.
                            if (!fileURL.contains("://")) {
                                fileURL = ViewUtils.joinPath(System.getProperty("font.server", ""), fileURL);
                            }
                            if (!fileURL.isEmpty()) {


                                // Reset for each entry so an earlier line's extra info does not
                                // carry over to a five-field line.
                                fileInfo = "";
                                if (parts.length > 5) {
                                    fileInfo = parts[5].trim();
                                }


                                fontList.add(new FontInfo(fileName, displayName, index, fileURL, fileInfo));
                            }

                        }
                    }
                } catch (Exception ignored) {

                }
            }

        }catch(Exception e){

        }
        return fontList;
    }


    /**
     * Both methods do nothing by default, so a caller overrides only what it needs.
     */
    public static abstract  class FontListCallback {
        public void onLoaded(List list) {

        }
        public void onFailed(String msg) {

        }
    }



    // 폴더별로 캐시된 목록이 유효하면 재사용하고, 아니면 비동기로 검색한다.
    public static boolean loadFontList(AppCompatActivity activity,  String folderPath,FontListCallback callback) {

        // Returns true only when a cached list was delivered synchronously. A started scan, a
        // failure and a null callback all return false; a started scan delivers its result later
        // through onLoaded.
        if(callback == null) {
            return false;
        }

        List cachedList;
        try{
            // Every load calls stop() then resume() before the cache check. onFinished below skips
            // delivery when FileSearcher.isStopped() reports true.
            FileSearcher.stop();
            FileSearcher.resume();

            cachedList = findCachedFontList(activity, folderPath);

            if(cachedList == null || cachedList.isEmpty()) {
                MyApp.AppUtils.showProgress(activity, 800L);
                FileSearcher searcher = new FileSearcher();
                // Filled by the searcher's onFilesFound callbacks and read only in onFinished, so
                // the callback receives the complete scan result at once.
                List found = new ArrayList();
                searcher.startScan(activity,folderPath, AppPaths.getFontExtensions(),true, new FileSearcher.SearchListener() {
                    @Override
                    public void onFilesFound(FileSearcher searcher,  List files) {
                        found.addAll(files);
                    }

                    @Override
                    public void onDirectory(FileSearcher searcher,  String directory) {
                    }

                    @Override
                    public void onFinished(FileSearcher searcher) {
                        try{
                            MyApp.AppUtils.hideProgress();
                            if(FileSearcher.isStopped()) {
                                return;
                            }

                            // The normalized results are cached before delivery, so the next call
                            // for this folder can be served from the cache without scanning.
                            ViewUtils.normalizeList(found,true);
                            storeFontNames(activity,found);

                            // The callback is posted to the UI thread so consumers may touch
                            // views.
                            ThreadUtils.runOnUi(activity, () -> notifyLoaded(callback, found));
                        }catch(Exception e){

                        }
                    }
                });
                return false;
            }
        }catch(Exception e){
            MyApp.AppUtils.hideProgress();
            callback.onFailed("");
            return false;
        }

        try{
            // Cache-hit path: the cached list is normalized like scan results and delivered on the
            // calling thread.
            MyApp.AppUtils.hideProgress();
            ViewUtils.normalizeList(cachedList,true);
            callback.onLoaded(cachedList);
        }catch(Exception e){

        }
        return true;
    }

    /**
     * Exceptions thrown by the consumer are swallowed here so they do not escape the posted UI
     * task.
     */
    private static void  notifyLoaded(FontListCallback callback, List found) {
        try{
            callback.onLoaded(found);
        }catch(Exception e){

        }
    }

    public static String getFontLabel(Context context,String path) {
        String krLan = MyApp.AppUtils.getLanguageCode();
        return buildFontLabel(context, path, krLan.equalsIgnoreCase("ko"));
    }

    /**
     * Uses the metadata name, or for Korean the alternate name when it is non-empty. A " (OTF)"
     * suffix is added only for ".otf" files. For example, "/f/Nanum.otf" with the metadata name
     * "Nanum Gothic" gives "Nanum Gothic (OTF)" for a non-Korean language. A failed metadata read
     * or empty names fall back to the file name plus that suffix.
     */
    public static String buildFontLabel(Context context,String path, boolean krLan) {
        String fontType = ViewUtils.getExtension(path).toUpperCase();

        String type2 = " (" + ViewUtils.getExtension(path).toUpperCase() + ")";
        try{
            if(!fontType.equals("OTF")){
                type2 = "";
            }
            FontMeta meta = FontMetaReader.read(path);
            String altName = meta.getName();
            if (krLan) {
                String label = meta.getAltName();
                if (label != null && !label.isEmpty()) {
                    altName = label;
                }
            }
            if (altName != null && !altName.isEmpty()) {
                return altName + type2;
            }
        }catch(Exception e){

        }
        return ViewUtils.getFileName(path) + type2;
    }


    /**
     * The cached paths are reused only when every recorded folder, once normalized, starts with
     * the normalized folderPath, still exists and was not modified after the path file's
     * modification time. For example, folders "/sdcard/Fonts" and "/sdcard/Fonts/sub" satisfy a
     * request for "/sdcard/Fonts". A request for "/sdcard/Fonts/sub" fails on the first folder and
     * forces a rescan. A missing or empty file, or any exception, gives null.
     */
    private static List findCachedFontList(Context context, String folderPath) {
        try {
            String listPath = MyApp.AppUtils.getFontFolderPath();
            String timePath = MyApp.AppUtils.getFontListPath();



            List folders = SafFileUtils.readLines(context, listPath);
            if (folders == null || folders.isEmpty()) {
                return null;
            }
            List list = SafFileUtils.readLines(context, timePath);
            if (list == null || list.isEmpty()) {
                return null;
            }


            String prefix = ViewUtils.normalizePath(folderPath);

            // The path file's timestamp serves as the cache time, because storeFontLists writes it
            // last.
            File timeFile = new File(timePath);
            long cacheTime = timeFile.lastModified();


            for (Object item : folders) {
                String folder = ViewUtils.normalizePath((String) item);
                if (!folder.startsWith(prefix)) {
                    return null;
                }


                File dirFile = new File(folder);
                if (!dirFile.exists() || dirFile.lastModified() > cacheTime) {
                    return null;
                }
            }


            return list;

        } catch (Exception ignored) {

        }

        return null;
    }


    /**
     * An empty list deletes both cache files, so the next load rescans. Otherwise the distinct
     * normalized parent folders are written first and the paths second, so the path file's
     * modification time is not earlier than the folder file's. findCachedFontList depends on this
     * when it compares timestamps.
     */
    private static void storeFontLists(Context context, List list) {
        try {
            String listPath = MyApp.AppUtils.getFontFolderPath();
            String timePath = MyApp.AppUtils.getFontListPath();

            if (list == null || list.isEmpty()) {
                SafFileUtils.deleteFile(context, listPath);
                SafFileUtils.deleteFile(context, timePath);
                return;
            }

            List folders = new ArrayList();
            for (Object item : list) {
                String folder = ViewUtils.normalizePath(ViewUtils.getParentPath((String) item));
                if (!folders.contains(folder)) {
                    folders.add(folder);
                }
            }

            if(folders.isEmpty()) {
                return;
            }

            SafFileUtils.writeLines(listPath,folders);
            SafFileUtils.writeLines(timePath,list);

        } catch (Exception e) {}
    }


    /**
     * Opens the archive filtered to font extensions plus ".zip" and extracts each font flat into
     * the archive's own folder, adding each name to list. A nested zip is extracted to a "_temp_"
     * file beside the archive, processed recursively with the same list and then deleted. Its own
     * name is recorded too. Non-zip sources skip straight to onComplete.
     */
    public static void extractFontZip(AppCompatActivity activity, List list, String fontSource, int state, DownloadListener listener) {
        try{
            FileType type = FileType.typeOfName(fontSource);
            if(type == FileType.ZIP) {
                try{

                    ArchiveReader reader = new ArchiveReader(true);
                     if(!reader.openWithPassword(activity, fontSource, AppPaths.getFontExtensions() +";.zip;", -1)){
                         if (listener != null) {
                             listener.onError("file download error");
                         }
                         return;
                     }
                     List targets = reader.getItems();
                     String targetDir = ViewUtils.getParentPath(fontSource);
                     String name = "";
                     for (Object item : targets) {
                         name = (String) item;
                         String type2 = ViewUtils.getDotExtension(name).toLowerCase();
                         if (type2.equalsIgnoreCase(".zip")) {
                             // Example: entry "pack/inner.zip" inside "/d/font/a.zip" is written
                             // to "/d/font/_temp_inner.zip" before the recursive call.
                             String outputPath = ViewUtils.joinPath(targetDir, "_temp_" + ViewUtils.getFileName(name));
                             if (reader.extractFile(activity, outputPath, name)) {
                                 addLowerName(list, name);
                                 extractFontZip(activity, list, outputPath, -1, listener);
                             }
                             SafFileUtils.deleteFile(activity, outputPath);
                         } else {

                             String lowerName = ViewUtils.getFileName(name).toLowerCase();
                             // Variants are skipped by name: "Roboto-ThinItalic.ttf" contains
                             // "thin" and "ExtraBold" contains "extra", so neither is extracted
                             // nor recorded, while "Roboto-Regular.ttf" is.
                             if (lowerName.contains("_wght")||  lowerName.contains("italic") || lowerName.contains("extra")|| lowerName.contains("thin")) {
                                 continue;
                             } else {

                                 String outputPath = ViewUtils.joinPath(targetDir, ViewUtils.getFileName(name));
                                 reader.extractFile(activity, outputPath, name);
                                 addLowerName(list, name);
                             }
                         }
                     }

                }catch(Exception e){
                    // On an extraction exception the archive itself is deleted and a generic error
                    // is reported.
                    SafFileUtils.deleteFile(activity, fontSource);

                    if (listener != null) {
                        listener.onError("file download error");
                    }
                }
            }
            if(listener != null) {
                listener.onComplete();
            }
        }catch(Exception e){
            if (listener != null) {
                listener.onError("file download error");
            }
        }
    }

}
