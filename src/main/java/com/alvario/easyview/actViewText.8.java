package com.alvario.easyview;

import app.reader.options.PageAction;
import app.reader.options.ViewMode;
import app.reader.options.ImageFile;
import app.reader.options.ImageStyle;

import app.settings.SettingsPanel;
import app.settings.BackgroundSettingsPanel;
import app.settings.TextViewSettingsPage;
import app.settings.FileListPageView;
import app.settings.ToggleSettingsPanel;

import app.catalog.BookEntry;
import app.catalog.FileType;
import android.graphics.Color;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.dialog.ButtonPanel;
import com.alvario.easyview.ezview.MenuBuilder;
import com.alvario.easyview.ezview.PageAdapter;
import java.util.List;
import app.remote.IntentLauncher;
import app.remote.ViewUtils;
import app.remote.IntHolder;
import app.remote.StoragePaths;
import app.viewer.NavHistory;
import app.viewer.MediaSessionHelper;
import app.viewer.FeatureAccessChecker;
import app.viewer.AdManager;
import app.viewer.BookmarkManager;
import app.viewer.OneShotFlags;
import app.viewer.FileOps;
import app.settings3.ColorMode;
import app.settings3.AppMessage;
import sync.SyncState;
import epub.EpubConfig;
import loaders.FontLoader;
import loaders.FileLoader;
import style.TextStyle;

public class actViewText extends AppCompatActivity {

	public static int instanceCount;
	private final ViewMode viewType = ViewMode.TEXT;
	private final ColorMode textKind = ColorMode.TEXT;
	private final boolean rotationLocked;
	private final boolean readOnly;
	private final List<View> items;
	private final AdManager pageStore;
	private final IntentLauncher gestureListenerLeft;
	private final IntentLauncher gestureListenerRight;
	private final TtsController ttsController;
	private final int columnCount;
	private final boolean fullScreen;
	private final int fontSize;
	private final PageAdapter ezView;
	private final NavHistory appSettings;
	private final int currentPage;
	private final SyncState syncState;
	private final OneShotFlags audioFocus;
	private final BookmarkManager bookmarkManager;
	private boolean isPaused;
	private boolean isFinishing;
	private int fontIndex;
	private BackgroundSettingsPanel.ColorListener dialogHolder;
	private ToggleSettingsPanel.Listener textSettingsListener;
	private SettingsPanel.Listener epubSettingsListener;
	private FileListPageView bannerView;
	private boolean furiganaEnabled;
	private String lastFile;
	private MediaSessionHelper.MediaKeyHandler keyHandler;
	private ButtonPanel dialogHost;
	private final PowerManager.WakeLock screenWakeLock;
	private boolean keepScreenOn;

	private BackgroundSettingsPanel.ColorListener getBackgroundListener() {
	if (dialogHolder == null) { dialogHolder = new BackgroundSettingsPanel.ColorListener() {
	@Override public AppCompatActivity getActivity() { return actViewText.this; }

	@Override public void onCheckedChanged(boolean isChanged) {
		try { actViewText.beginUpdate(actViewText.this); actViewText.applyColors(actViewText.this, MyApp.prefs.getTextColor(), MyApp.prefs.getBackColor(), isChanged); }
		catch (Exception ex) {}
		finally { actViewText.endUpdate(actViewText.this); } }
	@Override public void onReset() {
		try {
			actViewText.beginUpdate(actViewText.this);
			actViewText.textViewOf(actViewText.this).setBackImageFile("");
			actViewText.textViewOf(actViewText.this).setBackImageRes(0);
			actViewText.textViewOf(actViewText.this).refreshBackground();
			View view = actViewText.this.findViewById(R.id.back_scroll_area);
			if (view != null) { view.setBackground(null); view.setBackgroundColor(Color.parseColor(actViewText.textViewOf(actViewText.this).getBackColor())); } }
		catch (Exception ex) {}
		finally { actViewText.endUpdate(actViewText.this); } }
	@Override public void onColorsChanged(String s1, String s2, boolean b1) {
		try { actViewText.beginUpdate(actViewText.this); actViewText.applyColors(actViewText.this, s1, s2, true); }
		catch (Exception ex) {}
		finally { actViewText.endUpdate(actViewText.this); } }
	@Override public void onStyleChanged(ImageStyle n) {
		try { actViewText.beginUpdate(actViewText.this); actViewText.textViewOf(actViewText.this).setBackImageMode(n); }
		catch (Exception ex) {}
		finally { actViewText.endUpdate(actViewText.this); } }
	@Override public void onImageChanged(ImageFile n) {
		try { actViewText.beginUpdate(actViewText.this); actViewText.textViewOf(actViewText.this).setBackImageAlpha(n.getValue()); }
		catch (Exception ex) {}
		finally { actViewText.endUpdate(actViewText.this); } }
	@Override public void onPatternChanged(boolean isChanged) {
		try { actViewText.beginUpdate(actViewText.this); actViewText.textViewOf(actViewText.this).setBackImageBW(isChanged); actViewText.textViewOf(actViewText.this).refreshBackground(); }
		catch (Exception ex) {}
		finally { actViewText.endUpdate(actViewText.this); } }
	@Override public void onImagePathChanged(String s1) {
		try {
			actViewText.beginUpdate(actViewText.this);
			actViewText.textViewOf(actViewText.this).lockDraw();
			actViewText.textViewOf(actViewText.this).setBackImageAlpha(MyApp.prefs.getBackImageAlpha().getValue());
			actViewText.textViewOf(actViewText.this).setBackImageBW(MyApp.prefs.isBackImageBW());
			actViewText.textViewOf(actViewText.this).setBackImageRes(MyApp.prefs.getBackImageRes());
			actViewText.textViewOf(actViewText.this).setBackImageFile(s1);
			actViewText.textViewOf(actViewText.this).refreshBackground();
			actViewText.applyBackground(actViewText.this); }
		catch (Exception ex) {}
		finally { actViewText.textViewOf(actViewText.this).unlockDraw(); actViewText.endUpdate(actViewText.this); } }
	@Override public void onPresetSelected(int pos) {
		try {
			actViewText.beginUpdate(actViewText.this);
			actViewText.textViewOf(actViewText.this).lockDraw();
			actViewText.textViewOf(actViewText.this).setBackImageAlpha(MyApp.prefs.getBackImageAlpha().getValue());
			actViewText.textViewOf(actViewText.this).setBackImageBW(MyApp.prefs.isBackImageBW());
			actViewText.textViewOf(actViewText.this).setBackImageRes(pos);
			actViewText.textViewOf(actViewText.this).setBackImageFile("");
			actViewText.textViewOf(actViewText.this).refreshBackground();
			actViewText.applyBackground(actViewText.this); }
		catch (Exception ex) {}
		finally { actViewText.textViewOf(actViewText.this).unlockDraw(); actViewText.endUpdate(actViewText.this); } } }; } return dialogHolder; }

	private boolean isMenuOpen() { return ViewUtils.isVisible(getMenuLayout()); }

	// タッチ操作に割り当てられた動作を実行する
	private boolean handleTouchAction(MotionEvent event, PageAction action, boolean isLongTouch) {
		try {
			// Cleared on every touch before any action runs, so a value left by an earlier action
			// never carries into this one.
			IntHolder.set(0);
			// Without a text view no action runs and the touch is reported as unhandled, which
			// lets the caller treat it as a plain touch.
			if (getTextView() != null) {
				// Cleared before the NONE check, so even a touch mapped to no action resets these
				// flags.
				audioFocus.clear();
				if (action == PageAction.NONE) { return false; }
				switch (action) {
					case PAGE_PREV: movePage(false, true); break;
					case PAGE_NEXT: movePage(true, true); break;
					case VIEW_OPTION: sendCommandParam(AppMessage.WM_TOUCH_VIEW_OPTION, 0); break;
					case OPTION: sendCommand(AppMessage.WM_TOUCH_OPTION); break;
					case TTS_PLAY_PAUSE: sendCommand(AppMessage.WM_TOUCH_TTS_PLAY_PAUSE); break;
					case TTS_PLAY_STOP: sendCommand(AppMessage.WM_TOUCH_TTS_PLAY_STOP); break;
					case TTS_GOTO_POS: sendCommand(AppMessage.WM_TOUCH_TTS_GOTO_POS); break;
					case TTS_PLAY_CUR: sendCommand(AppMessage.WM_TOUCH_TTS_PLAY_CUR); break;
					case FILE_DELETE: sendCommand(AppMessage.WM_TOUCH_FILE_DELETE); break;
					case APP_EXIT: sendCommand(AppMessage.WM_TOUCH_APP_EXIT); break;
					case GOTO_HOMESCREEN: sendCommand(AppMessage.WM_TOUCH_GOTO_HOMESCREEN); break;
					case FILE_PREV: getTextView().moveFile(false); break;
					case FILE_NEXT: getTextView().moveFile(true); break;
					case FOLDER_PREV: moveFolder(false); break;
					case FOLDER_NEXT: moveFolder(true); break;
					case FIND: onMenu_TextFind(null); break;
					case AUTO_SCROLL: sendCommand(AppMessage.WM_TOUCH_AUTO_SCROLL); break;
					case TOC_LIST: onFileListClick(getTextView()); break;
					case FOLDER_LIST: onFolderListClick(getTextView()); break;
					case TITLE_LIST: onTitleListClick(getTextView()); break;
					case BOOKMARK: onBookmark_ListClick(getTextView()); break;
					case HISTORY: onHistory_ListClick(getTextView()); break;
					case VIEW_CLOSE: closeViewer(); break;
					case BOOKMARK_ADD: addBookmark(MyApp.prefs.isBookmarkAddDirect()); break;
					case BOOKMARK_ADD_DIRECT: addBookmark(true); break;
					// The sync actions return at once instead of breaking, so they skip nothing
					// after the switch; both paths still report the touch as handled.
					case SYNC_DOWNLOAD: syncDownload(); return true;
					case SYNC_UPLOAD: syncUpload(); return true;
					case TOUCH_REVERSE: toggleTouchReverse(getTextView()); break;
					case CHANGE_VIEW_DIRECT: sendCommand(AppMessage.CODE_CHANGE_VIEW_DIRECT); break;
					case COPY_PAGE: sendCommand(AppMessage.WM_TOUCH_COPY_PAGE); break;
					case COPY_PAGE_WORDWRAP: sendCommand(AppMessage.WM_TOUCH_COPY_PAGE_WORDWRAP); break;
					case AUTO_CROP_ON_OFF: sendCommand(AppMessage.CODE_AUTO_CROP_ON_OFF); break;
					case CHANGE_THEME_LIGHT: sendCommand(AppMessage.CODE_CHANGE_THEME_LIGHT); break;
					case CHANGE_THEME_DARK: sendCommand(AppMessage.CODE_CHANGE_THEME_DARK); break;
					case CHANGE_THEME_ON_OFF: sendCommand(AppMessage.CODE_CHANGE_THEME_ON_OFF); break;
					// Action values with no case here still count as handled, because the code
					// falls through to return true.
					default: break; }
				return true; }
			return false;
		} catch (Exception ex) { return false; } }

	private void updateMenuState() {
		boolean syncAvailable = canSync();
		// Key access is granted only while speech is actually playing or sync is possible;
		// otherwise it is always turned off.
		if ((ttsController.isReady() && ttsController.isPlaying()) || syncAvailable) {
			// Key access stays off while a button panel is open, even when speech or sync would
			// allow it.
			setKeyAccess(dialogHost == null);
			setSyncEnabled(canSync());
			setTtsEnabled(ttsController.isReady() && ttsController.isPlaying());
		} else {
			setKeyAccess(false); } }

	static int accessPageMax(actViewText text) { return text.getPageMax(); }

	static void accessUpdateTitle(actViewText text) { text.updateTitle(); }

	// ファイル位置を反映したファイル名を返す
	private String getCurrentFileName() {
		if (getTextView() == null) { return ""; }
		String fileName = getTextView().getFileName();
		try {
			BookEntry entry = BookEntry.parse(fileName);
			if (entry == null) { return fileName; }
			// An index of zero or less leaves the name untouched, so a name that needs no position
			// is not rewritten.
			int index = getTextView().getFileIndex(-1);
			if (index > 0) {
				entry.setFileIndex(index);
				fileName = entry.toString();
				// The name with the index written into it is stored back on the text view, so
				// later calls see it already applied.
				getTextView().setFileName(fileName); }
		} catch (Exception ex) {}
		return fileName; }

	private void updateLayout() { applyLayout(); }

	private ToggleSettingsPanel.Listener getTextSettingsListener() {
	if (textSettingsListener == null) { textSettingsListener = new ToggleSettingsPanel.Listener() {
	@Override public AppCompatActivity getActivity() { return actViewText.this; }

	@Override public void onStyleSelected(TextStyle textStyle) {
		try {
			actViewText.this.onNoActionClick(null);
			if (!FeatureAccessChecker.check(actViewText.this)) { return; }
			if (actViewText.textViewOf(actViewText.this) != null && actViewText.textViewOf(actViewText.this).applyTextStyle(textStyle)) {
				actViewText.textViewOf(actViewText.this).relayout();
				actViewText.textViewOf(actViewText.this).saveTextStyle();
				actViewText.refreshPage(actViewText.this); }
		} catch (Exception ex) {} }
	@Override public void onBoldChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onItalicChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onUnderlineChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onShadowChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onOutlineChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onIndentChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onJustifyChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onHyphenChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onRubyChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onSpacingChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onMarginChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onLineBreakChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onPunctuationChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onVerticalChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onBlankLineChanged(boolean isChanged) { try { actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} } }; } return textSettingsListener; }

	private boolean isMenuVisible() { boolean visible = false; try { LinearLayout ls = getMenuLayout(); if (ls == null) { return false; } visible = ViewUtils.isVisible(ls); } catch (Exception ex) {} return visible; }

	private void reloadCurrentFile() {
		try {
			String fileName = getCurrentFileName();
			// An empty name means there is no text view, so there is nothing to reload.
			if (fileName.isEmpty()) { return; }
			BookEntry entry = BookEntry.parse(fileName);
			if (entry == null) { return; }
			// The current state is saved and the history written before the file is opened again,
			// so the reopen starts from the saved position.
			MyApp.prefs.saveFileState(getBaseContext(), fileName, true, false, false);
			// Keeps only the last path segment, for example the inner entry of an archive path.
			lastFile = entry.getSegment(entry.getLastIndex());
			MyApp.prefs.setLastFile(this, fileName);
			MyApp.prefs.getHistory().save();
			MyApp.prefs.openFile(this, fileName, true, false, false, true);
		} catch (Exception ex) {} }

	static boolean accessScrollPage(actViewText text, boolean forward, int amount, boolean smooth) { return text.scrollPage(forward, amount, smooth); }

	static void accessUpdateStatus(actViewText text) { text.updateStatus(); }

	private int getPage() { return (getTextView() == null ? 0 : getTextView().getInfo_Page()); }

	// パネルをスタックの先頭へ移して表示する
	private void showPanel(View view, boolean hideOthers) {
		try {
			// The keyboard is hidden even when the panel is null, because this step comes before
			// the null check.
			try { ViewUtils.hideKeyboard(getCurrentFocus()); } catch (Exception ex) {}
			if (view == null) { return; }
			try {
				if (hideOthers) { hideMenus(false, false); }
				// Any earlier copy of the panel is removed first, so the stack never holds the
				// same view twice and the panel ends up only at the front.
				for (int i = items.size() - 1; i >= 0; i--) {
					if (items.get(i) == view) { items.remove(i); break; } }
				try {
					if (getTextView() != null) {
						// Skip mode is turned off for this view and on for the bottom menu; other
						// panels leave it as it is.
						if (view == findViewById(2131297290)) { getTextView().setSkip(false); }
						else if (view == getMenuLayout()) { getTextView().setSkip(true); } }
					// Index 0 is the top of the stack, so the panel shown last is the first one a
					// later close will find.
					if (items.isEmpty()) { items.add(view); } else { items.add(0, view); }
				} catch (Exception ex) {}
				ViewUtils.show(view);
			} catch (Exception ex) {}
		} finally {
			// Runs even on failure or a null panel, so listeners always see the current empty or
			// non-empty state of the stack.
			onPanelsChanged(items.isEmpty()); } }

	private SettingsPanel.Listener getEpubSettingsListener() {
	if (epubSettingsListener == null) { epubSettingsListener = new SettingsPanel.Listener() {
	@Override public AppCompatActivity getActivity() { return actViewText.this; }

	@Override public void onFontChanged() {
		// The dialog is closed before the fonts reload, so it does not stay open over pages being
		// rebuilt.
		actViewText.this.closeOptionDialog();
		try {
			EpubConfig.fontPath = MyApp.prefs.getEpubFontPath();
			// Loads the font folder twice with the flag true and then false; both sets must be
			// loaded before the pages are rebuilt.
			FontLoader.load(actViewText.this.getApplicationContext(), FileOps.getInstance().getFontFolder(), true);
			FontLoader.load(actViewText.this.getApplicationContext(), FileOps.getInstance().getFontFolder(), false);
			actViewText.textViewOf(actViewText.this).reloadPages();
		} catch (Exception ex) {}
		// Outside the try block, so the content is reloaded even if font loading failed.
		actViewText.reloadContent(actViewText.this); }
	@Override public void onFontColorChanged() {
		// Drawing is locked around the colour change so the view does not redraw partway through;
		// an exception here would leave it locked.
		try { actViewText.textViewOf(actViewText.this).lockDraw(); actViewText.textViewOf(actViewText.this).setEpubFontColor(MyApp.prefs.getEpubFontColor()); actViewText.textViewOf(actViewText.this).unlockDraw(); } catch (Exception ex) {} }
	@Override public void onFontStyleChanged() {
		// Layout is locked while the style is set, so the text is laid out only once for the
		// change.
		try { actViewText.textViewOf(actViewText.this).lockLayout(); actViewText.textViewOf(actViewText.this).setEpubFontStyle(MyApp.prefs.getEpubFontStyle()); actViewText.textViewOf(actViewText.this).unlockLayout(); } catch (Exception ex) {} }
	@Override public void onCustomStyleChanged() {
		try {
			// The file is marked changed before the settings page applies the custom style.
			FileOps.getInstance().setChanged(true);
			actViewText.textViewOf(actViewText.this).lockLayout();
			actViewText text = actViewText.this;
			TextViewSettingsPage.apply(text, actViewText.textSettingsOf(text));
			actViewText.textViewOf(actViewText.this).unlockLayout();
		} catch (Exception ex) {} }
	@Override public void onImagePageCutChanged() {
		try {
			actViewText.textViewOf(actViewText.this).setEpubImagePageCut(MyApp.prefs.getEpubImagePageCut());
			// The page cache is cleared before reloading, so pages cut the old way are not reused.
			actViewText.pageCacheOf(actViewText.this).clear();
			actViewText.textViewOf(actViewText.this).reloadPages();
			actViewText.textViewOf(actViewText.this).reloadImages();
			actViewText.reloadContent(actViewText.this);
		} catch (Exception ex) {} }
	@Override public void onLayoutChanged() {
		try { actViewText.textViewOf(actViewText.this).clearPageCache(); actViewText.textViewOf(actViewText.this).relayout(); actViewText.refreshPage(actViewText.this); } catch (Exception ex) {} }
	@Override public void onImageShowTypeChanged() {
		try {
			actViewText.textViewOf(actViewText.this).clearPageCache();
			actViewText.textViewOf(actViewText.this).setImageShowType(MyApp.prefs.getImageShowType());
			actViewText.textViewOf(actViewText.this).reloadPages();
			actViewText.textViewOf(actViewText.this).reloadImages();
			actViewText.reloadContent(actViewText.this);
		} catch (Exception ex) {} }
	@Override public void onImageSizeChanged() {
		try {
			actViewText.textViewOf(actViewText.this).setEpubImageSize(MyApp.prefs.getEpubImageSize());
			actViewText.textViewOf(actViewText.this).reloadPages();
			actViewText.textViewOf(actViewText.this).reloadImages();
			actViewText.reloadContent(actViewText.this);
		} catch (Exception ex) {} }
	@Override public void onStretchChanged() {
		try {
			// The cache is cleared first so relayout and the later reloads build every page with
			// the new stretch.
			actViewText.textViewOf(actViewText.this).clearPageCache();
			actViewText.textViewOf(actViewText.this).setStretch(MyApp.prefs.getStretch());
			actViewText.textViewOf(actViewText.this).relayout();
			actViewText.refreshPage(actViewText.this);
			actViewText.textViewOf(actViewText.this).reloadPages();
			actViewText.textViewOf(actViewText.this).reloadImages();
			actViewText.reloadContent(actViewText.this);
		} catch (Exception ex) {} }
	@Override public void onReloadRequested() {
		try { actViewText.textViewOf(actViewText.this).reload(); } catch (Exception ex) {} }
	@Override public void onTextAlignChanged() {
		try { actViewText.textViewOf(actViewText.this).setEpubTextAlign(MyApp.prefs.getEpubTextAlign()); } catch (Exception ex) {} }
	@Override public void onEncodingChanged() {
		try {
			// Closes the option dialog before the file is reopened in the new encoding.
			actViewText.this.closeOptionDialog();
			String filePath = actViewText.filePathOf(actViewText.this);
			try {
				FileOps.getInstance().setChanged(true);
				// The encoding is stored and the settings saved before reopening, so the reopen
				// reads the file with the new encoding.
				FileOps.getInstance().setEncoding(MyApp.prefs.getTextEncoding());
				MyApp.prefs.saveSettings(actViewText.this.getBaseContext());
			} catch (Exception ex) {}
			try {
				BookEntry entry = BookEntry.parse(filePath);
				if (entry != null) {
					// Only the first path segment, the outermost file, is resolved to a full path
					// and reopened.
					String fullPath = StoragePaths.getFullPath(actViewText.this, entry.getFirstSegment());
					FileLoader.open(actViewText.this, null, fullPath); }
			} catch (Exception ex) {}
			// Reloads the content even when saving settings or reopening failed, because each step
			// has its own catch.
			actViewText.reloadContent(actViewText.this);
		} catch (Exception ex) {} } }; } return epubSettingsListener; }

	// ZIPの中のZIPを開いているか否か
	private boolean isNestedZip() {
		boolean nested = false;
		try {
			BookEntry de = BookEntry.parse(getCurrentFileName()); if (de == null) { return false; }
			FileType orgExt = FileType.typeOfViewable(de.getPath(true));
			if (!FileType.isZipName(de.getFirstSegment())) { return false; }
			// A path whose own viewable type is zip is not reported as nested.
			if (orgExt != FileType.ZIP) {
				List<String> ar = de.getFilteredSegments(true, true);
				if (ar.size() >= 2 && FileType.typeOfViewable(ar.get(ar.size() - 2)) == FileType.ZIP) { nested = true; } }
		} catch (Exception ex) {}
		return nested; }

	private void disableSkip() {
		if (getTextView() == null) { return; }
		// The current skip setting is saved here before skip is turned off.
		furiganaEnabled = getTextView().getSkip();
		getTextView().setSkip(false); }

	private void showMenu(boolean IsDraw) {

		try {

		// Items and bookmark buttons are refreshed before the menu is built, so it shows the
		// current state.
		refreshItems();
		updateBookmarkButtons();

		ViewUtils.show(getBottomLayout());

		LinearLayout ll = getMenuLayout();
		if (ll != null) {

			// Key access follows whether the menu is being shown or hidden.
			setKeyAccess(IsDraw);
			MenuBuilder.build(this, ll);

			// 下部メニュー　を表示
			if (IsDraw) {

				// The page-number field opens page input when tapped; it is looked up each time
				// the menu is shown.
				View tv = (TextView) findViewById(R.id.input_page);
				if (tv != null) {
					tv.setOnClickListener(v -> onPageInputClick(v)); }

				refreshContent();
				onLayoutDone();
				ViewUtils.show(ll);

				// Applies the speech rate for the current page while the menu is open; a failure
				// here does not stop the menu from showing.
				try { if (getTextView() != null) { applyTtsRate(getPage()); } } catch (Exception ex) {}

			} else {

				// 下部メニュー　を閉じる
				ViewUtils.hide(ll);
				onMenuHidden();
			}

			// The theme is applied both when the menu opens and when it closes, so the sub-area
			// matches the current colours either way.
			MyApp.prefs.applyTheme(this, ll.findViewById(R.id.text_sub), true);
			updateNavigation();
		}

		} catch (Exception ex) {} }

	static boolean accessMovePage(actViewText text, boolean forward, boolean smooth) { return text.movePage(forward, smooth); }

	static void accessUpdateToolbar(actViewText text) { text.updateToolbar(); }

	private int getPageMax() { return (getTextView() == null ? 0 : getTextView().getInfo_PageMax()); }

	private void navigateTo(String s) {
		// The page navigator must be attached before the entry is pushed onto the navigation
		// history.
		attachPageNavigator();
		appSettings.push(this, s); }
}
