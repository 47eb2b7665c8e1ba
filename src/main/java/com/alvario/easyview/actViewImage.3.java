package com.alvario.easyview;

import loader.BitmapLoader;
import app.spen.IndexConverter;
import app.spen.ReadingListener;

import app.catalog.FileType;
import app.reader.options.ActionListener;
import app.reader.options.PageAction;
import app.reader.options.TapType;
import app.reader.options.TouchMode;
import app.reader.options.ViewMode;
import app.remote.ColorUtils;
import app.remote.IntHolder;
import app.remote.IntentLauncher;
import app.remote.ScrollInputHelper;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings.FileListPageView;
import app.settings.ReaderMenuPanel;
import app.settings.ScaleSettingsPanel;
import app.settings.ViewStyles;
import app.settings3.AppMessage;
import app.settings3.ColorMode;
import types.ExitAction;
import app.tts.TtsManager;
import app.viewer.AdManager;
import app.viewer.FileOps;
import app.viewer.NavHistory;
import app.viewer.ThemeHelper;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.ButtonPanel;
import com.alvario.easyview.dialog.FileMenuDialog;
import com.alvario.easyview.dialog.MenuCallbacks;
import com.alvario.easyview.ezview.LayoutHelper;
import com.alvario.easyview.ezview.ReaderView;
import com.alvario.easyview.recyclerview.WebtoonViewController;
import java.util.List;

public class actViewImage extends AppCompatActivity {
	private LinearLayout toolbar;
	protected final ScrollInputHelper touchHelper = new ScrollInputHelper(this);
	protected final PointF downPoint = new PointF(0.0F, 0.0F);
	protected final PointF lastPoint = new PointF(-1.0F, -1.0F);
	private final boolean autoFit;
	private final int viewMode;
	private final ViewMode settings;
	private final ColorMode colorMode;
	private final boolean autoRotate;
	private final boolean isReadOnly;
	private final List pageList;
	private final AdManager menuController;
	private final IntentLauncher intentLauncher;
	private final NavHistory navHistory;
	protected int currentPosition;
	protected volatile boolean autoScrollPaused;
	protected volatile int idleSeconds;
	ReaderMenuPanel dialogHelper;
	private final PowerManager.WakeLock wakeLock;
	private ViewGroup contentLayout;
	private boolean webtoonMode;
	private WebtoonViewController webtoonAdapter;
	private Handler handler;
	private long lastTouchTime;
	private ExitAction displayState;
	private String bookPath;
	private boolean isDialogShown;
	private ActionListener dialogHelper2;
	private BitmapLoader bitmapLoader;
	private ReadingListener fileHolder;
	private ScaleSettingsPanel.ScaleListener cropController;
	private FileListPageView effectManager;
	private ButtonPanel dialog;
	private final TtsController ttsController;

	private void showQuickMenu() {
		try{
			this.dismissDialogs();

			// Reuses an existing panel. Only a dismissed panel (reference cleared) is rebuilt.
			if( this.dialog == null ) {
				dialog = new ButtonPanel(this, getCurrentFileName(), new MenuCallbacks.Adapter() {

					@Override
					public void onAutoScrollClick(View view) {
						super.onAutoScrollClick(view);
						actViewImage.this.btnQuickMenu_AutoScrollClick(view);
					}

					@Override
					public void onAutoScrollOptionClick(View view) {
						super.onAutoScrollOptionClick(view);
						actViewImage.this.btnQuickMenu_AutoScroll_OptionClick(view);
					}

					// Clearing the reference makes the next showQuickMenu build a fresh panel.
					@Override
					public void onDismiss() {
						super.onDismiss();
						actViewImage.setDialog(actViewImage.this, null);
						actViewImage.setQuickMenuClosed(actViewImage.this, true);
					}

					@Override
					public void onOptionClick(View view) {
						super.onOptionClick(view);
						actViewImage.this.btnOptionClick(view);
					}

					// Syncs the panel buttons with the actual auto-scroll and speech state each
					// time it is shown. The panel object can be reused while state changes.
					@Override
					public void onShow() {
						super.onShow();
						actViewImage.setQuickMenuClosed(actViewImage.this, false);
						// 버튼 상태 복원
						actViewImage.setAutoScrollMenuState(actViewImage.this, actViewImage.this.isAutoScrolling());
						actViewImage.setTtsMenuState(actViewImage.this,
								actViewImage.getTtsController(actViewImage.this).isReading()
								&& actViewImage.getTtsController(actViewImage.this).isSpeakingNow());
					}

					@Override
					public void onTtsClick(View view) {
						super.onTtsClick(view);
						actViewImage.this.btnQuickMenu_TTSClick(view);
					}

					@Override
					public void onTtsOptionClick(View view) {
						super.onTtsOptionClick(view);
						actViewImage.this.btnQuickMenu_TTS_OptionClick(view);
					}

					@Override
					public void onTtsPlayPauseClick(View view) {
						super.onTtsPlayPauseClick(view);
						// 음성낭독이 준비되지 않았다면 새로 시작하고, 아니면 일시정지한다
						try{
							if( !actViewImage.getTtsController(actViewImage.this).isReady() ) {
								TtsManager.setSpeakDelay(MyApp.app.getTtsSpeakDelay());
								TtsManager.setVolume(MyApp.app.getTtsVolume());
								actViewImage.initRootHandlerFor(actViewImage.this);
								if( actViewImage.this.isAutoScrolling() ) {
									actViewImage.getPageViewFor(actViewImage.this).pauseAutoScroll();
								}
								actViewImage.refreshTtsStateFor(actViewImage.this);
								actViewImage.getTtsController(actViewImage.this).start(actViewImage.this.getBaseContext(), MyApp.app.isTtsAutoRead());
								return;
							}
						}catch(Exception e){}
						actViewImage.this.btnQuickMenu_TTS_PauseClick(view);
					}

					@Override
					public void onMoreClick(View view) {
						actViewImage.addViewIfMissingFor(actViewImage.this, view);
					}
				});
			}

			dialog.show();

		}catch(Exception e){
		}
	}

	static void closeViewFor(actViewImage g) {
		g.closeView();
	}

	static void showQuickMenuFor(actViewImage g) {
		g.showQuickMenu();
	}

	/**
	 * Handles a single-pointer tap. A mouse-button mapping from the webtoon controller wins over
	 * the touch-zone settings. Returns false when the event is not a page tap, so the caller can
	 * process it another way. An exception inside the zone logic still returns true and consumes
	 * the event.
	 */
	private boolean handleTouchZone(MotionEvent event) {
		
		try{
			IntHolder.setValue(0);
			// Multi-touch gestures such as pinch are never treated as taps.
			if( event.getPointerCount() != 1 ) return false;

			//최상위 레이어에 있는 마우스 입력부터 먼저 처리한다
			try{
				// Read the field into a local once so the null check and the later use see the
				// same controller.
				WebtoonViewController adapter = webtoonAdapter;
				if( adapter != null ) {
					PageAction option = ReaderView.resolveKeyAction(adapter.toolType, adapter.mouseButton);
					// Any mapped mouse action consumes the event, including ones the switch
					// ignores.
					if( option != PageAction.NONE) {
						switch( option ) {
							case PAGE_PREV:
								refreshView(false);
								break;
							case PAGE_NEXT:
								refreshView(true);
								break;
							case VIEW_OPTION:
								sendMessage(AppMessage.WM_TOUCH_VIEW_OPTION_AUTO);
								break;
							case AUTO_SCROLL:
								sendMessage(AppMessage.WM_TOUCH_AUTO_SCROLL);
								break;
							case VIEW_CLOSE:
								sendMessage(AppMessage.WM_VIEW_CLOSE);
								break;
							default:
								break;
						}
						
						return true;
					}
				}
			}catch(Exception e){}
		
			
			TouchMode touchMode = MyApp.app.getTouchMode();
			
			// 우-좌 이미지 보기 모드에서는 터치 영역의 방향도 바꾸어준다
			if( isRightToLeft() ) {
				if( touchMode == TouchMode.TOP_BOTTOM) 				touchMode = TouchMode.TOP_BOTTOM_REVERSE;
				else if( touchMode == TouchMode.TOP_BOTTOM_REVERSE) 	touchMode = TouchMode.TOP_BOTTOM;
				else if( touchMode == TouchMode.LEFT_RIGHT) 		touchMode = TouchMode.LEFT_RIGHT_REVERSE;
				else if( touchMode == TouchMode.LEFT_RIGHT_REVERSE) 	touchMode = TouchMode.LEFT_RIGHT;
			}
		

			if( touchMode == TouchMode.TOP_BOTTOM ) {
				// A move at or beyond the touch threshold counts as a drag, not a tap, so paging
				// is skipped.
				if( touchHelper.getDistance() >= ScrollInputHelper.touchAngle ) return false;
				if ( isTouchInTopArea( event ) ) {
					refreshView( false );
				} else if ( isTouchInBottomArea( event ) ) {
					refreshView( true );
				} else return false;
			}else if( touchMode == TouchMode.TOP_BOTTOM_REVERSE ) {
				if( touchHelper.getDistance() >= ScrollInputHelper.touchAngle ) return false;
				if ( isTouchInTopArea( event ) ) {
					refreshView( true );
				} else if ( isTouchInBottomArea( event ) ) {
					refreshView( false );
				} else return false;
			}else if( touchMode == TouchMode.LEFT_RIGHT ) {
				if( touchHelper.getDistance() >= ScrollInputHelper.touchAngle ) return false;
				if ( isTouchInLeftArea( event ) ) {
					refreshView( false );
				} else if ( isTouchInRightArea( event ) ) {
					refreshView( true );
				} else return false;
			}else if (touchMode == TouchMode.LEFT_RIGHT_REVERSE) {
				if (touchHelper.getDistance() >= ScrollInputHelper.touchAngle) return false;
				if (isTouchInLeftArea( event )) {
					refreshView( true );
				} else if (isTouchInRightArea( event )) {
					refreshView( false );
				} else return false;
			}else if( touchMode == TouchMode.NEXT_PAGE ) {
				this.refreshView( true );
			}else if( touchMode == TouchMode.USER_TOUCH) {
				// 사용자가 설정한 설정값을 이용한다
				PageAction option = this.getTouchAction(TapType.SINGLE_TAP, event);
				// 읽기 방향에 따라서 키 값을 변환해야 한다
				if( isRightToLeft() ) {
					// 보기 방향을 뒤집어야 한다
					if( option == PageAction.PAGE_PREV )  {
						option = PageAction.PAGE_NEXT;
					}else if( option == PageAction.PAGE_NEXT ) {
						option = PageAction.PAGE_PREV;
					}
				}
	
				// Without the action listener, user-defined touch actions are not handled and the
				// event is passed on.
				if( dialogHelper2 != null )
					return dialogHelper2.onTouchAction(event, option);
				else return false;
			}
		}catch(Exception e){
		}
		return true;
	}
	
	private void openFileAndMaybeClose(String nextFile, boolean closeAfter) {
		requestImageOpen(nextFile, false, closeAfter, 0);
	}

	private void bindControlsDefault() {
		bindControls(false);
	}

	/**
	 * Reapplies the screen settings, then rebinds the controls while keeping the current toolbar
	 * visibility.
	 */
	private void reapplyScreenSettings() {
		try{
			MyApp.app.applyScreenSettings(this, contentLayout, wakeLock, colorMode, true, true);
			bindControls(isControlsVisible());
		}catch(Exception e){}
	}

	private void showFileMenu() {
		try{
			this.dismissDialogs();
			new FileMenuDialog(this, new MenuCallbacks.Adapter()).show();
		}catch(Exception e){}
	}

	static void applyPageActionFor(actViewImage g, IndexConverter action, boolean first, boolean second) {
		g.applyPageAction(action, first, second);
	}

	static void showFileMenuFor(actViewImage g) {
		g.showFileMenu();
	}

	/**
	 * Does nothing in webtoon mode or when TTS was never initialised. Otherwise it pauses speech
	 * that is currently playing.
	 */
	private void resumeTtsIfNeeded() {
		
		// 웹툰보기 모드와는 같이 쓸 수 없음
		if( webtoonMode ) return;
		
		try{
			// 현재 TTS가 초기화 되지 않았다면 종료
			if( !ttsController.isReady()) return;

			// Creates the handler before the pause call if it does not exist yet.
			if( handler == null )
				this.initRootHandler();

			if( ttsController.isSpeakingNow() ) {
				ttsController.pauseSpeaking(getBaseContext());
			}

		}catch(Exception e){}

	}

	/**
	 * Reads the field once, releases the loader, then clears the field. A second call is then a
	 * no-op.
	 */
	private void releaseBitmapLoader() {
		try{
			BitmapLoader loader = bitmapLoader;
			if( loader != null ) {
				loader.release(this);
			}
			
			bitmapLoader = null;
			
		}catch(Exception e){
		}
	}

	/**
	 * The listeners are reattached on every call. The light-theme colours are applied only when
	 * that theme is active. The visible argument decides whether the toolbar is shown.
	 */
	private void bindControls(boolean visible) {
		try{
			final LinearLayout layout = this.getControlsLayout();
			if( layout != null ) {
				ImageButton imageButton;
				imageButton = layout.findViewById(2131296406);
				if( imageButton != null ) {
					imageButton.setOnClickListener(v -> onBookmark_AddClick(v));
					imageButton.setLongClickable(true);
					imageButton.setOnLongClickListener(v-> onLongClickMenu(v));
				}
				ViewUtils.setTooltipResId(imageButton, 2131822529);

				View view1 = layout.findViewById(2131296708);
				View view2 = layout.findViewById(2131297793);
				ViewUtils.hideView(view1);
				ViewUtils.hideView(view2);

				imageButton =  layout.findViewById(2131296706);
				if( imageButton != null ) {	
					imageButton.setOnClickListener(v -> onTwoPage_CurClick(v));
					ViewUtils.setViewEnabled(imageButton, !webtoonMode);
				}
				ViewUtils.setTooltipResId(imageButton, 2131821430);
	
				// 틀에 맞추기 버튼
				imageButton = layout.findViewById(2131296612);
				if( imageButton != null ) imageButton.setOnClickListener(v -> onViewOptionClick(v));
				ViewUtils.setTooltipResId(imageButton, 2131821766);
				
				// 옵션관련 버튼을 처리함
				View view = findViewById(2131296609);
				if( view != null ) view.setOnClickListener(v -> btnOptionClick(v));
				
				// 파일메뉴버튼 Click이벤트
				imageButton = layout.findViewById(2131296611);
				if( imageButton != null ) {
					imageButton.setOnClickListener(v -> onFileMenuClick(v));
				}

				ViewUtils.hideView(layout.findViewById(2131296405));
				ViewUtils.hideView(layout.findViewById(2131296465));
				ViewUtils.hideView(layout.findViewById(2131296469));
								
				ViewGroup ll =  layout.findViewById(2131297379);
				ThemeHelper.tintImageButtons(this, ll);
				ThemeHelper.tintImageButtons(this, this.getSeekLayout());
				setupControls(this.getSeekLayout());

				// A failure in the theming step does not stop applyControlVisibility from running.
				try{
					if( MyApp.app.isLightTheme(this) ) {
						ViewUtils.setViewAlpha(layout, 1.0f);
					
						BaseDialog2.attachTo(this, layout, true, true);
						BaseDialog2.attachTo(this, ll, true, true);
						
						ViewUtils.setBackgroundColorRes(ll, 2131099803);
						ViewUtils.setBackgroundColorRes(layout.findViewById(2131297433), 2131099803);
						ViewUtils.setBackgroundColorRes(layout.findViewById(2131297434), 2131099803);
						
						ViewUtils.setBackgroundColor(findViewById(2131297415), Color.parseColor("#DFDFDF"));
						resetSeekLayout(this.getSeekLayout());
					}
				}catch(Exception e){}
				
				applyControlVisibility(visible);
			}
		}catch(Exception e) {}			 
	}

	/**
	 * Returns true only for the action "APP_CLOSE", matched ignoring case. It posts an exit
	 * message rather than closing directly. A null intent or a missing or empty action returns
	 * false.
	 */
	private boolean handleAppCloseIntent(Intent intent) {

		try{

			// intent가 없거나, Action이 없으면 종료함
			IntHolder.setValue(0);
			if( intent == null ) return false;

			String action = intent.getAction();
			if( action == null || action.isEmpty() ) return false;
			
			if( action.equalsIgnoreCase("APP_CLOSE") ) {
				sendMessage(AppMessage.WM_TOUCH_APP_EXIT);
				return true;
			}
			
		}catch(Exception e){
			
		}

		return false;

	}

	/**
	 * The navigation icons animate only when no quick-menu panel is open during auto-scroll.
	 */
	private void updateMenuIcons() {
		if( isAutoScrolling() ) {
			updateNavigationIcons( dialog == null );
			updateAutoScrollIcon(isAutoScrolling());
		}else {
			updateNavigationIcons(false);
		}
	}

	static void addViewIfMissingFor(actViewImage g, View view) {
		g.addViewIfMissing(view);
	}

	static void updateMenuIconsFor(actViewImage g) {
		g.updateMenuIcons();
	}

	/**
	 * Not available in webtoon mode. Starts TTS if it is not initialised. If TTS is initialised
	 * but idle, it restarts playback. If TTS is already reading, it leaves it alone.
	 */
	private void reloadViewer(boolean autoStart ) {
		if( webtoonMode ) {
			return;
		}
		
		try{
			TtsManager.setSpeakDelay(MyApp.app.getTtsSpeakDelay());
			TtsManager.setVolume(MyApp.app.getTtsVolume());
			
			this.initRootHandler();
	
			// 현재 자동 스크롤 중일 경우는 일단 중지함
			if( isAutoScrolling() ) {
				pauseAutoScroll();
			}

			if( !ttsController.isReady() ) {
				// Shows the quick menu so the TTS controls are visible while speech starts.
				this.showQuickMenu();
				hideOverlay();
				
				ttsController.start(getBaseContext(), autoStart);
				
			}else if( !ttsController.isReading() ) {
				ttsController.startPlayback(getBaseContext());
			}
	
		}catch(Exception e){}
	}

	/**
	 * Created lazily, once. Returns null if construction throws, and callers catch the resulting
	 * exception.
	 */
	private FileListPageView getOrCreateEffectManager() {
		try{
			if( effectManager == null ) {
				effectManager = new FileListPageView(this, true, getMainContainer(), getPageSeekListener());
				effectManager.contentType = FileType.IMAGE;
				effectManager.hideControls();
			}
		}catch(Exception e){}

		return effectManager;
	}

	private void emptyCheck() {
		
	}

	static boolean isWebtoonMode(actViewImage g) {
		return g.webtoonMode;
	}

	static void openFileFor(actViewImage g, String fileName) {
		g.openFile(fileName);
	}

	static void updateQuickMenuVisibilityFor(actViewImage g, boolean visible) {
		g.updateQuickMenuVisibility(visible);
	}
	
	private void hideControlsNow() {
		hideEffectControls();
	}
	
	/**
	 * Returns false until the page is loaded. For example, with 10 pages, index 9 or higher counts
	 * as the last page.
	 */
	private boolean isOnLastPage() {
		try {
			if(!FileOps.getProgressDialog().isPageLoaded(this))	return false;
			return(getCurrentPageIndex() >= getPageCount() -1);
			
		}catch(Exception e){}
		
		return false;
	}

	private void emptyUpdate() {
		
	}
	
	/**
	 * true shows the toolbar and refreshes progress and the preview button. false hides the
	 * toolbar and the effect controls.
	 */
	private void applyControlVisibility(boolean animate) {
		try
		{
			this.prepareLayout();
			ViewUtils.showView(this.getSeekLayout());
	
			// 하단 툴바 보기숨기기를 처리해야 한다
			final LinearLayout toolbarLayout = getControlsLayout();
			if( toolbarLayout != null ) {
				
				// 네비게이션 버튼 상태 업데이트
				updateNavigationIcons(animate);
				
				LayoutHelper.attach(this, toolbarLayout);
			
				if( animate ) {
	
					TextView toggle_btn = findViewById(2131298096);
					if( toggle_btn != null ) {
						toggle_btn.setOnClickListener(v-> onToggleClick(v));
					}
				
					hideOverlay();
					clearState();
					
					ViewUtils.showView(toolbarLayout);
					// Progress is updated only when a page view exists.
					try{
						if( getPageView() != null )
							updateProgress(getPageRealIndex());
					}catch(Exception e) {}
					updatePreviewButton();
				
				}else {
					ViewUtils.hideView(toolbarLayout);
					
					hideControlsNow();
				}
				
				MyApp.app.updateToolbarView(this, toolbarLayout.findViewById(2131297791), false);
				updateLayout();
			}

		}catch(Exception e){}
	}

	static LinearLayout getToolbar(actViewImage g) {
		return g.toolbar;
	}

	static void openFileAtFor(actViewImage g, String fileName, boolean option) {
		g.openFileAt(fileName, option);
	}

	static void updateTtsQuickMenuFor(actViewImage g) {
		g.updateTtsQuickMenu();
	}

	/**
	 * Closes one overlay layer, or all of them when clearAll is set. Returns true if something was
	 * dismissed or the toolbar is attached, so a back press can be consumed instead of leaving the
	 * screen.
	 */
	private boolean clearOverlays(boolean clearAll, boolean shouldClose) {
		boolean changed = false;
		try
		{
			ViewUtils.setupWindow(this);
			
			menuController.refreshAds(this);
			
			// When shouldClose is set, dismissPopups runs first. Its result short-circuits the
			// toolbar check.
			if( (shouldClose && MyApp.app.dismissPopups(this)) || (!isFinishing() && LayoutHelper.isAttached(this, this.getControlsLayout())) ){
				changed = true;
			}else changed = false;
	
			// Stacked views are removed even when changed is true if clearAll asks for it.
			// Otherwise they are only removed when nothing else was dismissed.
			if( !changed || clearAll ) {
				// 표시된 뷰들을 하나씩 숨기고 목록에서 제거함
				while( !pageList.isEmpty() ) {
					ViewUtils.hideView((View) pageList.get(0));
					pageList.remove(0);
					changed = true;
					
					if( !clearAll  ) break;
				}
			}

			// Toolbar buttons depend on whether any stacked view remains.
			this.setupToolbarButtons(pageList.isEmpty());
			
			this.updateLayout();
	
		}catch(Exception e){}
		
		return changed;
	}

	private void showEffectManager() {
		try {
			FileListPageView manager = getOrCreateEffectManager();
			manager.reload(this);
		
		}catch(Exception e){}
	}

	/**
	 * Returns true if either quick menu has something to show. Auto-scroll is checked before TTS,
	 * so an active auto-scroll makes this true even if TTS is not ready.
	 */
	private boolean isTtsMenuAvailable() {
		if( !MyApp.app.isTtsQuickMenuEnabled() && !MyApp.app.isAutoScrollQuickMenuEnabled() )
			return false;
		
		if( MyApp.app.isAutoScrollQuickMenuEnabled() && isAutoScrolling() ) {
			return true;
		}
		
		if( MyApp.app.isTtsQuickMenuEnabled() ) {
			return ttsController.isReady();
		}
		
		return false;
	}

	/**
	 * Posts through the screen's handler after delay milliseconds. sendMessage is the zero-delay
	 * form.
	 */
	private void sendMessageDelayed(AppMessage action, int delay, String...tokens) {
		ViewUtils.postMessage(getHandlerSafe(), action.getValue(), delay, tokens);
	}

	private void updateMenuButtons() {
		if (!isTtsMenuAvailable()) {
			hideMenuPanels();
			updateMenuIcons();
			return;
		}

		// Auto-scroll takes priority. While it runs, the TTS menu is disabled even if TTS is
		// available.
		boolean showScroll = false;
		boolean showTts = false;
		if (MyApp.app.isTtsQuickMenuEnabled()) {
			showTts = ttsController.isAvailable() || ttsController.isReady();
		}
		if (MyApp.app.isAutoScrollQuickMenuEnabled() && isAutoScrolling()) {
			showScroll = true;
			showTts = false;
		}

		ViewUtils.setViewEnabled(getTtsMenu(), showTts);
		ViewUtils.setViewEnabled(getAutoScrollMenu(), showScroll);

		updateFavoriteIcon();
	}

	static NavHistory getNavHistory(actViewImage g) {
		return g.navHistory;
	}

	static void openFileFromFor(actViewImage g, String fileName, boolean option) {
		g.openFileFrom(fileName, option);
	}

	static void refreshStatusFor(actViewImage g) {
		g.refreshStatus();
	}

	/**
	 * Resolves the path to absolute first. forward sends the request app-wide rather than to this
	 * screen's handler. The message is posted before closeView, so it is already queued when the
	 * view closes.
	 */
	private void requestImageOpen(String fileName, boolean forward, boolean isClose, int delay ) {
		try {
			fileName = StoragePaths.resolveAbsolute(this, fileName);
			
			if( forward ) {
				MyApp.app.sendGlobalMessage(AppMessage.WM_FILE_OPEN_REQ_IMAGE.getValue(), delay, new String[]{fileName});
			}else
				sendMessageDelayed(AppMessage.WM_FILE_OPEN_REQ_IMAGE, delay, fileName);
			
			if( isClose ) 
				this.closeView();

		}catch(Exception e){}

	}

	private void notifyEffectChanged() {
		try{
			FileListPageView manager = getOrCreateEffectManager();
			manager.notifyDataChanged();
		}catch(Exception e){}
	}
	
	private boolean isBottomPanelVisible() {
		return ViewUtils.isVisible(findViewById(2131297248));
	}

	private void sendMessage(AppMessage wm, String...tokens) {
		ViewUtils.postMessage(getHandlerSafe(), wm.getValue(), 0L, tokens);
	}

	/**
	 * The auto-scroll menu is always restyled to match the page background. Its click listeners
	 * are bound only when it is shown.
	 */
	private void updateQuickMenuVisibility(boolean visible) {
		try {
			ViewUtils.setViewEnabled(getAutoScrollMenu(), visible);
			ViewStyles.applyToGroup(getBaseContext(), getAutoScrollMenu(), getPageView().getBackColorInt());
			if( visible ) {
				View view;

				view = this.getAutoScrollMenu().findViewById(2131296425);
				if( view != null )
					view.setOnClickListener(v -> btnQuickMenu_AutoScrollClick(v));
				view = this.getAutoScrollMenu().findViewById(2131296426);
				if( view != null ) {
					view.setOnClickListener(v -> btnQuickMenu_AutoScroll_OptionClick(v));
					setLongClickHandler(view);
				}
			}
		}catch(Exception e){}
	}

	static FileListPageView getEffectManager(actViewImage g) {
		return g.effectManager;
	}

	static FileListPageView getOrCreateEffectManagerFor(actViewImage g) {
		return g.getOrCreateEffectManager();
	}

	static void refreshPageInfoFor(actViewImage g) {
		g.refreshPageInfo();
	}

	private void hideEffectControls() {
		try{
			getOrCreateEffectManager().hideControls();
		}catch(Exception e){}
	}

	private void selectPage(int index) {
		scrollEffectManagerTo(index);
	}
	
	private boolean isControlsVisible() {
		return ViewUtils.isVisible(this.getControlsLayout());
	}

	private void updateTtsQuickMenu() {
		try {
			if( !isTtsMenuAvailable() ) {
				hideMenuPanels();
				updateMenuIcons();
				return;
			}
			// When only the auto-scroll menu is enabled, the TTS menu is hidden and none of its
			// buttons are bound.
			if( !MyApp.app.isTtsQuickMenuEnabled() ) {
				hideTtsMenu();
				return;
			}
			updateMenuButtons();
			initTtsMenu();

			// 배경색이 밝으면 검은 글자, 어두우면 흰 글자를 사용한다
			String backColor = getPageView().getBackColor_Real();
			String textColor = ColorUtils.isLightColor(backColor) ? "#000000" : "#FFFFFF";
			ViewStyles.applyColors(this, getTtsMenu(), textColor, backColor);

			View view = getTtsMenu().findViewById(2131296427);
			if( view != null ) {
				view.setOnClickListener(v -> btnQuickMenu_TTSClick(v));
				ViewUtils.setTooltipResId(view, 2131821402);
			}
			view = getTtsMenu().findViewById(2131296431);
			if( view != null ) {
				view.setOnClickListener(v -> btnQuickMenu_TTS_PauseClick(v));
				ViewUtils.setTooltipResId(view, 2131821406);
			}
			view = getTtsMenu().findViewById(2131296428);
			if( view != null ) {
				view.setOnClickListener(v -> btnQuickMenu_TTS_OptionClick(v));
				setLongClickHandler(view);
				ViewUtils.setTooltipResId(view, 2131822524);
			}
			view = getTtsMenu().findViewById(2131296433);
			if( view != null ) {
				view.setOnClickListener(v -> btnControl_TTS_PosRestoreClick(v));
				ViewUtils.setTooltipResId(view, 2131821405);
			}
			view = getTtsMenu().findViewById(2131296432);
			if( view != null ) {
				view.setOnClickListener(v -> btnControl_TTS_PlayCurClick(v));
				ViewUtils.setTooltipResId(view, 2131821410);
			}
			view = getTtsTimerButton();
			if( view != null ) {
				view.setOnClickListener(v -> btnControl_TTS_TimerClick(v));
				ViewUtils.setTooltipResId(view, 2131821414);
			}
			updateFavoriteIcon();
			updateTtsControls();
		}catch(Exception e){}
	}

	static IntentLauncher getIntentLauncher(actViewImage g) {
		return g.intentLauncher;
	}

	static void showEffectManagerFor(actViewImage g) {
		g.showEffectManager();
	}

	static void refreshToolbarStateFor(actViewImage g) {
		g.refreshToolbarState();
	}

	private void scrollEffectManagerTo(int index) {
		try{
			getOrCreateEffectManager().scrollToPage(index);
		}catch(Exception e){}
	}
}
