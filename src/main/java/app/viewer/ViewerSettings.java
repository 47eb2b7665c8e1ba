/*
 * Holds the viewer and file-list preferences as plain fields with their starting values, and has
 * no methods beyond the constructor, so other code reads and writes the fields directly. The six
 * public display flags and a few protected ones are set where they are declared; Java runs those
 * initializers before the constructor body, which assigns nearly every other field. Twelve fields,
 * gridSize through titleTimeUsed, are assigned nowhere here and keep Java's defaults of 0 and
 * false until other code sets them.
 */
package app.viewer;

import app.settings3.ConfirmMode;
import app.settings3.ViewMode;
import app.reader.options.FontSource;
import app.reader.options.KeyAction;

import app.settings3.BackKeyAction;
import app.settings3.CaseMode;
import app.settings3.CleanupPeriod;
import app.settings3.ClearScope;
import app.settings3.ColorIndex;
import app.settings3.ColorScheme;
import app.settings3.Corner;
import app.settings3.ExitMode;
import app.settings3.FileFinishAction;
import app.settings3.FileNext;
import app.settings3.FolderIconType;
import app.settings3.FolderScope;
import app.settings3.FontSize;
import app.settings3.HideMode;
import app.settings3.IconSize;
import app.settings3.ImageFitMode;
import app.settings3.NetworkDownMode;
import app.settings3.OverwritePolicy;
import app.settings3.PageTurnEffect;
import app.settings3.PercentStep;
import app.settings3.QuickPathMode;
import app.settings3.StartView;
import app.settings3.TabMenu;
import app.settings3.ThreadPriority;
import app.settings3.TriggerType;
import app.settings3.ViewSettings;

import app.catalog.SearchScope;
import app.catalog.SortField;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.recyclerview.FavFilter;
import com.alvario.easyview.recyclerview.LayoutMode;

import app.spen.IndexConverter;

public class ViewerSettings {
	/**
	 * Public, unlike the rest, so any class can toggle these without being a subclass or sharing
	 * the package.
	 */
	public boolean showHeader = true;
	public boolean showFooter = true;
	public boolean showPageNumber = true;
	public boolean showProgress = true;
	public boolean showToolbar = true;
	public boolean fullScreen = false;
	
	protected boolean keepScreenOn = false;
	protected app.settings3.LayoutMode rotationMode = app.settings3.LayoutMode.NONE;
	protected boolean autoRotate = false;
	protected SearchScope sortKey = SearchScope.FILENAME;
	protected boolean hideStatusBar = false;
	protected boolean hideNavBar = false;

	/**
	 * Final, so every constructor must assign it exactly once and it can never be replaced
	 * afterward; the object it refers to is not made immutable by this.
	 */
	protected final FontSize theme;
	protected ImageFitMode imageFit;
	protected FolderScope folderMode;
	protected ThreadPriority priority;
	protected TabMenu menuTab;
	protected String path;
	protected ConfirmMode confirmMode;
	protected FileNext fileAction;
	protected FileFinishAction keepPolicy;
	protected ExitMode closeAction;
	protected OverwritePolicy overwritePolicy;
	/**
	 * Also set to false again in the constructor, so the declared value and the constructor agree.
	 */
	protected boolean busy = false;
	protected boolean ready;

	protected NetworkDownMode selectionMode;
	protected CleanupPeriod zoomMode;
	protected CleanupPeriod dayTheme;
	protected ColorScheme layoutMode;
	protected FolderIconType viewIconType;
	protected CaseMode decorationMode;
	protected StartView openMode;
	protected QuickPathMode navigationMode;
	protected LayoutMode listOrientation;

	protected FavFilter gridOrientation;
	protected int scrollOffset;
	protected HideMode filterType;
	protected boolean useCache;
	protected boolean showThumbnail;
	protected boolean showFileName;
	protected boolean showFileSize;
	protected boolean showDate;
	protected boolean animateTransition;

	protected boolean showOverlay;
	protected boolean doubleTapZoom;
	protected ClearScope tapNavigation;
	protected ClearScope sortScope;
	protected SortField sortBy;
	protected FontSource sortField;
	protected boolean showBookmarks;
	protected boolean showHistory;
	protected boolean showSearch;
	protected boolean showMenu;
	protected boolean showNavButtons;
	protected boolean hideCursor;
	protected boolean invertColors;
	protected boolean grayscale;
	protected boolean autoCrop;
	protected int columnCount;
	protected IconSize thumbnailSize;
	protected PageTurnEffect effectMode;
	protected boolean loopPlayback;
	protected boolean confirmDelete;
	protected boolean lockOrientation;
	protected TriggerType inputMode;
	protected boolean reverseDirection;
	protected Corner overlayCorner;
	protected int autoSpeed;
	protected PercentStep autoInterval;
	protected ColorIndex barPosition;
	protected ViewSettings sizeMode;
	protected ViewMode screenMode;

	protected boolean showClock;
	protected boolean showBattery;
	protected int idleCount;
	/**
	 * Both timestamps start at 0 in the constructor, which marks them as not yet recorded instead
	 * of holding a real time.
	 */
	protected long lastOpenedTime;
	protected long lastSavedTime;
	protected boolean autoSave;
	protected boolean keepOpen;
	protected int lastPageIndex;
	protected int lastFileIndex;
	
	protected boolean showPreview;
	protected boolean showIcons;
	protected boolean showHidden;
	protected boolean enableGestures;

	protected IndexConverter primaryAction;
	protected IndexConverter secondaryAction;
	protected IndexConverter nextAction;
	protected IndexConverter prevAction;
	
	protected boolean vibrateOnTap;

	protected KeyAction leftKeyAction;
	protected KeyAction rightKeyAction;
	protected KeyAction centerKeyAction;
	protected KeyAction volumeUpAction;
	protected KeyAction volumeDownAction;
	protected KeyAction backKeyAction;
	
	protected boolean showWhenLocked;
	protected boolean autoPlay;
	protected boolean wrapAround;
	protected boolean dimScreen;
	protected boolean keepAwake;
	protected boolean shareAllowed;
	protected boolean printAllowed;
	protected BackKeyAction promptMode;
	
	protected boolean firstRun;
	protected CleanupPeriod cacheTime;
	/**
	 * These twelve fields, from gridSize to the end of the list, get no value in the constructor
	 * and keep Java's defaults: 0 for the int and long fields and false for the booleans.
	 */
	protected ClearScope fileListTileMode;
	protected int gridSize;
	protected int infoType;
	protected long keepScreenCheckTime;
	protected boolean keepScreenShowLocked;
	protected boolean fullScreenMainNormal;
	protected boolean openCheckChanged;
	protected boolean popupMode;
	protected boolean fileListDateRead;
	protected boolean fileListFilePath;
	protected boolean titleOverlay;
	protected boolean titlePosAbove;
	protected boolean titleTimeUsed;

	/**
	 * Runs after the field initializers, so values set at declaration, such as the public flags
	 * and keepScreenOn, are already in place when this body starts.
	 */
	public ViewerSettings() {
		// reads the application instance; the value itself is not used
		AppController app = MyApp.appRoot;
		theme = StyleConstants.Max;
		imageFit = ImageFitMode.FIT_CENTER;
		folderMode = FolderScope.SUBFOLDER;
		priority = ThreadPriority.HIGH;
		menuTab = TabMenu.MENU_TAB_FILE;
		// Starts empty rather than null, so string methods can be called on it before any path is
		// stored.
		path = "";
		confirmMode = ConfirmMode.CONFIRM;
		fileAction = FileNext.OPEN_FILE;
		keepPolicy = FileFinishAction.KEEP;
		closeAction = ExitMode.CLOSE;
		overwritePolicy = OverwritePolicy.OVERWRITE;
		busy = false;
		// A new instance starts ready and not busy.
		ready = true;

		selectionMode = NetworkDownMode.NONE;
		zoomMode = CleanupPeriod.AUTO;
		dayTheme = CleanupPeriod.DAY_3;
		layoutMode = ColorScheme.AUTO;

		viewIconType = FolderIconType.ICON;
		decorationMode = CaseMode.NONE;
		openMode = StartView.OPEN;
		navigationMode = QuickPathMode.DIRECT;
		listOrientation = LayoutMode.VERT;
		gridOrientation = FavFilter.HORZ;
		scrollOffset = 0;
		filterType = HideMode.ALL;
		useCache = true;
		showThumbnail = true;
		showFileName = true;
		showFileSize = true;
		showDate = true;
		animateTransition = true;
		showOverlay = true;

		doubleTapZoom = true;
		tapNavigation = ClearScope.NONE;
		sortScope = ClearScope.ALL;
		sortBy = SortField.NAME;
		sortField = FontSource.NAME;
		showBookmarks = true;
		showHistory = true;
		showSearch = true;
		showMenu = true;
		showNavButtons = true;
		hideCursor = false;
		invertColors = false;
		grayscale = false;
		autoCrop = false;
		// One column and small thumbnails are the starting file-list layout.
		columnCount = 1;
		thumbnailSize = IconSize.SMALL;
		effectMode = PageTurnEffect.NONE;
		loopPlayback = false;
		
		confirmDelete = true;
		lockOrientation = false;
		inputMode = TriggerType.TOUCH;
		reverseDirection = false;
		overlayCorner = Corner.TOP_RIGHT;
		autoSpeed = 60;
		autoInterval = PercentStep.PER_60;
		barPosition = ColorIndex.BOTTOM;
		sizeMode = ViewSettings.AUTO;
		screenMode = ViewMode.FULL;
		showClock = false;
		showBattery = false;
		idleCount = 0;
		lastOpenedTime = 0;
		lastSavedTime = 0;
		autoSave = false;
		keepOpen = false;
		// Both indices start at -1, a value that no Java array or list index can take, so code
		// must check for it before using either one as an index.
		lastPageIndex = -1;
		lastFileIndex = -1;	
	
		showPreview = true;
		showIcons = true;
		showHidden = false;
		enableGestures = true;

		// A chained assignment that gives primaryAction PAGE_MOVE first and then copies it to
		// secondaryAction, so both refer to the same enum constant.
		secondaryAction = primaryAction = IndexConverter.PAGE_MOVE;
		nextAction = IndexConverter.PAGE_NEXT;
		prevAction = IndexConverter.PAGE_PREV;
		vibrateOnTap = false;

		// The left, volume-up and back keys share this local default, so changing it changes all
		// three, while the right, center and volume-down keys have their own values.
		KeyAction defaultKey = KeyAction.NONE;
		leftKeyAction = defaultKey;
		rightKeyAction = KeyAction.VIEW_OPTION;
		centerKeyAction = KeyAction.TTS_PLAY_PAUSE;
		volumeUpAction = defaultKey;
		volumeDownAction = KeyAction.PAGE_NEXT;
		backKeyAction = defaultKey;
		showWhenLocked = false;
		autoPlay = true;
		wrapAround = true;
		dimScreen = false;
		// keepAwake starts true while dimScreen starts false.
		keepAwake = true;
		shareAllowed = false;
		printAllowed = false;
		promptMode = BackKeyAction.PREV_PATH_CLOSE_CONFIRM;
		// Set true here, so every freshly built instance reports a first run until other code
		// clears the flag.
		this.firstRun = true;
		// Settings with no own default here take the fallback that their enum gives for a missing value.
		cacheTime = CleanupPeriod.fromString("");
		fileListTileMode = ClearScope.fromString("");
	}
}
