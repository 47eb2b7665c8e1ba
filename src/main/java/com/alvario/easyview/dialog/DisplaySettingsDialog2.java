/*
 * Shows a settings dialog built from switches and pickers, each seeded from MyApp.config when the
 * dialog is built. A click writes the new value back to config and saves it at once, so there is
 * no pending state to commit when the dialog closes. Most save paths then call one Listener
 * callback for that setting. Three action pickers share one selection list, and a page-turn count
 * picker uses a separate list. The constructor wires every control first, then registers the
 * positive button and cancel handler, builds the alert dialog and finally calls rebuild.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;
import app.settings3.ReaderAction;
import app.viewer.ButtonLayoutHelper;
import app.viewer.FeatureAccessChecker;
import app.viewer.MediaSessionHelper;

public class DisplaySettingsDialog2 extends BaseDialog2
{
    /**
     * Static and passed to the base constructor, so every instance of this dialog uses the same
     * dark style.
     */
    private static final app.theme.ThemeStyle theme = app.theme.ThemeStyle.DARK;
    /**
     * May be null; every use in this class checks for null before calling it.
     */
    private final Listener listener;

    /**
     * Delegates to the full constructor with consume set to true.
     */
    public DisplaySettingsDialog2(AppCompatActivity activity, Listener listener)
    {
        this(activity, true, listener);
    }

    /**
     * Each block below looks up one view by id and skips it silently when the layout lacks it, so
     * a layout without a given row still opens; a found control gets its state from config and a
     * click handler.
     */
    public DisplaySettingsDialog2(AppCompatActivity activity, boolean consume, final Listener listener)
    {
        super(activity, 2131493032, 0, theme, true);
        this.listener = listener;

        {
            // Besides seeding the switch, the Bluetooth permission check runs here once with the
            // stored auto-sync value, and runs again from saveAutoSync when the switch is turned
            // on.
            SwitchCompat button = (SwitchCompat) getContentView().findViewById(R.id.depart_switch);
            if(button != null){
                button.setChecked(MyApp.config.isAutoSync());
                button.setOnClickListener(view -> onAutoSyncClick(activity, view));
                MediaSessionHelper.checkBluetoothPermission(activity, MyApp.config.isAutoSync());
            }
        }
        {
            SwitchCompat button = (SwitchCompat) getContentView().findViewById(R.id.guard_switch);
            if(button != null){
                button.setChecked(MyApp.config.isGuard());
                button.setOnClickListener(view -> onGuardClick(activity, view));
            }
        }
        {
            SwitchCompat button = (SwitchCompat) getContentView().findViewById(R.id.option_a_switch);
            if(button != null){
                button.setChecked(MyApp.config.isOptionA());
                button.setOnClickListener(view -> onOptionAClick(activity, view));
            }
        }
        {
            // The connect-permission check runs here with the stored value, and saveOptionB
            // repeats it after every toggle, on or off.
            SwitchCompat button = (SwitchCompat) getContentView().findViewById(R.id.option_b_switch);
            if(button != null){
                button.setChecked(MyApp.config.isOptionB());
                button.setOnClickListener(view -> onOptionBClick(activity, view));
                MediaSessionHelper.checkBluetoothConnectPermission(activity, MyApp.config.isOptionB());
            }
        }
        {
            SwitchCompat button = (SwitchCompat) getContentView().findViewById(R.id.option_e_switch);
            if(button != null){
                button.setChecked(MyApp.config.isOptionE());
                button.setOnClickListener(view -> onOptionEClick(activity, view));
            }
        }
        {
            SwitchCompat button = (SwitchCompat) getContentView().findViewById(R.id.option_c_switch);
            if(button != null){
                button.setChecked(MyApp.config.isOptionC());
                button.setOnClickListener(view -> onOptionCClick(activity, view));
            }
        }
        {
            SwitchCompat button = (SwitchCompat) getContentView().findViewById(R.id.option_d_switch);
            if(button != null){
                button.setChecked(MyApp.config.isOptionD());
                button.setOnClickListener(view -> onOptionDClick(activity, view));
            }
        }


        {
            // The button and the label both open the same picker, anchored at whichever view was
            // clicked; the label shows the entry, in the list the pickers share, at the stored
            // action's index.
            TextView button = (TextView) getContentView().findViewById(R.id.option_font_b_b);
            TextView view = (TextView) getContentView().findViewById(R.id.option_font_b_t);
            ViewUtils.setFontLabel(activity, view, 2130903048, MyApp.config.getFontBAction().getIndex());
            if(button != null){
                button.setOnClickListener(view2 -> onFontBButtonClick(activity, view2));
            }
            if(view != null){
                view.setOnClickListener(view2 -> onFontBRowClick(activity, view2));
            }
        }
        {
            // The button is wired to onFontCRowClick and the label to onFontCClick, but both end
            // in pickFontC, so either view opens the same picker.
            TextView button = (TextView) getContentView().findViewById(R.id.option_font_c_b);
            TextView view = (TextView) getContentView().findViewById(R.id.option_font_c_t);
            ViewUtils.setFontLabel(activity, view, 2130903048, MyApp.config.getFontCAction().getIndex());
            if(button != null){
                button.setOnClickListener(view2 -> onFontCRowClick(activity, view2));
            }
            if(view != null){
                view.setOnClickListener(view2 -> onFontCClick(activity, view2));
            }
        }
        {
            TextView button = (TextView) getContentView().findViewById(R.id.option_font_a_b);
            TextView view = (TextView) getContentView().findViewById(R.id.option_font_a_t);
            ViewUtils.setFontLabel(activity, view, 2130903048, MyApp.config.getFontAAction().getIndex());
            if(button != null){
                button.setOnClickListener(view2 -> onFontAButtonClick(activity, view2));
            }
            if(view != null){
                view.setOnClickListener(view2 -> onFontARowClick(activity, view2));
            }
        }
        {
            // The label shows the stored page-turn count through setCountLabel, so a stored 0 is
            // shown as "1" with its own text (see setCountLabel).
            TextView button = (TextView) getContentView().findViewById(R.id.option_count_b);
            TextView view = (TextView) getContentView().findViewById(R.id.option_count_t);
            setCountLabel(activity, view, MyApp.config.getPageTurnCount());
            if(button != null){
                button.setOnClickListener(view2 -> onCountButtonClick(activity, view2));
            }
            if(view != null){
                view.setOnClickListener(view2 -> onCountRowClick(activity, view2));
            }
        }
        // On wide screens a container is resized through setLayoutSize; any exception, such as a
        // failed cast, is swallowed so the dialog still opens.
        if(MyApp.config.isWideScreen(activity)){
            try{
                ViewUtils.setLayoutSize((ViewGroup) getContentView().findViewById(2131297223), -1);
            } catch (Exception ex) {}
        }

        // Runs the base dismissal first, then onSettingsClosed; because exceptions from the
        // listener are swallowed, a failing listener cannot stop dismissal.
        addLifecycle(new BaseDialog.DialogCallback(){
            @Override
            public void onDismiss(){
                super.onDismiss();
                try{
                    if(listener != null){
                        listener.onSettingsClosed();
                    }
                } catch (Exception ex) {}
            }
        });

        // The positive button and the cancel handler are set on the builder before
        // createAlertDialog builds the dialog from it; rebuild comes last, after the dialog
        // exists.
        setPositiveButton(2131820742, (dlg, which) -> onPositiveClick(dlg, which))
                .setOnCancelListener(dlg -> onDismissed(dlg)).createAlertDialog();
        rebuild();
    }

    /**
     * Hands this dialog to onConfirmed; the settings themselves were already saved when each
     * control was clicked.
     */
    private void onPositiveClick(DialogInterface dlg, int which)
    {
        try{
            if(listener != null){
                listener.onConfirmed(this);
            }
        } catch (Exception ex) {}
    }

    /**
     * Runs on cancel only; onSettingsClosed comes separately from the lifecycle onDismiss
     * callback, so a cancelled dialog can reach the listener through both.
     */
    private void onDismissed(DialogInterface dlg)
    {
        try{
            if(listener != null){
                listener.onDismissed(this);
            }
        } catch (Exception ex) {}
    }

    //==============================================================================================
    // リスナー クラス
    //==============================================================================================
    public static abstract class Listener
    {
        /**
         * All callbacks have empty bodies, so a subclass overrides only the events it needs; the
         * picked and changed callbacks fire after the new value has been saved to config, and
         * there is none for option B or the page-turn count.
         */
        public void onFontBPicked(){}
        public void onFontAPicked() {}
        public void onFontCPicked() {}
        public void onSettingsClosed() {}
        public void onOptionAChanged(){}
        public void onGuardChanged() {}
        public void onOptionCChanged() {}
        public void onOptionDChanged() {}
        public void onOptionEChanged() {}
        public void onDismissed(DisplaySettingsDialog2 dlg) {}
        public void onConfirmed(DisplaySettingsDialog2 dlg){}
        public void onAutoSyncChanged() {}
    }

    /**
     * Reads the state from the switch found by id rather than from the clicked view, saves config,
     * then notifies the listener; any exception leaves the rest of the steps undone.
     */
    private void saveOptionA(AppCompatActivity activity)
    {
        try{
            SwitchCompat button = (SwitchCompat)(getContentView().findViewById(R.id.option_a_switch));
            if(button != null){
                MyApp.config.setOptionA(button.isChecked());
                MyApp.config.save(activity);
                if(listener != null){
                    listener.onOptionAChanged();
                }
            }
        } catch (Exception ex) {}
    }

    private void onAutoSyncClick(AppCompatActivity activity, View view)
    {
        saveAutoSync(activity);
    }

    /**
     * Turning the switch on runs the Bluetooth permission check before the value is stored;
     * turning it off stores it directly. The setting is saved and onAutoSyncChanged fires in both
     * cases.
     */
    private void saveAutoSync(AppCompatActivity activity)
    {
        try{
            SwitchCompat button = (getContentView().findViewById(R.id.depart_switch));
            if(button != null){
                boolean checked = button.isChecked();
                if(checked){
                    MediaSessionHelper.checkBluetoothPermission(getActivity(), true);
                }
                MyApp.config.setAutoSync(checked);
                MyApp.config.save(activity);
                if(listener != null){
                    listener.onAutoSyncChanged();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Unlike the other switch handlers this calls no listener; after saving it re-runs the
     * connect-permission check with the new value, whether it is now on or off.
     */
    private void saveOptionB(AppCompatActivity activity)
    {
        try{
            SwitchCompat button = (getContentView().findViewById(R.id.option_b_switch));
            if(button != null){
                MyApp.config.setOptionB(button.isChecked());
                MyApp.config.save(activity);
                MediaSessionHelper.checkBluetoothConnectPermission(activity, MyApp.config.isOptionB());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Enabling requires requireStandardOrPro to pass. For example, if the user turns the switch on
     * and the check returns false, the switch is set back to off, false is saved and the method
     * returns before onGuardChanged. Turning it off never runs the check.
     */
    private void saveGuard(AppCompatActivity activity)
    {
        try{
            SwitchCompat button = (getContentView().findViewById(R.id.guard_switch));
            if(button != null){
                if(button.isChecked()){
                    if(!FeatureAccessChecker.requireStandardOrPro(getActivity())){
                        button.setChecked(false);
                        MyApp.config.setGuard(false);
                        MyApp.config.save(activity);
                        return;
                    }
                }
                MyApp.config.setGuard(button.isChecked());
                MyApp.config.save(activity);
                if(listener != null){
                    listener.onGuardChanged();
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * The click handlers ignore the clicked view; each save method finds its switch again by id
     * and reads its checked state.
     */
    private void onGuardClick(AppCompatActivity activity, View view)
    {
        saveGuard(activity);
    }

    private void onOptionAClick(AppCompatActivity activity, View view)
    {
        saveOptionA(activity);
    }

    private void onOptionBClick(AppCompatActivity activity, View view)
    {
        saveOptionB(activity);
    }

    private void onOptionEClick(AppCompatActivity activity, View view)
    {
        saveOptionE(activity);
    }

    private void onOptionCClick(AppCompatActivity activity, View view)
    {
        saveOptionC(activity);
    }

    private void onOptionDClick(AppCompatActivity activity, View view)
    {
        saveOptionD(activity);
    }

    /**
     * Same pattern as saveOptionA: reads the switch, saves config, then calls onOptionCChanged.
     */
    private void saveOptionC(AppCompatActivity activity)
    {
        try{
            SwitchCompat button = (getContentView().findViewById(R.id.option_c_switch));
            if(button != null){
                MyApp.config.setOptionC(button.isChecked());
                MyApp.config.save(activity);
                if(listener != null){
                    listener.onOptionCChanged();
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Same pattern for option D, ending with onOptionDChanged.
     */
    private void saveOptionD(AppCompatActivity activity)
    {
        try{
            SwitchCompat button = (getContentView().findViewById(R.id.option_d_switch));
            if(button != null){
                MyApp.config.setOptionD(button.isChecked());
                MyApp.config.save(activity);
                if(listener != null){
                    listener.onOptionDChanged();
                }
            }
        } catch (Exception ex) {}
    }


    /**
     * Opens the shared action list anchored at the clicked view. On selection the index is turned
     * into a ReaderAction, stored and saved, and the label is redrawn. For example, choosing index
     * 3 stores ReaderAction.fromIndex(3), and the label then shows the list entry at that action's
     * getIndex().
     */
    private void pickFontB(AppCompatActivity activity, View anchor)
    {
        try{
            ButtonLayoutHelper.showSelectDialog(anchor, 2130903048, -1, new ViewUtils.SelectionCallback(){
                @Override
                public boolean onSelected(int index){
                    try{
                        ReaderAction action = ReaderAction.fromIndex(index);
                        MyApp.config.setFontBAction(action);
                        MyApp.config.save(activity);
                        // The label is redrawn from the value read back from config rather than
                        // from the raw index, so it shows what was actually stored.
                        TextView view = (DisplaySettingsDialog2.this.getContentView().findViewById(R.id.option_font_b_t));
                        ViewUtils.setFontLabel(activity, view, 2130903048, MyApp.config.getFontBAction().getIndex());
                        if(listener != null){
                            listener.onFontBPicked();
                        }
                    } catch (Exception ex) {}
                    // Returns true even when storing or redrawing failed, because the inner
                    // exception is swallowed first.
                    return true;
                }
            });
        } catch (Exception ex) {}
    }

    /**
     * Same flow as pickFontB, but it stores the font A action, redraws the font A label and calls
     * onFontAPicked.
     */
    private void pickFontA(AppCompatActivity activity, View anchor)
    {
        try{
            ButtonLayoutHelper.showSelectDialog(anchor, 2130903048, -1, new ViewUtils.SelectionCallback(){
                @Override
                public boolean onSelected(int index){
                    try{
                        ReaderAction action = ReaderAction.fromIndex(index);
                        MyApp.config.setFontAAction(action);
                        MyApp.config.save(activity);
                        TextView view = (DisplaySettingsDialog2.this.getContentView().findViewById(R.id.option_font_a_t));
                        ViewUtils.setFontLabel(activity, view, 2130903048, MyApp.config.getFontAAction().getIndex());
                        if(listener != null){
                            listener.onFontAPicked();
                        }
                    } catch (Exception ex) {}
                    return true;
                }
            });
        } catch (Exception ex) {}
    }

    /**
     * A count of zero or less is shown as "1 " plus one string resource, and any positive count as
     * the number plus a different resource. For example, 0 gives "1 " with the first text and 5
     * gives "5 " with the second.
     */
    private void setCountLabel(AppCompatActivity activity, TextView view, int count)
    {
        try{
            if(count <= 0){
                String text = "1 " + ViewUtils.getStringRes(activity, 2131822557);
                ViewUtils.setTextView(view, text);
            } else {
                String text = count + " " + ViewUtils.getStringRes(activity, 2131822568);
                ViewUtils.setTextView(view, text);
            }
        } catch (Exception ex) {}
    }

    /**
     * Uses a list separate from the action pickers. The count is parsed from the chosen item's
     * text, not taken from the index. The first item, or any item whose text does not parse,
     * stores 0. For example, if extractNumber returns "3" for the chosen item, 3 is stored and the
     * label reads "3 " with the plural text. No listener is notified.
     */
    private void pickCount(AppCompatActivity activity, View anchor)
    {
        try{
            ButtonLayoutHelper.showSelectDialog(anchor, 2130903047, -1, new ViewUtils.SelectionCallback(){
                @Override
                public boolean onSelected(int index){
                    try{
                        int count = 0;
                        // Index 0 is never parsed, so it always stores 0, which setCountLabel
                        // shows as "1".
                        if(index > 0){
                            try {
                                String text = ViewUtils.getArrayItem(activity, 2130903047, index);
                                String value = ViewUtils.extractNumber(text);
                                count = Integer.parseInt(value);
                            } catch (Exception ex) {
                                count = 0;
                            }
                        }
                        try {
                            MyApp.config.setPageTurnCount(count);
                            MyApp.config.save(activity);
                            TextView view = (DisplaySettingsDialog2.this.getContentView().findViewById(R.id.option_count_t));
                            DisplaySettingsDialog2.this.setCountLabel(activity, view, count);
                        } catch (Exception ex) {}
                    } catch (Exception ex) {}
                    return true;
                }
            });
        } catch (Exception ex) {}
    }

    /**
     * Both count views pass themselves as the anchor, so the list opens next to whichever one was
     * tapped.
     */
    private void onCountButtonClick(AppCompatActivity activity, View view)
    {
        pickCount(activity, view);
    }

    private void onCountRowClick(AppCompatActivity activity, View view)
    {
        pickCount(activity, view);
    }

    /**
     * Same switch pattern for option E, ending with onOptionEChanged.
     */
    private void saveOptionE(AppCompatActivity activity)
    {
        try{
            SwitchCompat button = (getContentView().findViewById(R.id.option_e_switch));
            if(button != null){
                MyApp.config.setOptionE(button.isChecked());
                MyApp.config.save(activity);
                if(listener != null){
                    listener.onOptionEChanged();
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * The row and button handlers for each font setting are interchangeable and differ only in the
     * anchor view passed on.
     */
    private void onFontARowClick(AppCompatActivity activity, View view)
    {
        pickFontA(activity, view);
    }

    private void onFontAButtonClick(AppCompatActivity activity, View view)
    {
        pickFontA(activity, view);
    }

    private void onFontBRowClick(AppCompatActivity activity, View view)
    {
        pickFontB(activity, view);
    }

    private void onFontBButtonClick(AppCompatActivity activity, View view)
    {
        pickFontB(activity, view);
    }

    private void onFontCRowClick(AppCompatActivity activity, View view)
    {
        pickFontC(activity, view);
    }

    private void onFontCClick(AppCompatActivity activity, View view)
    {
        pickFontC(activity, view);
    }

    /**
     * Same flow as pickFontB, but it stores the font C action, redraws the font C label and calls
     * onFontCPicked.
     */
    private void pickFontC(AppCompatActivity activity, View anchor)
    {
        try{
            ButtonLayoutHelper.showSelectDialog(anchor, 2130903048, -1, new ViewUtils.SelectionCallback(){
                @Override
                public boolean onSelected(int index){
                    try{
                        ReaderAction action = ReaderAction.fromIndex(index);
                        MyApp.config.setFontCAction(action);
                        MyApp.config.save(activity);
                        TextView view = (DisplaySettingsDialog2.this.getContentView().findViewById(R.id.option_font_c_t));
                        ViewUtils.setFontLabel(activity, view, 2130903048, MyApp.config.getFontCAction().getIndex());
                        if(listener != null){
                            listener.onFontCPicked();
                        }
                    } catch (Exception ex) {}
                    return true;
                }
            });
        } catch (Exception ex) {}
    }

}
