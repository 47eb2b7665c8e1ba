/*
 * Builds a settings panel of on/off image-effect rows plus an auto-crop switch and a quality
 * slider, all backed by flags held on the shared MyApp.controller. The constructor wires click and
 * slider listeners once, and each user action follows the same order: write the new flag to the
 * controller, call loadList, restyle the panel through applyState, then report the new value to
 * the Listener. applyState first runs syncControls, which reads the controller back into the
 * switch and slider, so the panel always shows the controller's state rather than any state kept
 * in this class. refreshAll offers the same redraw without the hint message that follows a user
 * change.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ViewUtils;

import app.viewer.MessageDispatcher;
import app.decode.QualityLevel;
import app.settings3.LogLevel;

/**
 * Panel that keeps no effect state of its own: every flag it shows or flips is read from and
 * written to MyApp.controller, and every change is reported to the Listener passed in.
 */
public class SettingsPanel5 extends BaseSettingsView {
    /**
     * Callbacks for the panel's host, each called only after the controller has been updated and
     * the panel restyled, so an implementation that reads the controller sees the new value.
     */
    public abstract static class Listener
            extends BaseSettingsView.Host {
        /**
         * Called by the slider only with a level other than NONE, but the auto-crop switch calls
         * it with whatever getAutoCropType returns, which can be NONE.
         */
        public abstract void onQualityChanged(
                QualityLevel level);

        /**
         * Each boolean callback receives the flag read back from the controller after the toggle,
         * not the negation computed before the write.
         */
        public abstract void onBlur2Changed(boolean value);
        public abstract void onBlurMoreChanged(boolean value);
        public abstract void onBoldChanged(boolean value);
        public abstract void onBoldMoreChanged(boolean value);
        public abstract void onContrastChanged(boolean value);
        public abstract void onDarkChanged(boolean value);
        public abstract void onDarkMoreChanged(boolean value);
        public abstract void onGammaChanged(boolean value);
        public abstract void onGrayChanged(boolean value);
        public abstract void onInvertChanged(boolean value);
        public abstract void onSepiaChanged(boolean value);
        public abstract void onSharpChanged(boolean value);
        public abstract void onTextArtChanged(boolean value);
        public abstract void onTextArtLowChanged(boolean value);
        public abstract void onTextArtMoreChanged(boolean value);
    }

    /**
     * Kept alongside the copy passed to the base class so the subtype's effect callbacks can be
     * called without a cast; every use checks it for null first.
     */
    private final Listener listener;

    /**
     * isMode2 and root are passed on to BaseSettingsView unchanged; this class reads neither
     * directly.
     */
    public SettingsPanel5(
            AppCompatActivity activity,
            boolean isMode2,
            ViewGroup root,
            Listener listener) {

        // Must run first, because bindListeners and syncControls look up views through container,
        // which this class uses but does not set itself.
        super(activity, isMode2, root, listener);

        this.listener = listener;
        // Listeners are attached once here, so views added to the container later get no click
        // handling.
        bindListeners(activity);
    }
    /**
     * Each effect has two handlers, one for the row body and one for its title view, and both lead
     * to the same toggle, so a tap on either part of a row flips the flag exactly once.
     */
    private void onInvertRowClick(AppCompatActivity a,View v){toggleInvert(a);}
    private void onInvertClick   (AppCompatActivity a,View v){toggleInvert    (a);}
    private void onBlur2Click   (AppCompatActivity a,View v){toggleBlur2    (a);}
    private void onBlur2RowClick   (AppCompatActivity a,View v){toggleBlur2    (a);}
    private void onBlurMoreClick   (AppCompatActivity a,View v){toggleBlurMore    (a);}
    private void onBlurMoreRowClick   (AppCompatActivity a,View v){toggleBlurMore    (a);}
    private void onBoldClick(AppCompatActivity a,View v){toggleBold(a);}
    private void onBoldRowClick(AppCompatActivity a,View v){toggleBold(a);}
    private void onBoldMoreClick(AppCompatActivity a,View v){toggleBoldMore(a);}
    private void onBoldMoreRowClick(AppCompatActivity a,View v){toggleBoldMore(a);}
    private void onContrastClick(AppCompatActivity a,View v){toggleContrast(a);}
    private void onContrastRowClick   (AppCompatActivity a,View v){ toggleContrast(a);}
    private void onDarkClick(AppCompatActivity a,View v){toggleDark(a);}
    private void onDarkRowClick(AppCompatActivity a,View v){toggleDark(a);}
    private void onDarkMoreClick(AppCompatActivity a,View v){ toggleDarkMore(a);}
    private void onDarkMoreRowClick(AppCompatActivity a,View v){ toggleDarkMore(a);}
    private void onGammaClick(AppCompatActivity a,View v){toggleGamma(a);}
    private void onGammaRowClick(AppCompatActivity a,View v){toggleGamma(a);}
    private void onGrayClick(AppCompatActivity a,View v){toggleGray(a);}
    private void onGrayRowClick(AppCompatActivity a,View v){toggleGray(a);}
    private void onSepiaClick(AppCompatActivity a,View v){toggleSepia(a);}
    private void onSepiaRowClick(AppCompatActivity a,View v){toggleSepia(a);}

    private void onSharpClick(AppCompatActivity a,View v){toggleSharp(a);}
    private void onSharpRowClick(AppCompatActivity a,View v){toggleSharp(a);}
    private void onTextArtClick(AppCompatActivity a,View v){toggleTextArt(a);}
    private void onTextArtRowClick(AppCompatActivity a,View v){toggleTextArt(a);}

    private void onTextArtLowClick(AppCompatActivity a,View v){toggleTextArtLow(a);}
    private void onTextArtLowRowClick(AppCompatActivity a,View v){toggleTextArtLow(a);}
    private void onTextArtMoreClick(AppCompatActivity a,View v){toggleTextArtMore(a); }
    private void onTextArtMoreRowClick(AppCompatActivity a,View v){toggleTextArtMore(a); }


    /**
     * Redraws the panel from the controller with changed set to false, so the hint message in
     * applyState is never shown on a plain refresh.
     */
    @Override
    public void refreshAll(AppCompatActivity activity) {
        applyState(activity, false);
    }

    /**
     * Syncs the switch and slider, then styles each effect row from the controller flag it shows.
     * The changed argument only decides whether the hint message may appear.
     */
    private void applyState(AppCompatActivity activity,boolean changed) {

        // Runs before the row styling so the auto-crop switch and slider show the controller's
        // current values in the same pass.
        syncControls();

        // Each row is styled twice from the same flag: the main view through styleChildView and
        // its line view through styleSelectedChild, so the two always agree.
        styleChildView(R.id.div_child_main1, MyApp.controller.isInvertImage());
        styleSelectedChild(R.id.div_child_line1, MyApp.controller.isInvertImage());

        styleChildView(R.id.div_child_main2, MyApp.controller.isGrayImageEffect());
        styleSelectedChild(R.id.div_child_line2, MyApp.controller.isGrayImageEffect());

        styleChildView(R.id.div_child_main3, MyApp.controller.loadSepiaEffect());
        styleSelectedChild(R.id.div_child_line3, MyApp.controller.loadSepiaEffect());

        styleChildView(R.id.div_child_main4, MyApp.controller.loadSharpEffect());
        styleSelectedChild(R.id.div_child_line4, MyApp.controller.loadSharpEffect());

        styleChildView(R.id.div_child_main5, MyApp.controller.isBoldEffectImage());
        styleSelectedChild(R.id.div_child_line5, MyApp.controller.isBoldEffectImage());

        styleChildView(R.id.div_child_main6, MyApp.controller.isBoldMoreEffectImage());
        styleSelectedChild(R.id.div_child_line6, MyApp.controller.isBoldMoreEffectImage());

        // Row 8 follows isDarkEffectImage and row 9 follows isDarkEffect, matching toggleDark and
        // toggleDarkMore; moving a row means changing both its style lines and its listener
        // binding together.
        styleChildView(R.id.div_child_main8, MyApp.controller.isDarkEffectImage());
        styleSelectedChild(R.id.div_child_line8, MyApp.controller.isDarkEffectImage());

        styleChildView(R.id.div_child_main9, MyApp.controller.isDarkEffect());
        styleSelectedChild(R.id.div_child_line9, MyApp.controller.isDarkEffect());

        styleChildView(R.id.div_child_main10, MyApp.controller.isBlur2());
        styleSelectedChild(R.id.div_child_line10, MyApp.controller.isBlur2());

        styleChildView(R.id.div_child_main11, MyApp.controller.isImageBlurMore());
        styleSelectedChild(R.id.div_child_line11, MyApp.controller.isImageBlurMore());

        styleChildView(R.id.div_child_main12, MyApp.controller.isGammaEffect());
        styleSelectedChild(R.id.div_child_line12, MyApp.controller.isGammaEffect());

        styleChildView(R.id.div_child_main13, MyApp.controller.isContrastEffectImage());
        styleSelectedChild(R.id.div_child_line13, MyApp.controller.isContrastEffectImage());


        // Rows 18, 20 and 19 map to text art, text art more and text art low, in that order; the
        // ids are not numbered in the order of the effects.
        styleChildView(R.id.div_child_main18, MyApp.controller.loadTextArt());
        styleSelectedChild(R.id.div_child_line18, MyApp.controller.loadTextArt());

        styleChildView(R.id.div_child_main20, MyApp.controller.isTextArtMore());
        styleSelectedChild(R.id.div_child_line20, MyApp.controller.isTextArtMore());

        styleChildView(R.id.div_child_main19, MyApp.controller.isTextArtLow());
        styleSelectedChild(R.id.div_child_line19, MyApp.controller.isTextArtLow());



        // The hint needs all three conditions: a non-null activity, a user-driven change and
        // isViewAnimation returning true. It uses the application context so the message does not
        // hold on to the activity.
        if(activity != null && changed) {
            if(MyApp.controller.isViewAnimation())
                MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.ERROR,
                        R.string.t_exif_hint);
        }
    }
    /**
     * Attaches listeners to the auto-crop switch, the quality slider and each effect row. Every
     * lookup is null-checked, so a layout without some of these ids just leaves those controls
     * unbound.
     */
    private void bindListeners(AppCompatActivity activity) {

        // One try covers all the bindings, so an exception in any lookup stops the rest from being
        // bound, and the error is dropped without any report.
        try {
            // Puts the controller's values into the switch and slider before any listener is
            // attached, so setting them here cannot trigger a handler.
            syncControls();

            /* ===== 自动裁切主开关 ===== */

            SwitchCompat aSwitch =
                    container.findViewById(R.id.cycle_check_toggle);

            if (aSwitch != null) {

                // A click listener is used instead of a checked-change listener, so the setChecked
                // calls in syncControls do not fire onMasterSwitchClick.
                aSwitch.setOnClickListener(
                        v -> onMasterSwitchClick(
                                aSwitch,
                                v));
            }

            /* ===== Quality SeekBar ===== */

            AppCompatSeekBar bar =
                    container.findViewById(R.id.seekbar_slider6);

            if (bar != null) {
                // Only onProgressChanged does any work; the start and stop tracking hooks are left
                // empty, so a level is applied on every step of a drag and not only on release.
                bar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {

                                // Skips changes made in code, such as bar.setProgress in
                                // syncControls, so redrawing the panel does not write back to the
                                // controller.
                                if (!fromUser) return;
                                // The level is applied only when isFeatureOff returns true for the
                                // current activity; otherwise the thumb moves but the controller
                                // is left unchanged.
                                if(!isFeatureOff(getActivity())) return;
                                // Progress is zero-based and the levels are one-based: progress 0
                                // gives fromIndex(1), and progress 4, the bar's maximum, gives
                                // fromIndex(5).
                                QualityLevel level =
                                        QualityLevel.fromIndex(
                                                progress + 1);

                                // While auto-crop is off, any slider position stores NONE;
                                // syncControls normally disables the bar in that state, and this
                                // check still holds if a change arrives anyway.
                                if (!MyApp.controller
                                        .isAutoCropEnabled()) {

                                    level = QualityLevel.NONE;
                                }

                                // The controller is updated and loadList runs before the listener
                                // is called, so the host sees the level already applied. The panel
                                // is not restyled here.
                                MyApp.controller
                                        .setAutoCropType(level);

                                MyApp.controller
                                        .loadList(getActivity());

                                // A NONE level is stored but not reported, so the host hears
                                // nothing while auto-crop is off.
                                if (level != QualityLevel.NONE
                                        && listener != null) {

                                    listener.onQualityChanged(
                                            level);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(
                                    SeekBar seekBar) {}
                        });
            }

            // For each effect, the main view (div_child_main N) and title view (div_child_title N)
            // get separate handlers that reach the same toggle.
            View view12 =
                    container.findViewById(R.id.div_child_main1);

            View view11 =
                    container.findViewById(R.id.div_child_title1);

            if (view12 != null)
                view12.setOnClickListener(v -> onInvertClick(activity,v));

            if (view11 != null)
                view11.setOnClickListener(v -> onInvertRowClick(activity,v));

            /*---gray-----*/
            View view22 =
                    container.findViewById(R.id.div_child_main2);

            View view21 =
                    container.findViewById(R.id.div_child_title2);

            if (view22 != null)
                view22.setOnClickListener(v -> onGrayClick(activity,v));

            if (view21 != null)
                view21.setOnClickListener(v -> onGrayRowClick(activity,v));

            /*---- sepia----*/
            View view32 =
                    container.findViewById(R.id.div_child_main3);

            View view31 =
                    container.findViewById(R.id.div_child_title3);

            if (view32 != null)
                view32.setOnClickListener(v -> onSepiaClick(activity,v));

            if (view31 != null)
                view31.setOnClickListener(v -> onSepiaRowClick(activity,v));

            View view52 =
                    container.findViewById(R.id.div_child_main5);

            View view51 =
                    container.findViewById(R.id.div_child_title5);

            if (view52 != null)
                view52.setOnClickListener(v -> onBoldClick(activity,v));

            if (view51 != null)
                view51.setOnClickListener(v -> onBoldRowClick(activity,v));

            View view62 =
                    container.findViewById(R.id.div_child_main6);

            View view61 =
                    container.findViewById(R.id.div_child_title6);

            if (view62 != null)
                view62.setOnClickListener(v -> onBoldMoreClick(activity,v));

            if (view61 != null)
                view61.setOnClickListener(v -> onBoldMoreRowClick(activity,v));

            View view82 =
                    container.findViewById(R.id.div_child_main8);

            View view81 =
                    container.findViewById(R.id.div_child_title8);

            if (view82 != null)
                view82.setOnClickListener(v -> onDarkClick(activity,v));

            if (view81 != null)
                view81.setOnClickListener(v -> onDarkRowClick(activity,v));

            View view92 =
                    container.findViewById(R.id.div_child_main9);

            View view91 =
                    container.findViewById(R.id.div_child_title9);

            if (view92 != null)
                view92.setOnClickListener(v -> onDarkMoreClick(activity,v));

            if (view91 != null)
                view91.setOnClickListener(v -> onDarkMoreRowClick(activity,v));

            // Gamma uses row ids 12 while the local variables are named 102 and 101; the id, not
            // the variable name, decides which row is bound.
            View view102 =
                    container.findViewById(R.id.div_child_main12);

            View view101 =
                    container.findViewById(R.id.div_child_title12);

            if (view102 != null)
                view102.setOnClickListener(v -> onGammaClick(activity,v));

            if (view101 != null)
                view101.setOnClickListener(v -> onGammaRowClick(activity,v));


            View view1213 =
                    container.findViewById(R.id.div_child_main18);

            View view12112=
                    container.findViewById(R.id.div_child_title18);

            if (view1213 != null)
                view1213.setOnClickListener(v -> onTextArtClick(activity,v));

            if (view12112 != null)
                view12112.setOnClickListener(v -> onTextArtRowClick(activity,v));

            View view1214 =
                    container.findViewById(R.id.div_child_main20);

            View view12113=
                    container.findViewById(R.id.div_child_title20);

            if (view1214 != null)
                view1214.setOnClickListener(v -> onTextArtMoreClick(activity,v));

            if (view12113 != null)
                view12113.setOnClickListener(v -> onTextArtMoreRowClick(activity,v));

            View view1215 =
                    container.findViewById(R.id.div_child_main19);

            View view12114=
                    container.findViewById(R.id.div_child_title19);

            if (view1215 != null)
                view1215.setOnClickListener(v -> onTextArtLowClick(activity,v));

            if (view12114 != null)
                view12114.setOnClickListener(v -> onTextArtLowRowClick(activity,v));

            View view4 =
                    container.findViewById(R.id.div_child_main4);

            View view41 =
                    container.findViewById(R.id.div_child_title4);

            if (view4 != null)
                view4.setOnClickListener(v -> onSharpClick(activity,v));

            if (view41 != null)
                view41.setOnClickListener(v -> onSharpRowClick(activity,v));


            View view103 =
                    container.findViewById(R.id.div_child_main10);

            View view1031 =
                    container.findViewById(R.id.div_child_title10);

            if (view103 != null)
                view103.setOnClickListener(v -> onBlur2Click(activity,v));

            if (view1031 != null)
                view1031.setOnClickListener(v -> onBlur2RowClick(activity,v));


            View view104 =
                    container.findViewById(R.id.div_child_main11);

            View view1041 =
                    container.findViewById(R.id.div_child_title11);

            if (view104 != null)
                view104.setOnClickListener(v -> onBlurMoreClick(activity,v));

            if (view1041 != null)
                view1041.setOnClickListener(v -> onBlurMoreRowClick(activity,v));


            View view105 =
                    container.findViewById(R.id.div_child_main13);

            View view1051 =
                    container.findViewById(R.id.div_child_title13);

            if (view105 != null)
                view105.setOnClickListener(v -> onContrastClick(activity,v));

            if (view1051 != null)
                view1051.setOnClickListener(v -> onContrastRowClick(activity,v));

        } catch (Exception e) {
            // A failure anywhere in binding is swallowed here, leaving the panel partly wired and
            // no error shown.
            return;
        }
    }

    /**
     * Copies the controller's auto-crop state into the switch and slider. Any exception leaves
     * both controls as they were.
     */
    private void syncControls() {
        try {
            boolean iPanelMode = MyApp.controller.isAutoCropEnabled();
            QualityLevel level = MyApp.controller.getAutoCropType();

            // When auto-crop is on but no level is stored, the slider shows LEVEL_1 instead of
            // NONE. Only the display changes; the controller's stored type stays as it is.
            if (level == QualityLevel.NONE && iPanelMode)
                level = QualityLevel.LEVEL_1;

            SwitchCompat aSwitch =
                    container.findViewById(R.id.cycle_check_toggle);

            if (aSwitch != null)
                aSwitch.setChecked(iPanelMode);

            AppCompatSeekBar bar =
                    container.findViewById(R.id.seekbar_slider6);

            if (bar != null) {

                // The slider can be used only while auto-crop is enabled, which is why the slider
                // handler normally never sees a change with auto-crop off.
                ViewUtils.setViewEnabled(
                        bar,
                        iPanelMode);

                // Five positions, 0 to 4, which fromIndex turns into indexes 1 to 5 in the slider
                // handler.
                bar.setMax(4);

                // The reverse of the slider's progress + 1: a level whose getValue is 3 becomes
                // progress 2.
                int value =
                        level.getValue() - 1;

                // Clamps out-of-range values: a getValue of 7 gives 6, clamped to 4, and a
                // getValue of 0 gives -1, clamped to 0 by the next check.
                if (value > bar.getMax())
                    value = bar.getMax();

                if (value < 0)
                    value = 0;

                bar.setProgress(value);
            }

        } catch (Exception e) {
            return;
        }
    }

    /**
     * Handles a tap on the auto-crop switch. By the time the click listener runs the switch has
     * already flipped, so isChecked returns the new state.
     */
    private void onMasterSwitchClick(
            SwitchCompat aSwitch,
            View v) {

        try {

            // As with the slider, the change is applied only when isFeatureOff returns true;
            // otherwise the switch stays flipped on screen until the next sync resets it.
            if(!isFeatureOff(getActivity())) return;
            boolean checked = aSwitch.isChecked();

            // Stores the enabled state, then reloads, then restyles with changed set to true,
            // which also re-enables or disables the slider and may show the hint.
            MyApp.controller.setAutoCropUse(checked);
            MyApp.controller.loadList(getActivity());

            applyState(getActivity(),true);

            // Read after the switch change is saved, so the listener gets the stored type, which
            // may be NONE, even when the switch was just turned on.
            QualityLevel level =
                    MyApp.controller.getAutoCropType();

            // Unlike the slider, no NONE filter is applied here, so the host is told about every
            // switch change that gets past the feature check.
            if (listener != null) {
                listener.onQualityChanged(level);
            }
        } catch (Exception e) {
            return;
        }
    }


    /**
     * Flips the invert flag. Like the bold, bold-more and sharp toggles, it does nothing unless
     * isFeatureOn returns true; the other toggles have no such check.
     */
    private void toggleInvert    (AppCompatActivity a) {
        // This check sits outside the try, so an exception from isFeatureOn is not caught here,
        // whereas toggleBold and toggleSharp check inside their try.
        if(!isFeatureOn(a)) return;
        try {
            // Reads the current flag and writes its negation, so a double tap leaves the flag as
            // it started. Rapid taps can only alternate the value.
            MyApp.controller.
                    setInvertEffect(!MyApp.controller.isInvertImage());
            // loadList is called with the activity after every flag write, before the panel is
            // restyled.
            MyApp.controller.loadList(a);

            // Restyles with changed set to true, so the hint message may appear after this change.
            applyState(a,true);

            // The value sent is read back from the controller after the write, so the host gets
            // whatever the controller actually stored.
            if (listener != null) {
                listener.onInvertChanged(MyApp.controller.isInvertImage());
            }
        } catch (Exception e) {
            return;
        }

    }
    /**
     * Toggle with no feature check: it always flips isBlur2, reloads, restyles and notifies. Any
     * exception is swallowed, so a failed write gives no callback.
     */
    private void toggleBlur2    (AppCompatActivity a) {
        try {
            MyApp.controller.setBlur2(!MyApp.controller.isBlur2());
            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onBlur2Changed(MyApp.controller.isBlur2());
            }
        } catch (Exception e) {
            return;
        }
    }
    /**
     * Same steps as toggleBlur2 for the stronger blur flag, read through isImageBlurMore.
     */
    private void toggleBlurMore    (AppCompatActivity a) {
        try {
            MyApp.controller.setImageBlurMore(!MyApp.controller.isImageBlurMore());

            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onBlurMoreChanged(MyApp.controller.isImageBlurMore());
            }
        } catch (Exception e) {
            return;
        }
    }
    private void toggleBold(AppCompatActivity a) {
        try {
            // Checked inside the try, so an exception thrown by isFeatureOn is swallowed as well.
            if(!isFeatureOn(a)) return;
            MyApp.controller.setBoldEffectImage(!MyApp.controller.isBoldEffectImage());

            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onBoldChanged(MyApp.controller.isBoldEffectImage());
            }
        } catch (Exception e) {
            return;
        }
    }
    /**
     * Feature-gated like toggleBold, for the stronger bold flag.
     */
    private void toggleBoldMore(AppCompatActivity a) {
        try {
            if(!isFeatureOn(a)) return;
            MyApp.controller.setBoldMoreEffectImage(!MyApp.controller.isBoldMoreEffectImage());

            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onBoldMoreChanged(MyApp.controller.isBoldMoreEffectImage());
            }
        } catch (Exception e) {
            return;
        }
    }
    /**
     * No feature check. The setter is named setContrast, and the value read back through
     * isContrastEffectImage is what the row style and the callback both use.
     */
    private void toggleContrast(AppCompatActivity a) {
        try {
            MyApp.controller.setContrast(!MyApp.controller.isContrastEffectImage());

            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onContrastChanged(MyApp.controller.isContrastEffectImage());
            }
        } catch (Exception e) {
            return;
        }
    }
    /**
     * Writes with setDarkEffect and reads with isDarkEffectImage, the same getter applyState uses
     * for row 8.
     */
    private void toggleDark(AppCompatActivity a) {
        try {
            MyApp.controller.setDarkEffect(!MyApp.controller.isDarkEffectImage());

            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onDarkChanged(MyApp.controller.isDarkEffectImage());
            }
        } catch (Exception e) {
            return;
        }
    }
    /**
     * Writes with setDarkMore and reads with isDarkEffect, the same getter applyState uses for row
     * 9. Changing either name here also means changing that row.
     */
    private void toggleDarkMore(AppCompatActivity a) {
        try {
            MyApp.controller.setDarkMore(!MyApp.controller.isDarkEffect());

            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onDarkMoreChanged(MyApp.controller.isDarkEffect());
            }
        } catch (Exception e) {
            return;
        }
    }
    /**
     * No feature check; flips isGammaEffect and reports the stored value.
     */
    private void toggleGamma    (AppCompatActivity a) {
        try {
            MyApp.controller.setGammaEffect(!MyApp.controller.isGammaEffect());

            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onGammaChanged(MyApp.controller.isGammaEffect());
            }
        } catch (Exception e) {
            return;
        }
    }
    /**
     * No feature check; flips isGrayImageEffect, which also drives row 2.
     */
    private void toggleGray    (AppCompatActivity a) {
        try {
            MyApp.controller.setGrayEffect(!MyApp.controller.isGrayImageEffect());

            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onGrayChanged(MyApp.controller.isGrayImageEffect());
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the sepia flag through loadSepiaEffect both before the write and for the callback.
     */
    private void toggleSepia(AppCompatActivity a) {
        try {
            MyApp.controller.setSepiaEffect(!MyApp.controller.loadSepiaEffect());

            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onSepiaChanged(MyApp.controller.loadSepiaEffect());
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Feature-gated: returns without any change or callback unless isFeatureOn is true for the
     * activity.
     */
    private void toggleSharp(AppCompatActivity a) {
        try {
            if(!isFeatureOn(a)) return;
            MyApp.controller.setSharpEffect(!MyApp.controller.loadSharpEffect());

            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onSharpChanged(MyApp.controller.loadSharpEffect());
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * No feature check; loadTextArt is the getter used for row 18 and for the callback.
     */
    private void toggleTextArt(AppCompatActivity a) {
        try {
            MyApp.controller.setTextArtEffect(!MyApp.controller.loadTextArt());

            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onTextArtChanged(MyApp.controller.loadTextArt());
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * No feature check; flips the flag shown on row 19.
     */
    private void toggleTextArtLow(AppCompatActivity a) {
        try {
            MyApp.controller.setTextArtLow(!MyApp.controller.isTextArtLow());

            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onTextArtLowChanged(MyApp.controller.isTextArtLow());
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * No feature check; flips the flag shown on row 20.
     */
    private void toggleTextArtMore(AppCompatActivity a) {
        try {
            MyApp.controller.setTextArtMore(!MyApp.controller.isTextArtMore());

            MyApp.controller.loadList(a);

            applyState(a,true);

            if (listener != null) {
                listener.onTextArtMoreChanged(MyApp.controller.isTextArtMore());
            }
        } catch (Exception e) {
            // As in every toggle, an exception after the write can leave the controller changed
            // without the panel being restyled or the host being told.
            return;
        }
    }
}
