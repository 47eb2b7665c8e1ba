/*
 * Opens a JPEG 2000 item through a decoder held by its document and writes a default image to an
 * output file. loadImageFile reuses the decoder when it holds the same source with a matching page
 * count and the source passes the recency check; otherwise it creates a decoder if none exists and
 * opens the source. loadJp2Document resolves the source, loads it, sets one page and picks the
 * output path. loadJp2Cover then loads again and writes the image unless the output is still
 * fresh.
 */
package app.book;

import app.catalog.FileType;
import app.catalog.CacheManager;
import app.catalog.SafFileUtils;
import app.cache.CachePaths;
import app.decode.CacheConfig;
import app.decode.Jp2Decoder;
import app.layout.Direction;
import app.remote.ViewUtils;

import android.content.Context;

public abstract class Jp2Handler extends BaseHandler
{
	// ---------------------------------------------------------------------
	// Loading
	// ---------------------------------------------------------------------
	private static boolean loadImageFile(Context ctx, BookItem node, String srcPath)
	{
		if (node == null)
			return false;
		try
		{
			if (srcPath == null || srcPath.isEmpty())
			{
				node.reset();
				return false;
			}
			node.getDocument().setFileType(FileType.JP2);
			if (node.getDocument().getDecoder() != null
				&& node.getDocument().pageCount > 0
				&& node.getDocument().pageCount == node.getDocument().getDecoder().getPageCount2()
				&& node.getDocument().getDecoder().isSameSource(srcPath)
				&& SafFileUtils.isRecentWithin(ctx, srcPath, 0))
			{
				return true;
			}
			if (node.getDocument().getDecoder() == null)
				node.getDocument().setDecoder(new Jp2Decoder());
			
			boolean decoded = node.getDocument().getDecoder().open(ctx, srcPath);
			if (!decoded)
			{
				node.reset();
				return false;
			}
			node.getDocument().pageCount = node.getDocument().getDecoder().getPageCount2();
			return true;
		}
		catch (Exception err)
		{
			return false;
		}
	}

	public static boolean loadJp2Document(Context ctx, BookItem node)
	{
		if (node == null)
			return false;
		node.direction = Direction.HORZ;
		BookItem main = node;
		try
		{
			if (FileType.typeOfArchive(main.getPath()) != FileType.JP2)
			{
				main = main.getRoot();
			}
			if (main == null)
			{
				return false;
			}
			
			String srcPath = BookItem.getTabbedPath(ctx, main);

			// A tab in the tabbed path switches the source to the display path before it is
			// resolved against the item's own path.
			int pos = srcPath.indexOf('\t');
			if (pos >= 0)
				srcPath = BookItem.getDisplayPath(ctx, main);			
			
			srcPath = BaseHandler.resolvePath(srcPath, main.getPath());
			
			boolean parsed = loadImageFile(ctx, main, srcPath);
			if (!parsed)
				return false;

			// With one page forced here, the reuse test in the later load passes only when the
			// decoder also reports a single page.
			main.getDocument().pageCount = 1;

			String parentPath = BookItem.getDisplayPath(ctx, main);
			
			String pTitle = ViewUtils.getBaseName(srcPath);
			String bpTitle = ViewUtils.getBaseName(parentPath);
			String outputPath = parentPath;
			// When the source and display path share a base name, the image goes to a cache path
			// built from the source plus ".jpg" rather than to the display path.
			if (bpTitle.equals(pTitle))
			{
				String cachePath = CachePaths.getCachePathFor(ctx, srcPath + ".jpg");
				cachePath = CachePaths.getCachedPath(ctx, cachePath);
				outputPath = cachePath;
			}
			
			boolean success = loadJp2Cover(ctx, main, outputPath, srcPath);
			return success;
		}
		catch (Exception err)
		{
			main.reset();
			return false;
		}
	}
	
	public static boolean loadJp2Cover(Context ctx, BookItem node, String outputPath, String srcPath)
	{
		if (node == null)
			return false;
		try
		{
			boolean ret = loadImageFile(ctx, node, srcPath);
			if (!ret)
				return false;
			if (node.getDocument().getDecoder() == null)
				return false;
			
			// An output within the cache timeout only has its modification time set to now.
			// Otherwise the decoder writes it with settings from CacheConfig.thumbFromDefault,
			// chosen by whether the document is in full mode.
			if (SafFileUtils.isRecentWithin(ctx, outputPath, CacheManager.getTimeout()))
			{
				SafFileUtils.setModified(ctx, outputPath, System.currentTimeMillis());
			}
			else
			{
				ret = node.getDocument().getDecoder().saveDefault(ctx, outputPath, CacheConfig.thumbFromDefault(!node.getDocument().fullMode));
				if (!ret)
					return false;
			}
			
			return true;
		}
		catch (Exception err)
		{
		}
		return false;
	}
}
