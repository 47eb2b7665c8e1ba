package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import app.catalog.BookEntry;
import app.catalog.SortField;
import app.tts.TtsManager;
import app.tts.TtsState;

import com.alvario.easyview.ezview.TEzViewText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The text viewer's jobs: a book shows its text, a word is found, a bookmark is kept. */
@RunWith(RobolectricTestRunner.class)
public class TextViewerJobsTest {

    private static actViewText open(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        actViewText viewer = Robolectric.buildActivity(actViewText.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    private static TEzViewText page(actViewText viewer) {
        return viewer.findViewById(R.id.textView);
    }

    private static File textFile() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 400; i++) sb.append(i == 250 ? "the lighthouse keeper" : "line " + i).append('\n');
        File f = File.createTempFile("book", ".txt");
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @After
    public void tearDown() {
        TtsManager.shutdownEngine(false);
    }

    @Test
    public void readingAloudSpeaksTheBookChunkByChunkToItsEnd() throws Exception {
        File file = File.createTempFile("short", ".txt");
        Files.write(file.toPath(), "First line.\nSecond line.\nLast line.\n".getBytes(StandardCharsets.UTF_8));
        actViewText viewer = open(file);
        viewer.onTtsPlayClick(0); // makes the engine; it speaks once it is up
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        viewer.onTtsPlayClick(0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(java.util.Arrays.asList("First line.", "Second line.", "Last line."), tts.getSpokenTextList());
        assertEquals(TtsState.ENABLED, TtsManager.getState()); // stopped at the end of the text
    }

    @Test
    public void anEpubAnFb2AndAnHtmlBookShowTheirText() throws Exception {
        File epub = File.createTempFile("book", ".epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<package><manifest><item id=\"c1\" href=\"one.xhtml\"/><item id=\"c2\" href=\"two.xhtml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            put(zip, "OEBPS/one.xhtml", "<html><head><title>First</title></head><body><p>Call me Ishmael.</p></body></html>");
            put(zip, "OEBPS/two.xhtml", "<html><head><title>Second</title></head><body><p>The white whale.</p></body></html>");
        }
        File fb2 = File.createTempFile("book", ".fb2");
        Files.write(fb2.toPath(), ("<FictionBook><body><section><title><p>Chapter</p></title>"
                + "<p>It was a dark and stormy night.</p></section></body></FictionBook>").getBytes(StandardCharsets.UTF_8));
        File html = File.createTempFile("page", ".html");
        Files.write(html.toPath(), "<html><body><h1>Notes</h1><p>Plain words &amp; more.</p></body></html>".getBytes(StandardCharsets.UTF_8));

        String epubText = page(open(epub)).textBuffer.toString();
        assertTrue(epubText, epubText.contains("Call me Ishmael.") && epubText.contains("The white whale."));
        assertEquals(2, page(open(epub)).getTitleList().size());
        String fb2Text = page(open(fb2)).textBuffer.toString();
        assertTrue(fb2Text, fb2Text.contains("It was a dark and stormy night."));
        String htmlText = page(open(html)).textBuffer.toString();
        assertTrue(htmlText, htmlText.contains("Plain words & more.") && !htmlText.contains("<p>"));
    }

    @Test
    public void findingAWordGoesToTheLineThatHoldsIt() throws Exception {
        actViewText viewer = open(textFile());
        ((EditText) viewer.findViewById(R.id.etViewText_TextFind)).setText("lighthouse");
        viewer.btnTextFindNextClick(null);
        // the search runs on the viewer's worker and hands its hit back to the main thread
        for (int i = 0; i < 500 && !page(viewer).getLineText_Bookmark().contains("lighthouse"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(page(viewer).getLineText_Bookmark(), page(viewer).getLineText_Bookmark().contains("lighthouse"));
    }

    @Test
    public void aBookmarkAddedOnAPageIsFoundForTheBook() throws Exception {
        File file = textFile();
        actViewText viewer = open(file);
        MyApp.appController.setBookmarkAddDirect(true);
        page(viewer).setPage(3);
        int position = page(viewer).getPosition(-1);
        viewer.onBookmark_AddClick(null);
        shadowOf(Looper.getMainLooper()).idle();

        List marks = MyApp.appController.loadBookmarks(viewer, file.getAbsolutePath(), SortField.NAME);
        boolean found = false;
        for (Object o : marks) {
            found |= ((BookEntry) o).getPageFloor() == position;
        }
        assertTrue(marks.toString(), found);
    }
}
