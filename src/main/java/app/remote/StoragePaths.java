/*
 * Converts storage locations between several spellings and keeps the state those conversions need.
 * The spellings are absolute paths, "#SD"/"#EXT_SD"/"#USB_<id>" shortcuts, tagged tokens such as
 * "_$(#SD)$_/", named remote volumes stored under the FTP cache root, and document content URIs.
 * All state is static: roots, prefixes, alias stores and a USB device map that is persisted to a
 * file. Most public conversions first call ensureInitialized. initialize detects the internal
 * root, the ext SD card (via StorageManager reflection or "mount" output) and USB mass-storage
 * drives, then builds the prefixes and aliases. isInitialized both checks this state and wipes it
 * when it is inconsistent, so a later call rebuilds it. Helpers for intents and content URIs
 * resolve what other apps pass in to local paths.
 */
package app.remote;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import app.cache.CachePaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.prefs.KeyValueStore;
import app.prefs.StringList;
import app.prefs.SynchronizedStore;
import app.prefs.TextBuilder;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import opds.DictionaryEntry;

public abstract class StoragePaths {
	/**
	 * Remote volume profiles keyed by volume id. Each value is parsed with RemoteProfile.parse;
	 * registerAliases walks it by index to build the FTP-root aliases.
	 */
	protected static final SynchronizedStore volumeMapA = new SynchronizedStore();
	/**
	 * Maps an alias key (a tagged "_$(#<id>)$_/" token or "#USB_<KEY>/") to the absolute root it
	 * stands for. It is read by toInternalPath and expandUsbPath, and cleared by isInitialized
	 * when the state is reset.
	 */
	protected static final SynchronizedStore pathAliases = new SynchronizedStore();
	/**
	 * Inverse of pathAliases: maps an absolute root or an FTP-root volume folder to its alias.
	 * toStoragePath and toCacheKey use it to shorten paths.
	 */
	protected static final SynchronizedStore reverseAliases = new SynchronizedStore();
	/**
	 * Volumes found by scanVolumes (StorageManager or mount output). loadUsbVolumes makes its
	 * first entry the ext SD root and excludes its ids from the USB list.
	 */
	protected static final StringList usbDeviceList = new StringList();
	/**
	 * USB volume roots found by loadUsbVolumes, each with a trailing slash. toInternalPath and
	 * toVirtualPath use index i of this list and of usbPaths together, so the two lists must stay
	 * in the same order.
	 */
	protected static final StringList extVolumePaths = new StringList();
	/**
	 * Every "#USB_<KEY>/" key registerUsbAliases has produced; registerUsbAliases adds to it but
	 * does not clear it.
	 */
	protected static final StringList usbKeys = new StringList();
	/**
	 * Tagged form "_$(#USB_<KEY>)$_/" of each entry in extVolumePaths, rebuilt by
	 * registerUsbAliases.
	 */
	protected static final StringList usbPaths = new StringList();
	/**
	 * Persistent device map: the key is a mount path with a trailing slash, the value is
	 * "<tag>,<volume id>" such as "#USB,ABCD-1234". It is loaded once by ensureDeviceList and
	 * written by saveDeviceList.
	 */
	protected static final SynchronizedStore usbVolumeMap = new SynchronizedStore();
	/**
	 * Absolute root of the primary storage, kept with a trailing slash; an empty value makes
	 * isInitialized reset everything.
	 */
	public static String internalRoot = "";
	/**
	 * Ext SD and USB roots; an empty value means none was found, and a value starting "/(invalid_"
	 * is treated as unusable by isValidRoot.
	 */
	public static String extSdRoot = "";
	public static String usbRoot = "";
	/**
	 * Local folder that mirrors remote volumes; filled lazily by getFtpRoot and not cleared by
	 * isInitialized.
	 */
	public static String ftpRoot = "";
	/**
	 * Together with the three flags below, this drives caching. rootsReady marks the internal root
	 * as found. extSdChecked and usbChecked make detectExtSd, listVolumes, getExtSdList and
	 * countUsbStorages return cached results.
	 */
	public static boolean initialized = false;
	public static boolean rootsReady = false;
	public static boolean extSdChecked = false;
	public static boolean usbChecked = false;
	/**
	 * Cached count of mass-storage USB devices, valid while usbChecked is true.
	 */
	public static int usbCount = 0;
	/**
	 * Tagged prefixes built by refreshPaths, e.g. "_$(#SD)$_/" or "_$(#EXT_SD_ABCD-1234)$_/" once
	 * the ext SD id is known.
	 */
	public static String sdPrefix = "";
	public static String extSdPrefix = "";
	public static String usbPrefix = "";
	/**
	 * Variants built by wrapMarked that use code points 1 and 2 in place of the parentheses;
	 * toInternalPath also accepts these.
	 */
	public static String sdSuffix = "";
	public static String extSdSuffix = "";
	/**
	 * Prefixes built by initialize with the fixed id "FFFF-FFFF".
	 */
	public static String extSdTag = "";
	public static String usbTag = "";
	public static String fallbackPath = "";
	public static String placeholderPath = "";
	public static String unusedText = "";
	/**
	 * App files directory with a trailing slash, cached by getFilesDirPath.
	 */
	protected static String filesDirPath = "";
	/**
	 * Set before the device list file is read, so the file is read at most once until
	 * isInitialized clears it.
	 */
	private static boolean devicesLoaded = false;
	/**
	 * Time of the last volume scan, used by scanVolumes to reuse a result less than a second old.
	 */
	private static long lastScanTime = 0;
	
	/**
	 * Returns the opening part of a tag with no closing ")$_/", so "#EXT_SD" gives "_$(#EXT_SD". A
	 * prefix test against it then matches the tag with any volume id appended. Inputs of two
	 * characters or fewer give "".
	 */
	public static String wrapPrefix(String v) {
		return v == null || v.isEmpty() || v.length() <= 2 ? "" : "_$(" + ViewUtils.removeTrailingSlash(v);
	}
	
	/**
	 * Appends the localized download folder name to the public Downloads directory and ensures a
	 * trailing slash.
	 */
	public static String defaultDownloadPath(Context c) {
		return ViewUtils.addTrailingSlash(ViewUtils.removeTrailingSlash(resolveSpecialPath(c, "#DOWN")) + "/" + ViewUtils.getString(c, R.string.home_download));
	}
	
	/**
	 * Builds a tag such as "#SD" into "_$" + U+0001 + "#SD" + U+0002 + "$_/"; inputs of two
	 * characters or fewer give "".
	 */
	private static String wrapMarked(String v) {
		return v == null || v.isEmpty() || v.length() <= 2 ? "" : String.format("_$%c%s%c$_/", Integer.valueOf(1), v, Integer.valueOf(2));
	}
	
	/**
	 * Resolves a "#" keyword to its folder with a trailing slash. Empty input means "#SD", a path
	 * without "#" only gains a slash, and an unknown keyword gives "". Context null gives ""
	 * before anything else is checked.
	 */
	public static String resolveSpecialPath(Context c, String p) {
		if (c == null) return "";
		if (p.isEmpty()) p = "#SD";
		if (!p.startsWith("#")) return ViewUtils.addTrailingSlash(p);
		// "#EXT_SD" resolves only when detection found a root and isValidRoot accepts it;
		// otherwise "".
		if (p.equals("#EXT_SD")) {
			String p2 = detectExtSd(c);
			return !p2.isEmpty() && hasExtSdRoot(c) ? ViewUtils.addTrailingSlash(p2) : "";
		} else if (p.equals("#USB")) {
			// Keeps the current USB root if it is still listed, else takes the first listed
			// volume, else clears it; the result is empty unless hasUsbRoot also sees a
			// mass-storage device.
			if (usbRoot == null)
				usbRoot = "";
			List<String> l = getExtSdList(c);
			if (!l.isEmpty()) {
				if (!l.contains(usbRoot))
					usbRoot = l.get(0);
			} else usbRoot = "";
			return !usbRoot.isEmpty() && hasUsbRoot(c) ? ViewUtils.addTrailingSlash(usbRoot) : "";
		} else if (p.equals("#SD")) {
			// Called for its side effect of filling internalRoot when it is still empty.
			getInternalRootPath(c);
			return internalRoot = ViewUtils.addTrailingSlash(internalRoot);
		}
		else if (p.equals("#ROOT")) return ViewUtils.addTrailingSlash(Environment.getRootDirectory().getAbsolutePath());
		else if (p.equals("#DOWN")) return ViewUtils.addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
		else if (p.equals("#PIC")) return ViewUtils.addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
		else if (p.equals("#DCIM")) return ViewUtils.addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
		else if (p.equals("#RING") || p.equalsIgnoreCase("#BELL")) return ViewUtils.addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath());
		else if (p.equals("#DOC")) return ViewUtils.addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
		return "";
	}
	
	/**
	 * Turns a tagged or aliased path back into an absolute one. The fixed prefixes are tried
	 * first, then the usbPaths/extVolumePaths pairs, then pathAliases, then the ids in
	 * usbVolumeMap, and last the wildcard ext SD and USB tags. Example: with internalRoot
	 * "/storage/emulated/0/", "_$(#SD)$_/Books/a.epub" becomes internalRoot joined with
	 * "Books/a.epub". Paths that match nothing come back unchanged.
	 */
	public static String toInternalPath(Context c, String p) {
		if (!isInitialized()) ensureInitialized(c);
		if (p.isEmpty())
			return ViewUtils.removeTrailingSlash(internalRoot);
		// Collapses stacked forms such as "#SD/#EXT_SD/…" first, so the prefix tests below see a
		// single tag.
		p = normalizePrefix(c, p);
		// If initialization left sdPrefix empty, startsWith("") is true and every path takes this
		// first branch.
		if (p.startsWith(sdPrefix))
			p = ViewUtils.joinPath(internalRoot, ViewUtils.substringFrom(p, sdPrefix.length()));
		else if (p.startsWith(extSdPrefix))
			p = ViewUtils.joinPath(extSdRoot, ViewUtils.substringFrom(p, extSdPrefix.length()));
		else if (p.startsWith(usbPrefix))
			p = ViewUtils.joinPath(usbRoot, ViewUtils.substringFrom(p, usbPrefix.length()));
		else if (p.startsWith(sdSuffix))
			p = ViewUtils.joinPath(internalRoot, ViewUtils.substringFrom(p, sdSuffix.length()));
		else if (p.startsWith(extSdSuffix)) {
			p = ViewUtils.joinPath(extSdRoot, ViewUtils.substringFrom(p, extSdSuffix.length()));
		} else {
			boolean b = false;
			if (!usbPaths.isEmpty())
				for (int i = 0; i < usbPaths.size(); i++) {
					String pp = usbPaths.get(i);
					if (p.startsWith(pp)) {
						// usbPaths[i] is the tag of extVolumePaths[i], so the same index gives the
						// mount root.
						p = ViewUtils.joinPath(extVolumePaths.get(i), ViewUtils.substringFrom(p, pp.length()));
						b = true;
						break;
					}
				}
			if (!b)
				for (int i = 0; i < pathAliases.count(); i++)
					if (p.startsWith(pathAliases.keyAt(i))) {
						p = ViewUtils.joinPath(pathAliases.valueAt(i), ViewUtils.substringFrom(p, pathAliases.keyAt(i).length()));
						b = true;
						break;
					}
			// This device-map pass is not guarded by b. A path already turned absolute above does
			// not start with a "_$(#USB_" tag, so it matches nothing here.
			ensureDeviceList(c);
			KeyValueStore store = usbVolumeMap.copy();
			for (int i = 0; i < store.size(); i++) {
				// stored values have the form "<tag>,<volume id>"
				String uid = store.getValueAt(i);
				// A value without a comma, or with one at index 0, yields an empty id, so the tag
				// tested is "_$(#USB_)$_/".
				int idx = uid.indexOf(',');
				if (idx > 0)
					uid = ViewUtils.substringFrom(uid, idx + 1);
				else uid = "";
				String tag = wrapEnclosed("#USB_" + uid + "/");
				if (p.startsWith(tag)) {
					// The stored key is the mount path of the device.
					p = ViewUtils.joinPath(store.keyAt(i), ViewUtils.substringFrom(p, tag.length()));
					b = true;
					break;
				}
			}
			// Last resort for tagged ext SD or USB tokens whose id matches no known device. The
			// tag up to its closing ")$_" is stripped and the current root is used instead.
			if (!b)
				if (!extSdRoot.isEmpty())
					if (p.startsWith(wrapPrefix("#EXT_SD"))) {
						// The tag is cut at ")$_" plus its three characters. If the path has no
						// ")$_", indexOf gives -1, so the cut starts at index 2 and drops only
						// "_$".
						p = ViewUtils.joinPath(extSdRoot, ViewUtils.substringFrom(p, p.indexOf(")$_") + 3));
					}
			if (!b)
				if (!usbRoot.isEmpty())
					if (p.startsWith(wrapPrefix("#USB"))) {
						p = ViewUtils.joinPath(usbRoot, ViewUtils.substringFrom(p, p.indexOf(")$_") + 3));
					}
		} return p;
	}
	
	/**
	 * Returns "#<cache label>" when the path lies in the cache type folder, and "" for any other
	 * path.
	 */
	public static String cacheLabelFor(Context c, String uri) {
		String p = ViewUtils.addTrailingSlash(CachePaths.getTypeDir(c, StorageType.CACHE));
		if (!ViewUtils.addTrailingSlash(uri).startsWith(p)) return "";
		return "#" + ViewUtils.getString(c, R.string.home_cache);
	}
	
	/**
	 * Expands "#SD", "#EXT_SD", "#USB_…" and named-volume shortcuts into absolute or FTP-root
	 * paths. Input without a leading "#" is returned untouched, and empty input gives the internal
	 * root. Any path starting "#SD", even a longer word, takes the first branch.
	 */
	public static String toDisplayPath(Context c, String p) {
		if (!isInitialized()) ensureInitialized(c);
		if (p.isEmpty())
			return ViewUtils.removeTrailingSlash(internalRoot);
		if (!p.startsWith("#")) return p;
		if (p.startsWith("#SD"))
			p = ViewUtils.joinPath(internalRoot, ViewUtils.substringFrom(p, 3));
		else if (p.startsWith("#EXT_SD"))
			p = ViewUtils.joinPath(extSdRoot, ViewUtils.substringFrom(p, 7));
		else if (p.startsWith("#USB_"))
			p = expandUsbPath(p);
		else if (volumeMapA != null) {
			for (int i = 0; i < volumeMapA.count(); i++) {
				RemoteProfile b = getVolumeInfoAt(i);
				if (b == null)
					continue;
				// A profile is matched by "#<directory>/" before "#<name>/"; both map to ftpRoot +
				// name. Example: a profile named "srv" turns "#srv/docs" into ftpRoot +
				// "srv/docs".
				String key = "#" + b.getName() + "/", altKey = "#" + ViewUtils.joinPath(b.getDirectory(), "/");
				if (p.startsWith(altKey)) {
					p = ViewUtils.joinPath(ftpRoot + b.getName() + "/", ViewUtils.substringFrom(p, altKey.length()));
					break;
				} else if (p.startsWith(key)) {
					p = ViewUtils.joinPath(ftpRoot + b.getName() + "/", ViewUtils.substringFrom(p, key.length()));
					break;
				}
			}
		}
		return ViewUtils.removeTrailingSlash(p);
	}
	
	/**
	 * Tagged token to absolute path in two steps: toInternalPath removes the tags, then
	 * toAbsolutePath expands any remaining "#" forms.
	 */
	public static String toReadablePath(Context c, String p) {
		return toAbsolutePath(c, toInternalPath(c, p));
	}
	
	/**
	 * Removes redundant leading shortcuts. Examples: "/_$(#SD)$_/x" gives "_$(#SD)$_/x",
	 * "#SD/storage/ABCD/x" gives "/storage/ABCD/x", and "#SD/#USB_K/x" gives "#USB_K/x". The
	 * localized "#<storage name>" prefix is treated the same as "#SD".
	 */
	protected static String normalizePrefix(Context c, String p) {
		if (p == null || p.isEmpty()) return "";
		if (p.startsWith("/_$(#")) p = ViewUtils.substringFrom(p, 1);
		if (!p.startsWith("#")) return p;
		String e = "#" + ViewUtils.getString(c, R.string.home_storage);
		String e2 = ViewUtils.joinPath(e, "/storage/");
		if (p.startsWith("#SD/storage/"))
			p = ViewUtils.substringFrom(p, 3);
		if (p.startsWith(e2))
			p = ViewUtils.substringFrom(p, e.length());
		// Strips "#SD/" before a nested tag so the tag starts the path; the next line does the
		// same for the localized storage name plus its slash.
		if (p.startsWith("#SD/_$(")) p = ViewUtils.substringFrom(p, 4);
		if (p.startsWith(e + "/_$(")) p = ViewUtils.substringFrom(p, e.length() + 1);
		if (p.startsWith("#SD/#SD"))
			p = ViewUtils.substringFrom(p, 4);
		else if (p.startsWith("#SD/#EXT_SD"))
			p = ViewUtils.substringFrom(p, 4);
		else if (p.startsWith("#SD/#USB"))
			p = ViewUtils.substringFrom(p, 4);
		return p;
	}

	/**
	 * A result that is still absolute means no prefix matched. refreshPaths(false) then fills only
	 * the empty prefixes, and the conversion runs once more.
	 */
	public static String resolveWithRetry(Context c, String u) {
		String path = toVirtualPath(c, u);
		if (!path.startsWith("/")) return path;
		refreshPathsLazy(c);
		return toVirtualPath(c, u);
	}
	
	/**
	 * Absolute or shortcut path to tagged form. The input is made absolute, stripped of the FTP
	 * root, then matched against the internal, ext SD and USB roots, then against the
	 * extVolumePaths/usbPaths pairs, then the device map, and last expandUsbPath. Input that
	 * already starts "_$(" is returned unchanged. Example: "/storage/emulated/0/Books" with that
	 * internal root becomes sdPrefix joined with "Books".
	 */
	public static String toVirtualPath(Context c, String p) {
		if (!isInitialized()) ensureInitialized(c);
		if (p.isEmpty())
			return ViewUtils.removeTrailingSlash(internalRoot);
		if (p.startsWith("_$(")) return p;
		getFtpRoot(c);
		p = toAbsolutePath(c, normalizePrefix(c, p));
		// The trailing slash lets a bare root such as "/storage/emulated/0" match internalRoot,
		// which ends in "/".
		p = ViewUtils.addTrailingSlash(p.startsWith(ftpRoot) ? stripRootPrefix(c, p) : p);
		if (p.startsWith(internalRoot))
			p = ViewUtils.joinPath(sdPrefix, ViewUtils.substringFrom(p, internalRoot.length()));
		else if (!extSdRoot.isEmpty() && isValidRoot(extSdRoot) && p.startsWith(extSdRoot))
			p = ViewUtils.joinPath(extSdPrefix, ViewUtils.substringFrom(p, extSdRoot.length()));
		else if (!usbRoot.isEmpty() && isValidRoot(usbRoot) && p.startsWith(usbRoot)) {
			p = ViewUtils.joinPath(usbPrefix, ViewUtils.substringFrom(p, usbRoot.length()));
		} else {
			boolean flag = false;
			if (!extVolumePaths.isEmpty()) {
				List<String> list = extVolumePaths.copyItems();
				for (int i = 0; i < list.size(); i++) {
					String rp = list.get(i);
					if (p.startsWith(rp)) {
						p = ViewUtils.joinPath(usbPaths.get(i), ViewUtils.substringFrom(p, rp.length()));
						flag = true;
						break;
					}
				}
			}
			if (!flag) {
				ensureDeviceList(c);
				KeyValueStore store = usbVolumeMap.copy();
				for (int i = 0; i < store.size(); i++) {
					String rp = store.keyAt(i);
					if (p.startsWith(rp)) {
						String uid = store.getValueAt(i);
						int idx = uid.indexOf(',');
						if (idx > 0)
							uid = ViewUtils.substringFrom(uid, idx + 1);
						else uid = "";
						// Builds the tag from the id after the comma in the device-map value, e.g.
						// "#USB,ABCD-1234" gives "_$(#USB_ABCD-1234)$_/".
						uid = wrapEnclosed("#USB_" + uid + "/");
						p = ViewUtils.joinPath(uid, ViewUtils.substringFrom(p, rp.length()));
						flag = true;
						break;
					}
				}
			}
			// expandUsbPath only rewrites a leading pathAliases key; any other path just gains a
			// trailing slash before it is trimmed on return.
			if (!flag)
				p = expandUsbPath(p);
		} return ViewUtils.removeTrailingSlash(p);
	}
	
	/**
	 * Builds the label a path is shown under. The entry record is parsed and its first segment
	 * used; cache folders give "#<cache label>". Named volumes give "#<display name>/…", and
	 * "#SD", "#EXT_SD", "#ExtSD" and "#USB_…" are replaced by localized names. Any exception
	 * returns the path as far as it was converted, without its trailing slash.
	 */
	public static String toCacheKey(Context c, String uriPath) {
		try {
			if (!isInitialized()) ensureInitialized(c);
			if (c == null) return uriPath;
			BookEntry e = BookEntry.parse(uriPath);
			if (e == null) return uriPath;
			uriPath = e.getFirstSegment();
			String label = cacheLabelFor(c, uriPath);
			if (!label.isEmpty()) return label;
			String s = ViewUtils.addTrailingSlash(CachePaths.getTypeDir(c, StorageType.CACHE));
			uriPath = ViewUtils.addTrailingSlash(normalizeStoragePath(c, uriPath));
			String path = ViewUtils.addTrailingSlash(CachePaths.getTypeDir(c, StorageType.FILE));
			String path2 = ViewUtils.addTrailingSlash(CachePaths.getTypeDir(c, StorageType.FTP));
			// The cache folder matches with everything under it; the FILE and FTP type folders
			// match only as the folders themselves.
			if (uriPath.startsWith(s) || uriPath.equalsIgnoreCase(path) || uriPath.equalsIgnoreCase(path2)) return "#" + ViewUtils.getString(c, R.string.home_cache);
			boolean isUSB = uriPath.startsWith("_$(#USB_");
			// Absolute, "#" and tagged-USB forms skip the named-volume lookup below; only a
			// relative "<volume>/…" form reaches it.
			if (isUSB || uriPath.startsWith("/") || uriPath.startsWith("#")) {
				//do nothing
			}
			else {
				String volumeId = getVolumeId(c, uriPath);
				// If no profile exists, a volume name from the app's dictionary is returned in
				// place of the path; failing that, the id is dropped and only the remainder is
				// returned.
				if (!volumeId.isEmpty()) {
					RemoteProfile info = findVolumeInfo(c, uriPath);
					if (info != null) {
						uriPath = "#" + info.getDisplayName() + ViewUtils.substringFrom(uriPath, volumeId.length());
					} else {
						String volumeLabel = getVolumeName(c, volumeId);
						if (!volumeLabel.isEmpty())
							return volumeLabel;
						uriPath = ViewUtils.substringFrom(uriPath, volumeId.length());
					}
					return ViewUtils.removeTrailingSlash(uriPath);
				}
			} if (isUSB) {
				// Turns "_$(#USB_X)$_/a" into "#USB_X/a". The text between index 3 and ")$_" is
				// kept with its slashes removed, followed by what comes after the closing three
				// characters.
				int idx = uriPath.indexOf(")$_");
				if (idx > 3)
					uriPath = ViewUtils.substringRange(uriPath, 3, idx).replace("/", "") + ViewUtils.substringFrom(uriPath, idx + 3);
			}
			if (uriPath.startsWith("#USB_")) {
				for (int i = 0; i < reverseAliases.count(); i++)
					if (uriPath.startsWith(reverseAliases.keyAt(i))) {
						uriPath = uriPath.replace(reverseAliases.keyAt(i), reverseAliases.valueAt(i));
						break;
					}
			} else if (uriPath.startsWith("#EXT_SD"))
				uriPath = ViewUtils.joinPath("#" + ViewUtils.getString(c, 2131822429), ViewUtils.substringFrom(uriPath, 7));
			else if (uriPath.startsWith("#SD"))
				uriPath = ViewUtils.joinPath("#" + ViewUtils.getString(c, R.string.home_storage), ViewUtils.substringFrom(uriPath, 3));
			else if (uriPath.startsWith("#ExtSD")) {
				uriPath = ViewUtils.joinPath("#" + ViewUtils.getString(c, 2131822429), ViewUtils.substringFrom(uriPath, 6));
			} return ViewUtils.removeTrailingSlash(uriPath);
		} catch (Exception e) {}
		return ViewUtils.removeTrailingSlash(uriPath);
	}
	
	/**
	 * Absolute path to stored form: "#SD/…", "#EXT_SD/…", an alias from reverseAliases,
	 * "#USB_<KEY>/…", or "#EXT_SD/…" for any other "/storage/<volume>/" path. Named-volume and "#"
	 * inputs are returned early, the latter without a trailing slash.
	 */
	public static String toStoragePath(Context c, String uriPath) {
		if (isNamedVolumePath(c, uriPath)) return uriPath;
		if (uriPath.startsWith("#")) return ViewUtils.removeTrailingSlash(uriPath);
		uriPath = ViewUtils.addTrailingSlash(uriPath);
		boolean flag = false;
		// A relative path is read as "<volume id>/rest" and resolved through the remote profiles
		// first.
		if (!uriPath.startsWith("/")) {
			String vid = getVolumeId(c, uriPath);
			if (!vid.isEmpty()) {
				RemoteProfile info = findVolumeInfo(c, uriPath);
				if (info != null) {
					return ViewUtils.removeTrailingSlash("#" + info.getDirectory() + ViewUtils.substringFrom(uriPath, vid.length()));
				} else {
					String volumeLabel = getVolumeName(c, vid);
					if (!volumeLabel.isEmpty()) return volumeLabel;
					// Here the variable is reused to hold the remainder after the volume id.
					vid = ViewUtils.substringFrom(uriPath, vid.length());
					return ViewUtils.removeTrailingSlash(vid);
				}
			}
		}
		// The internal root is tested before the ext SD root, so a path under both gets "#SD".
		if (uriPath.startsWith(internalRoot)) {
			uriPath = ViewUtils.joinPath("#SD", ViewUtils.substringFrom(uriPath, internalRoot.length()));
			flag = true;
		} else if (!extSdRoot.isEmpty() && isValidRoot(extSdRoot) && uriPath.startsWith(extSdRoot)) {
			uriPath = ViewUtils.joinPath("#EXT_SD", ViewUtils.substringFrom(uriPath, extSdRoot.length()));
			flag = true;
		} else if (!extVolumePaths.isEmpty()) {
			List<String> list = extVolumePaths.copyItems();
			for (String rp : list) {
				if (uriPath.startsWith(rp)) {
					// Only roots with an entry in reverseAliases are rewritten; others fall
					// through to the device map.
					String label = reverseAliases.getStringValue(rp);
					if (!label.isEmpty()) {
						uriPath = ViewUtils.joinPath(label, ViewUtils.substringFrom(uriPath, rp.length()));
						flag = true;
						break;
					}
				}
			}
		}
		if (!flag) {
			KeyValueStore store = usbVolumeMap.copy();
			for (int i = 0; i < store.size(); i++) {
				String rp = ViewUtils.removeTrailingSlash(store.keyAt(i));
				if (uriPath.startsWith(rp)) {
					// The key is the upper-cased final segment of the mount path, e.g.
					// "/mnt/media_rw/abcd-1234" gives "#USB_ABCD-1234/".
					uriPath = ViewUtils.joinPath("#USB_" + toUsbKey(rp.toUpperCase()) + "/", ViewUtils.substringFrom(uriPath, rp.length()));
					flag = true;
					break;
				}
			}
		}
		if (!flag && uriPath.startsWith("/storage/") && !uriPath.startsWith("/storage/emulated")) {
			// Example: "/storage/1A2B-3C4D/Books/" gives "1A2B-3C4D/Books/" after the first 9
			// characters, so idx is 9. The cut at 18 leaves "/Books/", which is joined to
			// "#EXT_SD". A volume segment of one character or less is not rewritten.
			int idx = ViewUtils.substringFrom(uriPath, 9).indexOf('/');
			if (idx > 1)
				uriPath = ViewUtils.joinPath("#EXT_SD", ViewUtils.substringFrom(uriPath, idx + 9));
		}
		return ViewUtils.removeTrailingSlash(normalizePrefix(c, uriPath));
	}
	
	/**
	 * Keeps a trailing slash across stripRootPrefix, which removes it, so toStoragePath still sees
	 * a folder.
	 */
	public static String normalizeStoragePath(Context c, String p) {
		boolean bSlash = false;
		if (!isInitialized()) ensureInitialized(c);
		if (p.endsWith("/"))
			bSlash = true;
		p = stripRootPrefix(c, p);
		p = toStoragePath(c, bSlash ? ViewUtils.addTrailingSlash(p) : p);
		return p;
	}
	
	/**
	 * Resolves tags to an absolute path, then drops the FTP root so a remote copy becomes
	 * "<volume>/…". The slash is put back before the test, so the FTP root itself matches and
	 * becomes "".
	 */
	public static String stripRootPrefix(Context c, String p) {
		if (!isInitialized()) ensureInitialized(c);
		boolean bSlash = false;
		if (p.endsWith("/"))
			bSlash = true;
		p = toInternalPath(c, p);
		if (p.isEmpty()) return p;
		getFtpRoot(c);
		if (bSlash)
			p = ViewUtils.addTrailingSlash(p);
		p = (p.startsWith(ftpRoot) ? ViewUtils.substringFrom(p, ftpRoot.length()) : p);
		return ViewUtils.removeTrailingSlash(p);
	}
	
	public static String stripRootAlias(Context c, String p) {
		return stripRootPrefix(c, p);
	}
	
	/**
	 * Makes any stored form absolute. Content URIs pass through and empty input gives the internal
	 * root. "#" forms are expanded by toDisplayPath, and relative named-volume forms are placed
	 * under the FTP root. Example: with ftpRoot "/f/ftp/", "srv/a.txt" becomes "/f/ftp/srv/a.txt".
	 */
	public static String toAbsolutePath(Context c, String p) {
		if (!isInitialized()) ensureInitialized(c);
		boolean bSlash = false;
		if (p.endsWith("/"))
			bSlash = true;
		if (p.startsWith("content://")) return p;
		if (p.isEmpty())
			return ViewUtils.removeTrailingSlash(internalRoot);
		getFtpRoot(c);
		p = normalizePrefix(c, stripRootPrefix(c, p));
		if (bSlash)
			p = ViewUtils.addTrailingSlash(p);
		if (p.startsWith("#"))
			p = toDisplayPath(c, p);
		else if (!p.startsWith("/") && !p.startsWith("_$(#USB_"))
			p = ViewUtils.joinPath(ftpRoot, p);
		// Handles only forms still not under the FTP root. The "#USB" branch skips "#USB_" plus
		// the id that getVolumeIdForPath finds for the path.
		if (!p.startsWith(ftpRoot)) {
			if (p.startsWith("#SD"))
				p = ViewUtils.joinPath(internalRoot, ViewUtils.substringFrom(p, 3));
			else if (p.startsWith("#EXT_SD"))
				p = ViewUtils.joinPath(extSdRoot, ViewUtils.substringFrom(p, 7));
			else if (p.startsWith("#USB"))
				p = ViewUtils.joinPath(usbRoot, ViewUtils.substringFrom(p, ("#USB_" + getVolumeIdForPath(c, p)).length()));
		}
		return ViewUtils.removeTrailingSlash(p);
	}

	/**
	 * Returns the part of a named-volume path after its first segment, e.g. "srv/docs/a" gives
	 * "/docs/a". Absolute paths come back unchanged apart from the trailing slash, and a path
	 * whose first slash is at index 1 or earlier gives "".
	 */
	public static String getRootSegment(Context c, String uriPath) {
		if (!isInitialized()) ensureInitialized(c);
		uriPath = stripRootAlias(c, uriPath);
		if (!uriPath.startsWith("/")) {
			int idx = uriPath.indexOf("/");
			uriPath = idx > 1 ? ViewUtils.substringFrom(uriPath, idx) : "";
		}
		return ViewUtils.removeTrailingSlash(uriPath);
	}
	/**
	 * Writes the device list file only when addUsbVolume added a new entry.
	 */
	public static void registerDevice(Context c, String vPath, String uidPfx) {
		if (addUsbVolume(c, vPath, uidPfx))
			saveDeviceList(c);
	}
	
	public static String resolveAbsolute(Context c, String p) { return toAbsolutePath(c, p); }
	public static boolean isValidFile(Context c, BookEntry e) { return e != null; }
	public static String toTreeUri(Context c, String p) { return toContentUri(c, p, true); }
	/**
	 * Compares the final segments when both contain a dash, ignoring case. "/storage/ABCD-1234/"
	 * matches "/mnt/media_rw/abcd-1234"; a segment without a dash never matches.
	 */
	private static boolean sameVolumeId(String path1, String path2) {
		String id1 = getVolumeIdentifier(path1);
		if (id1.isEmpty()) return false;
		String id2 = getVolumeIdentifier(path2);
		if (id2.isEmpty()) return false;
		return id1.equalsIgnoreCase(id2);
	}
	public static String toContentUri(Context c, String p, boolean tree) {
		return buildDocumentUri(c, p, tree, false);
	}
	
	/**
	 * Resolves both values with resolveSpecialPath and compares them in lower case. A path that
	 * resolves to "" (an unknown "#" keyword) gives false. A root that resolves to "", such as no
	 * ext SD, gives the negation of nullRootValue.
	 */
	private static boolean startsWithRoot(Context c, String root, String path, boolean nullRootValue) {
		String rootPath = ViewUtils.addTrailingSlash(resolveSpecialPath(c, path)).toLowerCase();
		if (rootPath.isEmpty()) return false;
		root = ViewUtils.addTrailingSlash(resolveSpecialPath(c, root)).toLowerCase();
		if (root.isEmpty()) return !nullRootValue;
		return rootPath.startsWith(root);
	}
	
	/**
	 * Builds an external-storage documents URI from the parsed tag of the path. In tree mode the
	 * document part ends with "%2F" plus the encoded name; document mode repeats the tree part
	 * under "/document/". Uri.encode also encodes "/", so "Books/Sub" appears as "Books%2FSub". If
	 * no volume id is found, the path is kept, made relative to the internal root when it lies
	 * under it.
	 */
	public static String buildDocumentUri(Context c, String s, boolean tree, boolean document) {
		String pfx = "com.android.externalstorage.documents";
		try {
			if (!isInitialized()) ensureInitialized(c);
			if (s.startsWith("content://")) return ViewUtils.removeTrailingSlash(s);
			s = stripRootAlias(c, s);
			if (s.isEmpty()) return s;
			ParsedStoragePath p = ParsedStoragePath.parseSpecialPath(c, s, tree);
			if (p != null) {
				String rel = Uri.encode(p.relativePath);
				String name = Uri.encode(p.displayName);
				String vol = p.volumeId;
				// The primary storage has no id in its tag, so the "SD" type gets the fixed id
				// "primary".
				if (vol.isEmpty() && p.volumeType.equals("SD"))
					vol = "primary";
				if (tree) {
					if (!vol.isEmpty()) {
						s = ViewUtils.joinPath("content://" + pfx + "/", "/tree/") + vol + "%3A" + rel + "/document/" + vol + "%3A" + rel + "%2F" + name;
					}
				} else if (!vol.isEmpty()) {
					if (document) {
						s = ViewUtils.joinPath("content://" + pfx + "/", "/tree/") + vol + "%3A" + rel + "/document/" + vol + "%3A" + rel;
					} else s = ViewUtils.joinPath("content://" + pfx + "/", "/tree/") + vol + "%3A" + rel;
				}
			}
			if (s.startsWith(internalRoot))
				s = ViewUtils.substringFrom(s, internalRoot.length());
			return ViewUtils.removeTrailingSlash(s);
		} catch (Exception e) {}
		return s;
	}
	
	public static boolean isExtSdPath(Context c, String s) {
		return matchesExtSd(c, s, true);
	}
	
	/**
	 * Returns the first segment of a named-volume path, e.g. "srv/docs" gives "srv"; absolute
	 * paths give "".
	 */
	public static String getVolumeId(Context c, String p) {
		if (!isInitialized()) ensureInitialized(c);
		p = stripRootAlias(c, p);
		p = ViewUtils.addTrailingSlash(p);
		if (!p.startsWith("/")) {
			int idx = p.indexOf("/");
			if (idx > 1)
				p = ViewUtils.substringRange(p, 0, idx);
		}
		else p = "";
		return p;
	}
	
	public static boolean matchesExtSd(Context c, String s, boolean nullRootValue) {
		return startsWithRoot(c, "#EXT_SD", s, nullRootValue);
	}
	
	/**
	 * Resolves a content URI to a mount path. getMediaRwPath is tried first; if it gives nothing,
	 * an external-storage tree URI is read as text. Example:
	 * "…/tree/ABCD-1234%3ABooks/document/ABCD-1234%3ABooks%2Fa.epub" becomes
	 * "/mnt/media_rw/ABCD-1234/Books/a.epub". Any other input comes back unchanged.
	 */
	public static String uriToMountPath(Context c, String s) {
		try {
			String r = getMediaRwPath(c, Uri.parse(s));
			if (r != null && !r.isEmpty())
				s = r;
			else {
				String pfx = ViewUtils.joinPath("content://com.android.externalstorage.documents/", "/tree/");
				if (s.startsWith(pfx)) {
					try {
						s = ViewUtils.substringFrom(s, pfx.length());
						int idx = s.indexOf("/document/");
						// Cuts after "/document/" (10 characters) when present; otherwise
						// everything after the tree prefix is kept.
						if (idx >= 0) s = ViewUtils.substringFrom(s, idx + 10);
					} catch (Exception ex) {}
					s = s.replace("%3A", "/");
					s = s.replace("%2F", "/");
					s = ViewUtils.joinPath("/mnt/media_rw", s);
				}
			}
		} catch (Exception e) {}
		return s;
	}
	
	public static boolean isSdPath(Context c, String s) { return startsWithRoot(c, "#SD", s, true);
	}
	
	public static String uriToMediaRwPath(Context c, Uri uri) {
		try {
			return resolveUriPath(c, "/mnt/media_rw/", uri);
		} catch (Exception e) {}
		return "";
	}
	
	public static boolean isUsbPath(Context c, String s) {
		return startsWithRoot(c, "#USB", s, true);
	}
	
	/**
	 * Only entries whose display name is a ZIP or EPUB get a cached path, keyed by the container
	 * path joined with the entry path; any failure gives "".
	 */
	public static String getZipEntryUri(Context c, String zipPath, String entryPath) {
		if (zipPath == null || zipPath.isEmpty() || entryPath == null || entryPath.isEmpty()) return "";
		try {
			BookEntry e = BookEntry.parse(zipPath);
			if (e == null) return "";

			FileType t = FileType.typeOfViewable(e.getDisplayName());
			if (t != FileType.ZIP && t != FileType.EPUB)
				return "";
			zipPath = e.getFirstSegment();
			String entryCachePath = CachePaths.getCachePath(c, ViewUtils.joinPath(zipPath, entryPath), 0);
			return CachePaths.getCachedPath(c, entryCachePath);
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * Roots marked unusable start with "/(invalid_"; every other path counts as valid.
	 */
	public static boolean isValidRoot(String path) {
		return !path.startsWith("/(invalid_");
	}
	
	/**
	 * Finds the last list entry whose final segment equals the id, so "/mnt/media_rw/ABCD/"
	 * matches "ABCD"; -1 when none does.
	 */
	private static int indexOfVolume(List<String> list, String volId) {
		try {
			for (int i = list.size() - 1; i >= 0; i--)
				if (ViewUtils.addTrailingSlash(list.get(i)).endsWith("/" + volId + "/"))
					return i;
		} catch (Exception e) {}
		return -1;
	}
	
	/**
	 * Compares the first segments of two entry records after alias stripping, ignoring case. With
	 * ignoreFinalSlash, an entry whose isVisible is true is compared by its parent folder.
	 */
	public static boolean isSamePath(Context c, String fullPath1, String fullPath2, boolean ignoreFinalSlash) {
		BookEntry f1 = BookEntry.parse(fullPath1);
		BookEntry f2 = BookEntry.parse(fullPath2);
		if (f1 == null || f2 == null) return false;
		String s1 = ViewUtils.removeTrailingSlash(f1.getFirstSegment());
		String s2 = ViewUtils.removeTrailingSlash(f2.getFirstSegment());
		s1 = stripRootAlias(c, s1);
		s2 = stripRootAlias(c, s2);
		if (ignoreFinalSlash) {
			if (f1.isVisible()) s1 = ViewUtils.getParentDir(s1);
			if (f2.isVisible()) s2 = ViewUtils.getParentDir(s2);
		}
		return s1.equalsIgnoreCase(s2);
	}
	
	public static void ensureInitialized(Context c) { initialize(c, false); }
	/**
	 * The first call needs a non-null context; after that the cached value is returned.
	 */
	public static String getFilesDirPath(Context c) {
		if (filesDirPath == null || filesDirPath.isEmpty()) {
			filesDirPath = c.getFilesDir().getAbsolutePath();
			if (filesDirPath != null && !filesDirPath.isEmpty())
				filesDirPath = ViewUtils.addTrailingSlash(filesDirPath);
		}
		return filesDirPath;
	}
	
	/**
	 * Builds all path state. The steps run in order: the tags, the device list, the internal root,
	 * the ext SD card, then USB volumes. The three flags are then forced true so later lookups
	 * return cached data, and the prefixes are rebuilt with the detected ids. initialized is set
	 * first. An exception stops the sequence silently, and the next isInitialized check decides
	 * whether it runs again.
	 */
	public static void initialize(Context c, boolean forced) {
		try {
			if (forced) resetInitFlag();
			if (isInitialized()) return;
			initialized = true;
			// The tag built with the placeholder id has the same length as a real
			// "_$(#EXT_SD_<xxxx-xxxx>)$_/" prefix. toInternalPath strips a tagged prefix up
			// to its closing ")$_".
			extSdTag = wrapWithTag("#EXT_SD", "FFFF-FFFF");
			usbTag = wrapWithTag("#USB", "FFFF-FFFF");
			ensureDeviceList(c);
			resetInternal(c);
			resetExtSd(c);
			loadVolumes(c);
			rootsReady = true;
			extSdChecked = true;
			usbChecked = true;
			refreshPaths(c, true);
			registerUsbAliases(c);
		} catch (Exception e) {}
	}
	
	private static int countChar(String s, char c) {
		int count = 0;
		for (int i = 0, slen = s.length(); i < slen; i++)
			if (s.charAt(i) == c)
				count++;
		return count;
	}
	
	public static boolean isAndroidDocumentsUri(Context c, Uri uri) {
		// Matches any authority of the form "com.android.….documents".
		return uri.getAuthority().startsWith("com.android.") && uri.getAuthority().endsWith(".documents");
	}

	/**
	 * Counts devices whose first interface is of the mass-storage class. A device without
	 * interfaces throws in getInterface(0) and is skipped. The result is cached once usbChecked is
	 * true.
	 */
	public static int countUsbStorages(Context c) {
		if (usbChecked) return usbCount;
		if (c == null) return 0;
		try {
			usbCount = 0;
			for (UsbDevice device : ((UsbManager)c.getSystemService("usb")).getDeviceList().values()) {
				try {
					UsbInterface intf = device.getInterface(0);
					if (intf != null && intf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE)
						usbCount++;
				} catch (Exception e) {}
			}
		} catch (Exception e) {
			return 0;
		}
		return usbCount;
	}
	
	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is DownloadsProvider.
	 */
	public static boolean isDownloadsDocumentsUri(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}
	
	/**
	 * Returns the DATA column of the first row, or null when the context, URI, resolver or query
	 * fails; the cursor is closed in every case.
	 */
	public static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		String column = MediaStore.Files.FileColumns.DATA;
		String[] projection = { column, };
		if (context == null) return null;
		if (uri == null) return null;
		try {
			if (context.getContentResolver() == null) return null;
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
				null);
			if (cursor != null && cursor.moveToFirst()) {
				if (cursor.getCount() > 0) {
					int col_index = cursor.getColumnIndexOrThrow(column);
					return cursor.getString(col_index);
				}
			}
		} catch (Exception ex) {} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}
	public static boolean hasExtSdRoot(Context c) {
		if (extSdRoot.isEmpty()) return false;
		if (!isValidRoot(extSdRoot)) return false;
		return !extSdRoot.isEmpty();
	}
	
	/**
	 * The device map file lives in the app folder under the name ".device_list".
	 */
	public static String getDeviceListPath(Context c) {
		return MyApp.instance.getAppPath(c, ".device_list");
	}
	
	/**
	 * A USB root counts only while at least one mass-storage device is attached.
	 */
	public static boolean hasUsbRoot(Context c) {
		if (countUsbStorages(c) <= 0) return false;
		if (usbRoot.isEmpty()) return false;
		if (!isValidRoot(usbRoot)) return false;
		return !usbRoot.isEmpty();
	}
	
	/**
	 * Returns the file name of the entry's first segment, or "" if the record does not parse.
	 */
	public static String getParentFolderName(String path) {
		BookEntry f = BookEntry.parse(path);
		return f == null ? "" : ViewUtils.getFileName(f.getFirstSegment());
	}
	
	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is ExternalStorageProvider.
	 */
	public static boolean isExternalStorageDocumentsUri(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	
	/**
	 * A virtual document has no file, so its bytes are copied into the cache. A failed copy or a
	 * non-virtual URI gives "".
	 */
	private static String getLegacyDocumentPath(Context c, Uri uri) {
		try {
			if (isVirtualDocument(c, uri))
				return copyUriToCache(c, uri).getAbsolutePath();
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * Checks and resets in one step. If the internal root is missing or not ready, all roots,
	 * prefixes and both alias stores are cleared and false is returned, so the next
	 * ensureInitialized rebuilds from scratch. The device map and volume lists are kept. When
	 * initialized, the checks below return false without clearing anything.
	 */
	public static boolean isInitialized() {
		if (!rootsReady || internalRoot.isEmpty())
			initialized = false;
		if (!initialized) {
			rootsReady = false;
			extSdChecked = false;
			usbChecked = false;
			devicesLoaded = false;
			internalRoot = "";
			extSdRoot = "";
			usbRoot = "";
			sdPrefix = "";
			extSdPrefix = "";
			usbPrefix = "";
			pathAliases.clear();
			reverseAliases.clear();
			return false;
		} else {
			if (!extSdChecked) return false;
			if (!usbChecked) return false;
			if (ftpRoot.isEmpty()) return false;
			if (internalRoot.isEmpty()) return false;
			if (sdPrefix.isEmpty()) return false;
			if (sdSuffix.isEmpty()) return false;
		} return true;
	}
	
	public static StringList getUsbDeviceList() {return usbDeviceList;}
	public static SynchronizedStore getVolumeKeys() {return volumeMapA;}
	
	public static boolean isMediaDocumentsUri(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
	
	public static StringList getExtVolumePaths() {return extVolumePaths;}
	
	/**
	 * Looks up the profile for the first segment of a named-volume path; absolute paths and
	 * failures give null.
	 */
	public static RemoteProfile findVolumeInfo(Context c, String path) {
		RemoteProfile r = null;
		try {
			path = stripRootAlias(c, path);
			if (!path.startsWith("/")) {
				int idx = path.indexOf("/");
				if (idx <= 0)
					return findVolumeById(path);
				return findVolumeById(ViewUtils.substringRange(path, 0, idx));
			}
		} catch (Exception e) {}
		return r;
	}
	
	/**
	 * Case-insensitive prefix test against the ext SD root; false when no root is known.
	 */
	public static boolean isUnderExtSdRoot(Context c, String p) {
		if (extSdRoot == null || extSdRoot.isEmpty()) return false;
		String s = extSdRoot.toLowerCase();
		if (s.isEmpty()) return false;
		return p.toLowerCase().startsWith(s);
	}
	
	private static String firstVolumePath(Context c) {
		if (c == null) return "";
		try {
			List<String> found = listVolumes(c);
			if (found.isEmpty()) return "";
			return found.get(0);
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * Parses the profile at index i; a bad value or index gives null.
	 */
	public static RemoteProfile getVolumeInfoAt(int i) {
		RemoteProfile r = null;
		try {r = RemoteProfile.parse(volumeMapA.valueAt(i));} catch (Exception e) {}
		return r;
	}
	
	/**
	 * A named-volume path is one that is neither absolute nor "#" after alias stripping; content
	 * URIs are excluded first.
	 */
	public static boolean isNamedVolumePath(Context c, String s) {
		if (!isInitialized()) ensureInitialized(c);
		if (s.startsWith("content://")) return false;
		resolveAbsolute(c, s);
		s = stripRootAlias(c, s);
		return !s.startsWith("/") && !s.startsWith("#");
	}
	
	private static void refreshPathsLazy(Context c) {
		refreshPaths(c, false);
	}
	
	/**
	 * Returns the directory of the profile at index i, which registerAliases uses as the volume
	 * id.
	 */
	public static String getVolumeIdAt(int i) {
		String s = "";
		try {
			RemoteProfile e = RemoteProfile.parse(volumeMapA.valueAt(i));
			if (e == null) return "";
			s = e.getDirectory();
		} catch (Exception e) {}
		return s;
	}
	
	/**
	 * Files in the FILE and ICON type folders count as app-internal; every other path, once made
	 * absolute, counts as non-system.
	 */
	public static boolean isNonSystemFile(Context c, BookEntry e) {
		if (e == null) return false;
		String p = resolveAbsolute(c, e.getFirstSegment());
		if (p.startsWith(CachePaths.getTypeDirPath(c, StorageType.FILE, false)))
			return false;
		else if (p.startsWith(CachePaths.getTypeDirPath(c, StorageType.ICON, false)))
			return false;
		return true;
	}
	
	/**
	 * When flag is true, all prefixes are rebuilt; otherwise only the empty ones are filled. The
	 * ext SD and USB prefixes carry the volume id of their root when one is known. Example:
	 * extSdRoot "/storage/ABCD-1234/" gives "_$(#EXT_SD_ABCD-1234)$_/".
	 */
	private static void refreshPaths(Context c, boolean flag) {
		try {
			if (flag || sdPrefix.isEmpty())
				sdPrefix = wrapEnclosed("#SD");
			if (flag || extSdPrefix.isEmpty())
				if (extSdRoot.isEmpty())
					extSdPrefix = wrapEnclosed("#EXT_SD");
				else
					extSdPrefix = wrapWithTag("#EXT_SD", getVolumeIdForPath(c, extSdRoot));
			if (flag || usbPrefix.isEmpty()) {
				if (usbRoot.isEmpty())
					usbPrefix = wrapEnclosed("#USB");
				else
					usbPrefix = wrapWithTag("#USB", getVolumeIdForPath(c, usbRoot));
			}
			if (flag || sdSuffix.isEmpty())
				sdSuffix = wrapMarked("#SD");
			if (flag || extSdSuffix.isEmpty())
				extSdSuffix = wrapMarked("#EXT_SD");
		} catch (Exception e) {}
	}
	
	public static RemoteProfile findVolumeById(String volId) {
		RemoteProfile r = null;
		try {
			if (volId == null || volId.isEmpty()) return r;
			r = RemoteProfile.parse(volumeMapA.getString(volId));
		} catch (Exception e) {}
		return r;
	}
	
	public static boolean isNonSystemPath(Context c, String p) {
		return isNonSystemFile(c, BookEntry.parse(p));
	}
	
	/**
	 * Clears the cached ext SD state so detectExtSd scans again.
	 */
	private static void resetExtSd(Context c) {
		extSdChecked = false;
		extSdRoot = "";
		detectExtSd(c);
	}
	
	/**
	 * Reads the "file" extra of the activity's intent; a context that is not an Activity gives "".
	 */
	public static String getIntentPath(Context c) {
		try {
			return getFileExtra(((Activity)c).getIntent());
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * Checks whether a path is exactly a root. A named volume must resolve to the FTP type folder.
	 * A path under the ext SD root must equal that root, and any other path must equal the
	 * internal root. Trailing slashes are added and case is ignored.
	 */
	public static boolean isFtpPath(Context c, String p) {
		try {
			String r = ViewUtils.addTrailingSlash(stripRootAlias(c, p));
			if (isNamedVolumePath(c, r))
				return ViewUtils.addTrailingSlash(resolveAbsolute(c, r)).equalsIgnoreCase(ViewUtils.addTrailingSlash(CachePaths.getTypeDir(c, StorageType.FTP)));
			if (isUnderExtSdRoot(c, r))
				return r.equalsIgnoreCase(ViewUtils.addTrailingSlash(stripRootAlias(c, detectExtSd(c))));
			else return r.equalsIgnoreCase(ViewUtils.addTrailingSlash(stripRootAlias(c, getInternalRootPath(c))));
		} catch (Exception e) {}
		return false;
	}
	
	private static void resetInternal(Context c) {
		rootsReady = false;
		internalRoot = "";
		initInternalRoot(c);
	}
	
	/**
	 * Reads the "file" extra for an empty action or an action containing ".MAIN" or ".VIEW", and
	 * clears it. A second call on the same intent therefore returns "".
	 */
	public static String getFileExtra(Intent i) {
		if (i == null) return "";
		try {
			String action = i.getAction();
			if (action == null || action.isEmpty() || action.indexOf(".MAIN") > 0 || action.indexOf(".VIEW") > 0) {
				String path = i.getStringExtra("file");
				i.putExtra("file", "");
				if (path != null && !path.isEmpty())
					return path;
			}
		} catch (Exception e) {}
		return "";
	}
	
	public static boolean isInternalPath(Context c, String p) {
		if (internalRoot == null || internalRoot.isEmpty()) return false;
		String s = internalRoot.toLowerCase();
		if (s.isEmpty()) return false;
		return p.toLowerCase().startsWith(s);
	}
	
	private static void loadVolumes(Context c) {
		getExtSdList(c);
	}
	
	
	public static String firstFromIntent(Context c, String inputPath) {
		List<String> list = getIntentUrisFor(c, inputPath);
		String s = "";
		if (list != null && list.size() > 0) {
			String s2 = list.get(0);
			if (s2 != null)s = s2;
		} return s;
	}
	
	/**
	 * The internal root is tested first, so a path under it is never external; content URIs are,
	 * and otherwise only "/mnt/media_rw/" paths are.
	 */
	public static boolean isExternalPath(String mp) {
		if (mp == null || mp.isEmpty()) return false;
		mp = ViewUtils.addTrailingSlash(mp);
		if (mp.startsWith(internalRoot)) return false;
		else if (mp.startsWith("content://")) return true;
		return mp.startsWith("/mnt/media_rw/");
	}
	
	/**
	 * Adds a device-map entry keyed by the mount path with a trailing slash. It returns false if
	 * the key exists or no id is found. Example: "/mnt/media_rw/ABCD-1234" with pfx "#USB" stores
	 * "#USB,ABCD-1234" when no known root contains it.
	 */
	public static boolean addUsbVolume(Context c, String vPath, String pfx) {
		if (vPath == null || vPath.isEmpty()) return false;
		ensureDeviceList(c);
		vPath = ViewUtils.addTrailingSlash(vPath);
		SynchronizedStore store = usbVolumeMap;
		if (!store.getString(vPath).isEmpty()) return false;
		String uid = getVolumeIdForPath(c, vPath);
		if (!uid.isEmpty())
			store.putString(vPath, pfx + "," + uid);
		else return false;
		return true;
	}
	
	/**
	 * Collects local paths from an intent. The data URI comes first; otherwise each ClipData item
	 * is tried as a URI, then as text. The result is null when nothing resolves.
	 */
	public static List<String> getIntentUris(Context c, Intent i, String hdr) {
		if (i == null)
			return null;
		try {
			List<String> result = null;
			Uri u = i.getData();
			if (u != null) {
				String s = uriToPath(c, u);
				if (!s.isEmpty()) {
					result = new ArrayList<>();
					result.add(s);
				}
				else
					result = null;
			} else {
				ClipData d = i.getClipData();
				if (d == null)
					return null;
				int count = d.getItemCount();
				if (count <= 0)
					return null;
				result = new ArrayList<>();
				for (int i2 = 0; i2 < count; i2++) {
					ClipData.Item item = d.getItemAt(i2);
					String s = uriToPath(c, item.getUri());
					// An item whose URI gives nothing and that has no text throws here, and the
					// whole method then returns null.
					if (s.isEmpty())
						s = ViewUtils.textToPath(c, item.getText().toString());
					if (!s.isEmpty())
						result.add(s);
				}
				if (result != null && result.size() <= 0) result = null;
			}
			return result;
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * One legacy storage authority always counts as virtual. Otherwise, on Android N and later, a
	 * document URI counts when its FLAGS column has FLAG_VIRTUAL_DOCUMENT.
	 */
	private static boolean isVirtualDocument(Context c, Uri uri) {
		boolean flag = false;
		try {
			if ("com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority()))
				return true;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
			if (c == null) return false;
			if (!DocumentsContract.isDocumentUri(c, uri)) return false;
			if (c.getContentResolver() == null)
				return false;
			Cursor cursor = c.getContentResolver().query(uri, new String[]{
				DocumentsContract.Document.COLUMN_FLAGS,}, null, null, null);
			if (cursor == null) return false;
			int flg = 0;
			if (cursor.moveToFirst())
				flg = cursor.getInt(0);
			cursor.close();
			flag = (flg & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
		} catch (Exception ex) {} return flag;
	}
	
	/**
	 * Uses the context from ContextHolder when no path is cached yet.
	 */
	public static String getFilesDirCached() {
		if (filesDirPath == null || filesDirPath.isEmpty())
			return getFilesDirPath(ContextHolder.getContext());
		return filesDirPath;
	}
	
	public static List<String> getIntentUrisFor(Context c, String hdr) {
		try {
			return getIntentUris(c, ((Activity)c).getIntent(), hdr);
		} catch (Exception e) {}
		return null;
	}
	
	public static void ensureDeviceList(Context c) {
		if (devicesLoaded) return;
		devicesLoaded = true;
		String path = getDeviceListPath(c);
		usbVolumeMap.loadFromFile(c, path);
	}
	
	/**
	 * StorageManager is asked first. If it reports no removable volume, the output of "mount" is
	 * parsed instead. extSdRoot is set to the first volume found as a side effect.
	 */
	private static List<String> readMountedVolumes(Context c) {
		String s = "";
		List<String> list = new ArrayList<>();
		if (c == null) return list;
		s = extSdRoot = findVolumeFromStorageManager(c, list);
		if (s.isEmpty() || list.isEmpty()) {
			try {
				parseMountOutput(c, s, list);
				if (!list.isEmpty())
					extSdRoot = list.get(0);
			} catch (Exception e) {}
		} return list;
	}
	
	/**
	 * For a known volume id, returns "#<external storage label>_<entry label>"; absolute paths and
	 * unknown ids give "".
	 */
	public static String getVolumeName(Context c, String volumeId) {
		String r = "";
		try {
			if (volumeId != null && !volumeId.isEmpty() && !volumeId.startsWith("/")) {
				DictionaryEntry e = MyApp.instance.findEntry(c, volumeId);
				if (e != null)
					return "#" + ViewUtils.getString(c, R.string.directory_tree_external_storage) + "_" + e.getLabel();
			}
		} catch (Exception ex) {}
		return r;
	}
	
	/**
	 * Resolves a name inside the cache folder. It returns null when the canonical path would leave
	 * that folder, e.g. "../x", or when resolving fails.
	 */
	private static File getCacheFile(Context c, String cf) {
		String cp = CachePaths.getTypeDir(c, StorageType.CACHE);
		File file = new File(cp, cf);
		try {
			String base = new File(cp).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			if (!file.getCanonicalPath().startsWith(base))
				return null;
		} catch (Exception e) {
			return null;
		}
		return file;
	}
	
	/**
	 * Runs "mount" and collects candidate volume roots into the list. Lines mentioning asec or
	 * "/emulated/" are skipped, and the rest must look like storage mounts. Each remaining token
	 * must be an absolute path with at least two slashes that is not a system path. Reading, line
	 * and token counts are each capped at 2048.
	 */
	private static void parseMountOutput(Context c, String externalVolume, List<String> videoVolumes) {
		int lcnt = 0, vcnt = 0;
		try {
			StringBuilder sb = new StringBuilder();
			ProcessBuilder p2 = new ProcessBuilder();
			Process p = p2.command("mount").redirectErrorStream(true).start();
			// On Android O and later the wait is limited to 50 ms, and the output read so far is
			// parsed even if the process has not ended.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				p.waitFor(50L, TimeUnit.MILLISECONDS);
			else p.waitFor();
			try (InputStream in = p.getInputStream()) {
				if (in == null) return;
				byte[] buffer = new byte[1024];
				int len;
				int count = 0;
				while ((len = in.read(buffer)) != -1) {
					if (len > 0) sb.append(new String(buffer, 0, len));
					if (++count >= 2048) break;
				}
			} catch (Exception e2) {}
			String result = sb.toString();
			if (result.trim().isEmpty()) return;
			String lines[] = result.split("\\n");
			for (String l : lines) {
				if (l == null) continue;
				if (l.isEmpty()) continue;
				String ll = l.toLowerCase(Locale.US);
				if (ll.contains("asec") || ll.contains("/emulated/"))
					continue;
				if (!l.matches("(?i).*media_rw.*(storage).*(sdcardfs).*rw.*") && !l.contains("/media_rw/") && !l.contains("/storage/") && !l.contains("/sdcard/"))
					continue;
				++lcnt;
				if (lcnt >= 2048) break;
				String tokens[] = l.split(" ");
				for (String t : tokens) {
					if (t == null) continue;
					if (t.isEmpty()) continue;
					if (t.toLowerCase(Locale.US).contains("vold")) continue;
					if (!t.startsWith("/")) continue;
					if (t.equals("/")) continue;
					if (t.contains("/emulated") || t.startsWith("/data") || t.startsWith("/dev")) continue;
					// At least two slashes are needed, so "/storage" is skipped but
					// "/storage/ABCD" is kept.
					if (countChar(t, '/') <= 1) continue;
					if (t.toLowerCase(Locale.US).contains("/mnt/")) {
						if (!t.contains("/media_rw/") && !t.contains("/storage/") && !t.contains("/sdcard/"))
							continue;
					}
					++vcnt;
					if (vcnt >= 2048)
						break;
					// Skips the internal root and any token with the same dash-bearing id as the
					// volume StorageManager already reported.
					if (!internalRoot.isEmpty() && internalRoot.equalsIgnoreCase(t))
						continue;
					if (!externalVolume.isEmpty() && sameVolumeId(externalVolume, t))
						continue;
					String folderName = ViewUtils.getFileName(t);
					if (folderName.contains("-")) {
						// a volume already listed under the same id wins unless it is a /mnt/ mount
						boolean b = false;
						for (int i = videoVolumes.size() - 1; i >= 0; i--) {
							String s = ViewUtils.removeTrailingSlash(videoVolumes.get(i));
							String sub = ViewUtils.getFileName(s);
							if (folderName.equalsIgnoreCase(sub)) {
								if (s.contains("/mnt/")) {
									videoVolumes.remove(i);
									break;
								}
								b = true;
								break;
							}
						}
						if (b) continue;
					} t = ViewUtils.addTrailingSlash(t);
					if (!videoVolumes.contains(t))
						videoVolumes.add(t);
				} //tokens
			} //lines
		} catch (Exception e) {}
	}
	
	public static String getMediaRwPath(Context c, Uri uri) {
		return resolveUriPath(c, "/mnt/media_rw/", uri);
	}
	
	public static void resetInitFlag() {initialized = false;}
	
	/**
	 * Uses reflection on StorageVolume, with getDirectory on Android Q and later and getPath
	 * before. The first removable volume is added to the list with a trailing slash and returned.
	 * "" means none was found or reflection failed.
	 */
	private static String findVolumeFromStorageManager(Context c, List<String> list) {
		StorageManager m = (StorageManager)c.getSystemService("storage");
		String mainPath = ViewUtils.addTrailingSlash(internalRoot);
		try {
			Class<?> vol = Class.forName("android.os.storage.StorageVolume");
			Method getVolList = m.getClass().getMethod("getVolumeList");
			Method getPathMtd = null;
			try {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					getPathMtd = vol.getMethod("getDirectory");
				} else
					getPathMtd = vol.getMethod("getPath");
			} catch (Exception ex) {}
			if (getPathMtd == null)
				return "";
			Method isRemovMtd = vol.getMethod("isRemovable");
			Object a = getVolList.invoke(m);
			if (a == null)
				return "";
			int len = Array.getLength(a);
			for (int i = 0; i < len; i++) {
				try {
					Object v = Array.get(a, i);
					if (v != null) {
						File f = (File)getPathMtd.invoke(v);
						if (f == null)
							continue;
						String path = f.getPath();
						boolean b = (boolean)isRemovMtd.invoke(v);
						if (b) {
							path = ViewUtils.addTrailingSlash(path);
							if (!list.contains(path))
								list.add(path);
							return path;
						}
					}
				} catch (Exception ex) {}
			}
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * Maps a document or content URI to a path. An external-storage id "ABCD-1234:Books/a" becomes
	 * root + "ABCD-1234/Books/a", and "primary" becomes the external storage folder. Download ids
	 * are looked up in public downloads, and media ids in the image, video or audio store. Other
	 * content URIs are read from the DATA column, and file URIs from their path. Any failure gives
	 * null.
	 */
	public static String resolveUriPath(Context c, String root, Uri uri) {
		try {
			String path = null;
			if (root == null || root.isEmpty())
				root = "/storage/";
			if (isAndroidDocumentsUri(c, uri)) {
				String docId;
				String[] split;
				if (isExternalStorageDocumentsUri(uri)) {
					docId = DocumentsContract.getDocumentId(uri);
					split = docId.split(":");
					// An id with no colon makes split[1] throw, so the method returns null.
					String type = split[0];
					if ("primary".equalsIgnoreCase(type))
						path = ViewUtils.joinPath(Environment.getExternalStorageDirectory().getAbsolutePath(), split[1]);
					else
						path = ViewUtils.joinPath(root, ViewUtils.joinPath(type, split[1]));
				} else if (isDownloadsDocumentsUri(uri)) {
					docId = DocumentsContract.getDocumentId(uri);
					// A download id that is not numeric throws in parseLong and the method returns
					// null.
					final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					path = queryDataColumn(c, contentUri, null, null);
				} else if (isMediaDocumentsUri(uri)) {
					docId = DocumentsContract.getDocumentId(uri);
					split = docId.split(":");
					String type = split[0];
					Uri contentUri = null;
					if ("image".equals(type)) {
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					} else if ("video".equals(type)) {
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					} else if ("audio".equals(type)) {
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					}
					final String selection = MediaStore.Images.Media._ID + "=?";
					final String[] selectionArgs = new String[]{
						split[1],
					};
					path = queryDataColumn(c, contentUri, selection, selectionArgs);
				}
			} else {
				if ("content".equalsIgnoreCase(uri.getScheme())) {
					path = queryDataColumn(c, uri, null, null);
				} else if ("file".equalsIgnoreCase(uri.getScheme())) {
					path = uri.getPath();
				}
			} return path;
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Copies the content at the given {@code uri} into a cache file named after its display name;
	 * content larger than 16 MB is not copied.
	 */
	private static File copyUriToCache(Context c, Uri uri) {
		File file = getCacheFile(c, getDisplayName(c, uri));
		if (uri == null) return file;
		if (c == null) return file;
		try {
			if (c.getContentResolver() == null) return file;
			try (InputStream inputStream = c.getContentResolver().openInputStream(uri)) {
				// available() is only an estimate, so the copy loop counts the bytes again and
				// deletes a file that grows past 16777216 bytes (16 MiB).
				int size = inputStream != null ? inputStream.available() : 0;
				if (inputStream == null || size > 16777216) return file;
				try (FileOutputStream fos = new FileOutputStream(file, false)) {
					byte[] buf = new byte[8192];
					int len;
					int count = 0;
					while ((len = inputStream.read(buf)) > 0) {
						count += len;
						if (count > 16777216)
							break;
						fos.write(buf, 0, len);
					}
					fos.flush();
					if (count > 16777216) {
						file.delete();
						return null;
					}
				} catch (OutOfMemoryError | Exception e) {
					return null;
				}
				return file;
			}
		} catch (Exception e) {}
		return file;
	}
	
	/**
	 * Uses the DISPLAY_NAME column for content URIs and otherwise the last path segment; null on
	 * any failure.
	 */
	private static String getDisplayName(Context c, Uri returnUri) {
		if (c == null) return null;
		if (returnUri == null) return null;
		String result = null;
		try {
			if (c.getContentResolver() == null) return null;
			if (returnUri.getScheme() != null && returnUri.getScheme().equals("content")) {
				Cursor cursor = c.getContentResolver().query(returnUri, null, null, null, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							try {
								int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
								if (nameIndex >= 0)
									result = cursor.getString(nameIndex);
							} catch (Exception ex) {}
						}
					} finally {
						cursor.close();
					}
				}
			}
			if (result == null) {
				result = returnUri.getPath();
				if (result != null) {
					int idx = result.lastIndexOf('/');
					if (idx != -1)
						result = ViewUtils.substringFrom(result, idx + 1);
				}
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Tries each strategy in turn and returns the first non-empty result. The order is: cache copy
	 * of a virtual document, media_rw mapping, raw or MediaStore id lookup, the "_data" column,
	 * then the MediaStore path. The DocumentsContract branches and the plain scheme checks come
	 * last. A content URI with no DATA value gives its own string.
	 */
	public static String uriToPath (Context c, Uri u) {
		if (u == null) return "";
		try {
			String path = null;
			if (isVirtualDocument(c, u)) {
				path = getLegacyDocumentPath(c, u);
				if (path != null && !path.isEmpty()) return path;
			}
			path = getMediaRwPath(c, u);
			if (path != null && !path.isEmpty()) return path;
			path = queryFilePath(c, u);
			if (path != null && !path.isEmpty()) return path;
			path = queryDataOrPath(c, u);
			if (path != null && !path.isEmpty()) return path;
			path = getMediaStorePath(c, u);
			if (path != null && !path.isEmpty()) return path;
			String docId, selection, type;
			String[] split, selectionArgs;
			if (DocumentsContract.isDocumentUri(c, u)) {
				if (isExternalStorageDocumentsUri(u)) {
					docId = ViewUtils.decodeUriText(DocumentsContract.getDocumentId(u));
					split = docId.split(":");
					type = split[0];
					if ("primary".equalsIgnoreCase(type))
						return Environment.getExternalStorageDirectory() + "/" + split[1];
				} else if (isDownloadsDocumentsUri(u)) {
					docId = ViewUtils.decodeUriText(DocumentsContract.getDocumentId(u));
					final Uri contentUri =
					ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return queryDataColumn(c, contentUri, null, null);
				} else if (isMediaDocumentsUri(u)) {
					docId = ViewUtils.decodeUriText(DocumentsContract.getDocumentId(u));
					split = docId.split(":");
					type = split[0];
					Uri contentUri = null;
					if ("image".equals(type))
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					else if ("video".equals(type))
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					else if ("audio".equals(type))
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					if (contentUri == null)
						return "";
					selection = MediaStore.Images.Media._ID + "=?";
					selectionArgs = new String[]{
						split[1],
					};
					return queryDataColumn(c, contentUri, selection, selectionArgs);
				}
			} if ("content".equalsIgnoreCase(u.getScheme())) {
				try {
					path = queryDataColumn(c, u, null, null);
					return path == null || path.isEmpty() ? u.toString() : path;
				} catch (Exception ex) {
					return u.toString();
				}
			}
			else if ("file".equalsIgnoreCase(u.getScheme()))
				return u.getPath();
		} catch (Exception e) {}
		return "";
	}
	
	public static void saveDeviceList(Context c) {
		String path = getDeviceListPath(c);
		usbVolumeMap.saveToFile(c, path);
	}
	
	private static String queryFilePath(Context c, Uri u) {
		if (c == null) return "";
		if (u == null) return "";
		try {
			String path = ViewUtils.decodeUriText(u.getPath());
			if (path == null || path.isEmpty()) return "";
			else if (path.startsWith("/document/raw:"))
				return ViewUtils.substringFrom(path, 14);
			else if (u.toString().startsWith("content://com.")) return null;
			else if (!path.startsWith("/document/msf:") && (path.startsWith("/storage/") || path.startsWith("/document/"))) {
				String t = path.replace(":", "/");
				TextBuilder t2 = new TextBuilder(t);
				t2.replaceText(0, "/document/", "/storage/", false, false);
				int idx = t2.indexOfString(0, "//storage/", true);
				return idx >= 0 ? t2.substring(idx + 1, t2.size() - (idx + 1)) : t2.asString();
			}
			if (c.getContentResolver() == null) return null;
			String[] split = null;
			String id = ViewUtils.decodeUriText(DocumentsContract.getDocumentId(u));
			split = id.split(":");
			id = split[1];
			String[] column = {
				MediaStore.Files.FileColumns.DATA,
			};
			String whereClause = MediaStore.Files.FileColumns._ID + " = ?";
			Uri contentUri = MediaStore.Files.getContentUri("external");
			if (contentUri == null) return null;
			Cursor cursor = c.getContentResolver()
			.query(contentUri, column, whereClause, new String[]{ id }, null);
			if (cursor != null) {
				try {
					int columnIndex = cursor.getColumnIndex(column[0]);
					if (cursor.moveToFirst()) {
						path = cursor.getString(columnIndex);
						return path;
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Returns the cached list once extSdChecked is true; otherwise it rescans and replaces
	 * usbDeviceList.
	 */
	private static List<String> listVolumes(Context c) {
		if (extSdChecked) return usbDeviceList.copyItems();
		if (c == null) return usbDeviceList.copyItems();
		try {
			List<String> found = scanVolumes(c);
			usbDeviceList.clear();
			usbDeviceList.setAll(found);
			return new ArrayList<String>(found);
		} catch (Exception e) {}
		return usbDeviceList.copyItems();
	}
	
	public static void setFilesDirPath(String path) {
		filesDirPath = ViewUtils.addTrailingSlash(path);
	}
	
	/**
	 * Removes "/", "/storage/", "/emulated/", the internal root and any volume whose final segment
	 * equals the internal root's. Example: for "/storage/emulated/0/", any ".../0/" mount is
	 * removed. It sets extSdChecked before returning.
	 */
	private static List<String> scanVolumes(Context c) {
		if (extSdChecked) return usbDeviceList.copyItems();
		initInternalRoot(c);
		// reuse the previous scan when it is less than a second old
		if (lastScanTime > 0 && System.currentTimeMillis() - lastScanTime < 1000)
			if (usbDeviceList != null && !usbDeviceList.isEmpty())
				return usbDeviceList.copyItems();
		lastScanTime = System.currentTimeMillis();
		List<String> video_volumes = readMountedVolumes(c);
		if (video_volumes == null) return usbDeviceList.copyItems();
		try {
			String sd_card_vol = "/" + ViewUtils.getFileName(ViewUtils.removeTrailingSlash(internalRoot)) + "/";
			for (int i = video_volumes.size() - 1; i >= 0; i--) {
				String s = video_volumes.get(i);
				if (s.equals("/") || s.equals("/storage/") || s.equals("/emulated/")) {
					video_volumes.remove(i);
					continue;
				} s = ViewUtils.addTrailingSlash(s);
				if (s.equals(internalRoot)) {
					video_volumes.remove(i);
				} else {
					String vol = "/" + ViewUtils.getFileName(ViewUtils.removeTrailingSlash(s)) + "/";
					if (vol.equals(sd_card_vol))
						video_volumes.remove(i);
				}
			}
		} catch (Exception e3) {}
		extSdChecked = true;
		return video_volumes;
	}
	
	/**
	 * Returns the USB volume list, scanning once when usbChecked is false.
	 */
	public static List<String> getExtSdList(Context c) {
		if (usbChecked)
			return extVolumePaths.copyItems();
		if (c == null) return extVolumePaths.copyItems();
		try {
			initInternalRoot(c);
			extVolumePaths.clear();
			loadUsbVolumes(c);
			return extVolumePaths.copyItems();
		} catch (Exception e) {}
		return extVolumePaths.copyItems();
	}
	
	/**
	 * Pairs each remote volume's FTP folder with its tag, e.g. id "srv" pairs ftpRoot + "srv/"
	 * with "_$(#srv)$_/". Values are read from volumeMapA by index, so the store passed must be
	 * volumeMapA for the ids to line up.
	 */
	private static void registerAliases(KeyValueStore store) {
		if (store == null) return;
		String prefix = "", pathFinal = "";
		String volumeId = "";
		for (int i = 0; i < store.count(); i++) {
			volumeId = getVolumeIdAt(i);
			prefix = ftpRoot + volumeId + "/";
			pathFinal = wrapEnclosed("#" + volumeId + "/");
			reverseAliases.putString(prefix, pathFinal);
			pathAliases.putString(pathFinal, prefix);
		}
	}
	
	/**
	 * Scans USB drives once. The ext SD card is detected first so its volume can be excluded. Each
	 * new drive is listed and registered in the device map, extSdRoot is reset from usbDeviceList,
	 * and usbRoot becomes the first drive. The aliases and tagged prefixes are then rebuilt.
	 */
	private static void loadUsbVolumes(Context c) {
		if (usbChecked) return;
		if (c == null) return;
		try {
			extVolumePaths.clear();
			int usbCount = countUsbStorages(c);
			if (usbCount <= 0) {
				usbChecked = true;
				registerUsbAliases(c);
				return;
			}
			// Set before the scan, so this runs at most once until isInitialized clears the flag,
			// even if it fails midway.
			usbChecked = true;
			if (!extSdChecked || extSdRoot.isEmpty() || !isValidRoot(extSdRoot)) {
				extSdChecked = false;
				extSdRoot = detectExtSd(c);
			}
			List<UsbDeviceScanner.Entry> vols = UsbDeviceScanner.listDevices();
			usbRoot = "";
			String sdVol = "/" + ViewUtils.getFileName(ViewUtils.removeTrailingSlash(internalRoot)) + "/";
			int count = vols.size();
			List<String> w, v = usbDeviceList.copyItems();
			w = extVolumePaths.copyItems();
			for (int i = count - 1; i >= 0; i--) {
				UsbDeviceScanner.Entry e = vols.get(i);
				String vol = ViewUtils.addTrailingSlash(e.path);
				if (vol.equals(internalRoot)) continue;
				String vol2 = "/" + ViewUtils.getFileName(ViewUtils.removeTrailingSlash(vol)) + "/";
				if (vol2.equals(sdVol)) continue;
				String volId = ViewUtils.getFileName(ViewUtils.removeTrailingSlash(vol));
				// Ids already in usbDeviceList belong to the ext SD scan, so such a volume is not
				// listed again as a USB drive.
				if (!volId.isEmpty() && indexOfVolume(v, volId) < 0) {
					if (!w.contains(vol)) {
						w.add(vol);
						extVolumePaths.add(vol);
						registerDevice(c, vol, "#USB");
					}
				}
			} if (usbDeviceList.isEmpty())
				extSdRoot = "";
			else try {
				extSdRoot = usbDeviceList.get(0);
			} catch (Exception e2) {}
			registerUsbAliases(c);
			if (!extVolumePaths.isEmpty()) {
				usbRoot = extVolumePaths.get(0);
				saveDeviceList(c);
			} else usbRoot = "";
			if (usbRoot.equals(internalRoot))
				usbRoot = "";
			if (usbRoot.isEmpty() || usbRoot.equals("/"))
				usbRoot = "";
			refreshPaths(c, true);
			usbChecked = true;
		} catch (Exception e) {}
	}
	
	/**
	 * Returns the final segment when it contains a dash, e.g. "/storage/ABCD-1234/" gives
	 * "ABCD-1234"; "/storage/emulated/0" gives "".
	 */
	private static String getVolumeIdentifier(String p) {
		if (p == null || p.isEmpty()) return "";
		p = ViewUtils.removeTrailingSlash(p);
		p = ViewUtils.getFileName(p);
		return p.contains("-") ? p : "";
	}
	/**
	 * Rebuilds the USB aliases after the remote-volume ones. Each drive "/mnt/media_rw/abcd-1234/"
	 * gets key "#USB_ABCD-1234/", tag "_$(#USB_ABCD-1234)$_/" and a pair of alias entries. Only
	 * usbPaths is cleared, so usbPaths and extVolumePaths keep the same order.
	 */
	public static void registerUsbAliases(Context c) {
		getFtpRoot(c);
		usbPaths.clear();
		registerAliases(volumeMapA);
		if (extVolumePaths.isEmpty()) ;
		else {
			List<String> list = extVolumePaths.copyItems();
			if (!list.isEmpty()) {
				if (!list.contains(usbRoot))
					usbRoot = list.get(0);
			}
			String pfx, vol;
			for (String s : list) {
				vol = "#USB_" + toUsbKey(s.toUpperCase()) + "/";
				if (!usbKeys.contains(vol))
					usbKeys.add(vol);
				pfx = wrapEnclosed(vol); 
				if (!usbPaths.contains(pfx))
					usbPaths.add(pfx);
				reverseAliases.putString(s, vol);
				pathAliases.putString(vol, s);
			}
		}
	}
	/**
	 * Filled on first use from the FTP type folder with a trailing slash and then reused.
	 */
	private static String getFtpRoot(Context c) {
		if (ftpRoot == null || ftpRoot.isEmpty())
			ftpRoot = ViewUtils.addTrailingSlash(CachePaths.getTypeDir(c, StorageType.FTP));
		return ftpRoot;
	}
	
	/**
	 * Takes the first scanned volume as the ext SD root and resets its prefixes to the untagged
	 * forms. It registers the root in the device map under "#EXT_SD"; an empty root is rejected
	 * there. Once extSdChecked is true, the cached root is returned.
	 */
	public static String detectExtSd(Context c) {
		if (extSdChecked) return extSdRoot;
		if (c == null) return "";
		String first = "";
		try {
			first = firstVolumePath(c);
			extSdRoot = first;
			extSdChecked = true;
			extSdPrefix = wrapEnclosed("#EXT_SD");
			extSdSuffix = wrapMarked("#EXT_SD");
			registerDevice(c, extSdRoot, "#EXT_SD");
			first = extSdRoot;
		} catch (Exception e) {
			first = "";
		}
		return first;
	}
	
	/**
	 * Replaces the first matching pathAliases key with its root; the returned path always ends
	 * with a slash.
	 */
	private static String expandUsbPath(String p) {
		String s = ViewUtils.addTrailingSlash(p);
		for (int i = 0; i < pathAliases.count(); i++)
			if (s.startsWith(pathAliases.keyAt(i))) {
				s = ViewUtils.joinPath(pathAliases.valueAt(i), ViewUtils.substringFrom(s, pathAliases.keyAt(i).length()));
				return s;
			}
		return s;
	}
	
	public static String getFtpRootAlias(Context c) {
		return getFtpRoot(c);
	}
	
	/**
	 * Uses the external storage folder when it is mounted, otherwise the system root directory. It
	 * also sets sdPrefix and sdSuffix, which isInitialized requires.
	 */
	private static String initInternalRoot(Context c) {
		if (rootsReady && internalRoot != null && !internalRoot.isEmpty()) {
			getFtpRoot(c);
			return internalRoot;
		}
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				internalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			} else {
				internalRoot = Environment.getRootDirectory().getAbsolutePath();
			}
			internalRoot = ViewUtils.addTrailingSlash(internalRoot);
			rootsReady = true;
			getFtpRoot(c);
			sdPrefix = wrapEnclosed("#SD");
			sdSuffix = wrapMarked("#SD");
		} catch (Exception e) {}
		return internalRoot;
	}
	
	/**
	 * Returns the final segment, e.g. "/MNT/MEDIA_RW/ABCD/" gives "ABCD"; null or empty input
	 * gives "".
	 */
	public static String toUsbKey(String vol) {
		if (vol == null) return "";
		String pfx = ViewUtils.removeTrailingSlash(vol);
		return pfx.isEmpty() ? "" : ViewUtils.getFileName(pfx);
	}
	
	/**
	 * Finds the id of the volume holding a path. The ext SD root is tried first, then the USB
	 * roots, then the device map, and last any "/mnt/media_rw/" path. That last case takes the
	 * path's own final segment, so only a volume root itself gives the right id.
	 * "/mnt/media_rw/ABCD-1234/Books/" not matched earlier gives "Books".
	 */
	public static String getVolumeIdForPath(Context c, String p) {
		String root;
		try {
			if (p.startsWith("content://"))
				return getContentVolumeId(c, p);
			if (p.isEmpty()) return "";
			p = ViewUtils.addTrailingSlash(p);
			if (!extSdRoot.isEmpty() && p.startsWith(extSdRoot))
				return ViewUtils.getFileName(ViewUtils.removeTrailingSlash(extSdRoot));
			List<String> vols = extVolumePaths.copyItems();
			for (String vol : vols)
				if (p.startsWith(vol))
					return ViewUtils.getFileName(ViewUtils.removeTrailingSlash(vol));
			ensureDeviceList(c);
			KeyValueStore store = usbVolumeMap.copy();
			for (int i = 0; i < store.size(); i++) {
				root = store.keyAt(i);
				if (p.startsWith(root)) return ViewUtils.getFileName(ViewUtils.removeTrailingSlash(root));
			}
			if (p.startsWith("/mnt/media_rw/"))
				return ViewUtils.getFileName(ViewUtils.removeTrailingSlash(p));
			return "";
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * Returns the root, with a trailing slash, of the internal, ext SD, USB or device-map volume
	 * holding the path, tested in that order and ignoring case; "" when none does.
	 */
	public static String getVolumePrefix(Context c, String p) {
		p = ViewUtils.addTrailingSlash(p);
		if (isInternalPath(c, p)) return ViewUtils.addTrailingSlash(internalRoot);
		else if (isUnderExtSdRoot(c, p))
			return ViewUtils.addTrailingSlash(extSdRoot);
		String root = "";
		List<String> list = extVolumePaths.copyItems();
		for (int i = 0; i < list.size(); i++) {
			root = list.get(i);
			if (p.toLowerCase().startsWith(root.toLowerCase()))
				return ViewUtils.addTrailingSlash(root);
		}
		KeyValueStore store = usbVolumeMap.copy();
		for (int i = 0; i < store.size(); i++) {
			root = ViewUtils.removeTrailingSlash(store.keyAt(i));
			if (p.toLowerCase().startsWith(root.toLowerCase()))
				return ViewUtils.addTrailingSlash(root);
		} return "";
	}
	
	/**
	 * Reads the "_data" column of the first row. Without a cursor, the URI path is used; a missing
	 * column or empty result gives "".
	 */
	private static String queryDataOrPath(Context c, Uri u) {
		if (u == null) return "";
		String s;
		if (c.getContentResolver() == null) return "";
		Cursor cursor = c.getContentResolver().query(u, null, null, null, null);
		if (cursor == null) s = u.getPath();
		else {
			cursor.moveToFirst();
			s = "";
			try {s = cursor.getString(cursor.getColumnIndex("_data"));} catch (Exception e) {}
			cursor.close();
		} return s;
	}
	
	/**
	 * Returns the path relative to the ext SD, USB or device-map root that holds it, or "" when
	 * none does.
	 */
	public static String removeVolumePrefix(Context c, String p) {
		String root = "";
		p = ViewUtils.addTrailingSlash(p);
		if (isUnderExtSdRoot(c, p)) {
			p = ViewUtils.substringFrom(p, extSdRoot.length());
			return p;
		}
		List<String> list = extVolumePaths.copyItems();
		for (int i = 0; i < list.size(); i++) {
			root = list.get(i);
			if (p.toLowerCase().startsWith(root)) {
				p = ViewUtils.substringFrom(p, root.length());
				return p;
			}
		}
		KeyValueStore store = usbVolumeMap.copy();
		for (int i = 0; i < store.size(); i++) {
			root = ViewUtils.removeTrailingSlash(store.keyAt(i)).toLowerCase();
			if (p.toLowerCase().startsWith(root)) {
				p = ViewUtils.substringFrom(p, root.length());
				return p;
			}
		} return "";
	}
	
	/**
	 * A URI path under "/storage" is returned directly. On Android P and earlier, the id after the
	 * colon is looked up in MediaStore files; otherwise null.
	 */
	private static String getMediaStorePath(Context c, Uri u) {
		try {
			int sdk = Build.VERSION.SDK_INT;
			if (u == null) return "";
			if (u.getPath() != null && u.getPath().startsWith("/storage"))
				return u.getPath();
			if (sdk <= android.os.Build.VERSION_CODES.P) {
				if (c.getContentResolver() == null) return null;
				String id = "";
				id = DocumentsContract.getDocumentId(u).split(":")[1];
				final String[] column = { MediaStore.Files.FileColumns.DATA };
				final String whereClause = MediaStore.Files.FileColumns._ID + " = ?";
				final Uri contentUri = MediaStore.Files.getContentUri("external");
				if (contentUri == null) return null;
				Cursor cursor = c.getContentResolver().query(contentUri, column, whereClause, new String[]{ id }, null);
				if (cursor == null)return null;
				try (cursor) {
					int columnIndex = cursor.getColumnIndex(column[0]);
					if (cursor.moveToFirst())
						if (cursor.getCount() > 0) {
							return cursor.getString(columnIndex);
						}
				}
			}
		} catch (Exception e) {}
		return null;
	}
	
	public static String getInternalRootPath(Context c) {
		return initInternalRoot(c);
	}

	/**
	 * Replaces every occurrence of the internal root with "#SD/" and the ext SD root with
	 * "#ExtSD/", then the first matching USB root with "#USB_<KEY>/". Doubled slashes are
	 * collapsed. Example: "/storage/emulated/0/Books/" becomes "#SD/Books".
	 */
	public static String toShortPath(Context c, String p) {
		if (c == null) return "";
		if (p == null || p.isEmpty()) return "";
		if (!internalRoot.isEmpty())
			p = p.replace(internalRoot, "#SD/");
		if (!extSdRoot.isEmpty()) {
			if (!isValidRoot(extSdRoot)) ;
			else if (!extSdRoot.equals("/"))
				p = p.replace(extSdRoot, "#ExtSD/");
		}
		if (!usbRoot.isEmpty()) {
			if (!isValidRoot(usbRoot)) ;
			else if (!usbRoot.equals("/")) {
				for (String pfx : extVolumePaths.copyItems()) {
					if (p.startsWith(pfx)) {
						p = p.replace(pfx, "#USB_" + toUsbKey(pfx.toUpperCase()) + "/");
						break;
					}
				}
			}
		}
		return ViewUtils.removeTrailingSlash(p.replace("//", "/"));
	}
	
	/**
	 * Like getVolumeIdForPath, but the path is made absolute first. USB roots are tried only when
	 * usbRoot is set, and there is no "/mnt/media_rw/" fallback.
	 */
	public static String resolveVolumeId(Context c, String p) {
		try {
			if (p.startsWith("content://"))
				return getContentVolumeId(c, p);
			else {
				p = resolveAbsolute(c, p);
				if (p.isEmpty()) return "";
				p = ViewUtils.addTrailingSlash(p);
				if (!extSdRoot.isEmpty() && p.startsWith(extSdRoot))
					return ViewUtils.getFileName(ViewUtils.removeTrailingSlash(extSdRoot));
				else if (!usbRoot.isEmpty()) {
					List<String> vols = extVolumePaths.copyItems();
					for (String vol : vols)
						if (p.startsWith(vol))
							return ViewUtils.getFileName(ViewUtils.removeTrailingSlash(vol));
				}
				ensureDeviceList(c);
				KeyValueStore store = usbVolumeMap.copy();
				for (int i = 0; i < store.size(); i++) {
					String root = store.keyAt(i);
					if (p.startsWith(root)) return ViewUtils.getFileName(ViewUtils.removeTrailingSlash(root));
				}
			}
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * "#SD" gives "_$(#SD)$_/" and "#USB_X/" gives "_$(#USB_X)$_/"; inputs of two characters or
	 * fewer give "".
	 */
	public static String wrapEnclosed(String v) {
		return v == null || v.isEmpty() || v.length() <= 2 ? "" : "_$(" + ViewUtils.removeTrailingSlash(v) + ")$_/";
	}
	
	/**
	 * Takes the text before the first "%3A" and returns its final segment.
	 * "…/tree/ABCD-1234%3ABooks" gives "ABCD-1234", and a non-content string gives "".
	 */
	public static String getContentVolumeId(Context c, String volumeUri) {
		String s = "", volSuffix = "%3A";
		try {
			if (volumeUri.isEmpty()) return "";
			if (!volumeUri.startsWith("content://")) return "";
			int idx = volumeUri.indexOf(volSuffix);
			s = idx > 0 ? ViewUtils.substringRange(volumeUri, 0, idx) : volumeUri;
			s = ViewUtils.getFileName(ViewUtils.removeTrailingSlash(s));
		} catch (Exception e) {}
		return s;
	}
	
	/**
	 * "#EXT_SD" with "ABCD-1234" gives "_$(#EXT_SD_ABCD-1234)$_/"; an empty name gives the
	 * untagged form.
	 */
	public static String wrapWithTag(String p, String name) {
		return p == null || p.isEmpty() || p.length() <= 2 ? "" : name == null || name.isEmpty() ? "_$(" + ViewUtils.removeTrailingSlash(p) + ")$_/" : "_$(" + ViewUtils.removeTrailingSlash(p) + "_" + name + ")$_/";
	}
	
	/**
	 * Returns the parent folder, or "" when there is none to go to. The parent is empty or "/", or
	 * a non-named path would reach the parent of the internal or ext SD root. Example: with
	 * internal root "/storage/emulated/0/", "/storage/emulated/0" gives "" because its parent is a
	 * prefix of "/storage/emulated/". A named volume at its top goes to fallbackPath or the
	 * internal root.
	 */
	public static String getSafeParentPath(Context c, String path) {
		String currentRoot = "";
		String parentPath = "";
		boolean namedVolume = isNamedVolumePath(c, path);
		parentPath = ViewUtils.removeTrailingSlash(ViewUtils.getParentPath(path));
		if (parentPath == null || parentPath.isEmpty() || parentPath.equals("/")) return "";
		if (parentPath.equalsIgnoreCase(path)) {
			if (!namedVolume) return "";
			parentPath = fallbackPath;
			if (parentPath.isEmpty())
				parentPath = ViewUtils.removeTrailingSlash(resolveSpecialPath(c, "#SD"));
		}
		if (!namedVolume) {
			parentPath = stripRootAlias(c, parentPath);
			currentRoot = ViewUtils.removeTrailingSlash(resolveSpecialPath(c, "#SD"));
			currentRoot = ViewUtils.addTrailingSlash(stripRootAlias(c, ViewUtils.getParentPath(currentRoot)));
			String currentRoot2 = ViewUtils.removeTrailingSlash(resolveSpecialPath(c, "#EXT_SD"));
			currentRoot2 = ViewUtils.getParentPath(currentRoot2);
			if (!currentRoot2.isEmpty())
				currentRoot2 = ViewUtils.addTrailingSlash(stripRootAlias(c, currentRoot2));
			if (!currentRoot.isEmpty() && currentRoot.startsWith(parentPath))
				return "";
			if (!currentRoot2.isEmpty() && currentRoot2.startsWith(parentPath))
				return "";
		}
		return parentPath;
	}

	/**
	 * Parts of a tagged path: the tag's type and volume id, the path inside the volume and, when
	 * asked for, the final name.
	 */
	public static class ParsedStoragePath {
		public String volumeType = "";
		public String volumeId = "";
		public String relativePath = "";
		public String displayName = "";
		
		/**
		 * Converts the path with toVirtualPath and splits its tag. "EXT_SD_ABCD-1234" gives type
		 * "EXT_SD" and id "ABCD-1234", "USB_X" gives "USB" and "X", and "SD" gives "SD" and
		 * "primary". A bare "EXT_SD" or "USB" takes its id from the absolute path. An empty id
		 * falls back to "FFFF-FFFF". Untagged and content inputs give null.
		 */
		public static ParsedStoragePath parseSpecialPath(Context c, String path, boolean getDisplayName) {
			if (path.isEmpty()) return null;
			if (path.startsWith("content://")) return null;
			String s = StoragePaths.toVirtualPath(c, path);
			if (s.startsWith("_$(#")) {
				ParsedStoragePath f = new ParsedStoragePath();
				String name = "";
				int idx = s.indexOf(")$_");
				if (idx < 0) return null;
				f.relativePath = ViewUtils.substringFrom(s, idx + 3);
				if (f.relativePath.startsWith("/"))
					f.relativePath = ViewUtils.substringFrom(f.relativePath, 1);
				f.relativePath = ViewUtils.removeTrailingSlash(f.relativePath);
				if (getDisplayName) {
					name = ViewUtils.getFileName(f.relativePath);
					f.relativePath = ViewUtils.removeTrailingSlash(ViewUtils.getParentDir(f.relativePath));
					f.displayName = name;
				}
				String volumeTag = ViewUtils.substringRange(s, 4, idx);
				idx = -1;
				// The search for "_" starts after "EXT_SD", at index 6, so the underscore inside
				// that word is not taken as the separator.
				if (!volumeTag.equalsIgnoreCase("EXT_SD") && !volumeTag.equalsIgnoreCase("USB")) {
					if (volumeTag.startsWith("EXT_SD"))
						idx = volumeTag.indexOf("_", 6);
					else idx = volumeTag.indexOf("_", 0);
				} String x = "FFFF-FFFF";
				if (idx > 0) {
					f.volumeType = ViewUtils.substringRange(volumeTag, 0, idx);
					f.volumeId = ViewUtils.substringFrom(volumeTag, idx + 1);
					if (f.volumeId.isEmpty())
						f.volumeId = x;
				} else {
					f.volumeType = volumeTag;
					f.volumeId = "primary";
				}
				// Example: "/mnt/media_rw/ABCD-1234/Books" loses its first 14 characters and gives
				// id "ABCD-1234". A "/storage/…" path has its first slash at index 0, so
				// getVolumeIdForPath is asked instead.
				if (volumeTag.equalsIgnoreCase("EXT_SD") || volumeTag.equalsIgnoreCase("USB"))
					if (idx < 0) {
						// take the volume id from the resolved absolute path
						name = toReadablePath(c, s);
						name = ViewUtils.addTrailingSlash(name);
						if (name.startsWith("/mnt/media_rw/")) {
							name = ViewUtils.substringFrom(name, 14);
						}
						name = ViewUtils.removeTrailingSlash(name);
						String id;
						int slash = name.indexOf('/');
						if (slash > 0) id = ViewUtils.substringRange(name, 0, slash);
						else id = "";
						if (id.isEmpty())
							id = getVolumeIdForPath(c, name);
						if (!id.isEmpty())
							x = id;
						if (!x.isEmpty()) {
							f.volumeType = volumeTag;
							f.volumeId = x;
						}
					}
				return f;
			}
			return null;
		}
	}

	// Path forms used by the file task manager (app.dropbox.FileTaskManager).

	/**
	 * One form for every spelling of a path, so paths can be compared: the absolute path, with a
	 * remote volume's files under the FTP cache root (see toAbsolutePath).
	 */
	public static String normalize(Context c, String p) {
		return toAbsolutePath(c, p);
	}

	/**
	 * True for a path on a remote volume, in any of its forms ("<volume>/...", "#<dir>/...", or
	 * its copy under the FTP cache root), and for content URIs.
	 */
	public static boolean isRemote(Context c, String p) {
		if (p == null || p.isEmpty()) return false;
		if (p.startsWith("content://")) return true;
		return isNamedVolumePath(c, toAbsolutePath(c, p));
	}

	/** The local file that holds the copy of a remote path, under the FTP cache root. */
	public static String toLocalPath(Context c, String p) {
		return toAbsolutePath(c, p);
	}

	/** The path inside its remote volume, "/..." (see getRootSegment). */
	public static String toRemotePath(Context c, String p) {
		return getRootSegment(c, p);
	}

	/** The folder of a "#" shortcut such as "#SD"; see resolveSpecialPath. */
	public static String resolveAlias(Context c, String p) {
		return resolveSpecialPath(c, p);
	}

	/** The form a path is stored in: its volume root replaced by the root's alias. */
	public static String stripVolumePrefix(Context c, String p) {
		return stripRootAlias(c, p);
	}

	/**
	 * Same test as isNamedVolumePath.
	 */
	public static boolean isNamedVolume(Context c, String p) {
		return isNamedVolumePath(c, p);
	}

	/** The local file a stored path stands for. */
	public static java.io.File toFile(Context c, String p) {
		return new java.io.File(resolveAbsolute(c, p));
	}

	/**
	 * Same test as isValidRoot, applied to any path.
	 */
	public static boolean isValidPath(String path) {
		return isValidRoot(path);
	}

	/**
	 * Same as toContentUri: tree is true for a tree URI with the document name.
	 */
	public static String getTreeUriString(Context c, String p, boolean tree) {
		return toContentUri(c, p, tree);
	}

	/** The folder of the app's own data files (settings, lists, cache database). */
	public static String getDataDirectory(Context c) {
		return getFilesDirPath(c);
	}

	/** Last folder opened on the external SD card and on a USB drive, where the folder dialog starts. */
	public static String lastExtSdPath = "";

	public static String lastUsbPath = "";

	/** An absolute path in its alias form ("#SD/…", "#EXT_SD/…", "#USB_…"). */
	public static String addRootAlias(Context c, String p) {
		return toVirtualPath(c, p);
	}

	/**
	 * Same as resolveSpecialPath.
	 */
	public static String getAliasPath(Context c, String alias) {
		return resolveSpecialPath(c, alias);
	}

	/** The folder of the app's own files. */
	public static String getAppDataPath(Context c) {
		return getFilesDirPath(c);
	}

	/** The label a storage path is shown under ("#<storage name>/…"). */
	public static String getDisplayPath(Context c, String p) {
		return toCacheKey(c, p);
	}

	/**
	 * Same label as getDisplayPath, built by toCacheKey.
	 */
	public static String toDisplayName(Context c, String p) {
		return toCacheKey(c, p);
	}

	/**
	 * Same as toAbsolutePath.
	 */
	public static String getFullPath(Context c, String p) {
		return toAbsolutePath(c, p);
	}

	/**
	 * A path, or the record of an entry whose first segment is a path, with that path made
	 * absolute.
	 */
	public static String resolvePath(Context c, String p) {
		if (p == null || p.isEmpty()) return "";
		// Text with neither code point 1 nor a tab is taken as a plain path; anything else is
		// parsed as an entry record and only its first segment is rewritten.
		if (p.indexOf(1) < 0 && p.indexOf('\t') < 0) return toAbsolutePath(c, p);
		BookEntry e = BookEntry.parse(p);
		if (e == null) return p;
		e.setSegment(0, toAbsolutePath(c, e.getFirstSegment()));
		return e.toString();
	}

	/** True when the app can read the path: through its remote storage, or straight from the file system. */
	public static boolean isAccessible(Context c, String p) {
		try {
			// Remote paths are accepted without a file check; any other path must be readable on
			// the file system once made absolute.
			return isRemotePath(c, p) || new File(toAbsolutePath(c, p)).canRead();
		} catch (Exception e) {
			return false;
		}
	}

	/** The root of the storage volume that holds the path: ext SD, a USB drive, or the internal one. */
	public static String getStorageRoot(Context c, String p) {
		String abs = ViewUtils.addTrailingSlash(toAbsolutePath(c, p));
		String sd = ViewUtils.addTrailingSlash(extSdRoot);
		// Roots are tried in order: ext SD, each USB volume, then usbRoot. A path under none of
		// them reports the internal root.
		if (!extSdRoot.isEmpty() && abs.startsWith(sd)) return sd;
		for (String v : extVolumePaths.copyItems())
			if (abs.startsWith(ViewUtils.addTrailingSlash(v))) return ViewUtils.addTrailingSlash(v);
		if (!usbRoot.isEmpty() && abs.startsWith(ViewUtils.addTrailingSlash(usbRoot))) return ViewUtils.addTrailingSlash(usbRoot);
		return ViewUtils.addTrailingSlash(internalRoot);
	}

	/** Paths on a remote server (named volumes under the FTP area). */
	public static boolean isRemotePath(Context c, String p) {
		return p != null && !p.isEmpty() && isNamedVolumePath(c, p);
	}

	/** True when the path is the root of a storage volume (nothing above it to go to). */
	public static boolean isRootPath(Context c, String p) {
		String abs = ViewUtils.removeTrailingSlash(toAbsolutePath(c, p));
		// Empty, "/", a volume root from getStorageRoot, and the FTP root all count as roots.
		if (abs.isEmpty() || abs.equals("/")) return true;
		if (abs.equals(ViewUtils.removeTrailingSlash(getStorageRoot(c, abs)))) return true;
		return abs.equals(ViewUtils.removeTrailingSlash(getFtpRoot(c)));
	}
}
