package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.BookEntry;
import app.charset.TextEncoding;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The text viewer's jobs: a book shows its text, a word is found, a bookmark is kept. */
@RunWith(RobolectricTestRunner.class)
public class TextViewerJobsTest {

    private static actViewText open(File file) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    }

    private static actViewText open(Intent intent) {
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
            String item = "<item media-type=\"application/xhtml+xml\" ";
            put(zip, "OEBPS/content.opf", "<package><metadata><dc:title>Moby-Dick</dc:title><dc:creator>Herman Melville</dc:creator></metadata><manifest>" + item + "id=\"c1\" href=\"one.xhtml\"/>" + item + "id=\"c2\" href=\"two.xhtml\"/>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            put(zip, "OEBPS/toc.ncx", "<ncx><navMap><navPoint id=\"n1\"><navLabel><text>First</text></navLabel><content src=\"one.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\"><navLabel><text>Second</text></navLabel><content src=\"two.xhtml\"/></navPoint></navMap></ncx>");
            put(zip, "OEBPS/one.xhtml", "<html><head><title>First</title></head><body>" + first + "</body></html>");
            put(zip, "OEBPS/two.xhtml", "<html><head><title>Second</title></head><body><p>The white whale.</p></body></html>");
        }
        return epub;
    }

    /** A MOBI book: a PalmDB with its header record and one uncompressed text record. */
    private static File mobi(String html) throws Exception {
        byte[] text = html.getBytes(StandardCharsets.UTF_8);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.write(java.util.Arrays.copyOf("book".getBytes(StandardCharsets.US_ASCII), 60));
        out.writeBytes("BOOKMOBI");
        out.write(new byte[8]);
        out.writeShort(2); // records: the header and one text record
        int header = 78 + 2 * 8 + 2;
        out.writeInt(header);
        out.writeInt(0);
        out.writeInt(header + 16);
        out.writeInt(1);
        out.writeShort(0);
        out.writeShort(1); // no compression
        out.writeShort(0);
        out.writeInt(text.length);
        out.writeShort(1); // text records
        out.writeShort(4096);
        out.writeInt(0); // no encryption
        out.write(text);
        File file = File.createTempFile("book", ".mobi");
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    /**
     * A CHM book as its layout is: the ITSF header, the ITSP directory with one PMGL chunk listing
     * the files, and the files stored uncompressed in content section 0. Names, then texts.
     */
    private static File chm(String... files) throws Exception {
        java.io.ByteArrayOutputStream content = new java.io.ByteArrayOutputStream(), dir = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < files.length; i += 2) {
            byte[] name = files[i].getBytes(StandardCharsets.UTF_8), data = files[i + 1].getBytes(StandardCharsets.UTF_8);
            dir.write(name.length);
            dir.write(name);
            dir.write(0); // section 0, then the offset and length as ENCINTs (all below 2^14 here)
            for (int v : new int[] {content.size(), data.length}) {
                if (v >= 128) dir.write(0x80 | v >> 7);
                dir.write(v & 0x7f);
            }
            content.write(data);
        }
        int chunk = 0x1000, dirLength = 0x54 + chunk, contentAt = 0x78 + dirLength;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(contentAt + content.size()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        byte[] guid = {0x10, (byte) 0xfd, 0x01, 0x7c, (byte) 0xaa, 0x7b, (byte) 0xd0, 0x11, (byte) 0x9e, 0x0c, 0, (byte) 0xa0, (byte) 0xc9, 0x22, (byte) 0xe6, (byte) 0xec};
        b.put("ITSF".getBytes(StandardCharsets.US_ASCII)).putInt(3).putInt(0x60).putInt(1).putInt(0).putInt(0x409).put(guid);
        guid[0] = 0x11;
        b.put(guid).putLong(0x60).putLong(0x18).putLong(0x78).putLong(dirLength).putLong(contentAt);
        b.putInt(0x1fe).putInt(0).putLong(b.capacity()).putLong(0);
        b.put("ITSP".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0x54).putInt(10).putInt(chunk).putInt(2).putInt(1)
                .putInt(-1).putInt(0).putInt(0).putInt(-1).putInt(1).putInt(0x409);
        b.put(new byte[] {0x6a, (byte) 0x92, 0x02, 0x5d, 0x2e, 0x21, (byte) 0xd0, 0x11, (byte) 0x9d, (byte) 0xf9, 0, (byte) 0xa0, (byte) 0xc9, 0x22, (byte) 0xe6, (byte) 0xec});
        b.putInt(0x54).putInt(-1).putInt(-1).putInt(-1);
        b.put("PMGL".getBytes(StandardCharsets.US_ASCII)).putInt(chunk - 0x14 - dir.size()).putInt(0).putInt(-1).putInt(-1).put(dir.toByteArray());
        b.putShort(contentAt - 2, (short) (files.length / 2));
        b.position(contentAt);
        b.put(content.toByteArray());
        File file = File.createTempFile("book", ".chm");
        Files.write(file.toPath(), b.array());
        return file;
    }

    /**
     * Hands the file over as a VIEW intent typed as the start command types it (the platform's
     * type for its name, else any type); the activity that takes it starts and must be the text viewer.
     */
    private static actViewText view(File file) throws Exception {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(intent.getType(), actViewText.class.getName(), taker == null ? null : taker.activityInfo.name);
        return open(intent);
    }

    private static File fb2() throws Exception {
        File fb2 = File.createTempFile("book", ".fb2");
        Files.write(fb2.toPath(), ("<FictionBook><body><section><title><p>Chapter</p></title>"
                + "<p>It was a dark and stormy night.</p></section></body></FictionBook>").getBytes(StandardCharsets.UTF_8));
        return fb2;
    }

    /** A CHM of two topics with its contents (index.hhc). */
    private static File chmBook() throws Exception {
        String topic = "<LI><OBJECT type=\"text/sitemap\"><param name=\"Name\" value=\"%s\"><param name=\"Local\" value=\"%s\"></OBJECT>";
        String sections = "\u0000\u0000\u0001\u0000\u000c\u0000" + "Uncompressed".replaceAll("(.)", "$1\u0000") + "\u0000\u0000"; // the NameList: one section, the uncompressed
        return chm("::DataSpace/NameList", sections, "/index.hhc", "<HTML><BODY><UL>" + String.format(topic, "Loomings", "one.htm") + String.format(topic, "The Carpet-Bag", "two.htm") + "</UL></BODY></HTML>",
                "/one.htm", "<html><body><p>Call me Ishmael.</p></body></html>", "/two.htm", "<html><body><p>I stuffed a shirt or two.</p></body></html>");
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
        // the app keeps its files (history, bookmarks) in the folder of the first app it saw in
        // this process: what these books left there must not reach the next test's app
        File[] kept = new File(MyApp.appController.getSystemFile("")).getParentFile().listFiles((dir, name) -> name.startsWith("easyview"));
        for (File f : kept == null ? new File[0] : kept) f.delete();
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
    public void eachEncodingIsFoundAndTheTextReopensInAnother() throws Exception {
        String korean = "\u5927\u97d3\u6c11\u570b \u61b2\u6cd5 \u7b2c1\u689d \u2460 \ub300\ud55c\ubbfc\uad6d\uc740 \u6c11\u4e3b\u5171\u548c\u570b\uc774\ub2e4. \u2461 \u5927\u97d3\u6c11\u570b\uc758 \u4e3b\u6b0a\uc740 \u570b\u6c11\uc5d0\uac8c \uc788\uace0, \ubaa8\ub4e0 \u6b0a\u529b\uc740 \u570b\u6c11\uc73c\ub85c\ubd80\ud130 \ub098\uc628\ub2e4.\n";
        assertEquals(korean, page(open(encoded(korean, "UTF-8", 0xEF, 0xBB, 0xBF))).textBuffer.toString());
        assertEquals(korean, page(open(encoded(korean, "UTF-16LE", 0xFF, 0xFE))).textBuffer.toString());
        assertEquals("\u3053\u308c\u306f\u65e5\u672c\u8a9e\u306e\u6587\u7ae0\u3067\u3059\u3002\u4eca\u65e5\u306f\u3044\u3044\u5929\u6c17\u3067\u3059\u306d\u3002\n", page(open(encoded("\u3053\u308c\u306f\u65e5\u672c\u8a9e\u306e\u6587\u7ae0\u3067\u3059\u3002\u4eca\u65e5\u306f\u3044\u3044\u5929\u6c17\u3067\u3059\u306d\u3002\n", "Shift_JIS"))).textBuffer.toString());
        assertEquals("\u6211\u4eec\u4eca\u5929\u53bb\u516c\u56ed\u6563\u6b65\uff0c\u5929\u6c14\u5f88\u597d\u3002\n", page(open(encoded("\u6211\u4eec\u4eca\u5929\u53bb\u516c\u56ed\u6563\u6b65\uff0c\u5929\u6c14\u5f88\u597d\u3002\n", "GBK"))).textBuffer.toString());
        assertEquals("\u6211\u5011\u4eca\u5929\u53bb\u516c\u5712\u6563\u6b65\uff0c\u5929\u6c23\u5f88\u597d\u3002\n", page(open(encoded("\u6211\u5011\u4eca\u5929\u53bb\u516c\u5712\u6563\u6b65\uff0c\u5929\u6c23\u5f88\u597d\u3002\n", "Big5"))).textBuffer.toString());
        actViewText viewer = open(encoded(korean, "EUC-KR")); // on this English device
        assertEquals(korean, page(viewer).textBuffer.toString());

        tap(viewer, 0.5f, 0.5f);
        click(viewer, R.id.menu_view_option);
        TextView encoding = ShadowDialog.getLatestDialog().findViewById(R.id.done_right3);
        assertEquals("EUC-KR", encoding.getText().toString());
        encoding.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // UTF-8
        idle();
        assertEquals(TextEncoding.ttUTF8, page(viewer).getEncodeType());
        assertFalse(page(viewer).textBuffer.toString().contains("\ub300\ud55c"));
    }

    @Test
    public void aUtf8TextWithALetterAcrossTheEndOfTheDetectionSampleIsReadAsUtf8() throws Exception {
        // 8191 plain bytes, so the first letter's three bytes run past the 8192 that detection samples
        String text = "ascii line\n".repeat(745).substring(0, 8191) + "\ub300\ud55c\ubbfc\uad6d\n";
        assertEquals(text, page(open(encoded(text, "UTF-8"))).textBuffer.toString());
    }

    /** A text file of text in the charset, after the given leading bytes (a byte order mark). */
    private static File encoded(String text, String charset, int... lead) throws Exception {
        File file = File.createTempFile("text", ".txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int b : lead) out.write(b);
            out.write(text.getBytes(charset));
        }
        return file;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // lines wrap by the letters' real widths
    public void textSizeKeysAndTheViewSettingsAreAppliedAndKept() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 200; i++) sb.append("line ").append(i).append(" of a book whose lines are long enough to wrap on the page\n");
        File file = File.createTempFile("wide", ".txt");
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        org.robolectric.android.controller.ActivityController<actViewText> first =
                Robolectric.buildActivity(actViewText.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        idle();
        actViewText viewer = first.get();
        int pages = page(viewer).getInfo_PageMax();
        int margin = MyApp.appController.getMarginLeft();
        int spacing = MyApp.appController.getCharSpace();
        press(viewer, KeyEvent.KEYCODE_EQUALS, 0); // the letters spread (the keys' "text size")
        assertTrue(MyApp.appController.getCharSpace() > spacing);
        press(viewer, KeyEvent.KEYCODE_MINUS, 0);
        assertEquals(spacing, MyApp.appController.getCharSpace());

        tap(viewer, 0.5f, 0.5f);
        click(viewer, R.id.menu_view_option);
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 4; i++) settings.findViewById(R.id.btn_line_plus_small).performClick(); // font size
        settings.findViewById(R.id.btn_paragraph_plus_small).performClick(); // the left margin, and the right while the same
        settings.findViewById(R.id.switch_same_margin).performClick(); // the right margin set apart
        assertTrue(settings.findViewById(R.id.layout_margins_range).isShown());
        int wider = page(viewer).getInfo_PageMax();
        for (int i = 0; i < 3; i++) settings.findViewById(R.id.btn_margin_plus_large).performClick(); // right margin
        assertTrue(page(viewer).getInfo_PageMax() > wider);
        int taller = page(viewer).getInfo_PageMax();
        settings.findViewById(R.id.btn_pair_plus_large).performClick(); // top margin
        assertTrue(page(viewer).getInfo_PageMax() > taller);
        assertEquals(String.valueOf(MyApp.appController.getMarginTop2()), ((TextView) settings.findViewById(R.id.text_margin_ratio)).getText().toString());
        settings.findViewById(R.id.text_view8).performClick(); // night colours
        idle();
        float size = page(viewer).getFontSize();
        assertTrue(size > 0);
        assertTrue(page(viewer).getInfo_PageMax() > pages); // larger letters, fewer lines a page
        assertEquals("#FF000000", page(viewer).getBackColor());
        settings.dismiss();
        first.pause().stop().destroy();

        actViewText again = open(file);
        assertEquals(size, page(again).getFontSize(), 0f);
        assertEquals(page(viewer).getInfo_PageMax(), page(again).getInfo_PageMax());
        assertTrue(MyApp.appController.getMarginLeft() > margin);
        assertEquals("#FF000000", page(again).getBackColor());
    }

    @Test
    public void hanjaAndKanaAreShownInHangulWhenSet() throws Exception {
        MyApp.appController.setChangeHanja(true);
        MyApp.appController.setChangeJapan(true);
        File file = File.createTempFile("hanja", ".txt");
        Files.write(file.toPath(), "\u5927\u97d3\u6c11\u570b \u61b2\u6cd5, \u3055\u304f\u3089\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("\ub300\ud55c\ubbfc\uad6d \ud5cc\ubc95, \uc0ac\ucfe0\ub77c\n", page(open(file)).textBuffer.toString());
    }

    /** Opens the file on a device with a speech engine, which comes up with the viewer; reads aloud from the menu. */
    private static actViewText readAloud(File file) {
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "tts.engine";
        engine.serviceInfo.name = "tts.engine.Service";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        actViewText viewer = open(file);
        runServices();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tap(viewer, 0.5f, 0.5f);
        viewer.findViewById(R.id.menu_tts).performClick();
        runServices();
        return viewer;
    }

    @Test
    public void readingAloudSpeaksWithItsNotificationMediaKeysAndSleepTimer() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        MyApp.appController.setBtUse(true); // media buttons on
        MyApp.appController.updateBannerExpiry(app); // a rewarded period: the free edition's notification bar
        File file = File.createTempFile("short", ".txt");
        Files.write(file.toPath(), "First line.\nSecond line.\nLast line.\n".getBytes(StandardCharsets.UTF_8));
        actViewText viewer = readAloud(file);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(java.util.Arrays.asList("First line.", "Second line.", "Last line."), tts.getSpokenTextList());
        assertEquals(TtsState.ENABLED, TtsManager.getState()); // stopped at the end of the text

        // a headset's play key reads again; while it reads, its bar shows the sleep timer
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        for (int i = 0; i < 1000 && !shown(viewer, R.id.tts_timer_button); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(shown(viewer, R.id.tts_timer_button));
        assertEquals(TtsState.PLAY, TtsManager.getState());
        click(viewer, R.id.tts_timer_button);
        android.app.Dialog timer = ShadowDialog.getLatestDialog();
        timer.findViewById(R.id.btnDownSmall).performClick(); // one minute more
        timer.findViewById(R.id.btnOk).performClick();
        idle();
        assertEquals(1, MyApp.appController.getSleepTimerMinutes());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(6, tts.getSpokenTextList().size());
    }

    @Test
    public void theQuickMenuIconOpensTheQuickMenuAndALongPressTheBooksDetails() throws Exception {
        actViewText viewer = readAloud(epub());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5)); // read to the end: the player stays ready
        click(viewer, R.id.menu_find); // closing the view options sets the icons up
        assertTrue(shown(viewer, R.id.btnReadWord_icon));
        click(viewer, R.id.btnReadWord_icon);
        assertTrue(shown(viewer, R.id.quick_menu));
        viewer.findViewById(R.id.btnReadWord_icon).performLongClick();
        android.app.Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Moby-Dick", ((TextView) details.findViewById(R.id.tv_book_title)).getText().toString());
        assertEquals("Herman Melville", ((TextView) details.findViewById(R.id.tv_author)).getText().toString());
    }

    /** As Android does: the services the app started are created and given their start. */
    private static void runServices() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                        new ComponentName(app, type), service.onBind(started));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    @Test
    public void anEpubAnFb2AChmAnHtmlAndAMobiBookHandedOverShowTheirText() throws Exception {
        File epub = epub();
        File html = File.createTempFile("page", ".html");
        Files.write(html.toPath(), "<html><body><h1>Notes</h1><p>Plain words &amp; more.</p></body></html>".getBytes(StandardCharsets.UTF_8));

        // each as a file manager hands it over, with no other screen of the app running: the FB2
        // as */* (no type is known for it), the CHM as chemical/x-chemdraw
        String epubText = page(view(epub)).textBuffer.toString();
        assertTrue(epubText, epubText.contains("Call me Ishmael 0.") && epubText.contains("The white whale."));
        assertEquals(2, page(view(epub)).getTitleList().size());
        String fb2Text = page(view(fb2())).textBuffer.toString();
        assertTrue(fb2Text, fb2Text.contains("It was a dark and stormy night."));
        String htmlText = page(view(html)).textBuffer.toString();
        assertTrue(htmlText, htmlText.contains("Plain words & more.") && !htmlText.contains("<p>"));
        String mobiText = page(view(mobi("<html><body><p>Call me Ishmael.</p></body></html>"))).textBuffer.toString();
        assertTrue(mobiText, mobiText.contains("Call me Ishmael.") && !mobiText.contains("BOOKMOBI"));
        String chmText = page(view(chmBook())).textBuffer.toString();
        assertTrue(chmText, chmText.contains("Call me Ishmael.\nI stuffed a shirt or two."));
    }

    @Test
    public void aComicArchiveOfNoKnownTypeHandedOverGoesOnToTheImageViewer() throws Exception {
        // a WIM archive has no type of its own: it comes as */* to the text viewer, which hands it on
        File comic = File.createTempFile("comic", ".wim");
        actViewText viewer = view(comic);
        Intent next = null;
        for (int i = 0; i < 50 && (next = shadowOf(viewer).getNextStartedActivity()) == null; i++) { // the type is read on a worker
            Thread.sleep(20);
            idle();
        }
        assertEquals(actViewImage.class.getName(), next.getComponent().getClassName());
        assertEquals(comic.getPath(), BookEntry.parse(next.getStringExtra("file")).getFirstSegment());
    }

    @Test
    public void anFb2AndAChmTappedInTheLaunchersListShowTheirTextAndTheChmReopensAtABookmark() throws Exception {
        app.remote.StoragePaths.fallbackPath = ""; // a new process: no folder of an earlier test's storage is remembered
        java.lang.reflect.Field filesDir = app.remote.StoragePaths.class.getDeclaredField("filesDirPath");
        filesDir.setAccessible(true);
        filesDir.set(null, "");
        app.remote.StoragePaths.initialize(RuntimeEnvironment.getApplication(), true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File books = new File(Environment.getExternalStorageDirectory(), "Books");
        books.mkdirs();
        Files.copy(chmBook().toPath(), new File(books, "m.chm").toPath());
        Files.copy(fb2().toPath(), new File(books, "n.fb2").toPath());
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        idle();
        tap(main, "Books");
        tap(main, "n.fb2");
        assertTrue(page(viewerStartedBy(main)).textBuffer.toString().contains("It was a dark and stormy night."));
        tap(main, "m.chm");
        // a bookmark added there hands the CHM over again as its record (the path and the place)
        actViewText viewer = viewerStartedBy(main);
        tap(viewer, 0.5f, 0.5f);
        click(viewer, R.id.menu_bookmark_add);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bookmarkRows(viewer);
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_items)).getChildAt(0).performClick();
        idle();
        String chmText = page(viewer).textBuffer.toString();
        assertTrue(chmText, chmText.contains("Call me Ishmael.\nI stuffed a shirt or two."));
    }

    /** Taps the launcher's shown row (or tab) that shows the text, waited for while the list loads. */
    private static void tap(actMain main, String text) throws InterruptedException {
        View view = null;
        for (int i = 0; i < 30 && view == null; i++) view = find(settle(main), text);
        assertTrue(text, view != null);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle(main);
    }

    /** Lets the launcher's background loads finish; its window, laid out. */
    private static View settle(actMain main) throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View root = main.getWindow().getDecorView();
        layOut(root);
        return root;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The text viewer that the launcher started, shown. */
    private static actViewText viewerStartedBy(actMain main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(actViewText.class.getName(), intent.getComponent().getClassName());
        return open(intent);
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
    public void bookmarksAreAddedListedKeptOverAReopenJumpedToAndDeleted() throws Exception {
        File file = textFile();
        actViewText viewer = open(file);
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (int b = 0; b < 2; b++) {
            for (int i = 0; i < 3; i++) press(viewer, KeyEvent.KEYCODE_DPAD_DOWN, 0);
            lines.add(page(viewer).getLineText_Bookmark());
            tap(viewer, 0.5f, 0.5f);
            click(viewer, R.id.menu_bookmark_add);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(shown(viewer, R.id.bookmark_marker)); // this page holds a bookmark
        }
        // one group row for the book (its name), then each bookmark once
        lines.add(0, file.getName());
        java.util.List<String> listed = bookmarkRows(viewer);
        assertEquals(lines, listed);
        ShadowDialog.getLatestDialog().dismiss();

        // opened again (each open reloads the settings), the book keeps its bookmarks as they were
        viewer = open(file);
        assertEquals(listed, bookmarkRows(viewer));
        ShadowDialog.getLatestDialog().dismiss();
        press(viewer, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.META_CTRL_ON);
        assertFalse(shown(viewer, R.id.bookmark_marker));
        bookmarkRows(viewer);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_items);
        list.getChildAt(1).performClick();
        for (int i = 0; i < 50 && page(viewer).getInfo_Page() != 3; i++) { // the jump opens the book on a worker
            Thread.sleep(20);
            idle();
        }
        assertEquals(3, page(viewer).getInfo_Page());

        click(viewer, R.id.bookmark_marker);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(shown(viewer, R.id.bookmark_marker));
        assertEquals(java.util.Arrays.asList(file.getName(), lines.get(2)), bookmarkRows(viewer));
    }

    @Test
    public void aBookmarkAfterAllOthersKeepsItsMarkerWhenOneIsAddedBeforeIt() throws Exception {
        actViewText viewer = open(textFile());
        for (int step : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP}) {
            for (int i = 0; i < 3; i++) press(viewer, step, 0);
            tap(viewer, 0.5f, 0.5f);
            click(viewer, R.id.menu_bookmark_add);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        for (int i = 0; i < 3; i++) press(viewer, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertTrue(shown(viewer, R.id.bookmark_marker)); // the first bookmark's page
    }

    /** Opens the bookmark list (Shift+B) and reads its shown rows' titles, top to bottom. */
    private static java.util.List<String> bookmarkRows(actViewText viewer) {
        press(viewer, KeyEvent.KEYCODE_B, KeyEvent.META_SHIFT_ON);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_items);
        layOut(list);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getVisibility() == View.VISIBLE) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theContentsListGoesToAChapter() throws Exception {
        actViewText viewer = open(epub());
        press(viewer, KeyEvent.KEYCODE_T, KeyEvent.META_SHIFT_ON);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView_toc);
        for (int i = 0; i < 50 && list.getChildCount() < 2; i++) { // the contents load on a worker
            Thread.sleep(20);
            idle();
            layOut(list);
        }
        assertEquals("Second", ((TextView) list.getChildAt(1).findViewById(R.id.pathName)).getText().toString());
        list.getChildAt(1).performLongClick();
        idle();
        assertEquals("The white whale.", page(viewer).getLineText_Bookmark());
    }
}
