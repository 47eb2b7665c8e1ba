/*
 * Decodes JPEG 2000 images with the JP2Decoder library. openIfValid creates the library decoder
 * from a buffered stream, reads its header and keeps both in fields for decodePage, so decodePage
 * needs a successful openIfValid first. reset drops both fields. readSize is a standalone static
 * helper that opens its own decoder.
 */
package app.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.gemalto.jp2.JP2Decoder;

import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.prefs.StreamWrapper;
import app.remote.StoragePaths;

public class Jp2Decoder extends BitmapDecoder
{
	// Variablen
	private JP2Decoder			jp2Decoder = null;
	private JP2Decoder.Header	header = null;

	// Jp2Decoder verfuegbar ?
	public static boolean		isAvailable ()
	{
		return (true);
		}

	// Konstruktor
	public Jp2Decoder ()
	{
		super ();
		format = FileType.JP2;
		jp2Decoder = null;
		header = null;
		}

	// Bildgroesse ermitteln
	public static Point		readSize (Context context, String filePath)
	{
		try {
			if (filePath == null || filePath.isEmpty ()) return (null);
			// External paths are read through a buffered content stream, while others are handed
			// to the library by file path.
			JP2Decoder decoder = StoragePaths.isExternalPath (filePath)
					? new JP2Decoder (StreamWrapper.buffered (SafFileUtils.openInputStream2 (context, filePath)))
					: new JP2Decoder (filePath);
			JP2Decoder.Header header = decoder.readHeader ();
			// A header without quality layers is treated as unreadable.
			if (header.numQualityLayers <= 0) return (null);
			return (new Point (header.width, header.height));
			}
		catch (Exception ex) {}
		return (null);
		}

	// Pruefe, ob Datei gueltig ist und der Decoder benutzt werden kann
	@Override
	public boolean			openIfValid (Context context, String filePath)
	{
		// Pruefe, ob Datei bereits geladen ist
		if (filePath == null || filePath.isEmpty ())
			{
			reset ();
			return (false);
			}
		if (super.openIfValid (context, filePath)) return (true);

		// Lade Datei
		reset ();
		try {
			jp2Decoder = new JP2Decoder (StreamWrapper.buffered (SafFileUtils.openInputStream2 (context, filePath)));
			header = jp2Decoder.readHeader ();
			// The number of quality layers becomes the page count.
			pageCount = header.numQualityLayers;
			path = filePath;
			return (true);
			}
		catch (Exception ex) {}
		reset ();
		return (false);
		}

	/*----- Bitmap-Interface -----------------------------------------------------------------------------------------------------------------------------------------------------------------*/

	// Eine Seite des Buchs decodieren
	@Override
	public Bitmap			decodePage (Context context, int pageNum, int maxWidth, int maxHeight, CacheConfig mode)
	{
		// Pruefe Datei
		if (!new FileValidator (context, path).isValid ()) return (null);
		Bitmap						bitmap = null;
		try {
			getSettings ().setMode (mode);
			mode = getSettings ().getMode ();

			// Lade Datei
			bitmap = jp2Decoder.decode ();
			bitmap = applyMode (bitmap, mode);
			// Mode adjustments run on the full-size bitmap before it is scaled to the requested
			// bounds.
			return (scaleToFit (context, bitmap, maxWidth, maxHeight, mode));
			}
		catch (Exception ex) {}
		return (null);
		}

	// Decoder zuruecksetzen
	@Override
	public void				reset ()
	{
		super.reset ();
		jp2Decoder = null;
		header = null;
		}
	}
