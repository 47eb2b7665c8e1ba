/*
 * Extracts text from PDF files with a PdfDocument loader and a TextExtractor instead of rendering
 * images. No document stays open: openIfValid only validates the file and records path.
 * getMetadata, getPageCount2 and extractPageText each load the document again from a fresh stream
 * and close it afterwards. The page count is cached in pageCount once it is known.
 */
package app.decode;

import android.content.Context;

import java.io.InputStream;

import app.book.BookController;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.pdf.PdfDocument;
import app.pdftext.TextExtractor;
import app.remote.ContextHolder;
import app.remote.StoragePaths;

public class PdfTextDecoder extends BitmapDecoder
{
	// PdfTextDecoder verfuegbar?
	public static boolean		isAvailable ()
	{
		return (true);
		}

	// Konstruktor
	public PdfTextDecoder ()
	{
		super ();
		format = FileType.PDF;
		}

	// Text aller Seiten auslesen
	@Override
	public String			getMetadata (Context context, BitmapDecoder.Callback callback)
	{
		if (!isAvailable ()) return (null);
		try {
			if (path == null || path.isEmpty ()) return (null);

			// Lade Datei
			if (!openIfValid (context, path))
				return (null);
			// The stored path is resolved to an absolute one before being opened.
			String filePath = StoragePaths.resolveAbsolute (context, path);
			try (InputStream stream = SafFileUtils.openInputStream2 (context, filePath)) {
				try (PdfDocument document = PdfDocument.load (stream))
				{
				int count = document.getPageCount ();
				if (count < 1) return (null);
				TextExtractor extractor = new TextExtractor ();
				// The extractor counts pages from 1, so the range 1 to count covers the whole
				// document.
				extractor.setStartPage (1);
				extractor.setEndPage (count);

				// Decodiere Text
				return (extractor.getText (document).trim ());
				}
				}
			}
		catch (Exception ignored) {}
		// Failures yield null here, while extractPageText returns an empty string instead.
		return (null);
		}

	// Pruefe, ob Datei gueltig ist und der Decoder benutzt werden kann
	@Override
	protected boolean			openIfValid (Context context, String filePath)
	{
		if (!isAvailable ()) return (false);

		// Pruefe, ob Datei bereits geladen ist
		try {
			if (filePath == null || filePath.isEmpty ())
				{
				reset ();
				return (false);
				}
			// If the base check accepts the path, state is left as it is. Otherwise it is cleared,
			// and the file is validated before the path is stored.
			if (super.openIfValid (context, filePath)) return (true);
			reset ();

			// Pruefe Datei
			if (!new FileValidator (context, filePath).isValid ())
				return (false);

			// Lade Datei
			path = filePath;
			return (true);
			}
		catch (Exception ex)
			{
			String msg = ex.getMessage ();
			if (msg != null)
				{
				msg = msg.toLowerCase ();
				if (msg.contains ("pass") || msg.contains ("ncorrect") || msg.contains ("corrupted") || msg.contains ("format"))
					BookController.statusText = msg;
				}
			}
		// On an exception only the base state is cleared, since this class holds nothing open.
		resetBase ();
		return (false);
		}

	// Decoder zuruecksetzen
	@Override
	public void				reset ()
	{
		try {
			resetBase ();
			}
		catch (Exception ex) {}
		}

	// Seitenzahl ermitteln
	@Override
	public int				getPageCount2 ()
	{
		if (!isAvailable ()) return (0);
		// A positive count is cached. Zero means unknown, so a failed load is retried on the next
		// call.
		if (pageCount > 0) return (pageCount);

		// Lade Datei
		Context context = ContextHolder.getContext ();
		String filePath = StoragePaths.resolveAbsolute (context, path);
		try (InputStream stream = SafFileUtils.openInputStream2 (context, filePath)) {
			try (PdfDocument document = PdfDocument.load (stream))
			{
			pageCount = document.getPageCount ();
			return (pageCount);
			}
			}
		catch (Exception ignored) {}
		return (pageCount);
		}

		// Decoder zuruecksetzen
	public void				resetBase ()
	{
		try {super.reset ();} catch (Exception ignored) {}
		}

	// Seite auslesen
	public String			extractPageText (Context context, int pageNum)
	{
		if (!isAvailable ()) return ("");
		try {
			if (path == null || path.isEmpty ()) return ("");

			// Lade Datei
			if (!openIfValid (context, path))
				return ("");

			// Lade Datei
			String filePath = StoragePaths.resolveAbsolute (context, path);
			try (InputStream stream = SafFileUtils.openInputStream2 (context, filePath)) {
				try (PdfDocument document = PdfDocument.load (stream))
				{

				// Lade Seite
				if (pageCount <= 0) pageCount = document.getPageCount ();
				// Out-of-range page numbers yield an empty string, so the clamps after this check
				// leave the value unchanged.
				if (pageNum < 0 || pageNum >= getPageCount2 ())
					return ("");
				if (pageNum >= getPageCount2 ()) pageNum = getPageCount2 () - 1;
				if (pageNum < 0) pageNum = 0;
				TextExtractor extractor = new TextExtractor ();
				// pageNum counts from 0 while the extractor counts from 1, so page 0 is extracted
				// as page 1.
				extractor.setStartPage (pageNum + 1);
				extractor.setEndPage (pageNum + 1);

				// Decodiere Text
				return (extractor.getText (document));
				}
				}
			}
		catch (Exception ignored) {}
		return ("");
		}
	}
