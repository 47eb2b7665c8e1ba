package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.SortField;
import app.tts.TtsManager;
import app.tts.TtsState;

import com.alvario.easyview.ezview.TEzViewText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The text viewer's jobs: a book shows its text, a word is found, a bookmark is kept. */
@RunWith(RobolectricTestRunner.class)
public class TextViewerJobsTest {

    private static actViewText open(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        actViewText viewer = Robolectric.buildActivity(actViewText.class, intent).setup().get();
        idle();
        return viewer;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap at x, y of the page. */
    private static void tap(actViewText viewer, float x, float y) {
        View view = page(viewer);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * view.getWidth(), y * view.getHeight(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x * view.getWidth(), y * view.getHeight(), 0));
        idle();
    }

    private static void press(actViewText viewer, int keyCode, int meta) {
        viewer.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        viewer.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
        idle();
    }

    private static void click(actViewText viewer, int id) {
        assertTrue(viewer.findViewById(id).performClick());
        idle();
    }

    private static String text(actViewText viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    private static boolean shown(actViewText viewer, int id) {
        return viewer.findViewById(id).isShown();
    }

    private static TEzViewText page(actViewText viewer) {
        return viewer.findViewById(R.id.textView);
    }

    private static File textFile() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 400; i++) sb.append(i == 250 || i == 300 ? "the lighthouse keeper" : "line " + i).append('\n');
        File f = File.createTempFile("book", ".txt");
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** An EPUB of two chapters, "First" (long enough for several pages) and "Second". */
    private static File epub() throws Exception {
        StringBuilder first = new StringBuilder();
        for (int i = 0; i < 80; i++) first.append("<p>Call me Ishmael ").append(i).append(".</p>");
        File epub = File.createTempFile("book", ".epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<package><manifest><item id=\"c1\" href=\"one.xhtml\"/><item id=\"c2\" href=\"two.xhtml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            put(zip, "OEBPS/one.xhtml", "<html><head><title>First</title></head><body>" + first + "</body></html>");
            put(zip, "OEBPS/two.xhtml", "<html><head><title>Second</title></head><body><p>The white whale.</p></body></html>");
        }
        return epub;
    }

    /** Lays a dialog's list out, so its rows are made. */
    private static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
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
    public void aTapInTheMiddleOpensTheMenuWhoseButtonsWork() throws Exception {
        actViewText viewer = open(textFile());
        tap(viewer, 0.5f, 0.5f);
        assertTrue(shown(viewer, R.id.menu_layout));
        click(viewer, R.id.menu_close);
        assertFalse(shown(viewer, R.id.menu_layout));
        assertFalse(viewer.isFinishing());
        tap(viewer, 0.5f, 0.5f);
        click(viewer, R.id.menu_auto_scroll);
        assertTrue(page(viewer).isAutoScrolling());
        assertTrue(shown(viewer, R.id.quick_menu));
    }

    @Test
    public void pagesTurnByKeysAndJumpByNumberAndPercent() throws Exception {
        actViewText viewer = open(textFile());
        int last = page(viewer).getInfo_PageMax() - 1;
        press(viewer, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals(1, page(viewer).getInfo_Page());
        assertEquals("2 / " + (last + 1), text(viewer, R.id.page_label));
        press(viewer, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.META_CTRL_ON);
        assertEquals(last, page(viewer).getInfo_Page());
        assertEquals((last + 1) + " / " + (last + 1), text(viewer, R.id.page_label));
        press(viewer, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.META_CTRL_ON);
        assertEquals(0, page(viewer).getInfo_Page());

        click(viewer, R.id.page_button);
        EditText input = viewer.findViewById(R.id.edit_input);
        input.setText("5");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(4, page(viewer).getInfo_Page());
        assertFalse(shown(viewer, R.id.rel_input));

        click(viewer, R.id.page_button);
        click(viewer, R.id.ck_edit_input); // the number is a percent of the text
        input.setText("50");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        TEzViewText text = page(viewer);
        assertEquals(text.getRowOfPosition(text.getFileBufLen() / 2) / text.getPageLine(), text.getInfo_Page());
    }

    @Test
    public void aMouseButtonTurnsThePageAsSetAndArrowKeysOnePageEach() throws Exception {
        MyApp.appController.setMouseUse(true);
        MyApp.appController.setMouseButtonForward(app.reader.options.KeyAction.PAGE_NEXT);
        actViewText viewer = open(textFile());
        press(viewer, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        press(viewer, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals(2, page(viewer).getInfo_Page());
        press(viewer, KeyEvent.KEYCODE_FORWARD, 0);
        assertEquals(3, page(viewer).getInfo_Page());
    }

    @Test
    public void aBookOpensAgainWhereItWasLeft() throws Exception {
        File file = textFile();
        org.robolectric.android.controller.ActivityController<actViewText> first =
                Robolectric.buildActivity(actViewText.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        idle();
        for (int i = 0; i < 3; i++) press(first.get(), KeyEvent.KEYCODE_DPAD_DOWN, 0);
        first.pause().stop().destroy();
        actViewText again = open(file);
        assertEquals(3, page(again).getInfo_Page());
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
        File epub = epub();
        File fb2 = File.createTempFile("book", ".fb2");
        Files.write(fb2.toPath(), ("<FictionBook><body><section><title><p>Chapter</p></title>"
                + "<p>It was a dark and stormy night.</p></section></body></FictionBook>").getBytes(StandardCharsets.UTF_8));
        File html = File.createTempFile("page", ".html");
        Files.write(html.toPath(), "<html><body><h1>Notes</h1><p>Plain words &amp; more.</p></body></html>".getBytes(StandardCharsets.UTF_8));

        String epubText = page(open(epub)).textBuffer.toString();
        assertTrue(epubText, epubText.contains("Call me Ishmael 0.") && epubText.contains("The white whale."));
        assertEquals(2, page(open(epub)).getTitleList().size());
        String fb2Text = page(open(fb2)).textBuffer.toString();
        assertTrue(fb2Text, fb2Text.contains("It was a dark and stormy night."));
        String htmlText = page(open(html)).textBuffer.toString();
        assertTrue(htmlText, htmlText.contains("Plain words & more.") && !htmlText.contains("<p>"));
    }

    @Test
    public void theFindBarFindsNextPreviousAndTellsWhenNothingIsFound() throws Exception {
        actViewText viewer = open(textFile());
        tap(viewer, 0.5f, 0.5f);
        click(viewer, R.id.menu_find);
        ((EditText) viewer.findViewById(R.id.search_edit)).setText("lighthouse");
        click(viewer, R.id.search_search);
        assertEquals(249, searched(viewer));
        click(viewer, R.id.search_search);
        assertEquals(299, searched(viewer));
        click(viewer, R.id.search_search);
        assertEquals(299, searched(viewer));
        assertEquals(viewer.getString(R.string.msg_find_error), ShadowToast.getTextOfLatestToast());
        click(viewer, R.id.search_prev);
        assertEquals(249, searched(viewer));
    }

    /** The search runs on the viewer's worker and hands its hit back: the row it went to. */
    private static int searched(actViewText viewer) throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            idle();
        }
        return page(viewer).getRow();
    }

    @Test
    public void bookmarksAreAddedListedJumpedToAndDeleted() throws Exception {
        File file = textFile();
        actViewText viewer = open(file);
        for (int i = 0; i < 3; i++) press(viewer, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        String line = page(viewer).getLineText_Bookmark();
        tap(viewer, 0.5f, 0.5f);
        click(viewer, R.id.menu_bookmark_add);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown(viewer, R.id.bookmark_marker)); // this page holds a bookmark

        press(viewer, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.META_CTRL_ON);
        assertFalse(shown(viewer, R.id.bookmark_marker));
        press(viewer, KeyEvent.KEYCODE_B, KeyEvent.META_SHIFT_ON);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_items);
        layOut(list);
        assertEquals(line, ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        list.getChildAt(0).performClick();
        idle();
        assertEquals(3, page(viewer).getInfo_Page());

        click(viewer, R.id.bookmark_marker);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(shown(viewer, R.id.bookmark_marker));
        assertTrue(MyApp.appController.loadBookmarks(viewer, file.getAbsolutePath(), SortField.NAME).isEmpty());
    }

    @Test
    public void theContentsListGoesToAChapter() throws Exception {
        actViewText viewer = open(epub());
        press(viewer, KeyEvent.KEYCODE_T, KeyEvent.META_SHIFT_ON);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView_toc);
        layOut(list);
        assertEquals("Second", ((TextView) list.getChildAt(1).findViewById(R.id.pathName)).getText().toString());
        list.getChildAt(1).performLongClick();
        idle();
        assertEquals("The white whale.", page(viewer).getLineText_Bookmark());
    }
}
