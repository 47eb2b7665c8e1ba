/*
 * Reads, writes, copies, deletes and time-stamps files, sending each request either to java.io on
 * plain paths or to the Storage Access Framework through document URIs. The choice depends on
 * whether StoragePaths.isExternalPath reports the path as external. For external paths, the first
 * segment of the parsed path is looked up as a tree URI string in StoragePaths. Read/write
 * permission on that tree is then granted and persisted, and DocumentsContract builds a document
 * or child-documents URI from it. Writers go through openOutputStream2, which tries the document
 * URI first and then several plain FileOutputStream fallbacks. Most methods swallow exceptions and
 * report failure as false, null, -1 or an empty string, and many public methods only forward to
 * another one.
 */
package app.catalog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import com.alvario.easyview.MyApp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import app.charset.TextDecoder;
import app.charset.TextEncoding;
import app.decode.ThumbHelper;
import androidx.documentfile.provider.DocumentFile;

import app.cache.CachePaths;
import app.prefs.KeyValueStore;
import app.prefs.StreamWrapper;
import app.prefs.TextBuilder;
import app.remote.IntHolder;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

/*
File access helpers working with plain paths and with document URIs of external storage.
*/
public abstract class SafFileUtils {

/**
 * Builds a DocumentFile for a local File, trying a single-document view first and a tree view
 * second. Null comes back when no storage root can be resolved, when both views fail, or when
 * checkExists_ is set and the parent folder cannot be made.
 */
public static DocumentFile findDocumentFile(final Context context_, final File file_, final boolean isFilePath_, boolean checkExists_){
	Uri Uri_ = null;
	try {
		// Paths under the resolved "#SD" location are parsed straight into a Uri. Other paths
		// first need either a stored real path or a non-empty normalized "#SD" path, or the method
		// gives up.
		if(file_.getAbsolutePath().startsWith(StoragePaths.resolveSpecialPath(context_,"#SD"))){
			Uri_ = Uri.parse(file_.getAbsolutePath());
		}else{
			String root_ = SafFileUtils.resolveRealPath(context_, file_.getAbsolutePath());
			// The stored real path from resolveRealPath wins, and the normalized "#SD" path is
			// only the second choice. Here the value only decides whether to go on; the Uri below
			// is still parsed from the absolute path.
			if(root_ == null || root_.isEmpty()) root_ = ViewUtils.normalizePath(StoragePaths.resolveSpecialPath(context_,"#SD"));
			if(root_ == null || root_.isEmpty()) {
				return null;
			}else{
				Uri_ = Uri.parse(file_.getAbsolutePath());
			}
		}
		
		if(Uri_ == null){
			Uri_ = Uri.fromFile(file_);
		}
	}catch(Exception e){
		return null;
	}
	if(Uri_ == null) return null;
	
	DocumentFile df_ = null;
	try{
		// fromSingleUri and fromTreeUri can throw for a Uri they do not accept, so each attempt is
		// wrapped separately and the tree view is tried only when the single view gave nothing.
		df_ = DocumentFile.fromSingleUri(context_, Uri_);
	}catch(Exception e){
		
	}
	if(df_ == null){
		try{
			df_ = DocumentFile.fromTreeUri(context_, Uri_);
		}catch(Exception e){
			
		}
	}
	if(df_ == null){
		return null;
	}
	// ensureExists works on the parent folder and makes it when missing, so this check means "the
	// parent folder exists or could be created", not that the file itself exists.
	if(checkExists_){
			try{
				checkExists_ = SafFileUtils.ensureExists(context_, file_.getAbsolutePath());
			}catch(Exception e){
				return null;
			}
			if (!checkExists_) return null;
	}
	return df_;
}

/**
 * Always resolves in directory mode, so the DocumentFile comes from fromTreeUri.
 */
public static DocumentFile getDocumentFile(Context context, String path){
	return SafFileUtils.resolveDocumentFile(context, path, true);
}

/**
 * Chooses a tree DocumentFile for directories and a single-document DocumentFile otherwise, both
 * built from the URI of toContentUri. Any failure gives null.
 */
@SuppressLint("ObsoleteSdkInt")
public static DocumentFile resolveDocumentFile(Context context, String path, boolean forDir_){
	try {
		Uri Uri_ = SafFileUtils.toContentUri(context, path, forDir_);
		if (forDir_) {
			return DocumentFile.fromTreeUri(context, Uri_);
		}
		return DocumentFile.fromSingleUri(context, Uri_);
	} catch (Exception e) {
		return null;
	}
}


/**
 * Opens a descriptor on a local path with ParcelFileDescriptor.open, or on an external path
 * through the content resolver, where fmode is passed unchanged. For local paths "r" gives
 * read-only, while "w" and "rw" both give write-only because only the presence of "w" is tested.
 */
@SuppressLint("ObsoleteSdkInt")
public static ParcelFileDescriptor openFileDescriptor2(Context context, String absPath, String fmode){
//fmode "r", "w", "a" ...
ParcelFileDescriptor fd = null;
	try {
		if(!StoragePaths.isExternalPath(absPath)){
			int mode;
			// An "a" in fmode replaces the chosen mode with write-only append, so "wa" and "ra"
			// both open in append mode.
			if(fmode.contains("w")) mode = ParcelFileDescriptor.MODE_WRITE_ONLY; else mode = ParcelFileDescriptor.MODE_READ_ONLY;
			if(fmode.contains("a")) mode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_APPEND;
			File file_ = new File(absPath);
			fd = ParcelFileDescriptor.open(file_, mode);
			return fd;
		}
		
		Uri Uri_;
		// External files are opened through the document URI built in directory mode, and the
		// resolver receives the caller's mode string as is.
		Uri_ = SafFileUtils.getDocumentUri(context, absPath, true);
		fd = context.getContentResolver().openFileDescriptor(Uri_, fmode);
		return fd;
	}catch(Exception e){
		return null;
	}
}

@SuppressLint("ObsoleteSdkInt")
public static ParcelFileDescriptor openFileDescriptorForRead(Context context, String absPath){
	return SafFileUtils.openFileDescriptor2(context, absPath,  "r");
}

/**
 * External paths are tried through the content resolver first. Any failure there, including a
 * resolver stream that is not a FileInputStream and so fails the cast, falls through to a plain
 * FileInputStream on the same path.
 */
@SuppressLint("ObsoleteSdkInt")
public static FileInputStream openInputStream2(Context context, String absPath){
	FileInputStream iStream = null;
	try {
		if(StoragePaths.isExternalPath(absPath)){
			Uri Uri_;
			Uri_ = SafFileUtils.getDocumentUri(context, absPath, true);
			iStream = (FileInputStream)context.getContentResolver().openInputStream(Uri_);
			return iStream;
		}
		
	}catch(Exception e){
		//fall back to a plain file stream
	}
	// Also the only route for non-external paths; if the file cannot be opened the method returns
	// null.
	try {
		iStream = new FileInputStream(absPath);
		return iStream;
	}catch(Exception e){
		
	}
	return null;
}

/**
 * Opens the DocumentFile's URI through the content resolver; a missing resolver or any exception
 * gives null.
 */
@SuppressLint("ObsoleteSdkInt")
public static InputStream openDocumentInputStream(Context context, DocumentFile df_){
	InputStream iStream = null;
	try {
		ContentResolver resolver = context.getContentResolver();
		if(resolver == null) return null;
			
		iStream = context.getContentResolver().openInputStream(df_.getUri());
			
	}catch(Exception e){
		
	}
	return iStream;
}

/**
 * Opens a stream for writing in stages, each stage reached only when the one before it threw or
 * produced nothing. The stages are: the document URI for external paths; then a DocumentFile
 * lookup followed by a plain FileOutputStream; then plain streams guarded by lookup results; and
 * finally a FileOutputStream on the File.
 */
@SuppressLint("ObsoleteSdkInt")
public static OutputStream openOutputStream2 (Context context, String absPath){
	File file_;
	try {
		// Makes the parent folder before any stage, because FileOutputStream cannot create missing
		// folders.
		SafFileUtils.ensureExists(context, absPath);
		try {
			if(StoragePaths.isExternalPath(absPath)){
				Uri Uri_ = SafFileUtils.getDocumentUri(context, absPath, true);
				// Mode "rwt" opens the document for reading and writing and truncates it, so
				// earlier content never survives a write through this route.
				OutputStream oStream = context.getContentResolver().openOutputStream(Uri_, "rwt");
				if(oStream != null) return oStream;
			}
		}catch(Exception e){
			
		}
		
		file_ = new File(absPath);
		try {
			// When the file cannot be written through its path, the document's URI gets read/write
			// grants for the app's own package. A persisted grant is also taken; its failure is
			// ignored.
			DocumentFile document = findDocumentFile(context, file_, false, true);
			if(document == null) document = DocumentFile.fromFile(file_);
			if(document != null){
				Uri Uri_ = document.getUri();
				if(Uri_ != null && !file_.canWrite()){
					//grant read/write access to the document before writing through the plain path
					context.grantUriPermission(context.getPackageName(), Uri_, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					try {
						if(context.getContentResolver() != null){
							context.getContentResolver().takePersistableUriPermission(Uri_, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
					}catch(Exception e){
						
					}
				}
				// The parent folder must exist or be creatable, or no stream is returned at this
				// stage.
				if (!SafFileUtils.ensureExists(context, absPath)) return null;
				return new FileOutputStream(absPath);
			}
		}catch(Exception e){
			
		}
		
		ensureExists(context, absPath);
		DocumentFile document = null;
		boolean lookupFailed = false;
		try {
			document = findDocumentFile(context, file_, false, true);
		}catch(Exception e){
			lookupFailed = true;
		}
		// A lookup that returned null without throwing is taken to mean a plain local file, so a
		// FileOutputStream is tried straight away.
		if(document == null && !lookupFailed){
			try {
				ensureExists(context, absPath);
				return new FileOutputStream(absPath);
			}catch(Exception e){
				
			}
		}
		if(document == null) document = DocumentFile.fromFile(file_);
		if(document == null) {
			//files inside the cache directory are opened directly
			if (absPath.toLowerCase().startsWith(CachePaths.getTypeDir(context, StorageType.NONE).toLowerCase())) {
				try {
					ensureExists(context, absPath);
					return new FileOutputStream(absPath);
				}catch(Exception e){
					return null;
				}
			}
			return null;
		}
		// A parent folder that is still missing at this point must be creatable, or the method
		// returns null instead of reaching the final open.
		if(file_.getParentFile() != null && file_.getParentFile().exists() == false) {
			try {
				if(!ensureExists(context, absPath)) return null;
			}catch(Exception e){
				return null;
			}
		}
	}catch(Exception e){
		return null;
	}
	
	try {
		// Final attempt: a plain FileOutputStream on the File, which truncates an existing file;
		// any failure gives null.
		ensureExists(context, absPath);
		return new FileOutputStream(file_);
	}catch (Exception e){
		
	}
	return null;
}

/**
 * Builds the key under which a real path is stored for the volume holding the file. The app
 * files-dir path gets "perm.ext_sd" appended, plus "." and the volume id when one is found; for
 * volume id V the key ends in "perm.ext_sd.V".
 */
private static String getExtSdPermKey(final Context context_, final String absFilePath_){
	String volumeId_ = StoragePaths.resolveVolumeId(context_, ViewUtils.normalizePath(absFilePath_));
	if(volumeId_ == null || volumeId_.isEmpty()){
		return StoragePaths.getFilesDirPath(context_) + "perm.ext_sd";
	}
	return StoragePaths.getFilesDirPath(context_) + "perm.ext_sd." + volumeId_;
}



/**
 * Returns the URI that lists the children of the tree root for the path's first segment, or null
 * for non-external paths or on any failure. Permission on the root URI is granted before the child
 * URI is built.
 */
@SuppressLint("ObsoleteSdkInt")
public static Uri listChildDocuments(final Context context_, final String absDirPath_, boolean isDirectory_){
	Uri uri = null;
	try{
			String absPath_ = StoragePaths.resolveAbsolute(context_, absDirPath_);
			if(!StoragePaths.isExternalPath(absPath_)) return null;
			
			BookEntry relPathBuilder_ = BookEntry.parse(absPath_);
			String rootPath_ = StoragePaths.getTreeUriString(context_, relPathBuilder_.getFirstSegment(), isDirectory_);
			uri = Uri.parse(rootPath_);
			SafFileUtils.grantUriPermission(context_, uri);
			uri = DocumentsContract.buildChildDocumentsUriUsingTree(parseTreeUri(context_, rootPath_),DocumentsContract.getTreeDocumentId(uri));
			return uri; 
		}catch(Exception e){
			
		}
		return null;
}

/**
 * Prefers the real path stored for rootPath, and parses rootPath itself when nothing is stored.
 * Returns null only when the lookup throws.
 */
@SuppressLint({ "ObsoleteSdkInt", "SdCardPath" })
public static Uri parseTreeUri(Context context, String rootPath){
	Uri uri;
	String r = null;
	try {
		r = SafFileUtils.resolveRealPath(context, rootPath);
		if (r == null || r.isEmpty()) uri = Uri.parse(rootPath);
		else uri = Uri.parse(r);
	} catch (Exception e) {
		return null;
	}
	return uri;
}

/**
 * Tests whether the file's path starts with the cache directory path; directory paths are first
 * passed through ViewUtils.toBasePath so their form matches the prefix.
 */
public static boolean isInAppStorage(Context context, FileValidator file_){
	if(file_ == null) return false;
	try {
		String absPath_ = file_.getPath();
		if (file_.isDirectory()) absPath_ = ViewUtils.toBasePath(absPath_);
		return absPath_.startsWith(CachePaths.getCacheDirPath(context));
	}catch(Exception e){
		
	}
	return false;
}

/**
 * Resolves the path to an absolute one before the cache directory check; any exception counts as
 * outside.
 */
public static boolean isInCacheDir(Context context, String _path){
	try{
		String path_ = StoragePaths.resolveAbsolute(context, _path);
		return isInAppStorage(context, new FileValidator(context, path_));
	}catch(Exception e){
		
	}
	return false;
}

/**
 * Judges writability only by the root segment of the path. A root under CachePaths.cacheDir is
 * always accepted; any other root must exist, while the deeper path is not checked.
 */
@SuppressLint("ObsoleteSdkInt")
public static boolean canWriteDirectory(final Context context_, final String absPath_){
	try {
		String absPath1_ = StoragePaths.resolveAbsolute(context_, absPath_);
		if (!StoragePaths.isValidPath(absPath1_)) return false;
		BookEntry entry_ = BookEntry.parse(absPath1_);
		if (entry_ == null) return false;
		
		String rootPath_ = entry_.getFirstSegment();
		if(rootPath_.startsWith(CachePaths.cacheDir)) return true;

		return (new FileValidator(context_, rootPath_)).exists();
	}catch(Exception e){
		
	}
	return false;
}


/**
 * Passes -1 as the limit to readBytes.
 */
public static byte[] readAllBytes (final Context context, final InputStream in_){
	return readBytes(context, in_, -1);
}
/**
 * Delegates to StreamWrapper.toByteArrayLimited with maxlen_ unchanged and turns any exception
 * into null.
 */
public static byte[] readBytes(final Context context, final InputStream in_, final int maxlen_){
	try{
		return StreamWrapper.toByteArrayLimited(in_, maxlen_);
	}catch(Exception e){
		
	}
	return null;
}

public static List readLines(final Context context, final String absPath){
	return SafFileUtils.readLinesOptional(context, absPath, true);
}
public static List readLinesEncoded(final Context context, final String absPath, final TextEncoding charset_){
	return SafFileUtils.readLinesFiltered(context, absPath, charset_, true);
}

/**
 * Reads the whole file as text, splits it on '\n', replaces every char 14 with '=' and trims each
 * line. When optional_ is set, lines that end up empty are removed. An unreadable file gives an
 * empty text rather than null, so lines then depend on what splitByChar returns for "".
 */
public static List readLinesFiltered(final Context context, final String absPath, final TextEncoding charset_, final boolean optional_){
	try{
		String text = SafFileUtils.readTextWithEncoding(context, absPath, charset_);
		List lines = ViewUtils.splitByChar(text, '\n'); 
		if(lines == null) return null;
		String s_ = "";
		
		// Walks from the end so that removing index i never shifts the lines still to be visited.
		for(int i = lines.size() - 1; i >= 0; i--){
			s_ = ((String)lines.get(i)).replace((char)14, '=').trim(); //control character 0x0E is read back as '='
			if(optional_ && s_.isEmpty()) lines.remove(i);//drop empty lines
			else lines.set(i, s_);
			
		}
		return lines;
	}catch(Exception e){

	}
	return null;
}

public static List readLinesOptional(final Context context, final String absPath, final boolean optional_){
	return SafFileUtils.readLinesFiltered(context, absPath, TextEncoding.ttAuto, optional_);
}

public static boolean readTextInto(final Context context, final TextBuilder string, final String absPath){
	return SafFileUtils.readTextIntoEncoded(context, string, absPath, TextEncoding.ttAuto);
}

public static boolean readTextIntoEncoded(final Context context, final TextBuilder string, final String absPath, final TextEncoding charset_){
	return SafFileUtils.readTextIntoBuffer(context, string, absPath, charset_, -1);
}

/**
 * Clears the builder and raises its chunk size to at least 2 MiB (2,097,152) before decoding up to
 * maxRead_, so a builder set to 64 KiB ends up with 2 MiB chunks. The result is true only when the
 * decoder reports an encoding other than ttAuto.
 */
public static boolean readTextIntoBuffer(final Context context, final TextBuilder string, final String absPath, final TextEncoding charset_, final int maxRead_){
	boolean result_ = false;
	try {
		string.reset();
		if(string.getChunkSize() < (1024 * 1024) * 2) string.setChunkSize((1024 * 1024) * 2);
		final TextEncoding charset1_ = TextDecoder.readFileAsLimited(context, string, absPath, charset_, maxRead_);
		if(charset1_ != TextEncoding.ttAuto) result_ = true;
	}catch(Exception e){ 
		
	}
	return result_;
}

/**
 * Decodes the stream through TextDecoder.decodeStream with an empty string as its fourth argument
 * and returns the chars it produces.
 */
public static char[] readChars(final Context context, final String absPath, final InputStream inStream, final int maxRead_){
	return TextDecoder.decodeStream(context, absPath, inStream, "", maxRead_);
}

public static String readText(final Context context, final String absPath) {
	return SafFileUtils.readTextWithEncoding(context, absPath, TextEncoding.ttAuto);
}

/**
 * Decodes the whole file into a builder starting at 64 KiB, growing in 2 MiB chunks. Failure,
 * including a file that yields ttAuto, gives "" rather than null, so callers cannot tell an empty
 * file from an unreadable one.
 */
public static String readTextWithEncoding(final Context context, final String absPath, final TextEncoding charset_) {
	try{
		final TextBuilder string_ = new TextBuilder(1024 * 64);
		string_.setChunkSize((1024 * 1024) * 2);
		final TextEncoding encode_ = TextDecoder.readFileAs(context, string_, absPath, charset_);//ttAuto means nothing was read
		if(encode_ == TextEncoding.ttAuto) return "";
		return string_.asString();
	}catch(Exception e) {  
	    return "";
	}
}

/**
 * Non-external paths come back as a parsed path Uri. External ones become a child-documents URI
 * under the tree of their first segment, keyed by the document id in directory mode and by the
 * tree document id otherwise. Null comes back when parsing fails or anything throws.
 */
public static Uri toContentUri(Context context, String path, boolean forDir_) {
	try{
		String absPath_ = StoragePaths.resolveAbsolute(context, path);
		if(!StoragePaths.isExternalPath(absPath_)) return Uri.parse(absPath_);
		
		BookEntry entry_ = BookEntry.parse(absPath_);
		if(entry_ == null) return null;
		String rootPath_ = StoragePaths.getTreeUriString(context, entry_.getFirstSegment(), forDir_);
		Uri uri_ = Uri.parse(rootPath_);
		// Grants and persists permission on the root URI before DocumentsContract builds on it.
		SafFileUtils.grantUriPermission(context, uri_);
		Uri treeUri_ = parseTreeUri(context, rootPath_);
		if(forDir_) return DocumentsContract.buildChildDocumentsUriUsingTree(treeUri_, DocumentsContract.getDocumentId(uri_));
		return DocumentsContract.buildChildDocumentsUriUsingTree(treeUri_, DocumentsContract.getTreeDocumentId(uri_));
	}catch(Exception e) {
		return null;
	}
}

public static String readTextUtf8(Context context, String path){
	return SafFileUtils.readTextWithEncoding(context, path, TextEncoding.ttUTF8);
}

/**
 * Sends external paths to the document writer and all others to the plain file writer; any
 * exception gives false.
 */
public static boolean writeStream(Context context, String path, InputStream in, boolean overwrite){
	try{
		if(StoragePaths.isExternalPath(path)) return writeStreamToDocument(context, path, in, overwrite);
		return writeStreamToFile(context, path, in, overwrite);
	}catch(Exception e){
		return false;
	}
}

/**
 * Loads raw pairs from absPath, unescapes every key and value into a new store, and with skipZero
 * drops entries whose value is exactly "0". A load failure returns whatever was copied so far,
 * possibly an empty store, never null.
 */
public static KeyValueStore readPropertiesFromPath(Context context, String absPath, boolean skipZero){
	KeyValueStore props = new KeyValueStore();
	try{
		KeyValueStore enc = new KeyValueStore();
		enc.loadFromPath(context, absPath);
		for(int p = 0; p < enc.size(); p++) props.putString(ViewUtils.unescapeValue(enc.getKeyAt(p)), ViewUtils.unescapeValue(enc.getValueAt(p)));
		if(skipZero){
			// Runs backwards so that removeAt does not shift entries not yet checked.
			for(int p = props.size() - 1; p >= 0; p--){
				if(props.getValueAt(p).equals("0")) props.removeAt(p);
			}
		}
	}catch(Exception e){
		
	}
	return props;
}

/**
 * Copies the stream into a plain file in 160 KiB (163840-byte) reads. It returns true at end of
 * input and deletes the target on any failure, including a file that existed before the call.
 */
private static boolean writeStreamToFile(Context context, String path, InputStream in, boolean overwrite){
	if(in == null) return false;
	File file_;
	try{
		file_ = new File(path);
		boolean existed = false;
		try{
			existed = file_.exists();
			ensureExists(context, path);
			// Makes the parent folders of a new file as well, beyond what ensureExists did.
			if(!existed && file_.getParentFile() != null) file_.getParentFile().mkdirs();
		}catch(Exception e){
			
		}
		//an existing file whose size matches the available input counts as already written
		if(existed && file_.length() > 0L){
			// With a 4096-byte file and a stream that reports 4096 bytes available, the call
			// returns true at once and nothing is copied.
			long available = in.available();
			if(available == file_.length()) return true;
		}
		// Deleting first only matters for permissions and metadata, because the FileOutputStream
		// below truncates an existing file whether or not overwrite is set.
		if(overwrite && existed){
			try{
				file_.setWritable(true);
				file_.delete();
			}catch(Exception e){
				
			}
		}
	}catch(Exception e){
		return false;
	}
	try(FileOutputStream out = new FileOutputStream(file_)){
		byte[] buffer = new byte[163840];
		// The copy runs until the input reports its end, whatever available() reports.
		while(true){
			int read = in.read(buffer);
			// End of input completes the copy.
			if(read < 0){
				out.flush();
				return true;
			}
			// A zero-length read writes nothing and reads again; only a negative count ends the
			// loop.
			if(read == 0) continue;
			out.write(buffer, 0, read);
		}
	}catch(Exception e){
		
	}
	deleteFile(context, path);
	return false;
}

public static KeyValueStore readProperties(Context context, String absPath){
	return readPropertiesFiltered(context, absPath, false);
}

/**
 * Same flow as writeStreamToFile but for external paths: existence and size come from the
 * DocumentFile, and the bytes go through openOutputStream2.
 */
private static boolean writeStreamToDocument(Context context, String path, InputStream in, boolean overwrite){
	if(in == null) return false;
	DocumentFile document;
	try{
		document = getDocumentFile(context, path);
		boolean existed = false;
		try{
			existed = document.exists();
			if(!existed && document.getParentFile() != null && document.getParentFile().getName() != null){
				document.getParentFile().createDirectory(document.getParentFile().getName());
			}
		}catch(Exception e){
			
		}
		//an existing document whose size matches the available input counts as already written
		if(existed && document.length() > 0L){
			long available = in.available();
			if(available == document.length()) return true;
		}
		if(overwrite && existed){
			try{
				document.delete();
			}catch(Exception e){
				
			}
		}
	}catch(Exception e){
		return false;
	}
	try(OutputStream out = openOutputStream2(context, path)){
		byte[] buffer = new byte[163840];
		// A null stream is tested inside the try block, since try-with-resources skips closing a
		// null resource; the partial target is removed before returning false.
		if(out == null){
			deleteFile(context, path);
			return false;
		}
		while(true){
			int read = in.read(buffer);
			if(read < 0){
				out.flush();
				return true;
			}
			if(read == 0) continue;
			out.write(buffer, 0, read);
		}
	}catch(Exception e){
		
	}
	deleteFile(context, path);
	return false;
}

/**
 * Like readPropertiesFromPath, but loads the file at the path MyApp.instance.resolveDataPath maps
 * absPath to; this is the reader that matches writeProperties.
 */
public static KeyValueStore readPropertiesFiltered(Context context, String absPath, boolean skipZero){
	KeyValueStore props = new KeyValueStore();
	try{
		KeyValueStore enc = new KeyValueStore();
		enc.loadFromFile(context, MyApp.instance.resolveDataPath(context, absPath));
		for(int p = 0; p < enc.size(); p++) props.putString(ViewUtils.unescapeValue(enc.getKeyAt(p)), ViewUtils.unescapeValue(enc.getValueAt(p)));
		if(skipZero){
			for(int p = props.size() - 1; p >= 0; p--){
				if(props.getValueAt(p).equals("0")) props.removeAt(p);
			}
		}
	}catch(Exception e){
		
	}
	return props;
}

/**
 * Like toContentUri, but returns null for non-external paths, and in directory mode builds a
 * document URI instead of a child-documents URI.
 */
public static Uri getDocumentUri(Context context, String path, boolean forDir_) {
	try{
		String absPath_ = StoragePaths.resolveAbsolute(context, path);
		if(!StoragePaths.isExternalPath(absPath_)) return null;
		
		BookEntry entry_ = BookEntry.parse(absPath_);
		String rootPath_ = StoragePaths.getTreeUriString(context, entry_.getFirstSegment(), forDir_);
		Uri uri_ = Uri.parse(rootPath_);
		SafFileUtils.grantUriPermission(context, uri_);
		Uri treeUri_ = parseTreeUri(context, rootPath_);
		if(forDir_) return DocumentsContract.buildDocumentUriUsingTree(treeUri_, DocumentsContract.getDocumentId(uri_));
		return DocumentsContract.buildChildDocumentsUriUsingTree(treeUri_, DocumentsContract.getTreeDocumentId(uri_));
	}catch(Exception e) {
		return null;
	}
}
/**
 * Looks up the value stored under the per-volume key from getExtSdPermKey, with the path itself as
 * the third argument of the lookup.
 */
public static String resolveRealPath (Context context, String path){
	return ViewUtils.getStoredValue(context,SafFileUtils.getExtSdPermKey(context, path), path);
}

/**
 * Grants read/write on the URI to the app's own package, then asks the resolver to persist the
 * grant. Each failure is swallowed; a null URI or a missing resolver stops early.
 */
public static boolean grantUriPermission(Context context, Uri uri){
	
	if(uri == null ) return false;
	try {
		ContentResolver resolver = context.getContentResolver();
		if(resolver == null) return false;
		
		try {
			context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}catch(Exception e){
			
		}
		resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
	}catch(Exception e){
		
	}
	return false;
}



/**
 * Writes the list through a FileWriter that replaces the file: each line is trimmed, empty lines
 * are skipped and every kept line ends with "\n". An empty list leaves an empty file.
 */
public static boolean writeLines(String path_, List text){
	if(text == null) return false;
	String out = "";
	try(FileWriter wr = new FileWriter(path_, false)){
		for(int i = 0; i < text.size(); i++){
			out = ((String)text.get(i)).trim();
			if(out.isEmpty()) continue;
			out += "\n";
			wr.write(out);
		}
		wr.flush();
		return true;
	}catch(Exception e){
		
	}
	return false;
}

/**
 * Does nothing below API 23. From API 23 on it requests the permission only when it is currently
 * denied, using request code 0, so the result arrives in the activity's permission callback with
 * that code.
 */
@SuppressLint("ObsoleteSdkInt")
public static void requestPermission(Activity Context,  String pname){
	try {
		int version = 23;
		if (Build.VERSION.SDK_INT < version) {return;}
		int p = Context.checkCallingOrSelfPermission(pname);
		if (p == PackageManager.PERMISSION_DENIED) {
			Context.requestPermissions(new String[]{pname}, 0);
		}
	}catch(Exception e){
		
	}
}

/**
 * Writes all bytes and flushes; null input, a null stream, an exception or an OutOfMemoryError
 * give false.
 */
public static boolean writeBytes(final Context context, final OutputStream outStream, byte[] bytes_) {
	boolean result_ = false;
	if(bytes_ == null) return false;
	if(outStream == null) return false;
	try {
		outStream.write(bytes_);
		outStream.flush();
		result_ = true;
	}catch(OutOfMemoryError mem) {
		
	}catch(Exception e) {
		
	}
	return result_;
}


/**
 * Returns true when the path exists, or when mkdirs succeeds on it. A missing path is therefore
 * always made as a directory, which is why callers pass folder paths.
 */
public static boolean exists2(final Context context, final String absPath) {
	try{
		final String path = ViewUtils.normalizePath(absPath);
		FileValidator file_ = new FileValidator(context, path);
		if(file_.exists()) return true;
		if(file_.mkdirs()) return true;
	}catch(Exception e){
		
	}
	return false;
}

/**
 * Writes each char as two bytes, low byte first (UTF-16LE). With len_ > 0 only the first len_
 * chars are written, preceded by TextDecoder.utf16LeBom unless the first char already equals it.
 * With len_ <= 0 the whole array is written with no BOM added.
 */
public static boolean writeChars(final Context context, final OutputStream os, final char[] chars_, int len_){
	boolean result_ = false;
	if(chars_ == null) return false;
	if(os == null) return false;
	try {
		byte[] bytes = new byte[2];
		if(len_ > 0){
			for(int i = 0; i < len_; i++){
				char currentChar = chars_[i];
				// For the char 0x20AC, 8364 % 256 = 172 gives 0xAC and 8364 / 256 = 32 gives 0x20;
				// for 'A' the bytes are 0x41 then 0x00.
				bytes[0] = (byte)(currentChar % 256);
				bytes[1] = (byte)(currentChar / 256);
				//prepend the byte order mark unless the text already starts with it
				if(i == 0 && ViewUtils.compareBytes(bytes, TextDecoder.utf16LeBom, TextDecoder.utf16LeBom.length) != 0) os.write(TextDecoder.utf16LeBom, 0, TextDecoder.utf16LeBom.length);
				os.write(bytes);
			}
		}else{
			for(char currentChar : chars_)
			{
			  bytes[0] = (byte)(currentChar % 256);
			  bytes[1] = (byte)(currentChar / 256);
			  os.write(bytes);
			}
		} 
		os.flush();
		return true;
	}catch(OutOfMemoryError mem) {
		
	}catch(Exception e) {
		
	}
	return result_;
}


/**
 * Makes each folder of relPath_ below absDirPath_ in turn and stops with false at the first one
 * that cannot be made. An empty or null relPath_ counts as done.
 */
@SuppressLint("ObsoleteSdkInt")
public static boolean ensureDirectories(final Context context_, final String absDirPath_, final String relPath_){
	if(relPath_ == null || relPath_.isEmpty()) return true;
	final List<String> parts_ = ViewUtils.splitByChar(relPath_, '/');
    String ensureDir_ = absDirPath_;
    // For absDirPath_ "/a" and relPath_ "b/c", exists2 runs on the join of "/a" and "b", then on
    // the join of that and "c".
    for(int i_ = 0; i_ < parts_.size(); i_++){
    	ensureDir_ = ViewUtils.joinPath(ensureDir_, parts_.get(i_));
        if(!SafFileUtils.exists2(context_, ensureDir_)) return false;
    }
    return true;
}


/**
 * Writes the chars as UTF-16LE through a buffered wrapper on openOutputStream2. Both streams are
 * closed by try-with-resources, buffer first, which flushes it into the underlying stream.
 */
public static boolean writeCharsToFile (Context context, String path, char[] chars, int len){
	if(chars == null) return false;
	if(path == null || path.isEmpty()) return false;
	ensureExists(context, path);
	try (OutputStream stream = openOutputStream2(context, path);
			OutputStream outstream = new BufferedOutputStream(stream)) {
		return writeChars(context, outstream, chars, len);
	}catch(OutOfMemoryError e){
		
	}catch(Exception e){
		
	}
	return false;
}

/**
 * Makes the parent folder of fullPath when missing and reports whether it now exists; the file
 * itself is neither made nor checked.
 */
public static boolean ensureExists(Context context, String fullPath) {
	try {
			return exists2(context, ViewUtils.getParentDir(fullPath));
	}catch(Exception e){
		
	}
	return false;
}

/**
 * Encodes with String.getBytes() and so with the platform default charset. A null text throws
 * inside the try and gives false.
 */
@SuppressLint({ "ObsoleteSdkInt", "DefaultLocale" })
public static boolean writeString(final Context context_, final OutputStream os_, String text_){
	boolean result_ = false;
	if(os_ == null) return false;
	try {
		os_.write(text_.getBytes());
		os_.flush();
		result_ = true;
	}catch(OutOfMemoryError mem) {
		
	}catch(Exception e) {
		
	}
	return result_;
}

/**
 * Passes the text through ViewUtils.toSafeText before writing it with writeStringToFile.
 */
public static boolean writeTextFile(Context context, String path, String text){
	return writeStringToFile(context, path, ViewUtils.toSafeText(text));
}

/**
 * Makes the parent folder, then writes the text through openOutputStream2, which truncates an
 * existing file or document.
 */
public static boolean writeStringToFile(Context context_, String absPath_, String text_){
    if(absPath_ == null || absPath_.isEmpty()) return false;
	ensureExists(context_, absPath_);
	try(OutputStream os = openOutputStream2(context_, absPath_)){
		return writeString(context_, os, text_);
	}catch(OutOfMemoryError e){
		
	}catch(Exception e) {
		
	}
	return false;
}

/**
 * Reads the file as UTF-8 and passes the text through ViewUtils.normalizeText; failure yields
 * whatever normalizeText makes of "".
 */
public static String readTextFile (Context context, String path){
	return ViewUtils.normalizeText(readTextWithEncoding(context, path, TextEncoding.ttUTF8));
}

/**
 * Writes through a plain FileWriter on the path, so it does not use document URIs and encodes with
 * the platform default charset.
 */
public static boolean writeTextWriter (Context context, String path, String text){
	if(path == null || path.isEmpty()) return false;
	ensureExists(context, path);
	try (Writer write = new FileWriter(path)) {
		write.write(text);
		
		write.flush();
		return true;
	}catch(OutOfMemoryError e){
		
	}catch(Exception e){
		
	}
	return false;
}

public static boolean copyFile(final Context context, final String copyTo_, final String copyFrom_){
	return SafFileUtils.copyFileOptional(context, copyTo_, copyFrom_, true);
}

/**
 * Escapes every key and value and saves the store to the path MyApp.instance.resolveDataPath
 * gives, the mirror of readPropertiesFiltered; failures are silent.
 */
public static void writeProperties(Context context, String absPath, KeyValueStore props) {
	if(props == null) return;
	try{
		String rPath_ = MyApp.instance.resolveDataPath(context, absPath);
		KeyValueStore enc = new KeyValueStore();
		for(int p = 0; p < props.size(); p++) enc.putString(ViewUtils.escapeValue(props.getKeyAt(p)), ViewUtils.escapeValue(props.getValueAt(p)));
		enc.saveToFile(context, rPath_);
	}catch(Exception e){
		
	}
}

/**
 * Opens the source with openInputStream2 and hands it to writeStream, using writeIfSameFile as the
 * overwrite flag. The input is closed in finally even when the write throws.
 */
public static boolean copyFileOptional(Context context, String copyTo_, String copyFrom_, boolean writeIfSameFile){
	try{
		InputStream in = null;
		try{
			in = SafFileUtils.openInputStream2(context, copyFrom_);
			return SafFileUtils.writeStream(context, copyTo_, in, writeIfSameFile);
		}finally{
			if(in != null) in.close();
		}
	}catch(Exception e){
		return false;
	}
}

/**
 * Non-recursive delete through deleteEntry; exceptions give false.
 */
public static boolean deleteFile(final Context context, final String filePath){
	try{
		boolean ok =  deleteEntry(context, filePath, false);
		return ok;
	}catch(Exception e){
		
	}
	return false;
}

/**
 * With recursive set, success means the entry no longer exists after the delete call; otherwise it
 * is the delete call's own result.
 */
public static boolean deleteEntry(final Context context, final String fullPath, boolean recursive){
	boolean result = false;
	try {
		FileValidator fileToDelete = new FileValidator(context, fullPath);
		if(recursive){
			fileToDelete.delete();
			return fileToDelete.exists() == false;
		}else{
			return fileToDelete.delete();
		}
	}catch(Exception e){
		
	}
	return result;
}

/**
 * Deletes an entry after first removing its derived files, which happens only for entries outside
 * the cache directory. For a folder that is its "_temp_" folder thumbnail; for a file, both
 * thumbnail variants and the parent folder's "_temp_" thumbnail.
 */
public static boolean deleteWithCache(Context context, FileValidator file_){
	if(file_ == null) return false;
	try{
		String path_ = file_.getPath();
		//outside the cache directory, also remove the derived temporary and thumbnail files
		if(!isInCacheDir(context, path_)){
			if(file_.isDirectory()){
				String tempPath_ = ThumbHelper.folderThumbnailPath(context, ViewUtils.toBasePath(path_) + "_temp_", path_);
				if(!tempPath_.isEmpty()) deleteFile(context, tempPath_);
			}else{
				String thumbPath_ = ThumbHelper.thumbnailPath(context, path_, false);
				if(!thumbPath_.isEmpty()) deleteFile(context, thumbPath_);
				String parentPath_ = ViewUtils.normalizePath(ViewUtils.getParentDir(path_));
				String thumbPath2_ = ThumbHelper.thumbnailPath(context, path_, true);
				if(!thumbPath2_.isEmpty()) deleteFile(context, thumbPath2_);
				String tempPath_ = ThumbHelper.folderThumbnailPath(context, ViewUtils.toBasePath(parentPath_) + "_temp_", parentPath_);
				if(!tempPath_.isEmpty()) deleteFile(context, tempPath_);
			}
		}
		// The result reflects only the deletion of the entry itself; failures on the derived files
		// are ignored.
		return file_.delete();
	}catch(Exception e){
		return false;
	}
}

/**
 * Passes 0 as the age limit, so any existing regular file counts as recent.
 */
public static boolean isRecent (Context context, String dir_){
	return SafFileUtils.isRecentWithin(context, dir_, 0);
}

/**
 * Checks only the first segment of the parsed path, which must be an existing regular file. With
 * msec_ > 0 and a known modification time it must be no older than msec_; otherwise existence
 * alone gives true.
 */
public static boolean isRecentWithin(Context context, String absDirPath_, long msec_){
	
	try{
		BookEntry dir = BookEntry.parse(absDirPath_);
		if(dir == null) return false;
		String absPath_ = StoragePaths.resolveAbsolute(context, dir.getFirstSegment());
		if(absPath_ == null || absPath_.isEmpty()) absPath_ = dir.getFirstSegment();
	
		FileValidator d_ = new FileValidator(context, absPath_);
		if(d_.exists() && d_.isFile()){
			if(msec_ > 0){
				long modTime = d_.lastModified();
				if(modTime > 0){
					// With msec_ 60000 and a file modified 30 seconds ago, the modification time
					// is at least now minus 60000, so the result is true.
					return modTime >= (System.currentTimeMillis() - msec_);
				}
			}
			return true;
		}
	}catch(Exception e){
		
	}
	return false;
}

/**
 * Requires a non-empty file and applies msec_ as the expiry.
 */
public static boolean isCacheValid(Context context, String path, long msec_){
	return SafFileUtils.checkCacheValid(context, path, true, msec_);
}

/**
 * A cache entry is valid when it exists, is non-empty if hasSize is set, and, with expire_ > 0,
 * was modified within expire_ ms. With expire_ 3,600,000 an entry last modified two hours ago is
 * invalid.
 */
public static boolean checkCacheValid(Context context, String target, boolean hasSize, long expire_){
	if(target == null || target.isEmpty()) return false;
	
	FileValidator d_ = new FileValidator(context, target);
	if(d_.exists()){
			if(hasSize && d_.length() <= 0) return false;
			if(expire_ > 0){
				// Expired entries are deleted only when they lie under the cache root, compared in
				// lowercase. Entries outside it just report false.
				if(d_.lastModified() < (System.currentTimeMillis() - expire_)){
					//expired entries inside the cache root are removed
					if(d_.getPath().toLowerCase().startsWith(ViewUtils.toBasePath(CachePaths.getTypeDirPath(context, StorageType.NONE, false)).toLowerCase())){
						d_.setWritable(true);
						d_.delete();
					}
					return false;
				}else{
					// Resetting the time on each valid check makes expiry count from the last
					// check, not from the last write.
					d_.setLastModified(System.currentTimeMillis());
				}
			}
			return true;
	}
	return false;//nonexistence
}

/**
 * Renames only when the source exists and the target does not, and leaves a status in IntHolder.
 * The value is 0 on success, -3 for a missing source, -14 for an existing target, and -1006 when
 * renameTo fails or throws.
 */
public static boolean renameFile(Context context, String fromAbsPath_, String toAbsPath_) {
	try{
		IntHolder.setValue(-1006);
		FileValidator from_ = new FileValidator(context, fromAbsPath_);
		FileValidator to_ = new FileValidator(context, toAbsPath_);
		if(!from_.exists()){
			IntHolder.setValue(-3);
			return false;
		}
		if(to_.exists()){
			IntHolder.setValue(-14);
			return false;
		}
		if(from_.renameTo(to_)){
			IntHolder.setValue(0);
			return true;
		}
	}catch(Exception e){
		
	}
	return false;
}

public static boolean touch(Context context, String path){
	return updateLastModified(context, path, System.currentTimeMillis());
}

/**
 * A time of zero or less is replaced by the current time; a missing file gives false.
 */
public static boolean setLastModified(Context context, String path, long time_){
	if(path == null || path.isEmpty()) return false;
	try{
		FileValidator file_ = new FileValidator(context, path);
		if(!file_.exists()) return false;
		return file_.setLastModified(time_ <= 0L ? System.currentTimeMillis() : time_);
	}catch(Exception e){
		return false;
	}
}

public static boolean updateLastModified(Context context, String path, long time_){
	if(path == null || path.isEmpty()) return false;
	try{
		return setLastModified(context, path, time_);
	}catch(Exception e){
		return false;
	}
}

/**
 * Returns the FileValidator length, or -1 when it throws.
 */
public static long getFileSize(Context context, String path){
	try{
		return new FileValidator(context, path).length();
	}catch(Exception e){
		return -1L;
	}
}

public static boolean touchFile(Context context, String path){
	return touch(context, path);
}

public static boolean setModified(Context context, String path, long time_){
	return setLastModified(context, path, time_);
}

public static InputStream openInputStream(Context context, String absPath){
	return openInputStream2(context, absPath);
}

public static List readLinesWithEncoding(final Context context, final String absPath, final TextEncoding charset_){
	return readLinesEncoded(context, absPath, charset_);
}

public static boolean exists(Context context, String path){
	if(path == null || path.isEmpty()) return false;
	try{
		return new FileValidator(context, path).exists();
	}catch(Exception e){
		return false;
	}
}


public static List readLines(final Context context, final String absPath, final TextEncoding charset_){
	return readLinesEncoded(context, absPath, charset_);
}

/** Makes the file (and its folder) when it is missing; an existing file is left as it is. */
public static boolean createFile(Context context, String path){
	if(path == null || path.isEmpty()) return false;
	ensureExists(context, path);
	if(exists(context, path)) return true;
	// writeLines with an empty list leaves an empty file through FileWriter, which writes to the
	// plain path only.
	return writeLines(path, new java.util.ArrayList());
}

/** Flushes a local file's data to the storage device. */
public static boolean sync(Context context, String path){
	if(path == null || path.isEmpty()) return false;
	// Opens in append mode so the existing content is kept; FileDescriptor.sync then blocks until
	// the data reaches the device.
	try(java.io.FileOutputStream out = new java.io.FileOutputStream(path, true)){
		out.getFD().sync();
		return true;
	}catch(Exception e){
		return false;
	}
}


public static long length(Context context, String path){
	return getFileSize(context, path);
}

public static boolean delete(Context context, String path){
	return deleteFile(context, path);
}

public static boolean copy(Context context, String target, String source){
	return copyFile(context, target, source);
}

public static OutputStream openOutputStream(Context context, String path){
	return openOutputStream2(context, path);
}

public static boolean exists(Context context, File file){
	return file != null && exists(context, file.getAbsolutePath());
}

/**
 * Whether the user granted the app a persisted read grant on the document tree of the storage
 * root (the grant that opening an external folder takes).
 */
public static boolean hasPermission(Context context, String rootPath){
	if(context == null || rootPath == null || rootPath.isEmpty()) return false;
	try {
		// The read grant may be for the root itself or for a folder above it: %2F is the
		// percent-encoded "/" in a document id. A grant on ".../tree/X" therefore also covers
		// ".../tree/X%2FBooks".
		String tree = StoragePaths.toContentUri(context, ViewUtils.stripTrailingSlash(rootPath), false);
		if(tree.isEmpty()) return false;
		for(android.content.UriPermission grant : context.getContentResolver().getPersistedUriPermissions()){
			String granted = grant.getUri().toString();
			if(grant.isReadPermission() && (tree.equals(granted) || tree.startsWith(granted + "%2F"))) return true;
		}
	}catch(Exception e){
	}
	return false;
}

/** True when the file exists and holds at least minSize bytes (smaller ones count as unfinished). */
public static boolean exists(Context context, String path, long minSize){
	return exists(context, path) && getFileSize(context, path) >= minSize;
}
}
