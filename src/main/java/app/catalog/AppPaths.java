/*
 * Keeps semicolon-delimited extension lists such as ";.txt;.md;" in static state, assembles them
 * into the sets that each viewer or picker matches file names against, and sorts a name into a
 * FileType by testing lists in a fixed order. initialize() runs once and prunes formats that the
 * Android API level rules out or whose decoder or archive handler reports it is unavailable; until
 * it runs, getters return the unpruned lists. addCustomExtensions rebuilds the text list from user
 * entries. Joining lists leaves doubled ";;" separators, which are collapsed only in the lists
 * that initialize and addCustomExtensions rebuild.
 */
package app.catalog;

import app.archive.JunrarArchive;
import app.archive.TarArchive;

import app.archive.SevenZipArchive2;
import app.archive.GzipArchive2;
import app.archive.TgzArchive;
import app.archive.ArjArchive;
import app.archive.IsoArchive;
import app.archive.LzhArchive;
import app.archive.Bzip2Archive;
import app.archive.XarArchive;
import app.archive.CabArchive;
import app.archive.ChmArchive;
import app.archive.WimArchive;

import app.decode.PdfDecoder;
import app.decode.TiffDecoder;
import app.decode.Jp2Decoder;
import app.decode.SvgImageLoader;
import app.decode.PsdDecoder;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import app.prefs.TextBuilder;
import app.remote.ViewUtils;

public abstract class AppPaths {
	/**
	 * Getters read this at call time and put it in front of what they build; initialize also
	 * copies the value it has at that moment into textExtensions.
	 */
	public static String customExtensions = "";
	public static boolean restricted;
	/**
	 * Selects viewableExtensionsLegacy, which has no .pdf, and makes getAllExtensions and
	 * getDocumentExtensions add .pdf themselves.
	 */
	public static boolean legacyMode;
	public static boolean plainTextCheck = false;
	public static boolean pdfAsText = false;

	/**
	 * Makes initialize one-shot, so its replace calls never run twice on lists they have already
	 * pruned.
	 */
	private static boolean initialized;
	/**
	 * Replaced by initialize and again by addCustomExtensions; whichever runs last decides the
	 * text list.
	 */
	private static String textExtensions = ";.txt;.smi;.ass;.s2k;.srt;.csv;.url;.nfo;.cmd;.bat;.hwp;.md;.ini;.inf;";
	private static String viewableExtensions = ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic" +
			";.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;;.tif;.tiff;;.pdf;";
	/**
	 * Matches viewableExtensions except that ";.pdf;" is absent.
	 */
	private static String viewableExtensionsLegacy = ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic" +
			";.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;;.tif;.tiff;";
	private static String htmlExtensions = ";.htm;.html;.xhtm;.xhtml;";
	private static String docExtensions = ";.doc;.docx;.xls;.xlsx;.ppt;.pptx;";
	/**
	 * initialize removes the exact substring ";.mobi;;.mobi;.azw;.azw3;.azw4;" on x86. Editing
	 * this literal so that substring no longer appears stops that removal from matching.
	 */
	private static String ebookExtensions = ";.epub;;.mobi;;.mobi;.azw;.azw3;.azw4;;.fb2;";
	private static String chmExtensions = ";.chm;";
	/**
	 * initialize empties this when PdfDecoder is unavailable, and the classifiers test for that
	 * empty value.
	 */
	private static String pdfExtensions = ";.pdf;";
	private static String tiffExtensions = ";.tif;.tiff;";
	/**
	 * initialize removes entries whose archive handler reports that it cannot run.
	 */
	private static String archiveExtensions = ";.zip;.7z;.rar;.bz2;.lha;.lzh;.gz;.tgz;.tar.gz;.tar;.jar;.lhz;.iso;.arj;.xar;.cab;.wim;;.cbz;.cbr;";

	public static String getEmptyExtensions() {
		return "";
	}
	
	public static String getPdfExtensions() {
		return pdfExtensions;
	}
	
	public static String getPdfOnlyExtensions() {
		return ";.pdf;";
	}
	
	public static String getPsdExtensions() {
		return ";.psd;";
	}

	public static String getSvgExtensions() {
		return ";.svg;";
	}

	/**
	 * The pdf flag adds the archive list. .pdf is added only in legacy mode.
	 */
	public static String getAllExtensions(boolean pdf) {
		String res = ";" + customExtensions + ";" + textExtensions + ";;.iss;;" + 
				htmlExtensions + ";" + ebookExtensions + ";" + chmExtensions;
		if (pdf)
			res += ";" + archiveExtensions;
		if (legacyMode)
			res += ";;.pdf;";
		return res;
	}

	public static String getDocumentExtensions() {
		String res = ";" + customExtensions + ";" + textExtensions + ";" + htmlExtensions + ";;.iss;";
		if (legacyMode)
			res += ";;.pdf;";
		return res;
	}
	
	public static String getTextExtensions() {
		return ";" + customExtensions + ";" + textExtensions;
	}
	
	public static String getTiffExtensions() {
		return tiffExtensions;
	}
	
	public static String getArchiveExtensions() {
		return archiveExtensions;
	}
	
	/**
	 * Passes false, so the result includes .avif.
	 */
	public static String getTiffPdfJp2Extensions() {
		return getTiffPdfExtensions(false);
	}
	
	/**
	 * Constant lists that initialize never prunes.
	 */
	public static String getTiffPdfExtensions(boolean useLegacyPdf) {
		if (useLegacyPdf)
			return ";.tif;.tiff;.pdf;.jp2;";
		else
			return ";.avif;.tif;.tiff;.pdf;.jp2;";
	}
	
	/**
	 * The first match wins. A name ending ".psd" matches the literal image list and returns IMAGE.
	 * That literal has no .tif, so "a.tif" reaches the TIFF test. HTML returns TEXT here. Because
	 * the image list is literal, a format that initialize pruned still classifies as IMAGE.
	 */
	public static FileType getFileType(String name) {
		if (ViewUtils.containsExtension(name, ";" + customExtensions + ";" + textExtensions)) {
			return FileType.TEXT;
		} else if (ViewUtils.containsExtension(name, htmlExtensions)) {
			return FileType.TEXT;
		} else if (ViewUtils.containsExtension(name, ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic" +
				";.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;")) {
			return FileType.IMAGE;
		} else if (ViewUtils.containsExtension(name, ebookExtensions)) {
			return FileType.EPUB;
		} else if (ViewUtils.containsExtension(name, chmExtensions)) {
			return FileType.EPUB;
		} else if (!pdfExtensions.isEmpty() && ViewUtils.containsExtension(name, pdfExtensions)) {
			return FileType.PDF;
		} else if (!tiffExtensions.isEmpty() && ViewUtils.containsExtension(name, tiffExtensions)) {
			return FileType.TIFF;
		} else if (ViewUtils.containsExtension(name, archiveExtensions)) {
			return FileType.ZIP;
		} else {
			return FileType.NONE;
		}
	}

	/**
	 * Tests PDF and TIFF before text. It tests ".fb2" before the ebook list, which also holds
	 * .fb2, so "b.fb2" gives FB2 and not EPUB. The text test uses the built-in literal plus
	 * customExtensions, not textExtensions, so entries added only through addCustomExtensions'
	 * list argument are not TEXT here.
	 */
	public static FileType getFileTypeDetailed(String name) {
		if (!pdfExtensions.isEmpty() && ViewUtils.containsExtension(name, pdfExtensions)) {
			return FileType.PDF;
		} else if (!tiffExtensions.isEmpty() && ViewUtils.containsExtension(name, tiffExtensions)) {
			return FileType.TIFF;
		} else if (ViewUtils.containsExtension(name, ";" + customExtensions + ";;.txt;.smi;.ass;.s2k;.srt;.csv;.url;.nfo;.cmd;.bat;.hwp;.md;.ini;.inf;")) {
			return FileType.TEXT;
		} else if (ViewUtils.containsExtension(name, htmlExtensions)) {
			return FileType.HTML;
		} else if (ViewUtils.containsExtension(name, ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic" +
				";.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;")) {
			return FileType.IMAGE;
		} else if (ViewUtils.containsExtension(name, ";.fb2;")) {
			return FileType.FB2;
		} else if (ViewUtils.containsExtension(name, ebookExtensions)) {
			return FileType.EPUB;
		} else if (ViewUtils.containsExtension(name, chmExtensions)) {
			return FileType.CHM;
		} else if (ViewUtils.containsExtension(name, archiveExtensions)) {
			return FileType.ZIP;
		} else {
			return FileType.NONE;
		}
	}

	/**
	 * Must run before the getters if they are to reflect this device. Every removal replaces
	 * ";.x;" with ";", so neighbours keep a separator between them: ";.cur;.ani;.heic;" becomes
	 * ";.cur;.heic;".
	 */
	public static void initialize() {
		if (initialized)
			return;
		initialized = true;
		// Copies the current customExtensions into the list. Changing customExtensions later does
		// not update this copy.
		textExtensions = ";" + customExtensions + ";;.txt;.smi;.ass;.s2k;.srt;.csv;.url;.nfo;.cmd;.bat;.hwp;.md;.ini;.inf;";
		final String arch = Build.CPU_ABI;
		if (arch.contains("x86") || arch.contains("x64"))
			ebookExtensions = ebookExtensions.replace(";.mobi;;.mobi;.azw;.azw3;.azw4;", "");
		// .ani and .heif are removed on every device. The API and HEIF checks below only add
		// removals.
		viewableExtensions = viewableExtensions.replace(";.ani;", ";");
		viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.ani;", ";");
		viewableExtensions = viewableExtensions.replace(";.heif;", ";");
		viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.heif;", ";");
		// Below API 31 .avif goes. Below 28, and whenever ViewUtils reports HEIF unsupported,
		// .heic, .heif and .avif all go.
		if (Build.VERSION.SDK_INT < 31) {
			viewableExtensions = viewableExtensions.replace(";.avif;", ";");
			viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.avif;", ";");
		}
		if (ViewUtils.isHeifUnsupported()) {
			viewableExtensions = viewableExtensions.replace(";.heic;", ";");
			viewableExtensions = viewableExtensions.replace(";.heif;", ";");
			viewableExtensions = viewableExtensions.replace(";.avif;", ";");
			viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.heic;", ";");
			viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.heif;", ";");
			viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.avif;", ";");
		}
		if (Build.VERSION.SDK_INT < 28) {
			viewableExtensions = viewableExtensions.replace(";.heic;", ";");
			viewableExtensions = viewableExtensions.replace(";.heif;", ";");
			viewableExtensions = viewableExtensions.replace(";.avif;", ";");
			viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.heic;", ";");
			viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.heif;", ";");
			viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.avif;", ";");
		}
		
		// Emptying pdfExtensions as well also drops PDF from getViewableExtensions,
		// getDocumentLegacyExtensions and the PDF test in both classifiers.
		if (!PdfDecoder.isAvailable()) {
			viewableExtensions = viewableExtensions.replace(";.pdf;", ";");
			viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.pdf;", ";");
			pdfExtensions = "";
		}
		// Emptying tiffExtensions in the same way drops TIFF from every getter that appends it.
		if (!TiffDecoder.isAvailable()) {
			viewableExtensions = viewableExtensions.replace(";.tif;", ";");
			viewableExtensions = viewableExtensions.replace(";.tiff;", ";");
			viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.tif;", ";");
			viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.tiff;", ";");
			tiffExtensions = "";
		}
		if (!Jp2Decoder.isAvailable()) {
			viewableExtensions = viewableExtensions.replace(";.jp2;", ";");
			viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.jp2;", ";");
		}
		if (!SvgImageLoader.isAvailable()) {
			viewableExtensions = viewableExtensions.replace(";.svg;", ";");
			viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";.svg;", ";");
		}
		// Only viewableExtensions loses .psd, so the legacy list keeps it.
		if (!PsdDecoder.isAvailable()) {
			viewableExtensions = viewableExtensions.replace(";.psd;", ";");
		}
		// A single non-overlapping pass turns ";.svg;;.psd;" into ";.svg;.psd;", but ";;;" becomes
		// ";;".
		viewableExtensions = viewableExtensions.replace(";;", ";");
		viewableExtensionsLegacy = viewableExtensionsLegacy.replace(";;", ";");
		if (!SevenZipArchive2.isAndroidNougatOrLater()) {
			archiveExtensions = archiveExtensions.replace(";.7z;", ";");
		}
		if (!JunrarArchive.isAvailable()) {
			archiveExtensions = archiveExtensions.replace(";.rar;", ";");
			archiveExtensions = archiveExtensions.replace(";.cbr;", ";");
		}
		// The gzip and tgz checks remove the same three entries, so either one failing drops .gz,
		// .tgz and .tar.gz.
		if (!GzipArchive2.isSupported()) {
			archiveExtensions = archiveExtensions.replace(";.tgz;", ";");
			archiveExtensions = archiveExtensions.replace(";.tar.gz;", ";");
			archiveExtensions = archiveExtensions.replace(";.gz;", ";");
		}
		if (!TgzArchive.isSupported()) {
			archiveExtensions = archiveExtensions.replace(";.tgz;", ";");
			archiveExtensions = archiveExtensions.replace(";.tar.gz;", ";");
			archiveExtensions = archiveExtensions.replace(";.gz;", ";");
		}
		if (!TarArchive.isAndroidNougatOrLater()) {
			archiveExtensions = archiveExtensions.replace(";.tar;", ";");
		}
		if (!ArjArchive.isAndroidNougatOrLater()) {
			archiveExtensions = archiveExtensions.replace(";.arj;", ";");
		}
		if (!IsoArchive.isAndroidNougatOrLater()) {
			archiveExtensions = archiveExtensions.replace(";.iso;", ";");
			archiveExtensions = archiveExtensions.replace(";.isz;", ";");
		}
		if (!LzhArchive.isAndroidNougatOrLater()) {
			archiveExtensions = archiveExtensions.replace(";.lzh;", ";");
		}
		if (!Bzip2Archive.isAndroidNougatOrLater()) {
			archiveExtensions = archiveExtensions.replace(";.bz2;", ";");
		}
		if (!XarArchive.isAndroidNougatOrLater()) {
			archiveExtensions = archiveExtensions.replace(";.xar;", ";");
		}
		if (!CabArchive.isAndroidNougatOrLater()) {
			archiveExtensions = archiveExtensions.replace(";.cab;", ";");
		}
		// Emptying chmExtensions removes CHM from the ebook getters and from both classifiers.
		if (!ChmArchive.isAndroidNougatOrLater()) {
			archiveExtensions = archiveExtensions.replace(";.chm;", ";");
			chmExtensions = "";
		}
		if (!WimArchive.isAndroidNougatOrLater()) {
			archiveExtensions = archiveExtensions.replace(";.wim;", ";");
		}
		archiveExtensions = archiveExtensions.replace(";;", ";");
	}

	/**
	 * Entries split from customExtensions are added into the caller's list when it is non-null;
	 * when it is null, a new list is made. Exceptions from splitting are ignored. If both sources
	 * are empty, the method returns without touching textExtensions. Otherwise the text list is
	 * rebuilt from the built-in literal, which drops the customExtensions prefix that initialize
	 * put there, although the split entries come back through the loop.
	 */
	public static void addCustomExtensions(List<String> cExtensions) {
		if (!customExtensions.isEmpty()) {
			try {
				List<String> rc = ViewUtils.splitToList(customExtensions, ';');
				if (rc != null && !rc.isEmpty()) {
					if (cExtensions == null) {
						cExtensions = new ArrayList<>();
					}
					cExtensions.addAll(rc);
				}
			} catch (Exception e) {
			}
		}
		if (cExtensions == null || cExtensions.isEmpty())
			return;
		TextBuilder tb = new TextBuilder(";.txt;.smi;.ass;.s2k;.srt;.csv;.url;.nfo;.cmd;.bat;.hwp;.md;.ini;.inf;");
		for (String ext : cExtensions) {
			if (ext != null && !ext.isEmpty()) {
				if (!ext.startsWith(".")) {
					// Normalises "log" and ".log" to the same entry, ";.log;", which is then
					// appended only if the builder does not already contain it.
					ext = "." + ext;
				}
				ext = ";" + ext + ";";
				if (tb.indexOfString(0, ext, false) < 0)
					tb.appendString(ext);
			}
		}
		// Adjacent wrapped entries such as ";.a;" followed by ";.b;" join as ";.a;;.b;", and this
		// collapses them to ";.a;.b;".
		tb.replaceAllText(0, ";;", ";", false, false);
		textExtensions = tb.asString();
	}

    public static String getDefaultExtensions() {
        return getViewableExtensions(true);
    }

	public static String getViewableExtensions(boolean fullView) {
		if (fullView && restricted)
			return "@_$$_";
		// Reads every list's current value, so the result changes with initialize,
		// addCustomExtensions and customExtensions.
		return ";" + customExtensions + ";" + viewableExtensions + ";" + textExtensions + ";;.iss;;" + 
				htmlExtensions + ";" + ebookExtensions + ";" + chmExtensions + ";" + pdfExtensions + ";" +
				tiffExtensions + ";" + archiveExtensions;
	}

	/**
	 * Unlike getViewableExtensions, the image entries and .pdf here are literals that pruning
	 * cannot touch. The text, ebook, CHM, TIFF and archive lists are the pruned ones.
	 */
	public static String getAllSupportedExtensions(boolean fullView) {
		if (fullView && restricted)
			return "@_$$_";
		return ";" + customExtensions + ";;.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic" +
				";.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;;" + 
				textExtensions + ";;.iss;;" + htmlExtensions + ";" + ebookExtensions + ";" + 
				chmExtensions + ";;.pdf;;" + tiffExtensions + ";" + archiveExtensions;
	}
	
	public static String getCertificateExtensions() {
		return ";.cert;.crt;.der;.pem;";
	}
	
	public static String getEbookAndChmExtensions() {
		return ebookExtensions + ";" + chmExtensions;
	}

	public static String getComicExtensions() {
		return ";.cbz;.cbr;";
	}

	public static String getChmExtensions() {
		return chmExtensions;
	}

	public static String getEbookExtensions() {
		return ebookExtensions;
	}

	public static String getFb2Extensions() {
		return ";.fb2;";
	}

	public static String getMobiExtensions() {
		return ";.mobi;;.mobi;.azw;.azw3;.azw4;";
	}

	public static String getFontExtensions() {
		return ";.ttf;.otf;";
	}

	public static String getDatabaseExtensions() {
		return ";.db;.ion;.dat;.url;.lnk;.ini;.nfo;.sh;";
	}
	
	public static String getHtmlAndFb2Extensions(boolean withArchive) {
		String res = htmlExtensions + ";.fb2;";
		if (withArchive)
			res += ";" + archiveExtensions;
		return res;
	}

	/**
	 * In legacy mode the legacy image list replaces the base, and pdfExtensions is left out.
	 */
	public static String getDocumentLegacyExtensions(boolean withArchive) {
		String res = viewableExtensions + ";" + pdfExtensions + ";" + tiffExtensions;
		if (AppPaths.legacyMode) {
			res = viewableExtensionsLegacy + ";" + tiffExtensions;
		}
		if (withArchive)
			res += ";" + archiveExtensions;
		return res;
	}
	
	/**
	 * Worked case, non-legacy with pdf=false and tiff=true: viewableExtensions plus
	 * tiffExtensions, after which every ".pdf" is removed. With tiff=false, .tif and .tiff are
	 * stripped even from the image list. In legacy mode PDF is never added and is always stripped.
	 */
	public static String getImageAndDocumentExtensions(boolean viewableArchive, boolean pdf, boolean tiff) {
		String res;
		if (AppPaths.legacyMode) {
			res = viewableExtensionsLegacy;
		} else {
			res = viewableExtensions;
		}
		if (viewableArchive)
			res += ";" + archiveExtensions;
		if (pdf && !AppPaths.legacyMode)
			res += ";" + pdfExtensions;
		if (tiff)
			res += ";" + tiffExtensions;
		if (!pdf || AppPaths.legacyMode)
			res = res.replace(";.pdf;", ";");
		if (!tiff)
			res = res.replace(";.tiff;", ";")
				.replace(";.tif;", ";");
		return res;
	}
	
	public static String getGifWebpExtensions() {
		return ";.gif;.webp;.wbp";
	}

	public static String getImageModeExtensions() {
		if (AppPaths.legacyMode) {
			return viewableExtensionsLegacy;
		}
		return viewableExtensions;
	}
	
	public static String getImageExtensions() {
		return viewableExtensions.replace(";.pdf;", ";");
	}
	
	public static String getImageExtensionsNoPdfLiteral() {
		return ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic" +
				";.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;"
				.replace(";.pdf;", ";");
	}

	public static String getImageExtensionsNoPdfTiff() {
		return viewableExtensions.replace(";.pdf;", ";")
				.replace(";.tiff;", ";")
				.replace(";.tif;", ";");
	}

	public static String getImageExtensionsNoPdfTiffs() {
		return ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic" +
				";.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;"
				.replace(";.pdf;", ";")
				.replace(";.tiff;", ";")
				.replace(";.tif;", ";");
	}

	public static String getImageExtensionsLiteral() {
		return ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic" +
				";.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;";
	}

	/**
	 * .pdf is a literal here, so it stays even when PdfDecoder is unavailable. TIFF and archives
	 * follow the pruned lists.
	 */
	public static String getDocumentAllExtensions(boolean archive) {
		String res = ";.gif;.webp;.wbp;.jp2;.jpg;.jpeg;.jpgp;.png;.bmp;.pic" +
				";.xmp;.jfif;.ico;.cur;.ani;.heic;.heif;.jps;.jpe;.svg;.avif;;.psd;;" +
				";.pdf;;" + tiffExtensions;
		if (archive)
			res += ";" + archiveExtensions;
		return res;
	}

	public static String getDocExts() {
		return docExtensions;
	}

	public static String getHtmlNameExts() {
		return htmlExtensions;
	}

    public static String getIssExtensions() {
		return ";.iss;";
    }

	public static String getJp2Extensions() {
        return ";.jp2;";
    }

	/**
	 * Turns null into "" and turns any value containing the marker from the restricted getters
	 * into "". Any other value is returned unchanged.
	 */
	public static String stripPlaceholder(String value) {
		if (value == null)
			value = "";
		int i = value.indexOf("@_" + "$$" + "_");
		if (i >= 0)
			value = ""; // a value carrying the placeholder yields an empty string
		return value;
	}

	/** Entry paths that start here are absolute; others are taken relative to the archive's cache folder. */
	public static String getRootPath() {
		return "/";
	}

	/** The root's own name: a path ending in it names a folder, not a file. */
	public static String getRootName() {
		return getRootPath();
	}

	public static String getEbookPattern() {
		return getEbookExtensions();
	}

	public static String getImagePattern() {
		return getImageExtensions();
	}

	/** The extensions of the files the viewers open, which are followed for changes. */
	public static String getWatchedExtensions() {
		// Returns the marker instead of a list when restricted is set.
		return getAllSupportedExtensions(true);
	}

	/** The extensions the image viewer opens. */
	public static String getBasePath() {
		// Returns the marker instead of a list when restricted is set.
		return getViewableExtensions(true);
	}

	/** The animated picture formats (GIF, WebP). */
	public static String getInternalRoot() {
		return getGifWebpExtensions();
	}
}
