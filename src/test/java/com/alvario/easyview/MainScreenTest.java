package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.viewpager2.widget.ViewPager2;

import app.catalog.BookEntry;
import app.filelist.FileListPage;
import app.filelist.TabPagerAdapter;
import app.settings3.MenuCommand;
import app.settings3.TabMenu;

import com.alvario.easyview.recyclerview.LayoutMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** The main screen's jobs, driven as a user would: taps on rows and tabs, keys, the path bar, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    public static actMain start() throws Exception {
        // A new process: no folder or storage root of an earlier test's storage is remembered.
        app.remote.StoragePaths.fallbackPath = "";
        java.lang.reflect.Field filesDir = app.remote.StoragePaths.class.getDeclaredField("filesDirPath");
        filesDir.setAccessible(true);
        filesDir.set(null, "");
        app.remote.StoragePaths.initialize(org.robolectric.RuntimeEnvironment.getApplication(), true);
        // A phone starts in touch mode (a dialog that closes on a focus change stays open).
        new android.app.Instrumentation().setInTouchMode(true);
        actMain main = Robolectric.buildActivity(actMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The user's storage: Books/ with a text, a PNG, a comic zip, a PDF and a subfolder. */
    private static File books() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File books = new File(Environment.getExternalStorageDirectory(), "Books");
        new File(books, "sub").mkdirs();
        Files.write(new File(books, "a.txt").toPath(), "hello text".getBytes());
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(new File(books, "p.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(books, "c.zip")))) {
            zip.putNextEntry(new ZipEntry("1.png"));
            zip.write(Files.readAllBytes(new File(books, "p.png").toPath()));
        }
        Files.write(new File(books, "d.pdf").toPath(), "%PDF-1.4\n".getBytes());
        return books;
    }

    /** Lets the background loads finish and the screen take its size. */
    private static View settle(actMain main) throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        return laidOut(main.getWindow().getDecorView());
    }

    /** The window's views, measured and laid out at a phone's size. */
    private static View laidOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    /** The shown view with the text, or null. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown view under root with the text, waited for while a list loads; null when none comes. */
    private static View find(actMain main, View root, String text) throws InterruptedException {
        View found = null;
        for (int i = 0; i < 30 && found == null; i++) {
            settle(main);
            found = find(laidOut(root), text);
        }
        return found;
    }

    public static View find(actMain main, String text) throws InterruptedException {
        return find(main, main.getWindow().getDecorView(), text);
    }

    /** Taps the row (or control) that shows the text. */
    public static void tap(actMain main, String text) throws InterruptedException {
        View view = find(main, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle(main);
    }

    /** Taps the info area of a row (its date and size): the row's menu opens; picks the command. */
    private static void rowMenu(actMain main, String name, MenuCommand command) throws InterruptedException {
        View row = find(main, name);
        while (row.findViewById(R.id.leftArea1) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.leftArea1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(command.getValue()));
        settle(main);
    }

    /** Types the text (if any) into the shown dialog's field and presses its button. */
    private static void answer(actMain main, int field, String text, int button) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(field)).setText(text);
        }
        dialog.getButton(button).performClick();
        settle(main);
    }

    /** The launcher's menu, as the Menu key opens it. */
    private static Menu pressMenu(actMain main) {
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        return shadowOf(main).getOptionsMenu();
    }

    /** The names of the file list's rows, top to bottom. */
    private static java.util.List<String> rows(actMain main) throws InterruptedException {
        ViewGroup list = settle(main).findViewById(R.id.recycler_view);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    /** Checks the file list's rows, top to bottom, waited for while the list loads. */
    private static void assertRows(actMain main, String... names) throws InterruptedException {
        java.util.List<String> shown = rows(main);
        for (int i = 0; i < 30 && !shown.equals(Arrays.asList(names)); i++) {
            shown = rows(main);
        }
        assertEquals(Arrays.asList(names), shown);
    }

    /** The shown header button with the id that takes taps. */
    private static View header(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id && view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = header(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static FileListPage fileTab(actMain main) {
        ViewPager2 pager = main.findViewById(R.id.main_pager);
        return ((TabPagerAdapter) pager.getAdapter()).getTab(0);
    }

    @Test
    public void browsingGoesIntoFoldersAndUpByBackAndThePathBar() throws Exception {
        books();
        actMain main = start();
        tap(main, "Books");
        tap(main, "sub");
        assertNotNull(find(main, "#Storage/Books/sub"));
        assertNull(find(settle(main), "a.txt"));
        // Back goes up to Books.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(find(main, "a.txt"));
        // The path bar's first segment goes to the storage's root.
        tap(main, "#Storage");
        assertNotNull(find(main, "Books"));
        assertNull(find(settle(main), "a.txt"));
        assertFalse(main.isFinishing());
        // With quick paths set to the folders inside a segment, its long press lists them; one is picked.
        MyApp.settings.setQuickPathMode(app.settings3.QuickPathMode.SUB_FOLDER_LIST);
        new File(Environment.getExternalStorageDirectory(), "Comics").mkdirs();
        View segment = find(settle(main), "#Storage");
        while (!segment.isLongClickable()) {
            segment = (View) segment.getParent();
        }
        segment.performLongClick();
        settle(main);
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        android.view.MenuItem folder = null;
        for (int i = 0; i < popup.getMenu().size(); i++) {
            folder = popup.getMenu().getItem(i).getTitle().toString().endsWith("Books") ? popup.getMenu().getItem(i) : folder;
        }
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(folder);
        assertNotNull(find(main, "a.txt"));
    }

    @Test
    public void aFolderListedBeforeTheWaitDelayShowsItsWaitMessageOnce() throws Exception {
        books();
        actMain main = start();
        assertNotNull(find(main, "Books"));
        org.robolectric.shadows.ShadowToast.reset();
        // opening the folder shows the wait message; its list is in at once, so the one asked for
        // half a second after the load began is dropped
        tap(main, "Books");
        assertNotNull(find(main, "a.txt"));
        assertEquals(1, org.robolectric.shadows.ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.msg_please_wait), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAFileOpensItInTheViewerForItsType() throws Exception {
        File books = books();
        actMain main = start();
        tap(main, "Books");
        String[][] cases = {{"a.txt", "actViewText"}, {"p.png", "actViewImage"}, {"c.zip", "actViewImage"}, {"d.pdf", "actViewImage"}};
        for (String[] c : cases) {
            tap(main, c[0]);
            Intent viewer = shadowOf(main).getNextStartedActivity();
            assertEquals(c[0], "com.alvario.easyview." + c[1], viewer.getComponent().getClassName());
            assertEquals(new File(books, c[0]).getPath(), viewer.getStringExtra("file"));
        }
    }

    @Test
    public void aRowsMenuRenamesDeletesAndAddsToFavourites() throws Exception {
        File books = books();
        actMain main = start();
        tap(main, "Books");
        // Rename: an empty name is refused, a new one taken.
        rowMenu(main, "a.txt", MenuCommand.MENU_ID_FILE_RENAME);
        answer(main, R.id.edit_text, "", DialogInterface.BUTTON_POSITIVE);
        rowMenu(main, "a.txt", MenuCommand.MENU_ID_FILE_RENAME);
        answer(main, R.id.edit_text, "story", DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(books, "story.txt").exists());
        assertFalse(new File(books, "a.txt").exists());
        // Delete: cancelled once, then confirmed.
        rowMenu(main, "p.png", MenuCommand.MENU_ID_FILE_DEL);
        // The row's menu and the confirmation name what they do: the tab and the action.
        assertEquals("Add to the favourites", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(MenuCommand.MENU_ID_FAVOR_ADD.getValue()).getTitle().toString());
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(confirm, "[Files] \u21d2 Delete"));
        assertNotNull(find(confirm, "[p.png]\n\nDelete these files?"));
        answer(main, 0, null, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(books, "p.png").exists());
        rowMenu(main, "p.png", MenuCommand.MENU_ID_FILE_DEL);
        answer(main, 0, null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(books, "p.png").exists());
        // A favourite in the category the user names.
        rowMenu(main, "story.txt", MenuCommand.MENU_ID_FAVOR_ADD);
        answer(main, R.id.folder_name_text, "Novels", DialogInterface.BUTTON_POSITIVE);
        BookEntry favourite = (BookEntry) MyApp.app.getFavorites().getItems().get(0);
        assertEquals(new File(books, "story.txt").getPath(), favourite.getFirstSegment());
        assertEquals("Novels", favourite.getNote());
    }

    @Test
    public void theSelectionBarsMoreMenuMakesANewFolder() throws Exception {
        File books = books();
        actMain main = start();
        tap(main, "Books");
        tap(main, "Select");
        for (String name : new String[]{"", "Comics"}) {
            settle(main).findViewById(R.id.float_button).performClick();
            PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
            assertEquals("New folder", more.getMenu().getItem(1).getTitle().toString());
            shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().getItem(1));
            answer(main, R.id.name_input_text, name, DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("[Comics, a.txt, c.zip, d.pdf, p.png, sub]", new java.util.TreeSet<>(Arrays.asList(books.list())).toString());
        assertNotNull(find(main, "Comics"));
    }

    @Test
    public void checkedRowsAreCopiedAndMovedToAPickedFolder() throws Exception {
        File books = books();
        new File(books, "Saved").mkdirs();
        actMain main = start();
        tap(main, "Books");
        String[][] jobs = {{"a.txt", "copy_button"}, {"p.png", "monitor_button"}};
        for (String[] job : jobs) {
            // each job ends the selection mode: Select starts it again
            tap(main, "Select");
            View row = find(main, job[0]);
            while (row.findViewById(R.id.checkbox) == null) {
                row = (View) row.getParent();
            }
            row.findViewById(R.id.checkbox).performClick();
            settle(main).findViewById(main.getResources().getIdentifier(job[1], "id", main.getPackageName())).performClick();
            settle(main);
            // The folder picker lists both folders (or opens in the one picked last): a tap goes
            // into "sub", Select takes it.
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            View window = picker.getWindow().getDecorView();
            for (int i = 0; i < 30 && find(laidOut(window), "sub") == null && find(window, "#Storage/Books/sub") == null; i++) {
                settle(main);
            }
            View sub = find(window, "sub");
            while (sub != null && !sub.hasOnClickListeners()) {
                sub = (View) sub.getParent();
            }
            if (sub != null) {
                sub.performClick();
            }
            assertNotNull(find(main, window, "#Storage/Books/sub"));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the job's end reloads the list, which shows the row unchecked (or, moved, no more)
            for (int i = 0; i < 30 && row.isAttachedToWindow() && ((android.widget.Checkable) row.findViewById(R.id.checkbox)).isChecked(); i++) {
                settle(main);
            }
        }
        assertEquals("[a.txt, p.png]", new java.util.TreeSet<>(Arrays.asList(new File(books, "sub").list())).toString());
        assertTrue(new File(books, "a.txt").exists());
        assertFalse(new File(books, "p.png").exists());
        // out of the selection mode, a folder tap opens the folder
        tap(main, "sub");
        assertRows(main, "a.txt", "p.png");
    }

    @Test
    public void listOptionsSwitchToGridAndTheFilterHidesAndShowsHiddenFiles() throws Exception {
        File books = books();
        Files.write(new File(books, ".secret.txt").toPath(), "x".getBytes());
        actMain main = start();
        tap(main, "Books");
        // The list options: their values read as words, the grid icon switches the file tab.
        tap(main, "Display options");
        View options = laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNull(find(options, "Langauge 1"));
        assertNotNull(find(options, "Go to the folder"));
        options.findViewById(R.id.txv_grid).performClick();
        options.findViewById(R.id.close_button).performClick();
        settle(main);
        assertEquals(LayoutMode.GRID, fileTab(main).getAdapter().getLayoutType());
        // The filter: hidden files go, then come back.
        for (String button : new String[]{"_reader_settings_ok", "_reader_settings_cancel"}) {
            tap(main, "Filter");
            ShadowDialog.getLatestDialog().findViewById(main.getResources().getIdentifier(button, "id", main.getPackageName())).performClick();
            // waited for while the list reloads with the filter
            View secret = find(settle(main), ".secret.txt");
            for (int i = 0; i < 30 && (secret == null) != button.endsWith("ok"); i++) {
                secret = find(settle(main), ".secret.txt");
            }
            assertEquals(button.endsWith("ok"), secret == null);
        }
    }

    @Test
    public void theThemePickerShowsTheThemesJustPicked() throws Exception {
        books();
        actMain main = start();
        tap(main, "Books");
        tap(main, "Display options");
        ShadowDialog.getLatestDialog().findViewById(R.id.row_vert_txt_value3).performClick();
        settle(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        settle(main);
        android.app.Dialog themes = ShadowDialog.getLatestDialog();
        // Both start on Light; each row shows the pick at once.
        for (int row : new int[]{R.id.labelKeyTheme, R.id.labelKeyTheme2}) {
            themes.findViewById(row).performClick();
            settle(main);
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
            settle(main);
            assertEquals("Black", ((TextView) themes.findViewById(row)).getText().toString());
        }
    }

    @Test
    public void theFiltersSortFieldAndDirectionOrderTheList() throws Exception {
        books();
        actMain main = start();
        tap(main, "Books");
        assertRows(main, "sub", "a.txt", "c.zip", "d.pdf", "p.png");
        // By size, largest first: the folder stays on top.
        tap(main, "Filter");
        View options = laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        find(options, "Size").performClick();
        find(options, "Reverse order").performClick();
        find(options, "OK").performClick();
        assertRows(main, "sub", "c.zip", "p.png", "a.txt", "d.pdf");
        // The dialog opens on the field and direction in use; without Reverse, smallest first.
        tap(main, "Filter");
        options = laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(((android.widget.CompoundButton) find(options, "Size")).isChecked());
        find(options, "Reverse order").performClick();
        find(options, "OK").performClick();
        assertRows(main, "sub", "d.pdf", "a.txt", "p.png", "c.zip");
    }

    @Test
    public void aRowsAddAShortcutPinsOneThatOpensTheFile() throws Exception {
        books();
        actMain main = start();
        tap(main, "Books");
        rowMenu(main, "a.txt", MenuCommand.MENU_ID_SHORTCUT_ADD);
        assertEquals("Add a shortcut", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(MenuCommand.MENU_ID_SHORTCUT_ADD.getValue()).getTitle().toString());
        android.content.pm.ShortcutInfo pinned = main.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("a.txt", pinned.getShortLabel().toString());
        // The launcher's tap on it: the text opens in its viewer.
        actMain launched = Robolectric.buildActivity(actMain.class, pinned.getIntent()).setup().get();
        settle(launched);
        Intent viewer = shadowOf(launched).getNextStartedActivity();
        assertEquals(actViewText.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("file").endsWith("Books/a.txt"));
    }

    @Test
    public void theFiltersCheckBoxesReopenAsTheyWereSaved() throws Exception {
        books();
        actMain main = start();
        tap(main, "Books");
        String[] boxes = {"Hide books not read yet", "Scroll to the open file", "Include subfolders"};
        for (boolean checked : new boolean[]{true, false}) {
            tap(main, "Filter");
            View options = laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            for (String box : boxes) {
                assertEquals(box, !checked, ((android.widget.CompoundButton) find(options, box)).isChecked());
                find(options, box).performClick();
            }
            find(options, "OK").performClick();
            settle(main);
        }
    }

    @Test
    public void theFileTypesUntickedInTheFilterLeaveTheList() throws Exception {
        books();
        actMain main = start();
        tap(main, "Books");
        tap(main, "Filter");
        View options = laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        find(options, "File types").performClick();
        View types = laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        find(types, "Archives").performClick();
        find(types, "OK").performClick();
        find(options, "OK").performClick();
        assertRows(main, "sub", "a.txt", "d.pdf", "p.png");
    }

    @Test
    public void theFindTabSearchesByNameAndOpensAResult() throws Exception {
        File books = books();
        actMain main = start();
        tap(main, "Books");
        tap(main, "Find");
        actMainFind find = Robolectric.buildActivity(actMainFind.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View screen = laidOut(find.getWindow().getDecorView());
        ((EditText) ((ViewGroup) screen.findViewById(R.id.header_text)).getChildAt(0)).setText("a.t");
        screen.findViewById(R.id.apply_theme_view4).performClick();
        for (int i = 0; i < 10 && find(laidOut(screen), "a.txt") == null; i++) {
            settle(main);
        }
        // The footer names the search's scope and sums up what it found.
        assertNotNull(find(laidOut(screen), "This folder"));
        assertNotNull(find(laidOut(screen), "1 items (1 files) / 10 B"));
        View result = find(laidOut(screen), "a.txt");
        while (!result.hasOnClickListeners()) {
            result = (View) result.getParent();
        }
        result.performClick();
        settle(main);
        Intent viewer = shadowOf(find).getNextStartedActivity();
        assertEquals(actViewText.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(books, "a.txt").getPath(), BookEntry.parse(viewer.getStringExtra("file")).getFirstSegment());
    }

    @Test
    public void theFavouritesTabListsACategoryFromItsDrawerOpensAndRemovesAFavourite() throws Exception {
        File books = books();
        actMain main = start();
        tap(main, "Books");
        rowMenu(main, "a.txt", MenuCommand.MENU_ID_FAVOR_ADD);
        answer(main, R.id.folder_name_text, "Novels", DialogInterface.BUTTON_POSITIVE);
        tap(main, "Favourites");
        ViewPager2 pager = main.findViewById(R.id.main_pager);
        assertEquals(TabMenu.MENU_TAB_FAVOR.getValue(), pager.getCurrentItem());
        FileListPage favourites = ((TabPagerAdapter) pager.getAdapter()).getTab(pager.getCurrentItem());
        // The page opens on all favourites, whatever their category.
        assertNotNull(find(main, "a.txt"));
        // The title under the list opens the category drawer; a category lists its favourites.
        favourites.getStatusText().performClick();
        tap(main, "Novels (1)");
        assertNotNull(find(main, "a.txt"));
        tap(main, "a.txt");
        assertEquals(new File(books, "a.txt").getPath(), shadowOf(main).getNextStartedActivity().getStringExtra("file"));
        rowMenu(main, "a.txt", MenuCommand.MENU_ID_FAVOR_DEL);
        assertTrue(MyApp.app.getFavorites().getItems().isEmpty());
    }

    @Test
    public void removingOneFavouriteKeepsTheOthers() throws Exception {
        books();
        actMain main = start();
        tap(main, "Books");
        // one book in the history, as many as the favourites removed below
        tap(main, "p.png");
        Robolectric.buildActivity(actViewImage.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop();
        for (String name : new String[]{"a.txt", "d.pdf"}) {
            rowMenu(main, name, MenuCommand.MENU_ID_FAVOR_ADD);
            answer(main, R.id.folder_name_text, "Novels", DialogInterface.BUTTON_POSITIVE);
        }
        tap(main, "Favourites");
        tap(main, "Select");
        View row = find(main, "a.txt");
        while (row.findViewById(R.id.checkbox) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.checkbox).performClick();
        settle(main).findViewById(R.id.delete_button2).performClick();
        answer(main, 0, null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, MyApp.app.getFavorites().getItems().size());
        assertRows(main, "d.pdf");
    }

    @Test
    public void theFavouritesFileButtonListsTheFilesAndTheFolderButtonNone() throws Exception {
        books();
        actMain main = start();
        tap(main, "Books");
        rowMenu(main, "a.txt", MenuCommand.MENU_ID_FAVOR_ADD);
        answer(main, R.id.folder_name_text, "Novels", DialogInterface.BUTTON_POSITIVE);
        tap(main, "Favourites");
        header(settle(main), R.id.btnfile).performClick();
        assertRows(main, "a.txt");
        header(settle(main), R.id.btnfolder).performClick();
        assertRows(main);
    }

    @Test
    public void theHistoryTabListsWhatAViewerOpenedAndReopensIt() throws Exception {
        File books = books();
        actMain main = start();
        tap(main, "Books");
        tap(main, "p.png");
        // The viewer records what it opened; the user comes back to the main screen.
        Robolectric.buildActivity(actViewImage.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop();
        tap(main, "History");
        tap(main, "p.png");
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(actViewImage.class.getName(), again.getComponent().getClassName());
        assertEquals(new File(books, "p.png").getPath(), BookEntry.parse(again.getStringExtra("file")).getFirstSegment());
    }

    @Test
    public void theBookmarksTabListsAViewersBookmarkAndOpensItsBook() throws Exception {
        File books = books();
        actMain main = start();
        tap(main, "Books");
        tap(main, "a.txt");
        org.robolectric.android.controller.ActivityController<actViewText> text = Robolectric.buildActivity(actViewText.class, shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The viewer's menu (a tap in the page's middle) adds a bookmark with its own button.
        View page = text.get().findViewById(R.id.textView);
        long t = android.os.SystemClock.uptimeMillis();
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, page.getWidth() / 2f, page.getHeight() / 2f, 0));
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, page.getWidth() / 2f, page.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text.get().findViewById(R.id.menu_bookmark_add).performClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        text.pause().stop();
        assertTrue(app.viewer.TabRefreshState.needsReload(TabMenu.MENU_TAB_BOOKMARK));
        // The launcher's bookmarks tab, marked for a reload, lists it under its line; a tap opens the book there.
        tap(main, "Bookmarks");
        assertRows(main, "hello text");
        // The bar's button opens each book's group: the book, then each of its bookmarks once.
        header(settle(main), R.id.btnOption).performClick();
        assertRows(main, "a.txt", "hello text");
        tap(main, "hello text");
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(actViewText.class.getName(), again.getComponent().getClassName());
        assertEquals(new File(books, "a.txt").getPath(), BookEntry.parse(again.getStringExtra("file")).getFirstSegment());
    }

    @Test
    public void anOpenRequestPostedToTheMainHandlerOpensTheViewer() throws Exception {
        actMain main = start();
        actMain.postMessage(main, app.settings3.AppMessage.WM_FILE_OPEN_REQ, "/sdcard/a.epub");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(actViewText.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aViewerClosedWithItsSyncDueLeavesTheUploadToABackgroundJob() throws Exception {
        actMain main = start();
        actMain.postMessage(main, app.settings3.AppMessage.WM_SYNC_UPLOAD_AFTER_CLOSE, "/sdcard/a.epub");
        shadowOf(Looper.getMainLooper()).idle();
        android.app.job.JobScheduler jobs = main.getSystemService(android.app.job.JobScheduler.class);
        assertEquals("/sdcard/a.epub", jobs.getAllPendingJobs().get(0).getExtras().getString("file"));
    }

    @Test
    public void aFailedSyncPasswordClosesTheMainScreen() throws Exception {
        actMain main = start();
        new PasswordErrorHandler(main).onFailure("x");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertTrue(main.isFinishing());
    }

    @Test
    public void eachLauncherMenuItemOpensItsScreen() throws Exception {
        actMain main = start();
        Menu menu = pressMenu(main);
        assertEquals(22, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            MenuCommand command = MenuCommand.fromValue(menu.getItem(i).getItemId());
            // The clouds start their own sign-in and the network search a scan: no dialog at once.
            if (command.name().matches("MENU_ID_DEVICE_(ADD_(GDRIVE|DROPBOX|ONEDRIVE)|FIND_NETWORK)")) {
                continue;
            }
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            assertTrue(menu.performIdentifierAction(menu.getItem(i).getItemId(), 0));
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog shown = ShadowDialog.getLatestDialog();
            assertTrue(menu.getItem(i).getTitle().toString(), shown != before && shown.isShowing());
            DialogJobsTest.back(shown);
        }
    }

    @Test
    public void findNetworkServersTellsWhenNoneIsFound() throws Exception {
        actMain main = start();
        Menu menu = pressMenu(main);
        int item = 0;
        while (!menu.getItem(item).getTitle().toString().equals("Find network servers")) {
            item++;
        }
        // The host gives the active network no address, so the scan ends at once in its error notice.
        assertTrue(menu.performIdentifierAction(menu.getItem(item).getItemId(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher's own list loads show their toasts too: the scan's is one of those shown.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("No network server was found."));
    }

    @Test
    public void findNetworkServersListsTheFoundServersAndOpensThePickedOneInTheSmbForm() throws Exception {
        actMain main = start();
        // The device is at 127.0.0.9/24; SMB servers answer on port 445 at .7 and .8, and at the device's own address.
        android.net.ConnectivityManager cm = main.getSystemService(android.net.ConnectivityManager.class);
        android.net.LinkProperties link = new android.net.LinkProperties();
        link.addLinkAddress(new android.net.LinkAddress("127.0.0.9/24"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        java.util.List<java.net.ServerSocket> servers = new java.util.ArrayList<>();
        try {
            for (String host : new String[]{"127.0.0.7", "127.0.0.8", "127.0.0.9"}) {
                servers.add(new java.net.ServerSocket(445, 50, java.net.InetAddress.getByName(host)));
            }
            Menu menu = pressMenu(main);
            int item = MenuCommand.MENU_ID_DEVICE_FIND_NETWORK.getValue();
            assertEquals("Find network servers", menu.findItem(item).getTitle().toString());
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            assertTrue(menu.performIdentifierAction(item, 0));
            RemoteJobsTest.await(() -> ShadowDialog.getLatestDialog() != before);
            android.widget.ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            java.util.List<String> shown = new java.util.ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) {
                shown.add(list.getItemAtPosition(i).toString());
            }
            assertEquals(Arrays.asList("127.0.0.7", "127.0.0.8"), shown);
            // The picked server opens in the SMB form with SMB's default port.
            shadowOf(list).performItemClick(1);
            shadowOf(Looper.getMainLooper()).idle();
            android.app.Dialog form = ShadowDialog.getLatestDialog();
            assertEquals("Network name", ((TextView) form.findViewById(R.id.lblHost)).getText().toString());
            assertEquals("127.0.0.8", ((TextView) form.findViewById(R.id.txtHost)).getText().toString());
            assertEquals("0", ((TextView) form.findViewById(R.id.txtPort)).getText().toString());
        } finally {
            for (java.net.ServerSocket server : servers) {
                server.close();
            }
        }
    }

    @Test
    public void backAtTheStorageRootClosesTheApp() throws Exception {
        books();
        actMain main = start();
        tap(main, "Books");
        for (boolean closed : new boolean[]{false, true}) {
            main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            main.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertNotNull(find(main, "Books"));
            assertEquals(closed, main.isFinishing());
        }
        // closed, the app starts again from the launcher
        new android.app.Instrumentation().callActivityOnDestroy(main);
        assertNotNull(find(start(), "Books"));
    }

    @Test
    public void aFolderFavouriteIsPickedFromTheHeaderButtonAndItsFolderListed() throws Exception {
        File books = books();
        Files.write(new File(books, "sub/inner.txt").toPath(), "x".getBytes());
        actMain main = start();
        tap(main, "Books");
        rowMenu(main, "sub", MenuCommand.MENU_ID_FAVOR_ADD_FOLDER);
        answer(main, R.id.folder_name_text, "Shelf", DialogInterface.BUTTON_POSITIVE);
        tap(main, "#Storage");
        // The header's button beside the path lists the folder favourites; a pick lists its folder.
        View button = header(settle(main), R.id.primary_action);
        button.performClick();
        android.widget.ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int sub = 0;
        while (!choices.getAdapter().getItem(sub).toString().equals("sub")) {
            sub++;
        }
        choices.performItemClick(choices.getChildAt(sub), sub, 0);
        assertNotNull(find(main, "inner.txt"));
    }

    @Test
    public void appInfoAndAboutShowTheirText() throws Exception {
        actMain main = start();
        assertTrue(pressMenu(main).performIdentifierAction(R.id.menu_app_info, 0));
        View info = laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("Reader", ((TextView) info.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("Version " + main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName,
                ((TextView) info.findViewById(R.id.tv_version)).getText().toString());
        info.findViewById(R.id.btn_close_dialog).performClick(); // its close icon
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pressMenu(main).performIdentifierAction(R.id.menu_about, 0));
        View about = laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(((TextView) find(about, main.getString(R.string.app_about_message))).getText().toString().startsWith("A reader for text books"));
        assertEquals("Reader", ((TextView) about.findViewById(R.id.tv_app_name)).getText().toString());
        about.findViewById(R.id.btn_close_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Display options, how archives open: the start-mode row's choice with the label. */
    private static void openArchivesAs(actMain main, String label) throws InterruptedException {
        tap(main, "Display options");
        View options = laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        options.findViewById(R.id.st_37).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(label)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
        options.findViewById(R.id.close_button).performClick();
        settle(main);
    }

    @Test
    public void anArchiveOpenedAsAFolderOffersItsFoldersAndOpensTheTappedOne() throws Exception {
        File books = books();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(books, "f.zip")))) {
            for (String name : new String[]{"one/1.png", "two/2.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(books, "p.png").toPath()));
            }
        }
        actMain main = start();
        tap(main, "Books");
        openArchivesAs(main, "Open as a folder");
        tap(main, "f.zip");
        // the folder picker lists the archive's folders; a tap on one opens the viewer at its first picture
        RemoteJobsTest.await(() -> find(laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView()), "two") != null);
        View picker = laidOut(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotNull(find(picker, "Choose a folder"));
        assertNotNull(find(picker, "one"));
        View two = find(picker, "two");
        while (!two.hasOnClickListeners()) {
            two = (View) two.getParent();
        }
        two.performClick();
        Intent[] started = {null};
        RemoteJobsTest.await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(actViewImage.class.getName(), started[0].getComponent().getClassName());
        BookEntry picked = BookEntry.parse(started[0].getStringExtra("file"));
        assertEquals(new File(books, "f.zip").getPath(), picked.getFirstSegment());
        assertEquals("two/2.png", picked.getSegment(1));
        actViewImage viewer = Robolectric.buildActivity(actViewImage.class, started[0]).setup().get();
        android.widget.ImageView page = viewer.findViewById(R.id.image_view);
        RemoteJobsTest.await(() -> find(laidOut(viewer.getWindow().getDecorView()), "2 / 2") != null && page.getDrawable() != null, 200);
        assertNotNull(find(laidOut(viewer.getWindow().getDecorView()), "2 / 2"));
        assertEquals(4, page.getDrawable().getIntrinsicWidth());
        openArchivesAs(main, "Open the first file");
    }
}
