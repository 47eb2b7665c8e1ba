/*
 * Adjusts five stored integer values, get and set through the `cut` accessors on `MyApp.settings`,
 * in steps of one from paired up and down buttons, and offers a reset to `ViewOption.Margins`
 * defaults. Every change follows the same sequence: write the setting, call `loadList`, notify the
 * host, redraw the percentage labels, then call `notifySettingsChanged`. The constructor wires the
 * buttons once, and `refresh` can be called at any time to resync the labels from the store.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.ViewOption;

import java.util.Locale;

import app.remote.ViewUtils;

public class ScaleSettingsPanel extends BaseSettingsView {
	/**
	 * Host callbacks; may be null, and every call site checks it.
	 */
	private final ScaleListener listener;

    /**
     * One callback per adjusted value, plus one for reset, each fired after the store has been
     * updated and reloaded.
     */
    public static abstract class ScaleListener extends BaseSettingsView.Host {
        public abstract void onFirstValueChanged();
        public abstract void onSecondValueChanged();
        public abstract void onThirdValueChanged();
        public abstract void onResetRequested();
        public abstract void onFourthValueChanged();
        public abstract void onFifthValueChanged();
    }
	
	public ScaleSettingsPanel(AppCompatActivity activity,	boolean portrait, ViewGroup container, 
										ScaleListener listener) {
		super(activity,	portrait, container, listener);
		this.listener = listener;
		// Wiring runs after the base constructor so the inherited `container` is usable.
		bindListeners(activity);
	}

	/**
	 * The increase and decrease helpers only fix the sign of `delta` as +1 or -1; all the work is
	 * in the matching `adjust` method.
	 */
	private void increaseThirdValue(AppCompatActivity activity) {
		adjustThirdValue(activity, 1);
	}

	private void decreaseFourthValue(AppCompatActivity activity) {
		adjustFourthValue(activity, -1);
	}

	private void increaseFourthValue(AppCompatActivity activity) {
		adjustFourthValue(activity, 1);
	}

	private void decreaseFifthValue(AppCompatActivity activity) {
		adjustFifthValue(activity, -1);
	}

	private void increaseFifthValue(AppCompatActivity activity) {
		adjustFifthValue(activity, 1);
    }

	/**
	 * Reset has its own callback, `onResetRequested`, rather than the five per-value ones.
	 */
	private void onResetClick(AppCompatActivity activity, View view) {
		resetValues(activity);
	}

	private void onDecreaseSecondClick(AppCompatActivity activity, View view) {
		decreaseSecondValue(activity);
	}

	private void onIncreaseFirstClick(AppCompatActivity activity, View view) {
		increaseFirstValue(activity);
	}

	private void onIncreaseSecondClick(AppCompatActivity activity, View view) {
		increaseSecondValue(activity);
	}

	private void onDecreaseThirdClick(AppCompatActivity activity, View view) {
		decreaseThirdValue(activity);
	}

	private void onIncreaseThirdClick(AppCompatActivity activity, View view) {
		increaseThirdValue(activity);
	}

	private void onDecreaseFourthClick(AppCompatActivity activity, View view) {
		decreaseFourthValue(activity);
	}

	private void onIncreaseFourthClick(AppCompatActivity activity, View view) {
		increaseFourthValue(activity);
    }

	private void onDecreaseFifthClick(AppCompatActivity activity, View view) {
		decreaseFifthValue(activity);
    }

	private void onIncreaseFifthClick(AppCompatActivity activity, View view) {
		increaseFifthValue(activity);
	}

	private void onDecreaseFirstClick(AppCompatActivity activity, View view) {
		decreaseFirstValue(activity);
	}

	/**
	 * Pattern shared by all five `adjust` methods. It reads the current value, adds `delta` and
	 * writes it back. No bound is applied in this class, so any range limit rests with the setter.
	 */
	private void adjustFirstValue(AppCompatActivity activity, int delta) {
		try {
			// Example: a stored bottom of 10 with delta -1 is written as 9, and after `refresh`
			// `label4` reads "9%".
			MyApp.settings.setCutBottom(MyApp.settings.getCutBottom() + delta);
			MyApp.settings.loadList(activity);
			// The host is notified before the labels are redrawn, and the global
			// `notifySettingsChanged` comes last, after the panel already shows the new value.
			if (listener != null) listener.onFirstValueChanged();
			refresh(activity);
			MyApp.settings.notifySettingsChanged();
		} catch (Exception ignored) {}
	}

	private void adjustSecondValue(AppCompatActivity activity, int delta) {
		try {
			MyApp.settings.setCutCenter(MyApp.settings.getCutCenter() + delta);
			MyApp.settings.loadList(activity);
			if (listener != null) listener.onSecondValueChanged();
			refresh(activity);
			MyApp.settings.notifySettingsChanged();
		} catch (Exception ignored) {}
	}

	private void adjustThirdValue(AppCompatActivity activity, int delta) {
		try {
			MyApp.settings.setCutLeft(MyApp.settings.getCutLeft() + delta);
			MyApp.settings.loadList(activity);
			if (listener != null) listener.onThirdValueChanged();
			refresh(activity);
			MyApp.settings.notifySettingsChanged();
		} catch (Exception ignored) {}
	}

	private void adjustFourthValue(AppCompatActivity activity, int delta) {
		try {
			MyApp.settings.setCutRight(MyApp.settings.getCutRight() + delta);
			MyApp.settings.loadList(activity);
			if (listener != null) listener.onFourthValueChanged();
			refresh(activity);
			MyApp.settings.notifySettingsChanged();
		} catch (Exception ignored) {}
	}

	private void adjustFifthValue(AppCompatActivity activity, int delta) {
		try {
			MyApp.settings.setCutTop(MyApp.settings.getCutTop() + delta);
			MyApp.settings.loadList(activity);
			if (listener != null) listener.onFifthValueChanged();
			refresh(activity);
			MyApp.settings.notifySettingsChanged();
		} catch (Exception ignored) {}
	}

    /**
     * Pairs each down/up button with one value: 2 with bottom, 4 with center, 3 with left, 5 with
     * right and 6 with top.
     */
    private void bindListeners(AppCompatActivity activity) {
		try {
			View icon8 = container.findViewById(R.id.icon_reset);
			if (icon8 != null) {
				icon8.setOnClickListener(v -> onResetClick(activity, v));
			}
			// In reader mode the reset and cancel controls get save-style drawables; the reset
			// click handler is unchanged.
			if (MyApp.settings.isReaderMode(activity)) {
				ViewUtils.setDrawable(container.findViewById(R.id.cancel_text),
						R.drawable.save_off);
				ViewUtils.setDrawable(icon8, R.drawable.save_on);
			}
			// The button ids don't follow the first-to-fifth order, so trace the handler chain
			// when changing a pair.
			View icon4 = container.findViewById(R.id.btn_down4);
			if (icon4 != null) {
				icon4.setOnClickListener(v -> onDecreaseSecondClick(activity, v));
			}
			View icon22 = container.findViewById(R.id.btn_up4);
			if (icon22 != null) {
				icon22.setOnClickListener(v -> onIncreaseSecondClick(activity, v));
			}
			View  btnDown3 = container.findViewById(R.id.btn_down3);
			if (btnDown3 != null) {
				btnDown3.setOnClickListener(v -> onDecreaseThirdClick(activity, v));
			}
			View icon23 = container.findViewById(R.id.btn_up3);
			if (icon23 != null) {
				icon23.setOnClickListener(v -> onIncreaseThirdClick(activity, v));
			}
			View  btnDown5 = container.findViewById(R.id.btn_down5);
			if (btnDown5 != null) {
				btnDown5.setOnClickListener(v -> onDecreaseFourthClick(activity, v));
			}
			View icon24 = container.findViewById(R.id.btn_up5);
			if (icon24 != null) {
				icon24.setOnClickListener(v -> onIncreaseFourthClick(activity, v));
			}

			View  btnDown6 = container.findViewById(R.id.btn_down6);
			if (btnDown6 != null) {
				btnDown6.setOnClickListener(v -> onDecreaseFifthClick(activity, v));
			}
			View icon25 = container.findViewById(R.id.btn_up6);
			if (icon25 != null) {
				icon25.setOnClickListener(v -> onIncreaseFifthClick(activity, v));
			}

			// Buttons 2 drive the first value, which is the bottom value.
			View  btnDown2 = container.findViewById(R.id.btn_down2);
			if (btnDown2 != null) {
				btnDown2.setOnClickListener(v -> onDecreaseFirstClick(activity, v));
			}
			View icon26 = container.findViewById(R.id.btn_up2);
			if (icon26 != null) {
				icon26.setOnClickListener(v -> onIncreaseFirstClick(activity, v));
			}
        } catch (Exception ignored) {}
    }

	private void decreaseFirstValue(AppCompatActivity activity) {
		adjustFirstValue(activity, -1);
	}

	private void increaseFirstValue(AppCompatActivity activity) {
		adjustFirstValue(activity, 1);
	}

	private void decreaseSecondValue(AppCompatActivity activity) {
		adjustSecondValue(activity, -1);
	}

	private void increaseSecondValue(AppCompatActivity activity) {
		adjustSecondValue(activity, 1);
	}

	private void decreaseThirdValue(AppCompatActivity activity) {
		adjustThirdValue(activity, -1);
	}

    /**
     * Builds a fresh `Margins` and calls `reset()` on it to get the defaults. It then copies all
     * five fields into the store and runs the same reload, notify, redraw and notify sequence as a
     * single step.
     */
    public void resetValues(AppCompatActivity activity) {
		try {
			ViewOption.Margins defaults = new ViewOption.Margins();
			defaults.reset();
			MyApp.settings.setCutCenter(defaults.center);
			MyApp.settings.setCutLeft(defaults.left);
			MyApp.settings.setCutRight(defaults.right);
			MyApp.settings.setCutTop(defaults.top);
			MyApp.settings.setCutBottom(defaults.bottom);
			// All five setters run before one `loadList`, so the reload sees the complete set of
			// defaults.
			MyApp.settings.loadList(activity);
			if (listener != null) listener.onResetRequested();
			refresh(activity);
			MyApp.settings.notifySettingsChanged();
		} catch (Exception ignored) {}
    }

	@Override
	public void refresh(AppCompatActivity activity) {
        try {
			View label3 = container.findViewById(R.id.label3);
			if (label3 != null) {
				// `%d%%` turns 12 into "12%"; the digits follow the device's default locale.
				ViewUtils.setText(label3,
						String.format(Locale.getDefault(), "%d%%", MyApp.settings.getCutCenter()));
			}
			View label5 = container.findViewById(R.id.label5);
			if (label5 != null) {
				ViewUtils.setText(label5,
						String.format(Locale.getDefault(), "%d%%", MyApp.settings.getCutLeft()));
			}
			View label6 = container.findViewById(R.id.label6);
			if (label6 != null) {
				ViewUtils.setText(label6,
						String.format(Locale.getDefault(), "%d%%", MyApp.settings.getCutRight()));
			}
			View label7 = container.findViewById(R.id.label7);
			if (label7 != null) {
				ViewUtils.setText(label7,
						String.format(Locale.getDefault(), "%d%%", MyApp.settings.getCutTop()));
			}
			// Labels absent from the layout are skipped, and the others are still updated.
			View label4 = container.findViewById(R.id.label4);
			if (label4 != null) {
				ViewUtils.setText(label4,
						String.format(Locale.getDefault(), "%d%%", MyApp.settings.getCutBottom()));
			}
		} catch (Exception ignored) {}
	}
}
