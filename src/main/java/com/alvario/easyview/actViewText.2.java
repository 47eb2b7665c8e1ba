package com.alvario.easyview;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.ezlib.text.EzSimpleTextView;
import java.util.concurrent.TimeUnit;
import app.settings.ImageMenuPanel;
import app.settings3.AppMessage;
import app.settings3.ColorMode;
import app.settings3.MediaAction;
import app.settings3.ReaderAction;
import app.remote.ViewUtils;
import app.viewer.AdManager;
import app.viewer.ButtonLayoutHelper;
import app.viewer.FileOps;
import viewer.TimeFormatter;

public class actViewText extends AppCompatActivity {
    private final ColorMode textKind = ColorMode.TEXT;
    private final AdManager pageStore;
    private ImageMenuPanel container;
    private ImageView brightnessIcon;
    private int pageIndex;
    private LinearLayout buttonBar;
    private ViewGroup footerView;
    private TEzViewText textViewer;
    private final TtsController ttsController;

    /**
     * Looks up the viewer once and caches it; a failed lookup leaves the field null so the next
     * call tries again. Callers that use the result directly rely on the catch blocks around them.
     */
    private TEzViewText getTextViewer() {
        if (textViewer == null) {
            try {
                textViewer = findViewById(R.id.textView);
            } catch (Exception ignored) {
                textViewer = null;
            }
        }
        return textViewer;
    }

    private void openFindDialog(View view) {
        showFindDialog(view, "");
    }

    private void attachLongClick(View anchor) {
        if (anchor == null) {
            return;
        }
        try {
            anchor.setOnLongClickListener(this::handleLongClick);
        } catch (Exception ignored) {
        }
    }

    private void showCurrentPage(boolean isForward) {
        if (isForward) {
            // The info mode cycles between 0 and 1: forward from 1 gives 2, which wraps to 0, and
            // the new mode is saved so it persists.
            pageIndex = MyApp.config.getInfoTextMode() + 1;
            if (pageIndex > 1) {
                pageIndex = 0;
            }
            MyApp.config.setInfoTextMode(pageIndex);
        }
        try {
            String pageTitle = getTextViewer().getInfoText(pageIndex);
            MyApp.config.applyInfoText(this, pageTitle);

            LinearLayout bottomLayout = getButtonBar();
            if (bottomLayout != null) {
                EzSimpleTextView badge = bottomLayout.findViewById(R.id.var_PageCount);
                badge.setMaxLine(2);
                ViewUtils.setText(badge, pageTitle);
                ViewUtils.setDescription(badge, pageTitle);
                MyApp.config.applyInfoTextStyle(badge, null);
                ViewUtils.hide(bottomLayout.findViewById(R.id.var_ReadingTime));
                // The reading-time line stays hidden unless the setting is on and the viewer has
                // counted characters; with a zero count there is no remaining time to show.
                if (ViewUtils.isReadTimeShown(getBaseContext()) && getTextViewer().getReadTime_Char_All() > 0.0f) {
                    getTextViewer().updateReadTime();
                    TextView timerMini = bottomLayout.findViewById(R.id.var_ReadingTime);
                    ViewUtils.setText(timerMini,
                            MyApp.config.getResourceString(getBaseContext(), R.string.caption_reading_today) + "> "
                                    + TimeFormatter.formatDuration(this, getTextViewer().getReadTime_Left_Real(), TimeUnit.MILLISECONDS));
                    ViewUtils.show(timerMini);
                }
            }
            toggleInfoPanel();
        } catch (Exception ignored) {
        }
    }

    private boolean dispatchAction(ReaderAction action, MediaAction intentAction, boolean isLeftFirst) {
        boolean reverseScroll = isLeftFirst;
        if (action == ReaderAction.TTS) {
            // With play-toggle-only set, explicit play and pause requests fall through to the
            // toggle or stop branch below.
            if (MyApp.config.isPlayToggleOnly()) {
                intentAction = MediaAction.PLAY_TOGGLE;
            }
            if (intentAction == MediaAction.PLAY) {
                playTts(false);
            } else if (intentAction == MediaAction.PAUSE) {
                pauseTts();
            } else if (!ttsController.isActive()) {
                stopReading(false);
            } else {
                toggleSpeech();
            }
            return true;
        }
        if (action == ReaderAction.AUTO_SCROLL) {
            btnQuickMenu_AutoScrollClick(null);
            return true;
        }
        if (action == ReaderAction.PAGE_PREV) {
            if (getTextViewer() != null) {
                int speed = 0;
                // When isLeftFirst is set the line count stays 0, so the action always takes the
                // page branch instead of moving by sentences.
                if (!reverseScroll) {
                    speed = MyApp.config.getPageScrollLines();
                }
                // A non-positive count means whole-page movement: scrolling stops and speech
                // restarts from the new page; a positive count moves that many sentences, backward
                // here.
                if (speed <= 0) {
                    getTextViewer().stopScroll();
                    stopAndRestartTts(false, true);
                } else {
                    seekBySentence(-speed);
                }
            }
            return true;
        }
        if (action == ReaderAction.PAGE_NEXT) {
            if (getTextViewer() != null) {
                int speed = 0;
                if (!reverseScroll) {
                    speed = MyApp.config.getPageScrollLines();
                }
                // Same rule as the previous-page case, moving forward.
                if (speed <= 0) {
                    getTextViewer().stopScroll();
                    stopAndRestartTts(true, true);
                } else {
                    seekBySentence(speed);
                }
            }
            return true;
        }
        if (action == ReaderAction.FILE_PREV) {
            applyTtsSetting(false);
            return true;
        }
        if (action == ReaderAction.FILE_NEXT) {
            applyTtsSetting(true);
            return true;
        }
        if (action == ReaderAction.SPEED_FAST) {
            pauseReading();
            return true;
        }
        if (action == ReaderAction.SPEED_SLOW) {
            resumeReading();
            return true;
        }
        return false;
    }

    private boolean checkReady() {
        return checkReadyWith(false);
    }

    private LinearLayout getButtonBar() {
        if (buttonBar == null) {
            buttonBar = findViewById(R.id.buttonBar);
        }
        return buttonBar;
    }

    /**
     * A sticky link menu stays in its shown state when the dialog is dismissed.
     */
    private void onLinkMenuDismiss(View anchor, DialogInterface dialog) {
        if (!MyApp.config.isLinkMenuSticky()) {
            onHideLinkMenu(anchor);
        }
    }

    private void setupIcons(boolean showExtra) {
        try {
            // A locked layout forces the extra icons off regardless of the caller's request.
            if (isLayoutLocked()) {
                showExtra = false;
            }
            // The inner catch lets the secondary icon and bottom bar still update if the
            // brightness icon setup fails.
            try {
                brightnessIcon = findViewById(R.id.btnReadWord_icon);
                if (brightnessIcon != null) {
                    brightnessIcon.setOnClickListener(this::onQuickMenuClick);
                    attachLongClick(brightnessIcon);
                }
                updateBrightnessState(showExtra);
            } catch (Exception ignored) {
            }
            updateSecondaryIcon(showExtra);
            updateBottomBar(true);
        } catch (Exception ignored) {
        }
    }

    private void updateSleepTimer() {
        try {
            // Minutes become an absolute end time; for example 30 minutes gives 1,800,000 ms added
            // to the current clock. Zero or a negative setting clears the timer to 0, meaning no
            // timer.
            long timeoutMs = MyApp.config.getSleepTimerMinutes() * 60_000L;
            if (timeoutMs <= 0L) {
                ttsController.lastTimestamp = 0L;
            } else {
                ttsController.lastTimestamp = System.currentTimeMillis() + timeoutMs;
            }
        } catch (Exception ignored) {
        }
    }

    private boolean checkReadyWith(boolean force) {
        return checkReadyState(true, force);
    }

    private LinearLayout getBottomLayoutSafe() {
        try {
            return getBottomLayout();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returning false leaves the long press unconsumed, so other handlers on the view may still
     * react after the link menu is shown.
     */
    private boolean handleLongClick(View view) {
        showLinkMenu(view);
        return false;
    }

    private void updateSecondaryIcon(boolean showExtra) {
        try {
            ImageView adView = findViewById(R.id.btnAdvert);
            ButtonLayoutHelper.arrangeAdButtons(getTextViewer(), this.textKind, adView, this.brightnessIcon, showExtra);
        } catch (Exception ignored) {
        }
    }

    private void resetSpeechState() {
        if (!ttsController.isActive()) {
            stopReading(false);
        }
        updateSleepTimer();
        updateTimerState();
    }

    private void updateTimerState() {
        try {
            // A stored end time of 0 means no timer, so only a positive time already reached stops
            // speech; it is cleared first so the stop fires once.
            if ((ttsController.lastTimestamp > 0L) && (ttsController.lastTimestamp <= System.currentTimeMillis())) {
                ttsController.lastTimestamp = 0L;
                cancelTimer();
                sendTtsMessage(AppMessage.TTS_SPEAK_STOP);
            }
            updateTimerIcon();
            MyApp.config.showSleepTimerEnd(this, ttsController.lastTimestamp);
            // The timer is restarted only while an end time is still pending, so the check keeps
            // running until it expires.
            if (ttsController.lastTimestamp > 0L) {
                startDateTimer();
            }
        } catch (Exception ignored) {
        }
    }

    private ViewGroup getFooterView() {
        try {
            // The footer is cached after the first lookup; any failure, including a missing button
            // bar, returns null.
            if (footerView == null) {
                footerView = getButtonBar().findViewById(R.id.viewTts);
            }
            return footerView;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void onQuickMenuClick(View view) {
        showQuickMenu();
    }

    private void updateBrightnessState(boolean showExtra) {
        try {
            if (brightnessIcon == null) {
                return;
            }
            // The icon shows only when speech or the player is active, the caller allows extras
            // and the layout is not locked; any of the three can turn it off.
            boolean show = ttsController.isActive() || isPlayerReady();
            if (!showExtra) {
                show = false;
            }
            if (isLayoutLocked()) {
                show = false;
            }
            ImageView adView = findViewById(R.id.btnAdvert);
            ButtonLayoutHelper.positionAdView(getTextViewer(), textKind, brightnessIcon, adView, show);
        } catch (Exception ignored) {
        }
    }

    private void refreshMenuPanel() {
        try {
            if (container != null) {
                container.refresh();
            }
        } catch (Exception ignored) {
        }
    }

    private void closeSettingsPanel() {
        try {
            // Settings are saved only if that panel is visible, before the panels close.
            if (ViewUtils.isVisible(findViewById(2131297290))) {
                MyApp.config.saveSettings(getBaseContext());
            }
            ViewUtils.hideKeyboard(getCurrentFocus());
            setupIcons(true);
            pageStore.setCurrent(null);
            closePanels(false, false);
        } catch (Exception ignored) {
        }
    }

    private void onNextPageClick(View ignored) {
        showCurrentPage(true);
    }

    private void updateNavButtons(boolean hideAd) {
        try {
            // For EPUB or CHM files with navigation hidden the home button is forced visible;
            // locked text forces it hidden and shows the settings button instead.
            if (isEpubOrChm() || isTextLocked()) {
                if (isEpubOrChm() && FileOps.getInstance().navHidden) {
                    hideAd = false;
                } else if (isTextLocked()) {
                    hideAd = true;
                }
            }
            updateInfoText();
            if (isEpubOrChm() || isTextLocked()) {
                ViewUtils.setVisible(findViewById(R.id.btnNavigate_Home), !hideAd);
                ViewUtils.setVisible(findViewById(R.id.btnSettings_make), hideAd);
            } else {
                ViewUtils.setVisible(findViewById(R.id.btnNavigate_Home), !hideAd);
                ViewUtils.hide(findViewById(R.id.btnSettings_make));
            }
        } catch (Exception ignored) {
        }
    }
}
