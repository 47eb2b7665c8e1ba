/*
 * Renders PDF pages to bitmaps with the platform PdfRenderer. openIfValid opens a file descriptor
 * and a renderer and keeps both in fields until release or reset closes them. decodePage goes
 * through openIfValid on every call, then renderPage draws one page. Opening always locks on
 * PdfRenderer.class, which all instances share, and rendering does too when the decoder is
 * synchronous, the default.
 */
package app.decode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import app.book.BookController;
import app.catalog.FileType;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;

public class PdfDecoder extends BitmapDecoder
{
	// Variablen
	private PdfRenderer        	pdfRenderer = null;
	private ParcelFileDescriptor	fileDescriptor = null;
	/**
	 * When false, renderPage runs without the class-wide lock.
	 */
	private boolean				synchronous = true;

	// PdfDecoder verfuegbar?
	public static boolean		isAvailable ()
	{
		return (true);
		}

	// Konstruktoren
	public						PdfDecoder ()
	{
		format = FileType.PDF;
		synchronous = true;
		}
	public						PdfDecoder (boolean synchronous)
	{
		this ();
		this.synchronous = synchronous;
		}

	/*----- Oeffnen der Datei ----------------------------------------------------------------------------------------------------------------------------------------------------------------*/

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
			// The open renderer is reused only if one exists and the base check accepts the path.
			if (pdfRenderer != null && super.openIfValid (context, filePath))
				return (true);

			// Pruefe Datei
			reset ();
			if (!new FileValidator (context, filePath).isValid ())
				return (false);

			// Lade Datei
			synchronized (PdfRenderer.class)
				{
				path = filePath;
				fileDescriptor = SafFileUtils.openFileDescriptorForRead (context, filePath);
				pdfRenderer = new PdfRenderer (fileDescriptor);
				pageCount = pdfRenderer.getPageCount ();
				// A document without pages is closed again and rejected.
				if (pageCount > 0) return (true);
				reset ();
				}
			return (false);
			}
		catch (Exception ex)
			{
			String msg = ex.getMessage ();
			if (msg != null)
				{
				msg = msg.toLowerCase ();
				// Messages about passwords, incorrect or corrupted data, or format problems are
				// published in the shared BookController.statusText. All other messages are
				// dropped.
				if (msg.contains ("pass") || msg.contains ("ncorrect") || msg.contains ("corrupted") || msg.contains ("format"))
					BookController.statusText = msg;
				}
			}
		// Any exception also closes whatever had been opened.
		release ();
		return (false);
		}

	/*----- Bitmap-Interface -----------------------------------------------------------------------------------------------------------------------------------------------------------------*/

	// Eine Seite des Buchs decodieren
	@Override
	public Bitmap				decodePage (Context context, int pageNum, int maxWidth, int maxHeight, CacheConfig mode)
	{
		// Optionen
		int						backColor = Color.parseColor ("#FFFFFFFF");
		if (!isAvailable ()) return (null);
		if (path == null || path.isEmpty ()) return (null);
		// The page number is checked against the current count before reopening, and it is clamped
		// again afterwards in case the reopened file reports a different count.
		if (getPageCount2 () <= 0) return (null);
		if (pageNum < 0 || pageNum >= getPageCount2 ()) return (null);
		try {
			getSettings ().setMode (mode);
			mode = getSettings ().getMode ();

			// Lade Datei
			if (!openIfValid (context, path))
				return (null);
			if (getPageCount2 () <= 0) return (null);
			if (pageNum >= getPageCount2 ()) pageNum = getPageCount2 () - 1;
			if (pageNum < 0) pageNum = 0;

			// Bitmap erzeugen
			if (synchronous)
				{
				Bitmap bitmap = null;
				synchronized (PdfRenderer.class) {bitmap = renderPage (pageNum, maxWidth, maxHeight, mode); }
				return (bitmap);
				}
			else return (renderPage (pageNum, maxWidth, maxHeight, mode));
			}
		catch (Exception ex) {}
		return (null);
		}

	// Rendere Seite
	private Bitmap			renderPage (int pageNum, int maxWidth, int maxHeight, CacheConfig mode)
	{
		// Optionen
		int						backColor = Color.parseColor ("#FFFFFFFF");

		// Lade Datei
		Bitmap					bitmap = null;
		try (PdfRenderer.Page page = pdfRenderer.openPage (pageNum)) {
			if (page == null) return (null);
			int width = page.getWidth (), height = page.getHeight ();

			// Decodiere Datei in Standardgroesse
			BitmapConfigHelper.SampleSpec targetSize = getSettings ().computeSampleSpec (width, height, mode);
			// Unlike in the image decoder, the configured target replaces the page size
			// unconditionally here.
			if (targetSize != null)
				{
				width = targetSize.width;
				height = targetSize.height;
				}

			// Skaliere kleine Seiten
			if (maxWidth > 100 && maxHeight > 100)
				while (width > maxWidth || height > maxHeight)
					{
					width /= 2;
					height /= 2;
					}

			// Decodiere Bitmap
			bitmap = null;
			boolean error = true;
			// Allocation is tried up to three times, halving after each failure. For example, a
			// 2000x1600 bitmap that runs out of memory is retried at 1000x800 and then at 500x400.
			// On success the loop update still halves width and height, but the bitmap already has
			// its size.
			for (int loop = 0; loop < 3 && (error || bitmap == null); loop++, width /= 2, height /= 2)
				{
				error = false;
				try {bitmap = Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888); }
				catch (OutOfMemoryError | Exception ex) {error = true;}
				}
			if (error || bitmap == null) return (null);
			// The white fill gives the page a background before the renderer draws on top of it.
			new Canvas (bitmap).drawColor (backColor);
			page.render (bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			}
		catch (Exception ex) {return (null);}
		return (bitmap);
		}

	// Decoder zuruecksetzen
	@Override
	public void				reset ()
	{
		// Resetting also closes the descriptor and renderer, so each reset inside openIfValid
		// drops the open document.
		try {release ();} catch (Exception ex) {}
		}

	// Decoder freigeben
	public void				release ()
	{
		try {
			super.reset ();
			if (fileDescriptor != null || pdfRenderer != null)
				{
				if (fileDescriptor != null) try {fileDescriptor.close (); } catch (Exception ignored) {}
				fileDescriptor = null;
				try {if (pdfRenderer != null) pdfRenderer.close (); } catch (Exception ignored) {}
				pdfRenderer = null;
				}
			}
		catch (Exception ex) {}
		finally {
			// The fields are cleared even if closing throws, so the next open always starts from
			// scratch.
			fileDescriptor = null;
			pdfRenderer = null;
			}
		}
	}
