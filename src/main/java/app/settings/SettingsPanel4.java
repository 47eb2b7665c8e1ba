/*
 * Binds the settings panel's switches, popup pickers and editor links to the shared MyApp.settings
 * store, and tells a Callback about each change. bindViews runs once from the constructor: it
 * loads current values into the switches and wires the click listeners. Each handler writes the
 * new value, saves settings, then notifies the callback if there is one. Popup pickers store the
 * picked option and redraw their caption from the value read back out of settings. refresh
 * re-reads every setting into the views, and refreshAll may first apply the custom style before
 * doing the same.
 */
package app.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.layout.Direction;
import app.reader.options.SearchMode;
import app.reader.options.SelectionUnit;
import app.remote.ViewUtils;
import app.settings3.ColorMode;
import app.settings3.PercentStep;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.dialog.BaseDialog2;
import com.alvario.easyview.dialog.ColorPickerDialog;
import com.alvario.easyview.dialog.ViewOptionsDialog2;

/**
 * Settings panel with option toggles and pickers.
 */
public class SettingsPanel4 extends BaseSettingsView {

	/**
	 * Kept here as well as passed to the superclass so the handlers and PanelListener can reach
	 * it; it may be null, and every use checks for that first.
	 */
	private final Callback callback;

    public SettingsPanel4 (AppCompatActivity activity, boolean isDialog, ViewGroup container, Callback callback) {
		super(activity, isDialog, container, callback);
		this.callback = callback;
        // bindViews reads the inherited container, so it has to run after the super call; any
        // failure inside it is swallowed, leaving the panel partly wired.
        bindViews(activity);
    }

	/**
	 * Package-private so PanelListener can fetch the callback when a color dialog result arrives,
	 * rather than holding its own copy.
	 */
	Callback getCallback () {
		return callback;
	}

    // --- Click Handlers ---------------------------------------------------
    private void onPrimarySwitchClick (SwitchCompat switchView, View view) {
		try {
			// The setting is stored and saved before the callback fires, so a listener reading
			// MyApp.settings already sees the new switch state.
			MyApp.settings.setShuffle(switchView.isChecked());
			MyApp.settings.save(getActivity());
			if (callback != null) callback.onShuffleChanged();
		} catch (Exception ignored) {
			
		}
	}
	
	/**
	 * Same store-and-save path as the primary switch, but no callback is notified.
	 */
	private void onSecondarySwitchClick (SwitchCompat switchView, View view) {
		try {
			MyApp.settings.setShuffleAll(switchView.isChecked());
			MyApp.settings.save(getActivity());
		} catch (Exception ignored) {
			
		}
	}
	
	/**
	 * Both pager views end up here or in onSecondPickerClick; each anchors the step popup to the
	 * caption view it was given.
	 */
	private void onFirstPickerClick (TextView textView, View view) {
		showPagePicker(textView);
	}
	
	/**
	 * Both text-edit captions open the same editor; the clicked view itself is not used.
	 */
	private void onFirstEditClick (AppCompatActivity activity, View view) {
		showTextEditor(activity);
	}
	
	private void onSecondEditClick (AppCompatActivity activity, View view) {
		showTextEditor(activity);
	}
	
	private void onOptionsClick (View view) {
		try {
			// A fresh PanelListener per dialog forwards the dialog's result to this panel's
			// callback, looked up when the result arrives.
			new ColorPickerDialog(getActivity(), new PanelListener(this)).show();
		} catch (Exception ignored) {
			
		}
	}
	
	private void onFirstToggleClick (SwitchCompat switchView, View view) {
		try {
			MyApp.settings.setGuillotoShown(switchView.isChecked());
			MyApp.settings.save(getActivity());
			if (callback != null) callback.onGuillotoShownChanged();
		} catch (Exception ignored) {
			
		}
	}
	
	private void onSecondToggleClick (SwitchCompat switchView, View view) {
		try {
			MyApp.settings.setAngkaShown(switchView.isChecked());
			MyApp.settings.save(getActivity());
			if (callback != null) callback.onAngkaShownChanged();
		} catch (Exception ignored) {
			
		}
	}
	
	private void onThirdToggleClick (SwitchCompat switchView, View view) {
		// Here only the callback is guarded: an exception from the setter or save reaches the
		// click dispatch instead of being dropped.
		MyApp.settings.setFlipShown(switchView.isChecked());
		MyApp.settings.save(getActivity());
		try {
			if (callback != null) callback.onFlipShownChanged();
		} catch (Exception ignored) {
			
		}
	}
	
	private void onFourthToggleClick (SwitchCompat switchView, View view) {
		MyApp.settings.setZaShown(switchView.isChecked());
		MyApp.settings.save(getActivity());
		try {
			if (callback != null) callback.onZaShownChanged();
		} catch (Exception ignored) {
			
		}
	}
	
	private void onFifthToggleClick (SwitchCompat switchView, View view) {
		// No try block at all, so a failure in storing, saving or the callback itself propagates
		// out of the click.
		MyApp.settings.setDasarShown(switchView.isChecked());
		MyApp.settings.save(getActivity());
		if (callback != null) callback.onDasarShownChanged();
	}
	
	private void onSixthToggleClick (SwitchCompat switchView, View view) {
		MyApp.settings.setLambShown(switchView.isChecked());
		MyApp.settings.save(getActivity());
		if (callback != null) callback.onLambShownChanged();
	}
	
	private void onSecondPickerClick (TextView textView, View view) {
		showPagePicker(textView);
	}
	
	/** Show the search mode picker */
    private void onLanguagePickerClick (View targetView) {
		// The picked R.array.multi_options position becomes a SearchMode through fromValue; the
		// caption is then redrawn from getValue() of the stored mode, indexing the same array, so
		// what shows is what settings hold.
		try {
			ViewUtils.showPopup(
				targetView,
				ViewUtils.getStringArray(getActivity(), R.array.multi_options),
				new ViewUtils.SelectionCallback() {
					@Override
					public boolean onSelected (int which) {
						try {
							SearchMode option = SearchMode.fromValue(which);
							MyApp.settings.setSearchMode(option);
							MyApp.settings.save(getActivity());
							ViewUtils.setCaption(
								getActivity(),
								container.findViewById(R.id.caption_multi),
								R.array.multi_options,
								MyApp.settings.getSearchMode().getValue()
							);
							if (callback != null) callback.onSearchModeChanged();
						} catch (Exception ignored) {
							
						}
						return true;
					}
				});
		} catch (Exception e) {
			
		}
	}

    /** Show the orientation picker */
    private void showOrientationPicker(View targetView) {
		// Stores the picked R.array.sort_options position as the sort option via
		// SelectionUnit.fromCode, then redraws caption_order from getCode() of the value read back
		// and reports it through onSecondaryToggled.
		try {
			ViewUtils.showPopup(
				targetView,
				ViewUtils.getStringArray(getActivity(), R.array.sort_options),
				new ViewUtils.SelectionCallback() {
					@Override
					public boolean onSelected (int which) {
						try {
							SelectionUnit option = SelectionUnit.fromCode(which);
							MyApp.settings.setSortOption(option);
							MyApp.settings.save(getActivity());
							ViewUtils.setCaption(
								getActivity(),
								container.findViewById(R.id.caption_order),
								R.array.sort_options,
								MyApp.settings.getSortOption().getCode()
							);
							if (callback != null) callback.onSecondaryToggled();
						} catch (Exception ignored) {
							
						}
						return true;
					}
				});
		} catch (Exception e) {
			
		}
	}

    // --- Dynamic UI Binding -----------------------------------------------
    private void bindViews(AppCompatActivity activity) {
		// One try covers all bindings, so an exception partway stops the later views from being
		// wired; views missing from the layout are skipped by the null checks.
		try {
			TextView mode = container.findViewById(R.id.caption_multi);
			if (mode != null) {
				mode.setOnClickListener(this::onLanguagePickerClick);
			}
			TextView orientation = container.findViewById(R.id.caption_order);
			if (orientation != null) {
				orientation.setOnClickListener(this::showOrientationPicker);
			}
			
			SwitchCompat shuffle = container.findViewById(R.id.button_shuffle);
			if (shuffle != null) {
				// Click listeners, not change listeners, are used, so the setChecked calls here
				// and in refresh never write back to settings.
				shuffle.setChecked(MyApp.settings.isShuffle());
				shuffle.setOnClickListener(view -> onPrimarySwitchClick(shuffle, view));
			}
			
			SwitchCompat shufflealls = container.findViewById(R.id.button_shuffleall);
			if (shufflealls != null) {
				shufflealls.setChecked(MyApp.settings.isShuffleAll());
				shufflealls.setOnClickListener(view -> onSecondarySwitchClick(shufflealls, view));
			}
			
			View delyes = container.findViewById(R.id.topicon_yes);
			View delno = container.findViewById(R.id.topicon_no);
			// The listener is attached only when both icon views exist; both open the same color
			// picker.
			if (delyes != null && delno != null) {
				View.OnClickListener listener = this::onOptionsClick;
				delyes.setOnClickListener(listener);
				delno.setOnClickListener(listener);
			}
			
			TextView directionYes = container.findViewById(R.id.caption_yes);
			TextView directionNo = container.findViewById(R.id.caption_no);
			// Both direction captions open the same picker, though the picker only redraws
			// caption_no afterwards.
			if (directionYes != null) {
				directionYes.setOnClickListener(this::showDirectionPicker);
			}
			if (directionNo != null) {
				directionNo.setOnClickListener(this::showDirectionPicker);
			}
			
			SwitchCompat showguilloto = container.findViewById(R.id.button_guilloto_show);
			if (showguilloto != null) {
				showguilloto.setChecked(MyApp.settings.isGuillotoShown());
				showguilloto.setOnClickListener(view -> onFirstToggleClick(showguilloto, view));
			}
			
			SwitchCompat showangka = container.findViewById(R.id.button_angka_show);
			if (showangka != null) {
				showangka.setChecked(MyApp.settings.isAngkaShown());
				showangka.setOnClickListener(view -> onSecondToggleClick(showangka, view));
			}
			
			SwitchCompat showflipping = container.findViewById(R.id.button_flip_show);
			// These two switches get no initial state here; they are only set from stored values
			// in refresh.
			if (showflipping != null) {
				showflipping.setOnClickListener(view -> onThirdToggleClick(showflipping, view));
			}
			
			SwitchCompat showza = container.findViewById(R.id.button_za_show);
			if (showza != null) {
				showza.setOnClickListener(view -> onFourthToggleClick(showza, view));
			}
			
			SwitchCompat showdasar = container.findViewById(R.id.button_dasar_show);
			if (showdasar != null) {
				showdasar.setChecked(MyApp.settings.isDasarShown());
				showdasar.setOnClickListener(view -> onFifthToggleClick(showdasar, view));
			}
			
			SwitchCompat showlamb = container.findViewById(R.id.button_lamb_show);
			if (showlamb != null) {
				showlamb.setChecked(MyApp.settings.isLambShown());
				showlamb.setOnClickListener(view -> onSixthToggleClick(showlamb, view));
			}
			
			TextView pagermax = container.findViewById(R.id.button_pager_max);
			TextView pagerno = container.findViewById(R.id.caption_pager_no);
			// Both pager views anchor the popup on the pagerno caption, whichever one is tapped.
			if (pagermax != null) {
				pagermax.setOnClickListener(view -> onSecondPickerClick(pagerno, view));
			}
			if (pagerno != null) {
				pagerno.setOnClickListener(view -> onFirstPickerClick(pagerno, view));
			}
			
			TextView short_css = container.findViewById(R.id.caption_short_css);
			TextView short_text = container.findViewById(R.id.caption_short_text);
			if (short_css != null) {
				short_css.setOnClickListener(view -> onFirstEditClick(activity, view));
			}
			if (short_text != null) {
				short_text.setOnClickListener(view -> onSecondEditClick(activity, view));
			}
			
		} catch (Exception ignored) {
			
		}
	}

    /**
     * Popup listing R.array.cell_textarray whose choice becomes the stored PercentStep; the
     * caption is redrawn from getIndex() of the value read back after save, so it reflects what
     * settings hold.
     */
    public void showPagePicker(View textView) {
		try {
			ViewUtils.showPopup(
				textView,
				ViewUtils.getStringArray(getActivity(), R.array.cell_textarray),
				new ViewUtils.SelectionCallback() {
					@Override
					public boolean onSelected (int which) {
						try {
							// The first entry selects the default step
							PercentStep option = ViewStyles.defaultPercent;
							// Every later entry is the step of the same index, the one the caption
							// below shows; picking entry 3, for example, selects the step at index 3.
							if (which > 0) {
								option = PercentStep.fromIndex(which);
							}
							MyApp.settings.setPercentStep(option);
							MyApp.settings.save(getActivity());
							ViewUtils.setCaption(
								getActivity(),
								container.findViewById(R.id.caption_pager_no),
								R.array.cell_textarray,
								MyApp.settings.getPercentStep().getIndex()
							);
							if (callback != null) callback.onPercentStepChanged();
						} catch (Exception ignored) {
							
						}
						return true;
					}
				});
		} catch (Exception e) {
			
		}
	}

    
    public void showTextEditor(AppCompatActivity activity) {
		try {
			// Captured before the dialog opens so onSaved can tell whether the editor changed the
			// stored text.
			String initialValue = MyApp.settings.getTextOption();
			
			ViewOptionsDialog2 dialog = new ViewOptionsDialog2(
				activity,
				ColorMode.TEXT,
				new ViewOptionsDialog2.SaveListener() {
					@Override
					public void onSaved() {
						try {
							if (callback != null) {
								// The comparison ignores case, so changing 'abc' to 'ABC' counts
								// as unchanged and only onTextOptionsSaved fires; a real change
								// fires onTextSaved with the new text first.
								if (!initialValue.equalsIgnoreCase(MyApp.settings.getTextOption())) {
									callback.onTextSaved(MyApp.settings.getTextOption());
								}
								callback.onTextOptionsSaved();
							}
						} catch (Exception ignored) {
							
						}
					}
				});
			dialog.show();
		} catch (Exception e) {
			
		}
	}

    /**
     * Popup listing R.array.cell_spacing whose picked position becomes a Direction via fromValue;
     * it redraws caption_no from getValue() of the stored direction, whichever caption opened it,
     * then calls onDirectionChanged.
     */
    public void showDirectionPicker(View textView) {
		try {
			ViewUtils.showPopup(
				textView,
				ViewUtils.getStringArray(getActivity(), R.array.cell_spacing),
				new ViewUtils.SelectionCallback() {
					@Override
					public boolean onSelected (int which) {
						try {
							Direction option = Direction.fromValue(which);
							MyApp.settings.setDirection(option);
							MyApp.settings.save(getActivity());
							ViewUtils.setCaption(
								getActivity(),
								container.findViewById(R.id.caption_no),
								R.array.cell_spacing,
								MyApp.settings.getDirection().getValue()
							);
							if (callback != null) callback.onDirectionChanged();
						} catch (Exception ignored) {
							
						}
						return true;
					}
				});
		} catch (Exception e) {
			
		}
	}

    /**
     * Pushes every stored value back into the views without touching settings or firing callbacks;
     * the four popup captions go through ViewUtils.setCaption, the switches through setChecked.
     */
    @Override
    public void refresh(AppCompatActivity activity) {
		try {
			// One try covers the whole refresh, so an exception at any step leaves the later views
			// unrefreshed.
			ViewUtils.setCaption(
				getActivity(),
				container.findViewById(R.id.caption_multi),
				R.array.multi_options,
				MyApp.settings.getSearchMode().getValue()
			);
			ViewUtils.setCaption(
				getActivity(),
				container.findViewById(R.id.caption_order),
				R.array.sort_options,
				MyApp.settings.getSortOption().getCode()
			);
			
			SwitchCompat shuffle = container.findViewById(R.id.button_shuffle);
			if (shuffle != null) {
				shuffle.setChecked(MyApp.settings.isShuffle());
			}
			
			SwitchCompat shufflealls = container.findViewById(R.id.button_shuffleall);
			if (shufflealls != null) {
				shufflealls.setChecked(MyApp.settings.isShuffleAll());
			}
			
			ViewUtils.setCaption(
				getActivity(),
				container.findViewById(R.id.caption_no),
				R.array.cell_spacing,
				MyApp.settings.getDirection().getValue()
			);
			SwitchCompat showguilloto = container.findViewById(R.id.button_guilloto_show);
			if (showguilloto != null) {
				showguilloto.setChecked(MyApp.settings.isGuillotoShown());
			}
			
			SwitchCompat showangka = container.findViewById(R.id.button_angka_show);
			if (showangka != null) {
				showangka.setChecked(MyApp.settings.isAngkaShown());
			}
			
			SwitchCompat showflipping = container.findViewById(R.id.button_flip_show);
			if (showflipping != null) {
				showflipping.setChecked(MyApp.settings.isFlipShown());
			}
			
			SwitchCompat showza = container.findViewById(R.id.button_za_show);
			if (showza != null) {
				showza.setChecked(MyApp.settings.isZaShown());
			}
			
			SwitchCompat showdasar = container.findViewById(R.id.button_dasar_show);
			if (showdasar != null) {
				showdasar.setChecked(MyApp.settings.isDasarShown());
			}
			
			SwitchCompat showlamb = container.findViewById(R.id.button_lamb_show);
			if (showlamb != null) {
				showlamb.setChecked(MyApp.settings.isLambShown());
			}
			
			ViewUtils.setCaption(
				getActivity(),
				container.findViewById(R.id.caption_pager_no),
				R.array.cell_textarray,
				MyApp.settings.getPercentStep().getIndex()
			);
			
		} catch (Exception ignored) {
			
		}
	}
	
    /**
     * Applies the custom style through BaseDialog2.attachTo only when settings ask for it,
     * ignoring failures there so refresh still runs afterwards.
     */
    @Override
    public void refreshAll(AppCompatActivity activity) {
        if (MyApp.settings.useCustomStyle(getActivity())) {
			try {
				BaseDialog2.attachTo(getActivity(), container, true, true);
			} catch (Exception ignored) {
				
			}
		}
		refresh(activity);
    }

    /**
     * Notifications sent by this panel and PanelListener; for switches and popup pickers the event
     * comes after the new value has been stored and saved, so handlers can read it from
     * MyApp.settings.
     */
    public static abstract class Callback extends Host {
		
		public abstract void onGuillotoShownChanged ();
		
		public abstract void onAngkaShownChanged ();
		
		public abstract void onLambShownChanged ();
		
		public abstract void onDasarShownChanged ();
		
		/**
		 * The four icon events are raised only by PanelListener, from the color picker opened by
		 * the topicon views.
		 */
		public abstract void onIconReset ();

		public abstract void onIconPathSelected (String path);
		
		public abstract void onIconCleared ();

		public abstract void onIconCancelled ();
		
		public abstract void onZaShownChanged ();
		
		public abstract void onSearchModeChanged ();
		
		public abstract void onTextOptionsSaved ();
		
		/**
		 * Receives the edited text and, when it fires, always comes before onTextOptionsSaved.
		 */
		public abstract void onTextSaved (String path);
		
		public abstract void onDirectionChanged ();
		
		public abstract void onShuffleChanged ();
		
		public abstract void onFlipShownChanged ();
		
		public abstract void onPercentStepChanged ();
		
		public abstract void onSecondaryToggled ();

    }
}
