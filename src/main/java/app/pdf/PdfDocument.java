package app.pdf;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * A loaded PDF document, read with Apache PDFBox.
 */
public class PdfDocument implements Closeable {

    public final PDDocument document;

    private PdfDocument(PDDocument document) {
        this.document = document;
    }

    public static PdfDocument load(InputStream stream) throws IOException {
        return new PdfDocument(PDDocument.load(stream));
    }

    public int getPageCount() {
        return document.getNumberOfPages();
    }

    @Override
    public void close() throws IOException {
        document.close();
    }
}
