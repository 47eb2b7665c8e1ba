package app.pdftext;

import java.io.IOException;

import org.apache.pdfbox.text.PDFTextStripper;

import app.pdf.PdfDocument;

/**
 * Extracts the text of a page range (1-based, inclusive) with Apache PDFBox.
 */
public class TextExtractor {

    private int startPage = 1;
    private int endPage = Integer.MAX_VALUE;

    public void setStartPage(int page) {
        startPage = page;
    }

    public void setEndPage(int page) {
        endPage = page;
    }

    public String getText(PdfDocument document) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(startPage);
        stripper.setEndPage(endPage);
        return stripper.getText(document.document);
    }
}
