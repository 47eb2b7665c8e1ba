/*
 * Binds a set of switches and two picker labels in the container to the shared MyApp.settings
 * object. The constructor calls bindSwitches, which copies each switch's current value from
 * settings and attaches a click handler. Each handler writes the switch's new checked state into
 * settings, saves with the current activity, and then calls a listener callback if a listener was
 * given. The pickers open a selection popup built from a string array, store the chosen position
 * as an IconSize or Visibility value, and rewrite the matching label. refresh reads every value
 * from settings back into the views, and refreshAll may attach a dialog before doing the same.
 */
package app.settings;

import app.reader.options.Visibility;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseDialog2;

import app.remote.ViewUtils;

import app.settings3.IconSize;

/**
 * Settings panel that binds the preference switches and the two selection
 * pickers, saves each change and forwards it to the listener.
 */
public class SettingsPanel extends BaseSettingsView {

    /**
     * This is the same object passed to the superclass. It may be null, and each callback site
     * checks for null before calling it.
     */
    private final SettingsListener listener;

    /**
     * bindSwitches reads this.container, so it must run after the superclass constructor. Any id
     * that is not found in the container is skipped by the null checks.
     */
    public SettingsPanel(AppCompatActivity activity, boolean isFromActivity,
                         ViewGroup container, SettingsListener listener) {
        super(activity, isFromActivity, container, listener);
        this.listener = listener;
        bindSwitches(activity);
    }

    /**
     * This handler has no try block, so an exception from the setter, save or listener propagates
     * to the click dispatch.
     */
    private void onToggleA(SwitchCompat toggle, View view) {
        MyApp.settings.setToggleAEnabled(toggle.isChecked());
        MyApp.settings.save(getActivity());
        if (listener != null) listener.onToggleAChanged();
    }
    /**
     * The handler runs as an OnClickListener. SwitchCompat toggles itself before it invokes
     * onClick, so isChecked already returns the new value. The steps run in a fixed order: store,
     * save, notify. Any exception is swallowed and skips the remaining steps; for example, if save
     * throws, the listener is not called.
     */
    private void onToggleB(SwitchCompat toggle, View view) {
        try {
            MyApp.settings.setToggleBEnabled(toggle.isChecked());
            MyApp.settings.save(getActivity());
            if (listener != null) listener.onToggleBChanged();
        } catch (Exception ignored) {}
    }
    /**
     * This handler follows the same store, save, notify pattern inside a try.
     */
    private void onToggleC(SwitchCompat toggle, View view) {
        try {
            MyApp.settings.setToggleCEnabled(toggle.isChecked());
            MyApp.settings.save(getActivity());
            if (listener != null) listener.onToggleCChanged();
        } catch (Exception ignored) {}
    }
    private void onToggleD(SwitchCompat toggle, View view) {
        try {
            MyApp.settings.setToggleDEnabled(toggle.isChecked());
            MyApp.settings.save(getActivity());
            if (listener != null) listener.onToggleDChanged();
        } catch (Exception ignored) {}
    }
    /**
     * This handler follows the same pattern, with its own setter and callback.
     */
    private void onToggleE(SwitchCompat toggle, View view) {
        try {
            MyApp.settings.setToggleEEnabled(toggle.isChecked());
            MyApp.settings.save(getActivity());
            if (listener != null) listener.onToggleEChanged();
        } catch (Exception ignored) {}
    }
    private void onToggleF(SwitchCompat toggle, View view) {
        try {
            MyApp.settings.setToggleFEnabled(toggle.isChecked());
            MyApp.settings.save(getActivity());
            if (listener != null) listener.onToggleFChanged();
        } catch (Exception ignored) {}
    }
    private void onToggleG(SwitchCompat toggle, View view) {
        try {
            MyApp.settings.setToggleGEnabled(toggle.isChecked());
            MyApp.settings.save(getActivity());
            if (listener != null) listener.onToggleEChanged();
        } catch (Exception ignored) {}
    }
    private void onToggleH(SwitchCompat toggle, View view) {
        try {
            MyApp.settings.setToggleHEnabled(toggle.isChecked());
            MyApp.settings.save(getActivity());
            if (listener != null) listener.onToggleEChanged();
        } catch (Exception ignored) {}
    }

    /**
     * The setter and save run outside the try, so only an exception thrown by the listener
     * callback is suppressed here.
     */
    private void onToggleI(SwitchCompat toggle, View view) {
        MyApp.settings.setToggleIEnabled(toggle.isChecked());
        MyApp.settings.save(getActivity());
        try{
            if (listener != null) listener.onToggleIChanged();
        } catch (Exception ignored) {}
    }

    /**
     * Each block looks up a view by id, skips it when it is absent, and sets its checked state
     * before attaching the click listener. setChecked fires no OnClickListener, so seeding a
     * switch never saves or notifies. A single try covers the whole method, so an exception at any
     * step stops binding for every later view. For example, a ClassCastException on one id would
     * leave sw10 unbound.
     */
    private void bindSwitches(AppCompatActivity activity) {
        try {
            SwitchCompat sw0 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_x);
            if (sw0 != null) {
                sw0.setChecked(MyApp.settings.isToggleXEnabled());
                // The lambda captures sw0, which is effectively final. The handler therefore reads
                // the state of this exact switch rather than the View argument.
                sw0.setOnClickListener(v -> onToggleAlpha(sw0, v));
            }
            SwitchCompat sw11 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_y);
            if (sw11 != null) {
                sw11.setChecked(MyApp.settings.isToggleYEnabled());
                sw11.setOnClickListener(v -> onToggleBeta(sw11, v));
            }
            SwitchCompat sw1 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_b);
            if (sw1 != null) {
                sw1.setChecked(MyApp.settings.isToggleBEnabled());
                sw1.setOnClickListener(v -> onToggleB(sw1, v));
            }
            SwitchCompat sw2 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_c);
            if (sw2 != null) {
                sw2.setChecked(MyApp.settings.isToggleCEnabled());
                sw2.setOnClickListener(v -> onToggleC(sw2, v));
            }
            SwitchCompat sw3 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_d);
            if (sw3 != null) {
                sw3.setChecked(MyApp.settings.isToggleDEnabled());
                sw3.setOnClickListener(v -> onToggleD(sw3, v));
            }
            SwitchCompat sw4 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_e);
            if (sw4 != null) {
                sw4.setChecked(MyApp.settings.isToggleEEnabled());
                sw4.setOnClickListener(v -> onToggleE(sw4, v));
            }
            SwitchCompat sw5 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_f);
            if (sw5 != null) {
                sw5.setChecked(MyApp.settings.isToggleFEnabled());
                sw5.setOnClickListener(v -> onToggleF(sw5, v));
            }
            SwitchCompat sw6 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_g);
            if (sw6 != null) {
                sw6.setChecked(MyApp.settings.isToggleGEnabled());
                sw6.setOnClickListener(v -> onToggleG(sw6, v));
            }
            SwitchCompat sw7 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_h);
            if (sw7 != null) {
                sw7.setChecked(MyApp.settings.isToggleHEnabled());
                sw7.setOnClickListener(v -> onToggleH(sw7, v));
            }

            // Both label views of each picker open the same popup, so a tap on either the _1 or _2
            // view shows it. After a choice, only the _2 view has its text rewritten.
            TextView tv0 = (TextView) this.container.findViewById(R.id.e_settings4_first_1);
            if (tv0 != null) tv0.setOnClickListener(this::onFirstPickerClick);
            TextView tv01 = (TextView) this.container.findViewById(R.id.e_settings4_first_2);
            if (tv01 != null) tv01.setOnClickListener(this::onFirstPickerClick);
            TextView tv1 = (TextView) this.container.findViewById(R.id.e_settings4_second_1);
            if (tv1 != null) tv1.setOnClickListener(this::onSecondPickerClick);
            TextView tv2 = (TextView) this.container.findViewById(R.id.e_settings4_second_2);
            if (tv2 != null) tv2.setOnClickListener(this::onSecondPickerClick);

            // Checked state of this switch is only set in refresh()
            SwitchCompat sw8 = (SwitchCompat) this.container.findViewById(R.id.e_settings_redcircle);
            if (sw8 != null) sw8.setOnClickListener(v -> onToggleI(sw8, v));

            SwitchCompat sw9 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_gamma);
            if (sw9 != null) {
                sw9.setChecked(MyApp.settings.isToggleZEnabled());
                sw9.setOnClickListener(v -> onToggleGamma(sw9, v));
            }

            // sw10 is looked up last, after the pickers and sw9. Any exception in the blocks above
            // leaves it unbound.
            SwitchCompat sw10 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_a);
            if (sw10 != null) {
                sw10.setChecked(MyApp.settings.isToggleAEnabled());
                sw10.setOnClickListener(v -> onToggleA(sw10, v));
            }
        } catch (Exception ignored) {}
    }

    private void onToggleAlpha(SwitchCompat toggle, View view) {
        try {
            MyApp.settings.setToggleXEnabled(toggle.isChecked());
            MyApp.settings.save(getActivity());
            if (listener != null) listener.onToggleXChanged();
        } catch (Exception ignored) {}
    }
    private void onToggleBeta(SwitchCompat toggle, View view) {
        try {
            MyApp.settings.setToggleYEnabled(toggle.isChecked());
            MyApp.settings.save(getActivity());
            if (listener != null) listener.onToggleYChanged();
        } catch (Exception ignored) {}
    }

    private void onToggleGamma(SwitchCompat toggle, View view) {
        try {
            MyApp.settings.setToggleZEnabled(toggle.isChecked());
            MyApp.settings.save(getActivity());
            if (listener != null) listener.onToggleZChanged();
        } catch (Exception ignored) {}
    }

    /**
     * Subclasses must implement the two abstract methods. Every other callback defaults to an
     * empty body, so a subclass overrides only the events it reacts to.
     */
    public abstract static class SettingsListener extends Host {
        public abstract void onToggleYChanged();
        public abstract void onToggleXChanged();
        public void onToggleFChanged(){}
        public void onToggleCChanged(){}
        public void onToggleBChanged(){}
        public void onToggleZChanged(){}
        public void onToggleIChanged(){}
        public void onSecondPicked(){}
        public void onFirstPicked(){}
        public void onToggleAChanged(){}
        public void onToggleEChanged(){}
        public void onToggleDChanged(){}
    }

    /**
     * The popup items come from keys_epubpicker_ext, and the chosen position sel is converted with
     * IconSize.fromIndex. The label is then refreshed from settings.getEpubImageSize().getIndex()
     * rather than from sel, so it reflects the value that settings actually holds. Trace: sel 2
     * becomes IconSize.fromIndex(2), which is stored and saved; the label is then set with that
     * value's getIndex() and the same array id.
     */
    public void onFirstPickerClick(View view) {
        try {
            ViewUtils.showSelectionPopup(view, ViewUtils.getStringArray(getActivity(), R.array.keys_epubpicker_ext), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int sel) {
                    try {
                        // The setter, save, label update and listener call share one try. If
                        // fromIndex or save throws, the label and the listener are left untouched.
                        MyApp.settings.setEpubImageSize(IconSize.fromIndex(sel));
                        MyApp.settings.save(SettingsPanel.this.getActivity());
                        TextView view = (TextView) SettingsPanel.this.container.findViewById(R.id.e_settings4_first_2);
                        ViewUtils.setSelectionText(SettingsPanel.this.getActivity(),
                                view,
                                R.array.keys_epubpicker_ext,
                                MyApp.settings.getEpubImageSize().getIndex());
                        if (listener != null) listener.onFirstPicked();
                    } catch (Exception ignored) {}
                    // This returns true whether or not the steps inside the try succeeded.
                    return true;
                }
            });
        } catch (Exception ignored) {}
    }
    /**
     * This works like onFirstPickerClick, but uses the keys_capture_fmt array. The position is
     * treated as a code for Visibility.fromCode, and the label is rewritten from
     * getTempFileHelper().getCode() read back from settings.
     */
    public void onSecondPickerClick(View view) {
        try {
            ViewUtils.showSelectionPopup(view, ViewUtils.getStringArray(getActivity(), R.array.keys_capture_fmt), new ViewUtils.SelectionCallback() {
                @Override
                public boolean onSelected(int sel) {
                    try {
                        // Trace: sel 1 becomes Visibility.fromCode(1), which is stored. The label
                        // then uses that value's getCode() with keys_capture_fmt.
                        MyApp.settings.setTempFileHelper(Visibility.fromCode(sel));
                        MyApp.settings.save(SettingsPanel.this.getActivity());
                        TextView view = (TextView) SettingsPanel.this.container.findViewById(R.id.e_settings4_second_2);
                        ViewUtils.setSelectionText(SettingsPanel.this.getActivity(),
                                view,
                                R.array.keys_capture_fmt,
                                MyApp.settings.getTempFileHelper().getCode());
                        if (listener != null) listener.onSecondPicked();
                    } catch (Exception ignored) {}
                    return true;
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * This uses the same id lookups as bindSwitches but only sets values and attaches no
     * listeners. Because setChecked does not fire the click handlers, a refresh never saves or
     * notifies.
     */
    @Override
    public void refresh(AppCompatActivity activity) {
        try {
            SwitchCompat sw0 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_x);
            if (sw0 != null) sw0.setChecked(MyApp.settings.isToggleXEnabled());
            SwitchCompat sw11 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_y);
            if (sw11 != null) sw11.setChecked(MyApp.settings.isToggleYEnabled());
            SwitchCompat sw1 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_b);
            if (sw1 != null) sw1.setChecked(MyApp.settings.isToggleBEnabled());
            SwitchCompat sw2 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_c);
            if (sw2 != null) sw2.setChecked(MyApp.settings.isToggleCEnabled());
            SwitchCompat sw3 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_d);
            if (sw3 != null) sw3.setChecked(MyApp.settings.isToggleDEnabled());
            SwitchCompat sw4 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_e);
            if (sw4 != null) sw4.setChecked(MyApp.settings.isToggleEEnabled());
            SwitchCompat sw5 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_f);
            if (sw5 != null) sw5.setChecked(MyApp.settings.isToggleFEnabled());
            SwitchCompat sw6 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_g);
            if (sw6 != null) sw6.setChecked(MyApp.settings.isToggleGEnabled());
            SwitchCompat sw7 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_h);
            if (sw7 != null) sw7.setChecked(MyApp.settings.isToggleHEnabled());
            SwitchCompat sw9 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_gamma);
            if (sw9 != null) sw9.setChecked(MyApp.settings.isToggleZEnabled());
            SwitchCompat sw10 = (SwitchCompat) this.container.findViewById(R.id.e_settings4_a);
            if (sw10 != null) sw10.setChecked(MyApp.settings.isToggleAEnabled());

            // The picker labels are rebuilt from the stored values with the same array ids the
            // popups use, so the label text matches the item that would be selected.
            TextView view0 = (TextView) this.container.findViewById(R.id.e_settings4_first_2);
            ViewUtils.setSelectionText(this.getActivity(),
                    view0,
                    R.array.keys_epubpicker_ext,
                    MyApp.settings.getEpubImageSize().getIndex());
            TextView view1 = (TextView) this.container.findViewById(R.id.e_settings4_second_2);
            ViewUtils.setSelectionText(this.getActivity(),
                    view1,
                    R.array.keys_capture_fmt,
                    MyApp.settings.getTempFileHelper().getCode());

            // This switch is updated last, after the picker labels. An exception thrown anywhere
            // above skips it along with any remaining steps.
            SwitchCompat sw77 = (SwitchCompat) this.container.findViewById(R.id.e_settings_redcircle);
            if (sw77 != null) sw77.setChecked(MyApp.settings.isToggleIEnabled());
        } catch (Exception ignored) {}
    }

    /**
     * When settings.shouldAttachDialog returns true for the activity, a BaseDialog2 is first
     * attached to the container, and a failure in attachTo is ignored. refresh then runs in every
     * case. The check and the attach use getActivity(), while refresh receives the activity
     * argument.
     */
    @Override
    public void refreshAll(AppCompatActivity activity) {
        if (MyApp.settings.shouldAttachDialog(this.getActivity())) {
            try {
                BaseDialog2.attachTo(getActivity(), this.container, true, true);
            } catch (Exception ignored) {}
        }
        refresh(activity);
    }
}
