/*
 * Decodes ordinary image files as single-page documents through BitmapFactory. openIfValid only
 * checks the file type and records path, so no file handle is kept between calls. decodePage
 * reopens the file twice: the first pass reads only the bounds, and the second decodes with a
 * sample size derived from those bounds, the cache settings and the requested maximum.
 * decodeBitmap and decodeFile are static helpers that swallow every exception and return null
 * instead.
 */
package app.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;

import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.prefs.StreamWrapper;

public class BitmapDecoder2 extends BitmapDecoder
{
	// Konstruktor
	public BitmapDecoder2 ()
	{
		super ();
		// A plain image counts as one page, and reset restores this value after the base reset.
		pageCount = 1;
	}

	// Bitmap aus dem Stream entschluesseln
	public static Bitmap			decodeBitmap (Context context, InputStream stream, BitmapFactory.Options options)
	{
		Bitmap					bitmap = null;
		try {
			// When options.inJustDecodeBounds is set, BitmapFactory returns null here but fills
			// outWidth and outHeight, which decodePage relies on.
			bitmap = BitmapFactory.decodeStream (StreamWrapper.buffered (stream), null, options);
			}
		catch (Exception ex) {}
		return (bitmap);
		}

	// Bitmap aus der Datei entschluesseln
	public static Bitmap			decodeFile (Context context, String filePath, BitmapFactory.Options options)
	{
		try {
			// A 160 KiB buffer wraps the opened stream, and try-with-resources closes it whether
			// decoding succeeds or not. A failure to open ends in the null return below.
			try (InputStream stream = new BufferedInputStream (SafFileUtils.openInputStream2 (context, filePath), 160 * 1024))
			{
				return (decodeBitmap (context, stream, options));
			}
			}
		catch (Exception ex) {}
		return (null);
		}

	// Pruefe, ob Datei gueltig ist und der Decoder benutzt werden kann
	@Override
	public boolean				openIfValid (Context context, String filePath)
	{
		// Pruefe Dateityp
		FileType fileType = FileType.typeOfViewable (filePath);
		if (fileType != FileType.IMAGE)
			{
			reset ();
			return (false);
			}
		if (filePath == null || filePath.isEmpty ())
			{
			reset ();
			return (false);
			}
		// If the base check accepts the path, the existing state is kept. Otherwise the state is
		// cleared and the path is accepted without reading the file, so an unreadable image only
		// shows up later as null from decodePage.
		if (super.openIfValid (context, filePath)) return (true);
		reset ();
		try {
			path = filePath;
			pageCount = 1;
			return (true);
			}
		catch (Exception ex) {}
		reset ();
		return (false);
		}

	/*----- Bitmap-Interface -----------------------------------------------------------------------------------------------------------------------------------------------------------------*/

	// Eine Seite des Buchs decodieren
	@Override
	public Bitmap				decodePage (Context context, int pageNum, int maxWidth, int maxHeight, CacheConfig mode)
	{
		try {
			// Ermittle Dateityp
			FileType fileType = FileType.typeOfViewable (path);
			if (fileType != FileType.IMAGE) return (null);
			getSettings ().setMode (mode);
			mode = getSettings ().getMode ();

			// Optionen
			BitmapFactory.Options options = new BitmapFactory.Options ();

			// Dimensionen bestimmen
			options.inJustDecodeBounds = true;
			try (InputStream stream = SafFileUtils.openInputStream2 (context, path))
				{
				if (stream == null) return (null);
				// This pass reads only the header, and its stream is closed before the second pass
				// reopens the file.
				try (InputStream buffered = new BufferedInputStream (stream)) {decodeBitmap (context, buffered, options);}
				}

			// Pruefe, ob Dimensionen ueberhaupt vorliegen
			int width = options.outWidth, height = options.outHeight;
			if (width < 1 || height < 1) return (null);

			// Decodiere Datei in Standardgroesse
			options.inJustDecodeBounds = false;
			BitmapConfigHelper.SampleSpec targetSize = getSettings ().computeSampleSpec (width, height, mode);
			// The target from the cache settings is used only when the image exceeds it in both
			// directions.
			if (targetSize != null && width > targetSize.width && height > targetSize.height)
				{
				width = targetSize.width;
				height = targetSize.height;
				}

			// Skaliere kleine Seiten
			if (maxWidth > 100 && maxHeight > 100)
				while (width > 1.2f * maxWidth || height > 1.2f * maxHeight)
					{
					width /= 2;
					height /= 2;
					}

			// Finale Groesse
			options.inSampleSize = Math.min (options.outWidth / Math.max (1, width), options.outHeight / Math.max (1, height));
			options.outWidth = width;
			options.outHeight = height;

			// Pruefe, ob Dimensionen gueltig sind
			if (options.inSampleSize < 1) options.inSampleSize = 1;

			// Decodiere Datei
			try (InputStream stream = SafFileUtils.openInputStream2 (context, path))
				{
				if (stream == null) return (null);
				try (InputStream buffered = new BufferedInputStream (stream)) {return (decodeBitmap (context, buffered, options));}
				}
			}
		catch (Exception ex) {}
		// Any failure, including an unreadable stream, ends here as null.
		return (null);
		}

	// Decoder zuruecksetzen
	@Override
	public void				reset ()
	{
		super.reset ();
		pageCount = 1;
		}
	}
