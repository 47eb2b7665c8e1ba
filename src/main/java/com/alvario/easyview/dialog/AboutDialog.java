/*
 * Builds and immediately shows a dark dialog with a title and a body text. When the url parses as
 * a BookEntry, it also shows a block with the book's folder, its location and an optional
 * thumbnail. Every button or content tap first closes the dialog through handleClose and then
 * reports to the AboutListener. A content tap or the link button reports the url, the ok button
 * reports primary and the sync button reports secondary. Cancelling also reports primary, so a
 * listener can't tell cancel from ok. Listener exceptions are swallowed in each handler.
 */
package com.alvario.easyview.dialog;

import app.browse.list.ItemViewHelper;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.decode.ThumbHelper;
import app.image.ImageLoader;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import app.theme.ThemeStyle;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

public class AboutDialog extends BaseDialog2
{
	/**
	 * Callback for the dialog's outcomes; only onUrlSelected must be implemented, while the
	 * primary and secondary hooks default to doing nothing.
	 */
	public static abstract class AboutListener
	{
		public abstract void onUrlSelected(AboutDialog dialog, String link);

		public void onPrimary(AboutDialog dialog) { ; }
		public void onSecondary(AboutDialog dialog) { ; }
	}

	private static final ThemeStyle theme = ThemeStyle.DARK;
	private final AboutListener listener;

	/**
	 * Closes first and notifies afterwards, so the listener runs while the dialog is already
	 * closing; with a null listener the tap only closes.
	 */
	private void onUrlClicked(String url, View view)
	{
		handleClose();

		try
		{
			if (listener != null)
			{
				listener.onUrlSelected(this, url);
			}
		}
		catch (Exception e)
		{
			;
		}
	}

	private void onPrimaryClicked(View view)
	{
		handleClose();

		try
		{
			if (listener != null)
			{
				listener.onPrimary(this);
			}
		}
		catch (Exception e)
		{
			;
		}
	}

	private void onSecondaryClicked(View view)
	{
		handleClose();

		try
		{
			if (listener != null)
			{
				listener.onSecondary(this);
			}
		}
		catch (Exception e)
		{
			;
		}
	}

	/**
	 * Reports the same url through onUrlSelected as a tap on the content does; the two paths
	 * differ only in which view triggers them.
	 */
	private void onShareClicked(String link, View view)
	{
		handleClose();

		try
		{
			if (listener != null)
			{
				listener.onUrlSelected(this, link);
			}
		}
		catch (Exception e)
		{
			;
		}
	}

	/**
	 * Runs on cancel and reports it as onPrimary; unlike the button handlers it does not call
	 * handleClose.
	 */
	private void onDismissed(DialogInterface dialog)
	{
		try
		{
			if (listener != null)
			{
				listener.onPrimary(this);
			}
		}
		catch (Exception e)
		{
			;
		}
	}

	/**
	 * Convenience form with the secondary button hidden.
	 */
	public AboutDialog(AppCompatActivity c, String title, String text, String url, AboutListener listener)
	{
		this(c, title, text, url, false, listener);
	}

	public AboutDialog(AppCompatActivity c, String title, String text, final String url, boolean showBtn2, AboutListener listener)
	{
		super(c, R.layout.dialog_about, R.id.ll_root, theme, false, false);

		this.listener = listener;

		TextView tv = null;
		final AppCompatActivity activity = c;

		// A null or empty title becomes the app name, a space and the package's versionName; if
		// the package lookup fails, the title stays as it was passed in.
		if (title == null || title.isEmpty())
		{
			try
			{
				String version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;

				title = MyApp.controller.getAppName(c) + " " + version;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				;
			}
		}

		tv = (TextView)getContentView().findViewById(R.id.tv_title);
		ViewUtils.setTextValue(tv, title);

		ViewUtils.setTextValue((TextView)getContentView().findViewById(R.id.tv_text), text);

		// Title text is black when accent is enabled and white otherwise.
		if (isAccentEnabled())
		{
			ViewUtils.setTextColor(tv, Color.BLACK);
		}
		else
		{
			ViewUtils.setTextColor(tv, Color.WHITE);
		}

		// The book block appears only when the url parses and all three of its views exist. The
		// preview image and the info icon start hidden in every case and are revealed only by a
		// successful image load.
		BookEntry book = BookEntry.parse(url);
		View view = getContentView().findViewById(R.id.ll_thumb);
		TextView tvTitle = (TextView) getContentView().findViewById(R.id.tv_name);
		TextView tvLocation = (TextView) getContentView().findViewById(R.id.tv_location);
		ImageView iv = (ImageView) getContentView().findViewById(R.id.iv_book_preview);

		ViewUtils.hideView(iv);
		ViewUtils.hideView(getContentView().findViewById(R.id.iv_info));

		if (book == null || view == null || tvTitle == null || tvLocation == null)
		{
			ViewUtils.hideView(view);
		}
		else
		{
			ViewUtils.showView(view);

			ViewUtils.setTextValue(tvTitle, ItemViewHelper.formatTitle(StoragePaths.getParentFolderName(StoragePaths.getRootSegment(c, book.getFirstSegment()))));
			ViewUtils.setTextValue(tvLocation, StoragePaths.toCacheKey(c, ViewUtils.toFileName(book.getFirstSegment())));

			if (iv != null)
			{
			    String resolvedPath = StoragePaths.resolveAbsolute(c, book.getFirstSegment());
			    // A found thumbnail always wins; with none, an HTML path is kept and loaded
			    // directly, while any other path becomes the empty name, nothing is loaded and the
			    // preview stays hidden.
			    String name = ThumbHelper.findThumbnail(c, resolvedPath, false);

			    //	Without a thumbnail only matching files are loaded directly
			    if (!name.isEmpty() || !FileType.isHtmlName(resolvedPath))
			    {
				    resolvedPath = name;
			    }

			    if (!resolvedPath.isEmpty())
				{
					final ImageView imageView = iv;

					ImageLoader.loadStringIntoView(c, imageView, resolvedPath)
					.into(new CustomTarget()
					{
						// The Glide resource is cast to Bitmap; if the cast or any view update
						// throws, the catch leaves the preview and info icon hidden.
						@Override
						public void onResourceReady(Object f, Transition transition)
						{
							Bitmap bitmap = (Bitmap) f;

							try
							{
								ItemViewHelper.setScaledThumbnail(activity, imageView, bitmap, true);
								ViewUtils.showView(imageView);
								ViewUtils.showView(getContentView().findViewById(R.id.iv_info));
								ViewUtils.setHintColor(tvTitle, Color.WHITE);
								ViewUtils.setHintColor(tvLocation, Color.WHITE);
								ViewUtils.showTextView(tvTitle);
								ViewUtils.showTextView(tvLocation);
							}
							catch (Exception e)
							{
								;
							}
						}

						@Override
						public void onLoadCleared(Drawable placeholder) { }
					});
				}
			}
		}

		// The whole content view counts as a url tap; buttons with their own listeners below take
		// their own clicks.
		getContentView().setOnClickListener(v -> onUrlClicked(url, v));

		View v = getContentView().findViewById(R.id.btn_ok);

		if (v != null)
		{
			v.setOnClickListener(btn -> onPrimaryClicked(btn));
		}

		v = getContentView().findViewById(R.id.btn_sync);

		if (v != null)
		{
			v.setOnClickListener(btn -> onSecondaryClicked(btn));
		}

		// The sync button's visibility follows showBtn2.
		ViewUtils.setVisibleIf(v, showBtn2);

		v = getContentView().findViewById(R.id.btn_link);

		if (v != null)
		{
			v.setOnClickListener(btn -> onShareClicked(url, btn));
		}

		try
		{
			// In reader mode v holds btn_link, the last lookup, so btn_link gets the btn_sync
			// background while ok and sync get btn_link. Every collected child view then has its
			// text set to black.
			if (MyApp.controller.isReaderMode(c))
			{
				ViewUtils.setTint(tv, ViewUtils.getColor(c, R.color.text));
				ViewUtils.setTint(getContentView().findViewById(R.id.iv_icon), Color.WHITE);

				ViewUtils.setBackgroundRes(v, R.drawable.btn_sync);

				ViewUtils.setBackgroundRes(getContentView().findViewById(R.id.btn_ok), R.drawable.btn_link);
				ViewUtils.setBackgroundRes(getContentView().findViewById(R.id.btn_sync), R.drawable.btn_link);

				List<View> lv = new ArrayList<>();

				ViewUtils.collectChildViews(lv, getContentView());

				for (View child : lv)
				{
					ViewUtils.setTextColor(child, Color.BLACK);
				}
			}
		}
		catch (Exception e)
		{
			;
		}

		//	Setup cancel callback
		setCancelAction(dialog -> onDismissed(dialog))
		//	Create dialog
		.createAlertDialog();

		// The cancel action is set on the builder chain before createAlertDialog, and the
		// constructor shows the dialog itself, so callers only construct it.
		show();
	}
}
