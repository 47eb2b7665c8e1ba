/*
 * Lock-screen activity that shows a themed numeric keypad. onCreate prepares the app and language,
 * inflates the pass layout and calls setupKeypad. setupKeypad styles key and dot views by their id
 * names, hands the keypad to PassLockHelper and restores any digits saved across recreation. The
 * result defaults to canceled, and pressing back reports failure to PassLockHelper's callback.
 * Start and stop keep the shared PendingTaskCounter in step with the other activities.
 */
package com.alvario.easyview;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import config.ContextConfig;

import java.util.List;

import app.remote.ItemAdapter;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.remote.ErrorLogger;

import app.viewer.AppController;
import app.viewer.PassLockHelper;
import app.viewer.PendingTaskCounter;
import app.viewer.ThemeHelper;
import app.viewer.ButtonLayoutHelper;

import app.settings3.ColorMode;

// 잠금화면 Activity.
public class actPassDialog extends AppCompatActivity {

	public static boolean active = false;

	// =========================================================================
	// 시작


	private void setupKeypad(Bundle savedInstanceState) {
		MyApp.app.onActivityStarted(this);

		ButtonLayoutHelper.applyActivityThemeSame(this, MyApp.app.getThemeSetting(this), true);

		try {
			ViewGroup pass_keys = (ViewGroup) findViewById(R.id.layout_pop_keys);
			ItemAdapter listThemes = new ItemAdapter();
			ThemeHelper.applyNamedTheme(this, listThemes, MyApp.app.getThemeName(this), true);

			List<View> listItemView = ViewUtils.getAllChildViews(pass_keys);

			boolean isNight = ThemeHelper.isNightMode(this);
			// Color.parseColor throws on a malformed color string; the outer catch then leaves the
			// keypad unstyled and not set up.
			int textColor = Color.parseColor(listThemes.textColor);
			int passIconRes = isNight ? R.drawable.ic_pass_on_w : R.drawable.ic_pass_on_b;

			// Views are told apart by id name: btnNum_ keys get the off background, and txtPass
			// views get the on icon matching night mode. Every view gets the theme text color.
			for (View v : listItemView) {
				String name = ViewUtils.getIdName(v);
				if (name.startsWith("btnNum_")) {
					ViewUtils.setBackgroundRes(v, R.drawable.ic_pass_off_b);
				} else if (name.startsWith("txtPass")) {
					ViewUtils.setBackgroundRes(v, passIconRes);
				}
				ViewUtils.setTextColor(v, textColor);
			}

			// 비번 체크 입력창 설정하기
			PassLockHelper.setupKeypad(this, pass_keys, PassLockHelper.getMode());

			// 비번 입력 중이었고 화면이 재로드되었을 때 비번입력창 복구
			if (savedInstanceState != null) {
				// Same key that onSaveInstanceState writes; a missing key yields an empty string.
				String val = savedInstanceState.getString("cur_pass_input", "");
				PassLockHelper.restoreEntered(val);
				PassLockHelper.updateDots(pass_keys);
			}
		} catch (Exception ignore) {
		}
	}

	// =========================================================================
	// 수행

	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ContextConfig.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppController.prepareActivity(this);
		MyApp.app.initApp(this);
		MyApp.app.applyLanguage(this);

		setContentView(R.layout.sub_passcheck);
        MyApp.app.applyWindowStyle(this, null, null, ColorMode.NONE);

		MyApp.app.applyScreenOptions(this, null, true);

		setupKeypad(savedInstanceState);

		// The caller sees RESULT_CANCELED unless a different result is set later.
		setResult(RESULT_CANCELED);
	}

	// 비번 잠금창에서 [백버튼] 키 처리
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// [백버튼]을 입력하면 실패처리함.
			if (PassLockHelper.callback != null) {
				// Back reports a failed check before the default back handling runs.
				PassLockHelper.callback.onFailure();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState);

	    // Saves the digits typed so far, so setupKeypad can restore them when the activity is
	    // recreated, for example after rotation.
	    outState.putString("cur_pass_input", PassLockHelper.getEnteredPass());		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Shares PendingTaskCounter with the other activities; onStop decrements it again.
		PendingTaskCounter.increment();

		try {
			StoragePaths.ensureInitialized(this);
			MyApp.app.onActivityStarted(this);
		} catch (Exception ignore) {
		}
	}

	@Override
	protected void onStop() {
		PendingTaskCounter.decrement();

		try {
			ErrorLogger.release();
			MyApp.app.onActivityStopped(this);
		} catch (Exception ignored) {
		} finally {
			super.onStop();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isFinishing()) return;

		// The window style is reapplied on every focus change; the button theme only when focus is
		// gained.
		MyApp.app.applyWindowStyle(this, null, null, ColorMode.NONE);
		if (hasFocus) {
			ButtonLayoutHelper.applyActivityThemeSame(this, MyApp.app.getThemeSetting(this), true);
		}
	}
}
