package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alvario.easyview.ezview.TEzViewImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The image viewer's jobs: a folder or a comic archive shows its pages, zoomed, turned and paged. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerJobsTest {

    /** The settings file outlives the test's app (its folder is cached app-wide): each test starts from the defaults. */
    @After
    public void forgetSettings() {
        new File(MyApp.settings.getEzvcfgPath()).delete();
    }

    private static byte[] png(int w, int h) {
        return png(w, h, Color.GRAY);
    }

    private static byte[] png(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static actViewImage open(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        actViewImage viewer = Robolectric.buildActivity(actViewImage.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    private static TEzViewImage page(actViewImage viewer) {
        return viewer.findViewById(R.id.image_view);
    }

    /** Opens and page turns run on the view's worker threads, which hand the page to the main thread. */
    private static Drawable shown(actViewImage viewer, Predicate<Drawable> ready) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && !ready.test(page(viewer).getDrawable()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page(viewer).getDrawable();
    }

    private static Drawable shown(actViewImage viewer, int width) throws InterruptedException {
        return shown(viewer, d -> d != null && d.getIntrinsicWidth() == width);
    }

    /** A finger's tap (down, up at `at` ms after `start`), as the screen delivers it. */
    private static void touch(View view, float x, float y, long start) {
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two fingers on the view's middle, spread from one distance to another and lifted. */
    private static void pinch(View view, float from, float to) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].y = view.getHeight() / 2F;
        }
        long start = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int step = -1; step <= 11; step++) {
            float half = (from + (to - from) * Math.max(0, Math.min(10, step)) / 10F) / 2F;
            at[0].x = view.getWidth() / 2F - half;
            at[1].x = view.getWidth() / 2F + half;
            int action = step < 0 ? MotionEvent.ACTION_DOWN : step == 0 ? MotionEvent.ACTION_POINTER_DOWN | second
                    : step == 11 ? MotionEvent.ACTION_POINTER_UP | second : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * (step + 1), action, step < 0 ? 1 : 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 280, MotionEvent.ACTION_UP, at[0].x, at[0].y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One finger drawn up from the view's lower part at x, a few steps, and lifted. */
    private static void swipeUp(View view, float x) {
        long start = SystemClock.uptimeMillis();
        float y = view.getHeight() * 0.8F;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 6; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * step, MotionEvent.ACTION_MOVE, x, y - 60 * step, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 140, MotionEvent.ACTION_UP, x, y - 360, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, float x, float y) {
        touch(view, x, y, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** The tool panel's button with this label, in its top or bottom row. */
    private static View toolButton(actViewImage viewer, String label) {
        for (int row : new int[] {R.id.layoutRecyclerTop, R.id.layoutRecyclerBottom}) {
            android.view.ViewGroup list = viewer.findViewById(row);
            for (int i = 0; i < list.getChildCount(); i++) {
                android.widget.TextView text = list.getChildAt(i).findViewById(R.id.menu_row_label);
                if (label.contentEquals(text.getText())) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no tool button " + label);
    }

    private static File comic(File dir, String name, int... widths) throws Exception {
        File cbz = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz))) {
            for (int i = 0; i < widths.length; i++) {
                zip.putNextEntry(new ZipEntry(String.format("%03d.png", i + 1)));
                zip.write(png(widths[i], 200));
                zip.closeEntry();
            }
        }
        return cbz;
    }

    @Test
    public void aComicsBookInformationShowsItsTitleAndWriter() throws Exception {
        File cbz = comic(Files.createTempDirectory("comics").toFile(), "info.cbz", 100);
        try (java.nio.file.FileSystem zip = java.nio.file.FileSystems.newFileSystem(cbz.toPath())) {
            Files.write(zip.getPath("ComicInfo.xml"), "<ComicInfo><Title>Alice</Title><Writer>Lewis Carroll</Writer></ComicInfo>".getBytes());
        }
        actViewImage viewer = open(cbz);
        shown(viewer, 100);
        android.widget.PopupMenu more = moreMenu(viewer);
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().getItem(1));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog details = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Book information", more.getMenu().getItem(1).getTitle().toString());
        assertEquals("Alice", ((android.widget.TextView) details.findViewById(R.id.tv_book_title)).getText().toString());
        assertEquals("Lewis Carroll", ((android.widget.TextView) details.findViewById(R.id.tv_author)).getText().toString());
    }

    @Test
    public void aFolderOfPicturesShowsItsFirstPage() throws Exception {
        File dir = Files.createTempDirectory("pics").toFile();
        Files.write(new File(dir, "a.png").toPath(), png(120, 180));
        Files.write(new File(dir, "b.png").toPath(), png(60, 90));
        Drawable first = shown(open(new File(dir, "a.png")), 120);
        assertNotNull(first);
        assertEquals(120, first.getIntrinsicWidth());
    }

    @Test
    public void aFolderHandedOverShowsItsFirstPicture() throws Exception {
        File dir = Files.createTempDirectory("pics").toFile();
        Files.write(new File(dir, "b.png").toPath(), png(60, 90));
        Files.write(new File(dir, "a.png").toPath(), png(120, 180));
        assertEquals(120, shown(open(dir), 120).getIntrinsicWidth());
    }

    @Test
    public void aComicArchiveIsPagedThroughAndTheNextFileOpens() throws Exception {
        File dir = Files.createTempDirectory("comics").toFile();
        File one = comic(dir, "one.cbz", 100, 140);
        comic(dir, "two.cbz", 180);
        actViewImage viewer = open(one);
        assertEquals(100, shown(viewer, 100).getIntrinsicWidth());
        TEzViewImage view = page(viewer);
        tap(view, view.getWidth() / 2F, view.getHeight() * 0.9F);
        assertEquals(140, shown(viewer, 140).getIntrinsicWidth());
        // a turn past the last page opens the next file
        tap(view, view.getWidth() / 2F, view.getHeight() * 0.9F);
        assertEquals(180, shown(viewer, 180).getIntrinsicWidth());
        assertTrue(page(viewer).getFileName(), page(viewer).getFileName().contains("two.cbz"));
    }

    @Test
    public void aTapOnTheBottomTurnsThePageAndADoubleTapZooms() throws Exception {
        File dir = Files.createTempDirectory("comics").toFile();
        actViewImage viewer = open(comic(dir, "tapped.cbz", 100, 140));
        TEzViewImage view = page(viewer);
        shown(viewer, 100);
        tap(view, view.getWidth() / 2F, view.getHeight() * 0.9F);
        assertEquals(140, shown(viewer, 140).getIntrinsicWidth());
        long now = SystemClock.uptimeMillis();
        touch(view, view.getWidth() / 2F, view.getHeight() / 2F, now);
        touch(view, view.getWidth() / 2F, view.getHeight() / 2F, now + 100);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(view.getCurrentZoom() > view.getCurZoom());
    }

    @Test
    public void theToolPanelRotatesThePageAndOpensTheViewOptions() throws Exception {
        File dir = Files.createTempDirectory("comics").toFile();
        actViewImage viewer = open(comic(dir, "tools.cbz", 100));
        shown(viewer, 100);
        toolButton(viewer, "Rotate").performClick();
        assertEquals(90, page(viewer).getOption().rotation);
        toolButton(viewer, "Margin").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog options = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(options != null && options.isShowing());
        assertNotNull(options.findViewById(R.id.btn_up2));
    }

    @Test
    public void theCropButtonShowsTheProOnlyRefusalAndLeavesAutoCropOff() throws Exception {
        actViewImage viewer = open(comic(Files.createTempDirectory("comics").toFile(), "crop.cbz", 100));
        shown(viewer, 100);
        toolButton(viewer, "Crop").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(viewer.getString(R.string.s_msg_pro_only), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(app.decode.QualityLevel.NONE, MyApp.settings.getAutoCropType());
    }

    @Test
    public void theAutoScrollButtonTurnsThePagesByItself() throws Exception {
        File dir = Files.createTempDirectory("comics").toFile();
        actViewImage viewer = open(comic(dir, "slides.cbz", 100, 120));
        shown(viewer, 100);
        // the auto-scroll menu's options: the big minus takes 30 s a page down to the shortest time
        // a tap in the middle shows the controls and their auto-scroll menu
        tap(page(viewer), page(viewer).getWidth() / 2F, page(viewer).getHeight() / 2F);
        viewer.findViewById(R.id.auto_scroll_option).performClick();
        android.app.Dialog options = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int i = 0; i < 30; i++) options.findViewById(R.id.btn_scroll_large_dec).performClick();
        options.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        toolButton(viewer, "Auto scroll").performClick();
        assertTrue(viewer.isAutoScrolling());
        Drawable turned = shown(viewer, 120);
        toolButton(viewer, "Auto scroll").performClick();
        assertEquals(false, viewer.isAutoScrolling());
        assertEquals(120, turned.getIntrinsicWidth());
    }

    @Test
    public void theViewOptionsRotateAndGreyThePage() throws Exception {
        File dir = Files.createTempDirectory("comics").toFile();
        Bitmap red = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File pic = new File(dir, "red.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        actViewImage viewer = open(pic);
        shown(viewer, 100);
        viewer.findViewById(R.id.btn_view_option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog options = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        options.findViewById(R.id.btn_clockwise).performClick();
        assertEquals(90, page(viewer).getOption().rotation);
        options.findViewById(R.id.div_child_main2).performClick();
        Drawable grey = shown(viewer, d -> d instanceof android.graphics.drawable.BitmapDrawable
                && Color.red(((android.graphics.drawable.BitmapDrawable) d).getBitmap().getPixel(5, 5))
                == Color.green(((android.graphics.drawable.BitmapDrawable) d).getBitmap().getPixel(5, 5)));
        Bitmap shownBitmap = ((android.graphics.drawable.BitmapDrawable) grey).getBitmap();
        assertEquals(Color.red(shownBitmap.getPixel(5, 5)), Color.blue(shownBitmap.getPixel(5, 5)));
        options.findViewById(R.id.div_child_main13).performClick();
        assertTrue(MyApp.settings.isContrastEffectImage());
    }

    @Test
    public void twoLeftTurnsAndTheFlipStandThePageUprightAgain() throws Exception {
        File dir = Files.createTempDirectory("pics").toFile();
        File pic = new File(dir, "a.png");
        Files.write(pic.toPath(), png(100, 150));
        actViewImage viewer = open(pic);
        shown(viewer, 100);
        viewer.findViewById(R.id.btn_view_option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog options = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        options.findViewById(R.id.btn_counterclockwise).performClick();
        options.findViewById(R.id.btn_counterclockwise).performClick();
        // upside down now: the flip turns it back
        options.findViewById(R.id.btn_top_bottom).performClick();
        assertEquals(0, page(viewer).getOption().rotation);
    }

    @Test
    public void aPageIsZoomedAndTurned() throws Exception {
        File dir = Files.createTempDirectory("pics").toFile();
        File pic = new File(dir, "a.png");
        Files.write(pic.toPath(), png(100, 150));
        actViewImage viewer = open(pic);
        TEzViewImage view = page(viewer);
        shown(viewer, 100);
        float fit = view.getCurrentZoom();
        pinch(view, 100F, 250F);
        assertTrue(view.getCurrentZoom() > 1.3F * fit);
        toolButton(viewer, "Rotate").performClick();
        // turned on its side the page is 150x100, wide, so the default mode shows one half of it
        assertEquals(75, shown(viewer, 75).getIntrinsicWidth());
    }

    @Test
    public void theTwoPageButtonShowsTwoPagesSideBySide() throws Exception {
        File dir = Files.createTempDirectory("comics").toFile();
        actViewImage viewer = open(comic(dir, "book.cbz", 150, 150, 150, 150));
        shown(viewer, 150);
        viewer.findViewById(R.id.btn_two_page).performClick();
        androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(0);
        assertTrue(page(viewer).isTwoPageShown());
        // two 150x200 pages side by side: 3 wide for 2 high (blank halves would make it 2 for 1)
        Drawable spread = shown(viewer, d -> d != null && d.getIntrinsicWidth() > d.getIntrinsicHeight());
        assertEquals(1.5F, spread.getIntrinsicWidth() / (float) spread.getIntrinsicHeight(), 0.01F);
    }

    @Test
    public void aWidePageIsSplitAndBothHalvesAreShown() throws Exception {
        File dir = Files.createTempDirectory("comics").toFile();
        Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        android.graphics.Paint red = new android.graphics.Paint();
        red.setColor(Color.RED);
        new android.graphics.Canvas(wide).drawRect(0, 0, 150, 200, red);
        File cbz = new File(dir, "wide.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz))) {
            zip.putNextEntry(new ZipEntry("001.png"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
            zip.write(out.toByteArray());
            zip.putNextEntry(new ZipEntry("002.png"));
            zip.write(png(100, 200));
        }
        actViewImage viewer = open(cbz);
        Drawable left = shown(viewer, 150);
        assertEquals(Color.RED, ((android.graphics.drawable.BitmapDrawable) left).getBitmap().getPixel(75, 100));
        TEzViewImage view = page(viewer);
        tap(view, view.getWidth() / 2F, view.getHeight() * 0.9F);
        Drawable right = shown(viewer, d -> d instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getPixel(75, 100) == Color.BLUE);
        assertEquals(150, right.getIntrinsicWidth());
        tap(view, view.getWidth() / 2F, view.getHeight() * 0.9F);
        assertEquals(100, shown(viewer, 100).getIntrinsicWidth());
    }

    @Test
    public void theWebtoonButtonShowsTheBookAsOneStrip() throws Exception {
        File dir = Files.createTempDirectory("comics").toFile();
        actViewImage viewer = open(comic(dir, "toon.cbz", 100, 120, 140));
        shown(viewer, 100);
        viewer.findViewById(R.id.page_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        androidx.recyclerview.widget.RecyclerView strip = viewer.findViewById(R.id.webtoon_recycler_view);
        assertEquals(android.view.View.VISIBLE, strip.getVisibility());
        assertEquals(android.view.View.GONE, page(viewer).getVisibility());
        assertEquals(3, strip.getAdapter().getItemCount());
    }

    @Test
    public void theAutoScrollTypePickedForTheWebtoonIsTheOneItScrollsBy() throws Exception {
        File dir = Files.createTempDirectory("comics").toFile();
        actViewImage viewer = open(comic(dir, "toon.cbz", 100, 120, 140));
        shown(viewer, 100);
        // the auto-scroll menu's options, then the webtoon strip, which scrolls by the type picked
        tap(page(viewer), page(viewer).getWidth() / 2F, page(viewer).getHeight() / 2F);
        viewer.findViewById(R.id.auto_scroll_option).performClick();
        android.app.Dialog options = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        options.findViewById(R.id.theme_title).performClick();
        shadowOf(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
        assertEquals("Page by page", ((android.widget.TextView) options.findViewById(R.id.theme_title)).getText().toString());
        options.dismiss();
        viewer.findViewById(R.id.page_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        toolButton(viewer, "Auto scroll").performClick();
        assertTrue(viewer.isAutoScrolling());
        assertEquals(app.reader.options.AutoScrollType.PAGE, page(viewer).getAutoScrollType());
        toolButton(viewer, "Auto scroll").performClick();
    }

    /** The first view of this kind in the view's tree. */
    private static <T extends View> T viewIn(View view, Class<T> kind) {
        if (kind.isInstance(view)) return kind.cast(view);
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = viewIn(((android.view.ViewGroup) view).getChildAt(i), kind);
            if (found != null) return found;
        }
        return null;
    }

    /** The password dialog on screen, if any. */
    private static androidx.appcompat.app.AlertDialog asking() {
        android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() && viewIn(latest.getWindow().getDecorView(), android.widget.EditText.class) != null
                ? (androidx.appcompat.app.AlertDialog) latest : null;
    }

    /** Waits for a password dialog other than the one answered before, types the password and presses OK. */
    private static void answerPassword(android.app.Dialog answered, String password) throws InterruptedException {
        for (int i = 0; i < 500 && (asking() == null || asking() == answered); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        androidx.appcompat.app.AlertDialog ask = asking();
        viewIn(ask.getWindow().getDecorView(), android.widget.EditText.class).setText(password);
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aPasswordZipAsksAgainAfterAWrongPasswordAndOpensWithTheRightOne() throws Exception {
        File dir = Files.createTempDirectory("secret").toFile();
        File page = new File(dir, "001.png");
        Files.write(page.toPath(), png(110, 200));
        File zip = new File(dir, "secret.zip");
        net.lingala.zip4j.model.ZipParameters encrypted = new net.lingala.zip4j.model.ZipParameters();
        encrypted.setEncryptFiles(true);
        encrypted.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.ZIP_STANDARD);
        try (net.lingala.zip4j.ZipFile archive = new net.lingala.zip4j.ZipFile(zip, "open".toCharArray())) {
            archive.addFile(page, encrypted);
        }
        page.delete();
        actViewImage viewer = open(zip);
        answerPassword(null, "wrong");
        answerPassword(asking(), "open");
        assertEquals(110, shown(viewer, 110).getIntrinsicWidth());
    }

    /** The quick menu (the page's menu button), its more button: the more menu. */
    private static android.widget.PopupMenu moreMenu(actViewImage viewer) {
        viewer.findViewById(R.id.ibtnImageView).performClick();
        android.app.Dialog quick = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        quick.findViewById(R.id.optionItemRename).performClick();
        quick.findViewById(R.id.bottomLayout).performClick(); // the panel's back closes it
        shadowOf(Looper.getMainLooper()).idle();
        return org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
    }

    /** The more menu's item picked; the chooser the app starts. */
    private static Intent pickFromMoreMenu(actViewImage viewer, app.settings3.MenuAction item) {
        android.widget.PopupMenu menu = moreMenu(viewer);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item.getIndex()));
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theTimerButtonStartsTheSleepTimerOfThePickedMinutesAndATapStopsIt() throws Exception {
        actViewImage viewer = open(comic(Files.createTempDirectory("comics").toFile(), "timer.cbz", 100));
        shown(viewer, 100);
        View timer = viewer.findViewById(R.id.tts_timer_button);
        timer.performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("1 minute more", dialog.findViewById(R.id.btnDownSmall).getContentDescription().toString());
        assertEquals("Start", shownText(dialog, R.id.btnCancel));
        dialog.findViewById(R.id.btnDownSmall).performClick(); // one minute more
        dialog.findViewById(R.id.btnCancel).performClick(); // the start: reset, then a positive level runs
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MyApp.appController.getSleepTimerMinutes());
        assertTrue(!dialog.isShowing());
        timer.performClick(); // the timer runs: a tap stops it and opens nothing
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() == dialog);
        timer.performClick(); // stopped: the dialog again
        android.app.Dialog again = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        again.findViewById(R.id.btnClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMoreMenuExportsTheBookAndSetsThePageAsWallpaper() throws Exception {
        File dir = Files.createTempDirectory("pics").toFile();
        File pic = new File(dir, "wall.png");
        Files.write(pic.toPath(), png(120, 180));
        actViewImage viewer = open(pic);
        shown(viewer, 120);
        Intent wallpaper = pickFromMoreMenu(viewer, app.settings3.MenuAction.SET_WALLPAPER);
        assertEquals(Intent.ACTION_ATTACH_DATA, wallpaper.getAction());
        assertEquals(pic.getAbsolutePath(), wallpaper.getData().getPath());
        Intent export = pickFromMoreMenu(viewer, app.settings3.MenuAction.FILE_EXPORT);
        assertEquals(Intent.ACTION_SEND, export.getAction());
        assertTrue(String.valueOf(export.getParcelableExtra(Intent.EXTRA_STREAM)), String.valueOf(export.getParcelableExtra(Intent.EXTRA_STREAM)).endsWith("wall.png"));
    }

    @Test
    public void theMoreMenuConvertsEachPageToAPictureInTheDownloads() throws Exception {
        actViewImage viewer = open(comic(Files.createTempDirectory("comics").toFile(), "convert.cbz", 100, 120));
        shown(viewer, 100);
        android.widget.PopupMenu menu = moreMenu(viewer);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(app.settings3.MenuAction.FILE_CONVERT.getIndex()));
        java.util.List<String> made = new java.util.ArrayList<>();
        for (int i = 0; i < 500 && made.size() < 2; i++) { // the pages are written on a worker
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            made.clear();
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).toPath())) {
                files.map(f -> f.getFileName().toString()).filter(n -> n.startsWith("converted_")).forEach(made::add);
            }
        }
        assertEquals(String.valueOf(made), 2, made.size());
    }

    @Test
    public void aBookmarkAndTheHistoryRememberTheImageBook() throws Exception {
        File dir = Files.createTempDirectory("comics").toFile();
        File book = comic(dir, "marked.cbz", 100, 120, 140);
        actViewImage viewer = open(book);
        shown(viewer, 100);
        tap(page(viewer), page(viewer).getWidth() / 2F, page(viewer).getHeight() * 0.9F);
        shown(viewer, 120);
        viewer.findViewById(R.id.btn_bookmark_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the bookmark's memo dialog, taken as it is
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        java.util.List marks = MyApp.settings.loadBookmarks(viewer, "", app.catalog.SortField.NAME);
        assertTrue(String.valueOf(marks), String.valueOf(marks).contains("marked.cbz"));
        java.util.List<String> history = MyApp.settings.getHistoryList(viewer, false);
        assertTrue(String.valueOf(history), String.valueOf(history).contains("marked.cbz"));
    }

    @Test
    public void theBackKeyClosesTheBookAndItReopensWhereItWasLeft() throws Exception {
        File dir = Files.createTempDirectory("comics").toFile();
        File book = comic(dir, "resume.cbz", 100, 120, 140);
        org.robolectric.android.controller.ActivityController<actViewImage> reading =
                Robolectric.buildActivity(actViewImage.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup();
        actViewImage viewer = reading.get();
        shown(viewer, 100);
        tap(page(viewer), page(viewer).getWidth() / 2F, page(viewer).getHeight() * 0.9F);
        shown(viewer, 120);
        viewer.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        viewer.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
        reading.pause().stop().destroy();
        assertEquals(120, shown(open(book), 120).getIntrinsicWidth());
    }

    @Test
    public void theFileListButtonShowsTheArchivesContents() throws Exception {
        File dir = Files.createTempDirectory("comics").toFile();
        actViewImage viewer = open(comic(dir, "listed.cbz", 100, 120));
        shown(viewer, 100);
        toolButton(viewer, "File list").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(android.view.View.VISIBLE, dialog.findViewById(R.id.recyclerView_zip_toc).getVisibility());
        dialog.dismiss();
    }

    /** Waits for a page whose centre is this colour. */
    private static Drawable shownInColour(actViewImage viewer, int colour) throws InterruptedException {
        return shown(viewer, d -> d instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable) d).getBitmap()
                .getPixel(d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2) == colour);
    }

    @Test
    public void aTwoPagePdfShowsItsFirstPageThenItsSecond() throws Exception {
        File pdf = new File(Files.createTempDirectory("pdf").toFile(), "two.pdf");
        try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument()) {
            for (java.awt.Color colour : new java.awt.Color[] {java.awt.Color.RED, java.awt.Color.BLUE}) {
                org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage(new org.apache.pdfbox.pdmodel.common.PDRectangle(200, 300));
                doc.addPage(page);
                try (org.apache.pdfbox.pdmodel.PDPageContentStream ink = new org.apache.pdfbox.pdmodel.PDPageContentStream(doc, page)) {
                    ink.setNonStrokingColor(colour);
                    ink.addRect(0, 0, 200, 300);
                    ink.fill();
                }
            }
            doc.save(pdf);
        }
        actViewImage viewer = open(pdf);
        TEzViewImage view = page(viewer);
        assertNotNull(shownInColour(viewer, Color.RED));
        tap(view, view.getWidth() / 2F, view.getHeight() * 0.9F);
        assertNotNull(shownInColour(viewer, Color.BLUE));
    }

    private static android.app.Dialog fileMenu(actViewImage viewer) {
        viewer.findViewById(R.id.btn_file_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    @Test
    public void theFileMenuOpensAndEachOfItsControlsActs() throws Exception {
        actViewImage viewer = open(comic(Files.createTempDirectory("comics").toFile(), "menu.cbz", 100, 120));
        shown(viewer, 100);
        android.app.Dialog menu = fileMenu(viewer);
        assertTrue(menu.isShowing());
        android.widget.CompoundButton auto = menu.findViewById(R.id.sw_menu_auto);
        boolean wasAuto = MyApp.settings.isLevelAuto();
        auto.performClick();
        assertEquals(!wasAuto, MyApp.settings.isLevelAuto());
        View bar = menu.findViewById(R.id.seek_menu_level);
        touch(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.4F, bar.getHeight() / 2F, SystemClock.uptimeMillis());
        assertEquals(false, auto.isChecked());
        assertEquals(0.4F, viewer.getWindow().getAttributes().screenBrightness, 0.02F);
        // a finger drawn up the left edge brightens the screen once the swipe switch is on
        swipeUp(page(viewer), 10F);
        assertEquals(0.4F, viewer.getWindow().getAttributes().screenBrightness, 0.02F);
        android.widget.CompoundButton swipe = menu.findViewById(R.id.sw_menu_flag);
        assertEquals("Brightness by a swipe at the left edge", swipe.getText().toString());
        swipe.performClick();
        // closed, the menu leaves the keys and the touches to the viewer again
        menu.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        swipeUp(page(viewer), 10F);
        assertTrue(viewer.getWindow().getAttributes().screenBrightness > 0.45F);
        key(viewer, android.view.KeyEvent.KEYCODE_DPAD_DOWN, android.view.KeyEvent.META_CTRL_ON);
        assertEquals(120, shown(viewer, 120).getIntrinsicWidth());
    }

    @Test
    public void inTheReaderAppModeTheFileMenuTakesThePlainStyle() throws Exception {
        actMain main = PassLockTest.startApp();
        main.findViewById(R.id.view_toggle).performClick();
        actOption options = Robolectric.buildActivity(actOption.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        options.findViewById(R.id.option_row_app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the light theme (which the viewer's start keeps the reader mode in), then the reader mode
        for (int[] row : new int[][] {{R.id.zoom_label, 3}, {R.id.size_label, 2}}) {
            options.findViewById(row[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView()).performItemClick(row[1]);
        }
        File pic = new File(Files.createTempDirectory("pics").toFile(), "a.png");
        Files.write(pic.toPath(), png(100, 150));
        android.app.Dialog menu = fileMenu(open(pic));
        assertTrue(menu.isShowing());
        assertNotNull(menu.findViewById(R.id.menu_info_group).getBackground());
        menu.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A comic whose pages are plain colours, one page a colour. */
    private static File colours(File dir, int... colours) throws Exception {
        File cbz = new File(dir, "colours.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz))) {
            for (int i = 0; i < colours.length; i++) {
                zip.putNextEntry(new ZipEntry(String.format("%03d.png", i + 1)));
                zip.write(png(100 + 20 * i, 200, colours[i]));
            }
        }
        return cbz;
    }

    /** Picks the page turn at the list's position in the touch settings, which then name it. */
    private static void pickPageTurn(actViewImage viewer, int position, String name) {
        toolButton(viewer, "Touch settings").performClick();
        android.app.Dialog settings = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.btn_animation_type_mode).performClick();
        androidx.appcompat.app.AlertDialog styles = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        shadowOf(styles.getListView()).performItemClick(position);
        assertEquals(name, ((android.widget.TextView) settings.findViewById(R.id.btn_animation_type_mode)).getText().toString());
        settings.dismiss();
    }

    @Test
    public void thePageTurnChosenInTheTouchSettingsCurlsTheOldPageOverTheNext() throws Exception {
        actViewImage viewer = open(colours(Files.createTempDirectory("comics").toFile(), Color.RED, Color.BLUE));
        TEzViewImage view = page(viewer);
        shown(viewer, 100);
        pickPageTurn(viewer, 3, "Page curl");
        touch(view, view.getWidth() / 2F, view.getHeight() * 0.9F, SystemClock.uptimeMillis());
        // frame by frame, the screen shows the red page curling away over the blue one, then the blue page alone
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        boolean both = false, red = true, blue = false;
        for (int i = 0; i < 300 && (red || !blue); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            frame.eraseColor(Color.BLACK);
            view.draw(new android.graphics.Canvas(frame));
            frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            red = java.util.stream.IntStream.of(pixels).anyMatch(c -> c == Color.RED);
            blue = java.util.stream.IntStream.of(pixels).anyMatch(c -> c == Color.BLUE);
            both |= red && blue;
        }
        assertTrue(both);
        assertEquals(Color.BLUE, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
    }

    @Test
    public void theSlidePageTurnUncoversTheNextPageWhereItWillStand() throws Exception {
        // the next page: its left half blue, its right half green
        Bitmap halves = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.GREEN);
        android.graphics.Canvas left = new android.graphics.Canvas(halves);
        left.clipRect(0, 0, 50, 200);
        left.drawColor(Color.BLUE);
        ByteArrayOutputStream next = new ByteArrayOutputStream();
        halves.compress(Bitmap.CompressFormat.PNG, 100, next);
        File cbz = new File(Files.createTempDirectory("comics").toFile(), "halves.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz))) {
            zip.putNextEntry(new ZipEntry("001.png"));
            zip.write(png(100, 200, Color.RED));
            zip.putNextEntry(new ZipEntry("002.png"));
            zip.write(next.toByteArray());
        }
        actViewImage viewer = open(cbz);
        TEzViewImage view = page(viewer);
        shown(viewer, 100);
        pickPageTurn(viewer, 2, "Slide and fade");
        org.robolectric.shadows.ShadowChoreographer.setPaused(true); // a frame each 16 ms, as on a device
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        touch(view, view.getWidth() / 2F, view.getHeight() * 0.9F, SystemClock.uptimeMillis());
        // frame by frame, the strip of the next page that the old one uncovers shows that page's
        // part at that place, as it stands once the turn is over
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        int[] row = new int[frame.getWidth()];
        int firstGreen = row.length, lastBlue = -1;
        boolean turning = false, red = true;
        for (int i = 0; i < 300 && (!turning || red); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            frame.eraseColor(Color.BLACK);
            view.draw(new android.graphics.Canvas(frame));
            frame.getPixels(row, 0, row.length, 0, frame.getHeight() / 2, row.length, 1);
            red = java.util.stream.IntStream.of(row).anyMatch(c -> c == Color.RED);
            for (int x = 0; red && x < row.length; x++) {
                if (row[x] == Color.GREEN) firstGreen = Math.min(firstGreen, x);
                if (row[x] == Color.BLUE) lastBlue = Math.max(lastBlue, x);
            }
            turning |= red && (firstGreen < row.length || lastBlue >= 0);
        }
        assertTrue(turning);
        int middle = frame.getWidth() / 2;
        assertTrue("green at " + firstGreen, firstGreen >= middle - 2);
        assertTrue("blue at " + lastBlue, lastBlue <= middle + 2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        frame.eraseColor(Color.BLACK);
        view.draw(new android.graphics.Canvas(frame));
        assertEquals(Color.BLUE, frame.getPixel(middle - 5, frame.getHeight() / 2));
        assertEquals(Color.GREEN, frame.getPixel(middle + 5, frame.getHeight() / 2));
    }

    @Test
    public void thePagePreviewButtonListsThePageThumbnailsAndOneTappedIsShown() throws Exception {
        actViewImage viewer = open(colours(Files.createTempDirectory("comics").toFile(), Color.RED, Color.BLUE, Color.GREEN));
        shown(viewer, 100);
        viewer.findViewById(R.id.page_preview_button).performClick();
        androidx.recyclerview.widget.RecyclerView strip = viewer.findViewById(R.id.pageView);
        shown(viewer, d -> strip.getChildCount() > 2);
        View third = strip.getChildAt(2);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.page_list_panel).getVisibility());
        assertEquals("3", ((android.widget.TextView) third.findViewById(R.id.labelView)).getText().toString());
        // tapped while the thumbnails' workers may still be extracting the same pages, and as the
        // page view is laid out again at another size (the system bars hide)
        View decor = viewer.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight() + 48;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        third.performClick();
        android.widget.TextView index = viewer.findViewById(R.id.ddd_page);
        Drawable drawn = shown(viewer, d -> d != null && d.getIntrinsicWidth() == 140 && "3 / 3".contentEquals(index.getText()));
        assertEquals("3 / 3", index.getText().toString());
        Bitmap page = ((android.graphics.drawable.BitmapDrawable) drawn).getBitmap();
        assertEquals(Color.GREEN, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
        // the strip scrolls to the page and may bind its items again as their pages come in, which
        // can move the tapped item's view to another page: its thumbnail is the one labelled 3 now
        int centre = 0;
        for (int i = 0; i < 500 && centre != Color.GREEN; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < strip.getChildCount(); c++) {
                View item = strip.getChildAt(c);
                Drawable icon = ((android.widget.ImageView) item.findViewById(R.id.iconView)).getDrawable();
                if ("3".contentEquals(((android.widget.TextView) item.findViewById(R.id.labelView)).getText()) && icon instanceof android.graphics.drawable.BitmapDrawable) {
                    Bitmap thumbnail = ((android.graphics.drawable.BitmapDrawable) icon).getBitmap();
                    centre = thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
                }
            }
        }
        assertEquals(Color.GREEN, centre);
    }

    private static void key(actViewImage viewer, int code, int meta) {
        viewer.dispatchKeyEvent(new android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN, code, 0, meta));
        viewer.dispatchKeyEvent(new android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_UP, code, 0, meta));
    }

    @Test
    public void altAndShiftWithArrowsMoveTheZoomedPageAndStepLevelBAndShiftVTurnsTheDirection() throws Exception {
        actViewImage viewer = open(comic(Files.createTempDirectory("comics").toFile(), "keys.cbz", 100));
        TEzViewImage view = page(viewer);
        shown(viewer, 100);
        pinch(view, 100F, 250F);
        float[] before = new float[9], after = new float[9];
        view.getImageMatrix().getValues(before);
        key(viewer, android.view.KeyEvent.KEYCODE_DPAD_DOWN, android.view.KeyEvent.META_ALT_ON);
        view.getImageMatrix().getValues(after);
        // the page moves up by a tenth of the screen, to show more of its lower part
        assertEquals(before[android.graphics.Matrix.MTRANS_Y] - view.getHeight() / 10F, after[android.graphics.Matrix.MTRANS_Y], 1F);
        int level = MyApp.settings.getLevelB();
        key(viewer, android.view.KeyEvent.KEYCODE_DPAD_RIGHT, android.view.KeyEvent.META_SHIFT_ON);
        assertEquals(level + 5, MyApp.settings.getLevelB());
        app.reader.options.ViewDirection direction = MyApp.settings.getViewDirection();
        key(viewer, android.view.KeyEvent.KEYCODE_V, android.view.KeyEvent.META_SHIFT_ON);
        assertTrue(direction != MyApp.settings.getViewDirection());
        assertEquals(MyApp.settings.getViewDirection(), view.getOption().viewDirect);
    }

    private static String shownText(android.app.Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theLevelPanelShowsItsLevelsAndShiftWithArrowsStepsWhatItShows() throws Exception {
        actViewImage viewer = open(comic(Files.createTempDirectory("comics").toFile(), "levels.cbz", 100));
        shown(viewer, 100);
        viewer.findViewById(R.id.btn_view_option).performClick();
        android.app.Dialog options = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        options.findViewById(R.id.swVoltageShow).performClick();
        assertEquals(View.VISIBLE, options.findViewById(R.id.llTabVoltage).getVisibility());
        assertEquals("0", shownText(options, R.id.tvBValue));
        options.findViewById(R.id.btnIncB100).performClick();
        assertEquals("50", shownText(options, R.id.tvBValue));
        assertEquals("+50", shownText(options, R.id.btnIncB100));
        DialogJobsTest.back(options);
        key(viewer, android.view.KeyEvent.KEYCODE_DPAD_LEFT, android.view.KeyEvent.META_SHIFT_ON);
        viewer.findViewById(R.id.btn_view_option).performClick();
        options = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("45", shownText(options, R.id.tvBValue));
        DialogJobsTest.back(options);
    }

    @Test
    public void theAppInfoDialogOnTheWhiteBackgroundTurnsItsCardWhite() {
        android.app.Dialog info = PassLockTest.openMenuItem(PassLockTest.startApp(), R.id.menu_app_info);
        assertEquals(Color.WHITE, ((android.graphics.drawable.ColorDrawable) info.findViewById(R.id.oblong_card).getBackground()).getColor());
        info.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLastAndFirstPageKeysTheSeekBarAndThePageJumpDialogShowTheirPage() throws Exception {
        actViewImage viewer = open(comic(Files.createTempDirectory("comics").toFile(), "jumps.cbz", 100, 120, 140, 160));
        shown(viewer, 100);
        key(viewer, android.view.KeyEvent.KEYCODE_DPAD_DOWN, android.view.KeyEvent.META_CTRL_ON);
        assertEquals(160, shown(viewer, 160).getIntrinsicWidth());
        key(viewer, android.view.KeyEvent.KEYCODE_DPAD_UP, android.view.KeyEvent.META_CTRL_ON);
        assertEquals(100, shown(viewer, 100).getIntrinsicWidth());
        // the bar runs over the pages: a finger at two thirds of it picks the third page
        View bar = viewer.findViewById(R.id.seek_page);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3F;
        touch(bar, x, bar.getHeight() / 2F, SystemClock.uptimeMillis());
        assertEquals(140, shown(viewer, 140).getIntrinsicWidth());
        viewer.findViewById(R.id.page_label).performClick();
        androidx.appcompat.app.AlertDialog jump = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        viewIn(jump.getWindow().getDecorView(), android.widget.SeekBar.class).setProgress(1);
        jump.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(120, shown(viewer, 120).getIntrinsicWidth());
    }
}
