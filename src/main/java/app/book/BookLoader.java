package app.book;

import android.content.Context;

import app.catalog.FileType;

/**
 * Hands a book node to the loader of its format: ensureLoaded lists a container's pages as the
 * node's children (entries of an archive, pages of a PDF or TIFF, chapters of an EPUB or CHM ...),
 * loadChild makes one child's page ready to show (extracts or renders it to its display path).
 */
public final class BookLoader {
    private BookLoader() {
    }

    public static boolean ensureLoaded(Context context, BookItem node) {
        if (node == null) {
            return false;
        }
        switch (FileType.typeOfArchive(node.getName())) {
            case ZIP:
                return ArchiveLoader.loadArchive(context, node);
            case EPUB:
            case MOBI:
                return EpubLoader.prepareEpub(context, node);
            case CHM:
                return ChmLoader.ensureLoaded(context, node);
            case FB2:
                return Fb2Handler.addPages(context, node);
            case PDF:
                return PdfLoader.loadPages(context, node);
            case TIFF:
                return TiffLoader.loadPages(context, node);
            case SVG:
                return SvgLoader.loadSvg(context, node);
            case PSD:
                return PsdLoader.loadPages(context, node);
            case JP2:
                return Jp2Handler.loadJp2Document(context, node);
            case ISS:
                return IssTextHandler.loadTextDocument(context, node);
            default:
                // A plain file (text, picture, document) has no pages of its own to list.
                return true;
        }
    }

    public static boolean loadChild(Context context, BookItem parent, BookItem child) {
        if (parent == null || child == null) {
            return false;
        }
        String outputPath = BookItem.getDisplayPath(context, child);
        String parentPath = BookItem.getDisplayPath(context, parent);
        int index = parent.getChildren().indexOf(child);
        switch (FileType.typeOfArchive(parent.getName())) {
            case ZIP:
                return ArchiveLoader.openContainer(context, child, outputPath, parentPath, child.getName());
            case EPUB:
            case MOBI:
                return EpubLoader.openEpubPages(context, child, outputPath, parentPath, child.getName());
            case CHM:
                return ChmLoader.loadDocument(context, child, outputPath, parentPath, child.getName());
            case FB2:
                return Fb2Handler.loadBinary(context, child, child.getName(), parentPath);
            case PDF:
                return PdfLoader.openPage(context, child, outputPath, parentPath, Math.max(index, 0));
            case TIFF:
                return TiffLoader.openPage(context, child, outputPath, parentPath, Math.max(index, 0));
            case SVG:
                return SvgLoader.openPage(context, child, outputPath, parentPath);
            case PSD:
                return PsdLoader.openPage(context, child, outputPath, parentPath);
            case JP2:
                return Jp2Handler.loadJp2Document(context, parent);
            case ISS:
                return IssTextHandler.loadTextDocument(context, parent);
            default:
                return true;
        }
    }
}
