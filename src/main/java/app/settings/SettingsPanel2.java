/*
 * Shows and edits four integer levels, A to D, and one on/off switch, all stored in the shared
 * MyApp.settings object. The constructor binds every button and the switch. Each level button
 * calls an adjust method with a fixed delta, which clamps the result to 0..500, saves, notifies
 * the Listener, redraws through refresh and then calls applySettings. Levels B and C go through
 * public static helpers that do the same without the redraw, so callers can use them without a
 * panel instance. refresh reads every value back from settings, so the views show the stored
 * values rather than copies kept here.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.Locale;

import app.remote.ViewUtils;

public class SettingsPanel2 extends BaseSettingsView {
    /**
     * Callbacks the panel fires after it has saved a change: one per level, one for the switch and
     * one for reset. Reset fires only onReset, not the per-level callbacks.
     */
    public static abstract class Listener extends BaseSettingsView.Host {
        public abstract void onLevelAChanged();

        public abstract void onLevelBChanged();

        public abstract void onReset();

        public abstract void onLevelCChanged();

        public abstract void onSwitchChanged();

        public abstract void onLevelDChanged();
    }

    /**
     * May be null; every callback site checks for null before calling it.
     */
    private final Listener listener;

    /**
     * Large step for levels B, C and D. Level A passes a literal 50 instead, and every small step
     * passes a literal 5.
     */
    private final int stepSize = 50;

    public SettingsPanel2(AppCompatActivity ac, boolean willFillbinlist1, ViewGroup container, Listener listener) {
        super(ac, willFillbinlist1, container, listener);
        this.listener = listener;
        // Runs after super because it looks up views in container, a base-class field.
        bindClickListeners(ac);
    }

    private void clickReset(AppCompatActivity ac, View v) {
        resetLevels(ac);
    }

    /**
     * Stores the switch state, saves it, then passes the inverse of the saved flag to
     * ViewUtils.setGone for llTabVoltage, so the tab follows the switch. Any exception ends the
     * method silently, which skips the steps after it.
     */
    private void clickSwitch(SwitchCompat sw, View v) {
        try {
            MyApp.settings.setSwitchEnabled(sw.isChecked());
            MyApp.settings.save(getActivity());
            View llTab = container.findViewById(R.id.llTabVoltage);
            ViewUtils.setGone(llTab, !MyApp.settings.isSwitchEnabled());
            if (listener != null) listener.onSwitchChanged();
        } catch (Exception ignore) {
        }
    }

    private void clickDecreaseLevelDLarge(AppCompatActivity ac, View v) {
        decreaseLevelDLarge(ac);
    }

    private void clickDecreaseLevelDSmall(AppCompatActivity ac, View v) {
        decreaseLevelDSmall(ac);
    }

    private void clickIncreaseLevelDSmall(AppCompatActivity ac, View v) {
        increaseLevelDSmall(ac);
    }

    private void clickIncreaseLevelDLarge(AppCompatActivity ac, View v) {
        increaseLevelDLarge(ac);
    }

    private void clickDecreaseLevelALarge(AppCompatActivity ac, View v) {
        decreaseLevelALarge(ac);
    }

    private void clickDecreaseLevelASmall(AppCompatActivity ac, View v) {
        decreaseLevelASmall(ac);
    }

    private void clickIncreaseLevelASmall(AppCompatActivity ac, View v) {
        increaseLevelASmall(ac);
    }

    private void clickIncreaseLevelALarge(AppCompatActivity ac, View v) {
        increaseLevelALarge(ac);
    }

    private void clickDecreaseLevelBLarge(AppCompatActivity ac, View v) {
        decreaseLevelBLarge(ac);
    }

    private void clickDecreaseLevelBSmall(AppCompatActivity ac, View v) {
        decreaseLevelBSmall(ac);
    }

    private void clickIncreaseLevelBSmall(AppCompatActivity ac, View v) {
        increaseLevelBSmall(ac);
    }

    private void clickIncreaseLevelBLarge(AppCompatActivity ac, View v) {
        increaseLevelBLarge(ac);
    }

    private void clickDecreaseLevelCLarge(AppCompatActivity ac, View v) {
        decreaseLevelCLarge(ac);
    }

    private void clickDecreaseLevelCSmall(AppCompatActivity ac, View v) {
        decreaseLevelCSmall(ac);
    }

    private void clickIncreaseLevelCSmall(AppCompatActivity ac, View v) {
        increaseLevelCSmall(ac);
    }

    private void clickIncreaseLevelCLarge(AppCompatActivity ac, View v) {
        increaseLevelCLarge(ac);
    }

    /**
     * Worked example: with level A at 480 and a delta of +50 the sum is 530, clamped to 500, then
     * saved. A second +50 clamps back to 500, equals old and returns before saving or notifying.
     * With A at 3 and a delta of -5 the result becomes 0.
     */
    private void adjustLevelA(AppCompatActivity ac, int delta) {
        try {
            int old = MyApp.settings.getLevelA();
            int v = old + delta;
            // keep the value within 0..500 and skip when nothing changed
            if (v < 0) v = 0;
            if (v > 500) v = 500;
            if (v == old) return;
            MyApp.settings.setLevelA(v);
            MyApp.settings.save(ac);
            // The listener is told after the save, so it reads the new value from settings.
            // applySettings runs last, after the views are redrawn.
            if (listener != null) listener.onLevelAChanged();
            refresh(ac);
            MyApp.settings.applySettings();
        } catch (Exception ignore) {
        }
    }

    /**
     * refresh runs even when applyLevelB returned early because nothing changed, so the views are
     * redrawn on every press.
     */
    private void adjustLevelB(AppCompatActivity ac, int delta) {
        try {
            applyLevelB(ac, delta, listener);
            refresh(ac);
        } catch (Exception ignore) {
        }
    }

    private void adjustLevelC(AppCompatActivity ac, int delta) {
        try {
            applyLevelC(ac, delta, listener);
            refresh(ac);
        } catch (Exception ignore) {
        }
    }

    /**
     * Same clamp, save, notify, redraw and apply sequence as adjustLevelA, applied to level D with
     * onLevelDChanged.
     */
    private void adjustLevelD(AppCompatActivity ac, int delta) {
        try {
            int old = MyApp.settings.getLevelD();
            int v = old + delta;
            if (v < 0) v = 0;
            if (v > 500) v = 500;
            if (v == old) return;
            MyApp.settings.setLevelD(v);
            MyApp.settings.save(ac);
            if (listener != null) listener.onLevelDChanged();
            refresh(ac);
            MyApp.settings.applySettings();
        } catch (Exception ignore) {
        }
    }

    /**
     * Static so it can change level B without a panel. It does not redraw any views; the caller
     * must refresh them itself. listener may be null. Exceptions are swallowed, so a failed save
     * leaves the new value set in memory but the listener is not notified.
     */
    public static void applyLevelB(AppCompatActivity ac, int delta, Listener listener) {
        try {
            int old = MyApp.settings.getLevelB();
            int v = old + delta;
            if (v < 0) v = 0;
            if (v > 500) v = 500;
            if (v == old) return;
            MyApp.settings.setLevelB(v);
            MyApp.settings.save(ac);
            if (listener != null) listener.onLevelBChanged();
            MyApp.settings.applySettings();
        } catch (Exception ignore) {
        }
    }

    /**
     * Mirror of applyLevelB for level C, firing onLevelCChanged. Values are clamped to 0..500, and
     * an unchanged value returns before saving.
     */
    public static void applyLevelC(AppCompatActivity ac, int delta, Listener listener) {
        try {
            int old = MyApp.settings.getLevelC();
            int v = old + delta;
            if (v < 0) v = 0;
            if (v > 500) v = 500;
            if (v == old) return;
            MyApp.settings.setLevelC(v);
            MyApp.settings.save(ac);
            if (listener != null) listener.onLevelCChanged();
            MyApp.settings.applySettings();
        } catch (Exception ignore) {
        }
    }

    /**
     * Each findViewById result is null-checked, so a layout without a given button simply leaves
     * that button unbound. An exception partway through leaves the rest of the bindings
     * unattached.
     */
    private void bindClickListeners(final AppCompatActivity ac) {
        try {
            View btnReset = container.findViewById(R.id.btnReset);
            if (btnReset != null) btnReset.setOnClickListener(v -> clickReset(ac, v));
            // Swaps the title and reset icons only when settings report alternate icons for this
            // activity.
            if (MyApp.settings.useAlternateIcons(ac)) {
                ViewUtils.setDrawable(container.findViewById(R.id.tvVoltageTitle), R.drawable.ic_linegraph_med);
                ViewUtils.setDrawable(btnReset, R.drawable.ic_undo_purple);
            }

            // The switch is set from the stored flag before its listener is attached. Its click
            // handler then reads isChecked to get the new state.
            SwitchCompat sw = container.findViewById(R.id.swVoltageShow);
            if (sw != null) {
                sw.setChecked(MyApp.settings.isSwitchEnabled());
                sw.setOnClickListener(v -> clickSwitch(sw, v));
            }
            // Buttons whose ids end in 100 call the large-step methods, which move by 50. Buttons
            // ending in 10 call the small-step methods, which move by 5.
            View btnBLarge = container.findViewById(R.id.btnDecB100);
            if (btnBLarge != null) btnBLarge.setOnClickListener(v -> clickDecreaseLevelBLarge(ac, v));

            View btnBSmall = container.findViewById(R.id.btnDecB10);
            if (btnBSmall != null) btnBSmall.setOnClickListener(v -> clickDecreaseLevelBSmall(ac, v));

            View btnBIncSmall = container.findViewById(R.id.btnIncB10);
            if (btnBIncSmall != null) btnBIncSmall.setOnClickListener(v -> clickIncreaseLevelBSmall(ac, v));

            View btnBIncLarge = container.findViewById(R.id.btnIncB100);
            if (btnBIncLarge != null) btnBIncLarge.setOnClickListener(v -> clickIncreaseLevelBLarge(ac, v));

            View btnCLarge = container.findViewById(R.id.btnDecC100);
            if (btnCLarge != null) btnCLarge.setOnClickListener(v -> clickDecreaseLevelCLarge(ac, v));

            View btnCSmall = container.findViewById(R.id.btnDecC10);
            if (btnCSmall != null) btnCSmall.setOnClickListener(v -> clickDecreaseLevelCSmall(ac, v));

            View btnCIncSmall = container.findViewById(R.id.btnIncC10);
            if (btnCIncSmall != null) btnCIncSmall.setOnClickListener(v -> clickIncreaseLevelCSmall(ac, v));

            View btnCIncLarge = container.findViewById(R.id.btnIncC100);
            if (btnCIncLarge != null) btnCIncLarge.setOnClickListener(v -> clickIncreaseLevelCLarge(ac, v));

            View btnDLarge = container.findViewById(R.id.btnDecD100);
            if (btnDLarge != null) btnDLarge.setOnClickListener(v -> clickDecreaseLevelDLarge(ac, v));

            View btnDSmall = container.findViewById(R.id.btnDecD10);
            if (btnDSmall != null) btnDSmall.setOnClickListener(v -> clickDecreaseLevelDSmall(ac, v));

            View btnDIncSmall = container.findViewById(R.id.btnIncD10);
            if (btnDIncSmall != null) btnDIncSmall.setOnClickListener(v -> clickIncreaseLevelDSmall(ac, v));

            View btnDIncLarge = container.findViewById(R.id.btnIncD100);
            if (btnDIncLarge != null) btnDIncLarge.setOnClickListener(v -> clickIncreaseLevelDLarge(ac, v));

            View btnALarge = container.findViewById(R.id.btnDecA100);
            if (btnALarge != null) btnALarge.setOnClickListener(v -> clickDecreaseLevelALarge(ac, v));

            View btnASmall = container.findViewById(R.id.btnDecA10);
            if (btnASmall != null) btnASmall.setOnClickListener(v -> clickDecreaseLevelASmall(ac, v));

            View btnAIncSmall = container.findViewById(R.id.btnIncA10);
            if (btnAIncSmall != null) btnAIncSmall.setOnClickListener(v -> clickIncreaseLevelASmall(ac, v));

            View btnAIncLarge = container.findViewById(R.id.btnIncA100);
            if (btnAIncLarge != null) btnAIncLarge.setOnClickListener(v -> clickIncreaseLevelALarge(ac, v));
        } catch (Exception ignore) {
        }
    }

    /**
     * The public step methods let callers outside the panel apply the same deltas as the buttons.
     */
    public void decreaseLevelASmall(AppCompatActivity ac) {
        adjustLevelA(ac, -5);
    }

    public void decreaseLevelALarge(AppCompatActivity ac) {
        adjustLevelA(ac, -50);
    }

    public void increaseLevelASmall(AppCompatActivity ac) {
        adjustLevelA(ac, 5);
    }

    public void increaseLevelALarge(AppCompatActivity ac) {
        adjustLevelA(ac, 50);
    }

    public void decreaseLevelBSmall(AppCompatActivity ac) {
        adjustLevelB(ac, -5);
    }

    /**
     * Uses stepSize, so the delta is -50.
     */
    public void decreaseLevelBLarge(AppCompatActivity ac) {
        adjustLevelB(ac, -stepSize);
    }

    public void increaseLevelBSmall(AppCompatActivity ac) {
        adjustLevelB(ac, 5);
    }

    public void increaseLevelBLarge(AppCompatActivity ac) {
        adjustLevelB(ac, stepSize);
    }

    /**
     * Sets all four levels to 0 directly, with no clamping and no unchanged check, so it saves and
     * notifies even when every level is already 0. It fires only onReset.
     */
    public void resetLevels(AppCompatActivity ac) {
        try {
            MyApp.settings.setLevelB(0);
            MyApp.settings.setLevelC(0);
            MyApp.settings.setLevelD(0);
            MyApp.settings.setLevelA(0);
            MyApp.settings.save(ac);
            if (listener != null) listener.onReset();
            refresh(ac);
            MyApp.settings.applySettings();
        } catch (Exception ignore) {
        }
    }

    public void decreaseLevelCSmall(AppCompatActivity ac) {
        adjustLevelC(ac, -5);
    }

    public void decreaseLevelCLarge(AppCompatActivity ac) {
        adjustLevelC(ac, -stepSize);
    }

    public void increaseLevelCSmall(AppCompatActivity ac) {
        adjustLevelC(ac, 5);
    }

    public void increaseLevelCLarge(AppCompatActivity ac) {
        adjustLevelC(ac, stepSize);
    }

    public void decreaseLevelDSmall(AppCompatActivity ac) {
        adjustLevelD(ac, -5);
    }

    public void decreaseLevelDLarge(AppCompatActivity ac) {
        adjustLevelD(ac, -stepSize);
    }

    public void increaseLevelDSmall(AppCompatActivity ac) {
        adjustLevelD(ac, 5);
    }

    public void increaseLevelDLarge(AppCompatActivity ac) {
        adjustLevelD(ac, stepSize);
    }

    /**
     * Reads the current values from settings and writes them into the views. Each text view is
     * optional, but llTabVoltage is passed to setGone without a null check.
     */
    @Override
    public void refresh(AppCompatActivity ac) {
        try {
            TextView tvPerA = container.findViewById(R.id.tvPerA);
            // The percentage is formatted with the default locale, for example 42 becomes "42%".
            // The percentage values come from settings getters and are not derived here.
            if (tvPerA != null) ViewUtils.setText(tvPerA, String.format(Locale.getDefault(), "%d%%", MyApp.settings.getPercentA()));

            TextView tvPerB = container.findViewById(R.id.tvPerB);
            if (tvPerB != null) ViewUtils.setText(tvPerB, String.format(Locale.getDefault(), "%d%%", MyApp.settings.getPercentB()));

            TextView tvPerC = container.findViewById(R.id.tvPerC);
            if (tvPerC != null) ViewUtils.setText(tvPerC, String.format(Locale.getDefault(), "%d%%", MyApp.settings.getPercentC()));

            TextView tvPerD = container.findViewById(R.id.tvPerD);
            if (tvPerD != null) ViewUtils.setText(tvPerD, String.format(Locale.getDefault(), "%d%%", MyApp.settings.getPercentD()));

            TextView tvPerCBias = container.findViewById(R.id.tvPerCBias);
            if (tvPerCBias != null) ViewUtils.setText(tvPerCBias, String.format(Locale.getDefault(), "%d%%", MyApp.settings.getPercentBias()));

            // Re-syncs the switch and the tab visibility, so changes made elsewhere, such as
            // through the static helpers, show after a refresh.
            SwitchCompat sw = container.findViewById(R.id.swVoltageShow);
            if (sw != null) sw.setChecked(MyApp.settings.isSwitchEnabled());

            View llTab = container.findViewById(R.id.llTabVoltage);
            ViewUtils.setGone(llTab, !MyApp.settings.isSwitchEnabled());

            // Shows the raw stored levels in the range 0..500, next to the percentage views above.
            TextView tvBValue = container.findViewById(R.id.tvBValue);
            if (tvBValue != null) ViewUtils.setText(tvBValue, String.valueOf(MyApp.settings.getLevelB()));

            TextView tvCValue = container.findViewById(R.id.tvCValue);
            if (tvCValue != null) ViewUtils.setText(tvCValue, String.valueOf(MyApp.settings.getLevelC()));

            TextView tvDValue = container.findViewById(R.id.tvDValue);
            if (tvDValue != null) ViewUtils.setText(tvDValue, String.valueOf(MyApp.settings.getLevelD()));

            TextView tvAValue = container.findViewById(R.id.tvAValue);
            if (tvAValue != null) ViewUtils.setText(tvAValue, String.valueOf(MyApp.settings.getLevelA()));
        } catch (Exception ignore) {
        }
    }
}
