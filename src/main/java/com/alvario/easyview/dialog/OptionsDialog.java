/*
 * Shows a dark dialog of five checkboxes that choose which file kinds a filter includes: text,
 * image and document, archive, ebook and PDF, in that order. Each checkbox change is copied into
 * its optionN field. On OK, onPositiveClicked turns those fields into a semicolon-joined extension
 * string, optionally writes the flags to the controller, and passes both to
 * OptionsListener.onConfirm. The short constructor seeds the boxes from static saved state and
 * persists the result; the other takes explicit values and persists nothing. Both constructors end
 * in bindOptions, which builds and shows the dialog.
 */
package com.alvario.easyview.dialog;

import app.catalog.AppPaths;
import app.remote.ViewUtils;

import app.theme.ThemeStyle;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

public class OptionsDialog extends BaseDialog2
{
	private static final ThemeStyle theme = ThemeStyle.DARK;
	private final OptionsListener listener;

	/**
	 * Process-wide seeds for the short constructor; they are reloaded from the controller only
	 * while savedSelection is still null.
	 */
	public static boolean savedFirst = true;
	public static boolean savedSecond = true;
	public static boolean savedThird = true;
	public static boolean savedFourth = true;
	public static boolean savedFifth = true;
	/**
	 * Stays null until the short constructor's reload or an OK sets it, so that reload happens at
	 * most once per process.
	 */
	private static String savedSelection = null;

	/**
	 * Live checkbox states, written by the onCheck handlers and read on OK.
	 */
	private boolean optionOne = true;
	private boolean optionTwo = true;
	private boolean optionThree = true;
	private boolean optionFour = true;
	private boolean optionFive = true;

	/**
	 * Whether OK writes the flags back to the controller; only the short constructor sets it true.
	 */
	private boolean saveToPrefs = false;

	public static abstract class OptionsListener
	{
		public abstract boolean onConfirm(OptionsDialog dialog, String selection, boolean first, boolean second, boolean third, boolean fourth, boolean fifth);

		public void onCancel(OptionsDialog dialog) { }
	}

	private void onCheckOne(CompoundButton c, boolean checked)
	{
		optionOne = checked;
	}

	private void onCheckTwo(CompoundButton c, boolean checked)
	{
		optionTwo = checked;
	}

	private void onCancelled(DialogInterface i)
	{
		try
		{
			if (listener != null) listener.onCancel(this);
		}
		catch (Exception e)
		{
			;
		}
	}

	private void onCheckThree(CompoundButton c, boolean checked)
	{
		optionThree = checked;
	}

	private void onCheckFour(CompoundButton c, boolean checked)
	{
		optionFour = checked;
	}

	private void onCheckFive(CompoundButton c, boolean checked)
	{
		optionFive = checked;
	}

	/**
	 * setChecked fires each box's OnCheckedChangeListener when its state changes, so the optionN
	 * fields follow without being set here; missing boxes are skipped.
	 */
	private static void checkAll(CheckBox cbOne, CheckBox cbTwo, CheckBox cbThree, CheckBox cbFour, CheckBox cbFive, View view)
	{
		if (cbOne != null) cbOne.setChecked(true);
		if (cbTwo != null) cbTwo.setChecked(true);
		if (cbThree != null) cbThree.setChecked(true);
		if (cbFour != null) cbFour.setChecked(true);
		if (cbFive != null) cbFive.setChecked(true);
	}

	/**
	 * Inverts each box on its own, so a mixed selection becomes its complement, e.g. on, off, on,
	 * on, off becomes off, on, off, off, on.
	 */
	private static void toggleAll(CheckBox cbOne, CheckBox cbTwo, CheckBox cbThree, CheckBox cbFour, CheckBox cbFive, View view)
	{
		if (cbOne != null) cbOne.setChecked(!cbOne.isChecked());
		if (cbTwo != null) cbTwo.setChecked(!cbTwo.isChecked());
		if (cbThree != null) cbThree.setChecked(!cbThree.isChecked());
		if (cbFour != null) cbFour.setChecked(!cbFour.isChecked());
		if (cbFive != null) cbFive.setChecked(!cbFive.isChecked());
	}

	private void onCloseClicked(View view)
	{
		try
		{
			handleClose();
		}
		catch (Exception e)
		{
			;
		}
	}

	/**
	 * All five on and all five off both give an empty string. Any mixed set gives one segment per
	 * enabled kind, each prefixed with ';'. For example, text and PDF alone give ';' plus the text
	 * extensions, then ';' plus the PDF extensions.
	 */
	private void onPositiveClicked(DialogInterface dialog, int which)
	{
		try
		{
			if (listener != null)
			{
				if (optionOne && optionTwo && optionThree && optionFour && optionFive)
				{
					savedSelection = "";
				}
				else if (!optionOne && !optionTwo && !optionThree && !optionFour && !optionFive)
				{
					savedSelection = "";
				}
				else
				{
					savedSelection = "";

					if (optionOne)
					{
						savedSelection += ";" + AppPaths.getTextExtensions();
					}
					if (optionTwo)
					{
						savedSelection += ";" + AppPaths.getImageAndDocumentExtensions(false, false, true);
					}
					if (optionThree)
					{
						savedSelection += ";" + AppPaths.getArchiveExtensions();
					}
					if (optionFour)
					{
						savedSelection += ";" + AppPaths.getEbookExtensions();
					}
					if (optionFive)
					{
						savedSelection += ";" + AppPaths.getPdfExtensions();
					}
				}

				// An empty selection is treated as no filter, so the flags are normalised to all
				// on; an all-off choice therefore reaches preferences and the listener as all on.
				if (savedSelection == null || savedSelection.isEmpty())
				{
					savedSelection = "";
					optionOne = true;
					optionTwo = true;
					optionThree = true;
					optionFour = true;
					optionFive = true;
				}

				// Same option order as the filter string: three goes to zip and four to epub.
				if (saveToPrefs)
				{
					// Reached only from the short constructor, which sets saveToPrefs.
					MyApp.controller.setFilterText(optionOne);
					MyApp.controller.setFilterImage(optionTwo);
					MyApp.controller.setFilterZip(optionThree);
					MyApp.controller.setFilterEpubExt(optionFour);
					MyApp.controller.setFilterPdf(optionFive);
				}

				// The listener's boolean result is ignored.
				listener.onConfirm(this, savedSelection, optionOne, optionTwo, optionThree, optionFour, optionFive);
			}
		}
		catch (Exception e)
		{
			;
		}
	}

	private void onNegativeClicked(DialogInterface dialog, int which)
	{
		try
		{
			if (listener != null)
			{
				listener.onCancel(this);
			}
		}
		catch (Exception e)
		{
			;
		}
	}

	/**
	 * Copies the initial flags, then sets each existing box before attaching its listener, so the
	 * initial setChecked calls don't reach the handlers. The first and fourth boxes hide when the
	 * text viewer is disabled, and the second and fifth when the image viewer is disabled. The
	 * fifth also hides when there are no PDF extensions. A hidden box keeps its checked state and
	 * still counts on OK.
	 */
	public void bindOptions(AppCompatActivity activity, boolean first, boolean second, boolean third, boolean fourth, boolean fifth)
	{
		optionOne = first;
		optionTwo = second;
		optionThree = third;
		optionFour = fourth;
		optionFive = fifth;

		CheckBox[] cb = new CheckBox[]
		{
			(CheckBox) getContentView().findViewById(R.id.cb_1),
			(CheckBox) getContentView().findViewById(R.id.cb_2),
			(CheckBox) getContentView().findViewById(R.id.cb_3),
			(CheckBox) getContentView().findViewById(R.id.cb_4),
			(CheckBox) getContentView().findViewById(R.id.cb_5)
		};

		if (cb[0] != null)
		{
			if (!MyApp.controller.isTextViewerEnabled())
			{
				ViewUtils.hideView(cb[0]);
			}

			cb[0].setChecked(optionOne);

			cb[0].setOnCheckedChangeListener((c, b) -> onCheckOne(c, b));
		}

		if (cb[1] != null)
		{
			if (!MyApp.controller.isImageViewerEnabled())
			{
				ViewUtils.hideView(cb[1]);
			}

			cb[1].setChecked(optionTwo);

			cb[1].setOnCheckedChangeListener((c, b) -> onCheckTwo(c, b));
		}

		if (cb[2] != null)
		{
			cb[2].setChecked(optionThree);

			cb[2].setOnCheckedChangeListener((c, b) -> onCheckThree(c, b));
		}

		if (cb[3] != null)
		{
			if (!MyApp.controller.isTextViewerEnabled())
			{
				ViewUtils.hideView(cb[3]);
			}

			cb[3].setChecked(optionFour);

			cb[3].setOnCheckedChangeListener((c, b) -> onCheckFour(c, b));
		}

		if (cb[4] != null)
		{
			if (!MyApp.controller.isImageViewerEnabled() || AppPaths.getPdfExtensions().isEmpty())
			{
				ViewUtils.hideView(cb[4]);
			}

			cb[4].setChecked(optionFive);

			cb[4].setOnCheckedChangeListener((c, b) -> onCheckFive(c, b));
		}

		Button btn = (Button) getContentView().findViewById(R.id.btn_check);

		if (btn != null)
		{
			btn.setOnClickListener(v -> checkAll(cb[0], cb[1], cb[2], cb[3], cb[4], v));
		}

		btn = (Button) getContentView().findViewById(R.id.btn_toggle);

		if (btn != null)
		{
			btn.setOnClickListener(v -> toggleAll(cb[0], cb[1], cb[2], cb[3], cb[4], v));
		}

		btn = (Button) getContentView().findViewById(R.id.btn_color);

		if (btn != null)
		{
			// Opens the color dialog; its callback only forwards to the default onConfirm.
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						new ColorDialog(activity, new ColorDialog.ColorDialogCallback()
						{
							@Override
							public boolean onConfirm(ColorDialog dialog, boolean restart)
							{
								return super.onConfirm(dialog, restart);
							}
						}).showDialog();
					}
					catch (Exception e)
					{
						;
					}
				}
			});
		}

		ImageButton ibtn = (ImageButton) getContentView().findViewById(R.id.btn_exit);

		if (ibtn != null)
		{
			ibtn.setOnClickListener(view -> onCloseClicked(view));
		}

		// Reader mode gives the check-all and toggle buttons the btn_theme background.
		if (MyApp.controller.isReaderMode(activity))
		{
			btn = (Button) getContentView().findViewById(R.id.btn_check);
			ViewUtils.setBackgroundRes(btn, R.drawable.btn_theme);
			btn = (Button) getContentView().findViewById(R.id.btn_toggle);
			ViewUtils.setBackgroundRes(btn, R.drawable.btn_theme);
		}

		// Positive, negative and cancel each route to the listener; the dialog is built here and
		// shown at once, so constructing an OptionsDialog displays it.
		setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClicked(dialog, which))
			.setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegativeClicked(dialog, which))
			.setOnCancelListener(dialog -> onCancelled(dialog))
			.createAlertDialog();

		show();
	}

	public OptionsDialog(AppCompatActivity c, boolean first, boolean second, boolean third, boolean fourth, boolean fifth, OptionsListener listener)
 	{
		super(c, R.layout.dialog_options, R.id.ll_root, theme, true);

		this.listener = listener;
		this.saveToPrefs = false;
		bindOptions(c, first, second, third, fourth, fifth);
	}

	/**
	 * On first use it loads the default extension string and the five filter flags from the
	 * controller; later instances reuse the static copies.
	 */
	public OptionsDialog(AppCompatActivity c, OptionsListener listener)
	{
		super(c, R.layout.dialog_options, R.id.ll_root, theme, true);

		this.listener = listener;
		this.saveToPrefs = true;

		if (savedSelection == null)
		{
			saveToPrefs = true;

			//	Reload actual state
			savedSelection = AppPaths.getDefaultExtensions();
			savedFirst = MyApp.controller.isTextFilterEnabled();
			savedSecond = MyApp.controller.isImageFilterExt();
			savedThird = MyApp.controller.isZipFilterEnabled();
			savedFourth = MyApp.controller.isEpubFilterExt();
			savedFifth = MyApp.controller.isPdfFilterExt();
		}

		bindOptions(c, savedFirst, savedSecond, savedThird, savedFourth, savedFifth);
	}
}
