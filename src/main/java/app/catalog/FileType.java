/*
 * Classifies paths into format kinds by matching extensions against configurable lists in
 * AppPaths, after BookEntry.parse picks out the part to test. Several classifiers walk these lists
 * in different orders and merge kinds differently, so typeOfName, typeOfViewable, typeOfDocument
 * and typeOfBook can disagree on one path. A null parse result gives NONE or false. An unmatched
 * extension falls back to TEXT everywhere except typeOfImageExt, which returns NONE. Predicates on
 * FileType values then group kinds, some gated by AppPaths.plainTextCheck or AppPaths.pdfAsText.
 */
package app.catalog;

import app.remote.ViewUtils;
import html.HtmlRenderer;

/**
 * Only some of these values come out of the classifiers below. None of them returns UNSUPPORT,
 * EZIMG, CERT or single-format image kinds such as PNG or GIF, though isImageType still accepts
 * those kinds.
 */
public enum FileType {
    NONE,
    UNSUPPORT,
    TEXT,
    HTML,
    IMAGE,
    EPUB,
    MOBI,
    FB2,
    CBZ,
    PDF,
    TIFF,
    ZIP,
    ISS,
    DOC,
    EZIMG,
    BMP,
    PNG,
    JPG,
    JFIF,
    WEBP,
    GIF,
    PIC,
    PCX,
    ICO,
    SVG,
    JP2,
    FONT,
    CERT,
    CHM,
    AVIF,
    PSD;

    /**
     * Returns false at once when AppPaths.plainTextCheck is off; otherwise it delegates to
     * isPlainText and maps any exception to false.
     */
    public static boolean isPlainTextFile(String path, FileType hintType) {
        if (!AppPaths.plainTextCheck) {
            return false;
        }
        try {
            return isPlainText(path);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The first segment must get TEXT from typeOfName and must not carry a database extension. So
     * a name listed only among database extensions is rejected here, even though typeOfName calls
     * it TEXT.
     */
    public static boolean isPlainText(String path) {
        if (!AppPaths.plainTextCheck) {
            return false;
        }
        try {
            if (path != null) {
                if (!path.isEmpty()) {
                    BookEntry entry = BookEntry.parse(path);
                    if (entry == null) {
                        return false;
                    }
                    String plain = entry.getFirstSegment();
                    if (typeOfName(plain) != TEXT) {
                        return false;
                    }
                    return !ViewUtils.hasExtension(plain, AppPaths.getDatabaseExtensions());
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public static boolean isArchive(FileType type) {
        return type == ZIP || type == CBZ;
    }

    /**
     * Goes through typeOfViewable, which reports fb2 and ISS names as TEXT, so those names count
     * as readable.
     */
    public static boolean isReadableFile(String path) {
        return isReadableType(typeOfViewable(path));
    }

    /**
     * PDF is readable whatever AppPaths.pdfAsText says, because it is listed explicitly after the
     * text-like check.
     */
    public static boolean isReadableType(FileType type) {
        return isTextLike(type) || type == EPUB || type == PDF;
    }

    /**
     * Joins the archive and ebook lists with ';' into one list, then rejects fb2 names even if
     * their extension also appears in that joined list.
     */
    public static boolean isZipOrEpubName(String path) {
        if (ViewUtils.hasExtension(path, AppPaths.getArchiveExtensions() + ";" + AppPaths.getEbookExtensions())) {
            return !ViewUtils.hasExtension(path, AppPaths.getFb2Extensions());
        }
        return false;
    }

    public static boolean isEbookName(String path, boolean audio) {
        return ViewUtils.hasExtension(path, AppPaths.getHtmlAndFb2Extensions(audio));
    }

    public static boolean isAvifName(String path) {
        return isAvifOrPsdName(path, false);
    }

    /**
     * With psd set, a .psd name returns true before the .avif test runs; with psd clear, only
     * .avif names match.
     */
    public static boolean isAvifOrPsdName(String path, boolean psd) {
        BookEntry entry = BookEntry.parse(path);
        if (entry == null) {
            return false;
        }
        String plain = entry.getPath();
        if (!psd || !ViewUtils.hasExtension(plain, ".psd")) {
            return ViewUtils.hasExtension(plain, ".avif");
        }
        return true;
    }

    /**
     * The first matching list wins, so an extension that sits in both the archive and ebook lists
     * yields ZIP. Ebook and CHM names both map to EPUB, and a name matching no list is TEXT.
     */
    public static FileType typeOfName(String path) {
        BookEntry entry = BookEntry.parse(path);
        if (entry == null) {
            return NONE;
        }
        String low = entry.getPath();
        if (ViewUtils.hasExtension(low, AppPaths.getArchiveExtensions())) {
            return ZIP;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getEbookExtensions())) {
            return EPUB;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getChmExtensions())) {
            return EPUB;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getPdfExtensions())) {
            return PDF;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getTiffExtensions())) {
            return TIFF;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getSvgExtensions())) {
            return SVG;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getJp2Extensions())) {
            return JP2;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getPsdExtensions())) {
            return PSD;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getImageModeExtensions())) {
            return IMAGE;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getFontExtensions())) {
            return FONT;
        }
        return TEXT;
    }

    public static boolean isZipName(String path) {
        return ViewUtils.hasExtension(path, AppPaths.getArchiveExtensions());
    }

    /**
     * Differs from typeOfName in two ways. fb2 and ISS names are tested before the ebook list and
     * become TEXT, and TIFF, SVG, JP2 and PSD names all collapse to IMAGE.
     */
    public static FileType typeOfViewable(String path) {
        BookEntry entry = BookEntry.parse(path);
        if (entry == null) {
            return NONE;
        }
        String low = entry.getPath();
        if (ViewUtils.hasExtension(low, AppPaths.getArchiveExtensions())) {
            return ZIP;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getFb2Extensions()) || ViewUtils.hasExtension(low, AppPaths.getIssExtensions())) {
            return TEXT;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getEbookExtensions())) {
            return EPUB;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getChmExtensions())) {
            return EPUB;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getPdfExtensions())) {
            return PDF;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getTiffExtensions())) {
            return IMAGE;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getSvgExtensions())) {
            return IMAGE;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getJp2Extensions())) {
            return IMAGE;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getPsdExtensions())) {
            return IMAGE;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getImageModeExtensions())) {
            return IMAGE;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getFontExtensions())) {
            return FONT;
        }
        return TEXT;
    }

    public static boolean isEbookType(FileType type) {
        return isEbookTypeOpt(type, false);
    }

    /**
     * With lrs set, CBZ also counts as an ebook; otherwise only EPUB, CHM, MOBI and FB2 do.
     */
    public static boolean isEbookTypeOpt(FileType type, boolean lrs) {
        if (lrs && type == CBZ) {
            return true;
        }
        return type == EPUB || type == CHM || type == MOBI || type == FB2;
    }

    /**
     * PDF and TIFF count as images here; isImageTypeChecked can exclude them.
     */
    public static boolean isImageType(FileType type) {
        return type == IMAGE
                || type == PDF
                || type == TIFF
                || type == BMP
                || type == PNG
                || type == JPG
                || type == JFIF
                || type == WEBP
                || type == GIF
                || type == PIC
                || type == PCX
                || type == ICO
                || type == SVG
                || type == JP2
                || type == AVIF
                || type == PSD;
    }

    public static boolean isImageTypeOpt(FileType type, boolean pdf) {
        return isImageTypeChecked(type, pdf, false);
    }

    /**
     * Each flag removes one kind before the general test. For example, isImageTypeChecked(PDF,
     * true, false) is false while isImageType(PDF) is true.
     */
    public static boolean isImageTypeChecked(FileType type, boolean pdf, boolean tiff) {
        if (pdf && type == PDF) {
            return false;
        }
        if (tiff && type == TIFF) {
            return false;
        }
        return isImageType(type);
    }

    /**
     * Strings that HtmlRenderer.isTag accepts return false before any parsing or extension test.
     */
    public static boolean isDocName(String path) {
        if (HtmlRenderer.isTag(path)) {
            return false;
        }
        BookEntry entry = BookEntry.parse(path);
        if (entry == null) {
            return false;
        }
        String plain = entry.getPath();
        return ViewUtils.hasExtension(plain, AppPaths.getDocExts());
    }

    /**
     * Comic names are tested before archives and come out as CBZ, and fb2 names map to HTML. CHM
     * keeps its own kind here rather than becoming EPUB as it does in typeOfName.
     */
    public static FileType typeOfDocument(String path) {
        BookEntry entry = BookEntry.parse(path);
        if (entry == null) {
            return NONE;
        }
        String plain = entry.getPath();
        if (ViewUtils.hasExtension(plain, AppPaths.getComicExtensions())) {
            return CBZ;
        }
        if (ViewUtils.hasExtension(plain, AppPaths.getArchiveExtensions())) {
            return ZIP;
        }
        if (ViewUtils.hasExtension(plain, AppPaths.getFb2Extensions())) {
            return HTML;
        }
        if (ViewUtils.hasExtension(plain, AppPaths.getEbookExtensions())) {
            return EPUB;
        }
        if (ViewUtils.hasExtension(plain, AppPaths.getChmExtensions())) {
            return CHM;
        }
        if (ViewUtils.hasExtension(plain, AppPaths.getPdfExtensions())) {
            return PDF;
        }
        if (ViewUtils.hasExtension(plain, AppPaths.getTiffExtensions())) {
            return TIFF;
        }
        if (ViewUtils.hasExtension(plain, AppPaths.getSvgExtensions())) {
            return SVG;
        }
        if (ViewUtils.hasExtension(plain, AppPaths.getJp2Extensions())) {
            return JP2;
        }
        if (ViewUtils.hasExtension(plain, AppPaths.getImageModeExtensions())) {
            return IMAGE;
        }
        if (ViewUtils.hasExtension(plain, AppPaths.getIssExtensions())) {
            return ISS;
        }
        if (ViewUtils.hasExtension(plain, AppPaths.getHtmlAndFb2Extensions(false))) {
            return HTML;
        }
        if (ViewUtils.hasExtension(plain, AppPaths.getDocExts())) {
            return DOC;
        }
        return TEXT;
    }

    /**
     * Folds CBZ into ZIP so that comic and plain archives share one kind; every other result of
     * typeOfBook passes through unchanged.
     */
    public static FileType typeOfArchive(String path) {
        FileType type = typeOfBook(path);
        return type == CBZ ? ZIP : type;
    }

    /**
     * The finest-grained classifier. Comics are tested before archives, and fb2 and MOBI names are
     * caught before the general ebook list, so they keep their own kinds even if that list also
     * holds their extensions.
     */
    public static FileType typeOfBook(String path) {
        BookEntry entry = BookEntry.parse(path);
        if (entry == null) {
            return NONE;
        }
        String low = entry.getPath();
        if (ViewUtils.hasExtension(low, AppPaths.getComicExtensions())) {
            return CBZ;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getArchiveExtensions())) {
            return ZIP;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getFb2Extensions())) {
            return FB2;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getMobiExtensions())) {
            return MOBI;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getEbookExtensions())) {
            return EPUB;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getChmExtensions())) {
            return CHM;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getPdfExtensions())) {
            return PDF;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getTiffExtensions())) {
            return TIFF;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getSvgExtensions())) {
            return SVG;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getJp2Extensions())) {
            return JP2;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getPsdExtensions())) {
            return PSD;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getImageModeExtensions())) {
            return IMAGE;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getIssExtensions())) {
            return ISS;
        }
        if (ViewUtils.hasExtension(low, AppPaths.getDocExts())) {
            return DOC;
        }
        return TEXT;
    }

    public static boolean isFb2Name(String path) {
        BookEntry entry = BookEntry.parse(path);
        if (entry == null) {
            return false;
        }
        String plain = entry.getPath();
        return ViewUtils.hasExtension(plain, AppPaths.getFb2Extensions());
    }

    /**
     * Matches the first segment from BookEntry, not getPath, against the HTML name list, and maps
     * exceptions to false.
     */
    public static boolean isHtmlName(String path) {
        try {
            BookEntry entry = BookEntry.parse(path);
            if (entry == null) {
                return false;
            }
            String plain = entry.getFirstSegment();
            if (!ViewUtils.hasExtension(plain, AppPaths.getHtmlNameExts())) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Passes avif as false, so AVIF names get NONE unless the image list holds their extension.
     */
    public static FileType typeOf(String path) {
        return typeOfImageExt(path, false);
    }

    /**
     * Passes pdf as true, so PDF is text-like whenever AppPaths.pdfAsText is set.
     */
    public static boolean isTextLike(FileType type) {
        return isTextLikeOpt(type, true);
    }


    /**
     * Unlike the other classifiers, an unmatched extension yields NONE rather than TEXT. The
     * extension is lowercased first. WEBP is tested before the image list, so a .webp name gives
     * WEBP even if that list also holds .webp, and AVIF is returned only when avif is true.
     */
    public static FileType typeOfImageExt(String path, boolean avif) {
        BookEntry entry = BookEntry.parse(path);
        if (entry == null) {
            return NONE;
        }
        String plain = entry.getPath();
        String ext = ViewUtils.getExtension(plain).toLowerCase();
        if (ext == null || ext.isEmpty()) {
            return NONE;
        }
        if (ext.equals(".")) {
            return NONE;
        }
        if (ViewUtils.hasExtension(ext, AppPaths.getPdfExtensions())) {
            return PDF;
        }
        if (ViewUtils.hasExtension(ext, AppPaths.getTiffExtensions())) {
            return TIFF;
        }
        if (ViewUtils.hasExtension(ext, AppPaths.getSvgExtensions())) {
            return SVG;
        }
        if (ViewUtils.hasExtension(ext, AppPaths.getJp2Extensions())) {
            return JP2;
        }
        // This test matches the whole path rather than the extracted extension.
        if (ViewUtils.hasExtension(plain, AppPaths.getPsdExtensions())) {
            return PSD;
        }
        if (ViewUtils.hasExtension(ext, ";.webp;")) {
            return WEBP;
        }
        if (avif && ViewUtils.hasExtension(ext, ";.avif;")) {
            return AVIF;
        }
        if (ViewUtils.hasExtension(ext, AppPaths.getImageModeExtensions())) {
            return IMAGE;
        }
        return NONE;
    }

    /**
     * True only when typeOfArchive gives TEXT for the first segment, meaning no list in typeOfBook
     * matched, and the extension is also in the text list.
     */
    public static boolean isTxtName(String path) {
        boolean result = false;
        try {
            BookEntry entry = BookEntry.parse(path);
            if (entry == null) {
                return false;
            }
            String plain = entry.getFirstSegment();
            if (typeOfArchive(plain) == TEXT) {
                if (ViewUtils.hasExtension(plain, AppPaths.getTextExtensions())) {
                    result = true;
                }
            }
            return result;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * PDF is text-like only when both the pdf argument and AppPaths.pdfAsText are true; TEXT, HTML
     * and ISS always are.
     */
    public static boolean isTextLikeOpt(FileType type, boolean pdf) {
        if (pdf && AppPaths.pdfAsText && type == PDF) {
            return true;
        }
        return type == TEXT || type == HTML || type == ISS;
    }

    /**
     * True for text-like kinds, which include PDF when AppPaths.pdfAsText is set, and for EPUB.
     */
    public static boolean isReflowable(FileType type) {
        if (isTextLike(type)) {
            return true;
        }
        return type == EPUB;
    }

    /**
     * of, fromPath and typeOfFile all simply return typeOfName's result.
     */
    public static FileType of(String path) {
        return typeOfName(path);
    }

    public static FileType fromPath(String path) {
        return typeOfName(path);
    }

    public static FileType typeOfFile(String path) {
        return typeOfName(path);
    }

    /**
     * Matches only the generic IMAGE value, not TIFF, SVG or the other specific kinds that
     * isImageType accepts.
     */
    public static boolean isImage(FileType type) {
        return type == IMAGE;
    }

    /**
     * Relies on typeOfName, which returns TIFF, SVG, JP2 or PSD for such names, so those names
     * give false here.
     */
    public static boolean isImage(String path) {
        return typeOfName(path) == IMAGE;
    }

    /**
     * A name reaches ISS only when none of the lists typeOfBook checks earlier, such as the
     * archive, PDF or image lists, matches it.
     */
    public static boolean isIssFile(String path) {
        return typeOfBook(path) == ISS;
    }
}
