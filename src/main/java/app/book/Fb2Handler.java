/*
 * Cuts <binary> blocks with an image content type and an id out of FB2 text and decodes their
 * base64 payloads into cache files keyed by the lowercased source path, "#" and the id.
 * extractImages does this for every such block and registers each file on the node's document.
 * loadFile feeds it the book text, and addPages runs that load before adding one child item per
 * page. extractImagesOrdered writes only the block matching a cover href, as returned by
 * getCoverHref, to make a thumbnail, and falls back to the first other image.
 */
package app.book;

import app.prefs.KeyValueStore;
import app.prefs.TextBuilder;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.cache.CachePaths;
import app.decode.ThumbHelper;
import html.HtmlRenderer;

import android.content.Context;
import android.util.Base64;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class Fb2Handler extends BaseHandler
{
	// ---------------------------------------------------------------------
	// Opening
	// ---------------------------------------------------------------------
	private static boolean loadFile(Context ctx, BookItem node, String fileName)
	{
		// A successful read counts as loaded whatever extractImages returns; a null node, an empty
		// name, a failed read or any exception gives false.
		if (node == null)
			return false;
		try
		{
			if (fileName == null || fileName.isEmpty())
				return false;
			TextBuilder data = new TextBuilder();
			boolean result = SafFileUtils.readTextInto(ctx, data, fileName);
			if (result == false)
				return false;
			extractImages(ctx, node, data, fileName);
			return true;
		}
		catch (Exception err)
		{
			return false;
		}
	}

	// ---------------------------------------------------------------------
	// Image extraction
	// ---------------------------------------------------------------------

	public static boolean extractImages(Context ctx, BookItem node, TextBuilder data, String srcPath)
	{
		if (node == null)
			return false;
		try
		{
			node.getDocument().clearImages();
			TextBuilder tb = new TextBuilder();
			KeyValueStore attr = new KeyValueStore();
			boolean thumbExtracted = false;
			String lowerPath = srcPath.toLowerCase();
			int i = 0;
			// Each pass either removes one block from data or breaks, and i is not advanced after
			// a removal, so the next search starts where the removed block began. The loop ends
			// when no complete block is left.
			while (data.size() > 0)
			{
				String cachePath = "";
				String imageId = "";
				i = data.indexOfString(i, "<binary", true);
				if (i < 0)
					break;
				int j = data.indexOfString(i, "</binary>", true);
				if (j < 0)
					break;
				int tagEnd = data.indexOfChar(i, '>', false);
				if (tagEnd < 0)
				{
					// Rejected blocks are still deleted through j + 9, the end of the 9-character
					// "</binary>", so they are not found again.
					data.deleteRange(i, j + 9);
					continue;
				}
				int tagLen = tagEnd + 1 - i;
				if (tagLen <= 0)
				{
					data.deleteRange(i, j + 9);
					continue;
				}
				tb.setCharsRange(data.chars, i, tagLen);
				boolean parsed = HtmlRenderer.parseAttributes(tb, attr, false);
				if (parsed == false)
				{
					data.deleteRange(i, j + 9);
					continue;
				}
				String contentType = attr.getString("content-type");
				if (!contentType.startsWith("image"))
				{
					data.deleteRange(i, j + 9);
					continue;
				}
				// Id and path are both lowercased, so ids differing only in case share one cache
				// file: path "/Books/A.fb2" with id "Cover.JPG" gives the key
				// "/books/a.fb2#cover.jpg".
				imageId = attr.getString("id").trim().toLowerCase();
				if (imageId.isEmpty())
				{
					data.deleteRange(i, j + 9);
					continue;
				}
				String key = lowerPath +"#"+ imageId;
				// The payload is read as start and length, so with tagEnd 40 and j 100 it is the
				// 59 characters from 41. It must be copied before the block is deleted.
				String dataBin = data.substring(tagEnd + 1, j - (tagEnd + 1));
				data.deleteRange(i, j + 9);
				cachePath = CachePaths.getCachePathFor(ctx, key);
				cachePath = CachePaths.buildCachePath(ctx, cachePath, true);

				String baseHref = node.getDocument().getLinks().resolve("#" + imageId);
				// A cache file passing the recency check with a window of 0 is touched and reused
				// without decoding. In the decode branch the image is registered only when the
				// write returns without an exception.
				if (SafFileUtils.isRecentWithin(ctx, cachePath, 0))
				{
					SafFileUtils.touchFile(ctx, cachePath);
					node.getDocument().addImage(baseHref, "#" + imageId, cachePath);
					node.getDocument().getLinks().setChanged(true);
				}
				else
				{
					byte[] bytes = Base64.decode(dataBin, Base64.DEFAULT);
					try (OutputStream os = SafFileUtils.openOutputStream2(ctx, cachePath))
					{
						SafFileUtils.writeBytes(ctx, os, bytes);
						node.getDocument().addImage(baseHref, "#" + imageId, cachePath);
						node.getDocument().getLinks().setChanged(true);
					}
					catch (Exception ex)
					{
						// write errors are ignored
					}
				}
				
				// thumbExtracted stays false until a save reports success, so images are tried in
				// document order until one yields a thumbnail.
				if (thumbExtracted == false)
				{
					thumbExtracted = ThumbHelper.saveThumbnailFromSource(ctx, srcPath, cachePath);
				}
			}
			return true;
		}
		catch (Exception err)
		{
			return false;
		}
	}
	
	/**
	 * Returns true only when a thumbnail for srcPath is found, either before the scan or right
	 * after the cover is saved. The fallback path and any exception, such as a null coverhref,
	 * give false. Nothing is registered on a document.
	 */
	public static boolean extractImagesOrdered(Context ctx, TextBuilder data, String srcPath, String coverhref)
	{
		try
		{
			coverhref = coverhref.trim().toLowerCase();
			String thumbPath = ThumbHelper.findThumbnail(ctx, srcPath, false);
			if (!thumbPath.isEmpty())
				return true;

			boolean thumbExtracted = false;
			KeyValueStore attr = new KeyValueStore();
			TextBuilder tb = new TextBuilder();
			
			// For getting first image as cover, proxy
			List<String> proxyCachePaths = new ArrayList<String>();
			// These lists hold at most one entry each: the cache path and the still-encoded base64
			// of the fallback image, so that image is decoded only if it is needed.
			List<String> proxyImageData = new ArrayList<String>();

			String lowerPath = srcPath.toLowerCase();
			int i = 0;
			while (data.size() > 0)
			{
				String cachePath = "";
				String imageId = "";
				String dataBin = null;
				i = data.indexOfString(i, "<binary", true);
				if (i < 0)
					break;
				int j = data.indexOfString(i, "</binary>", true);
				if (j < 0)
					break;
				int tagEnd = data.indexOfChar(i, '>', false);
				if (tagEnd < 0)
				{
					data.deleteRange(i, j + 9);
					continue;
				}
				int tagLen = tagEnd + 1 - i;
				if (tagLen <= 0)
				{
					data.deleteRange(i, j + 9);
					continue;
				}
				tb.setCharsRange(data.chars, i, tagLen);
				boolean parsed = HtmlRenderer.parseAttributes(tb, attr, false);
				if (parsed == false)
				{
					data.deleteRange(i, j + 9);
					continue;
				}
				String contentType = attr.getString("content-type");
				if (!contentType.startsWith("image"))
				{
					data.deleteRange(i, j + 9);
					continue;
				}
				imageId = attr.getString("id").trim().toLowerCase();
				if (imageId.isEmpty())
				{
					data.deleteRange(i, j + 9);
					continue;
				}
				String key = lowerPath +"#"+ imageId;
				dataBin = data.substring(tagEnd + 1, j - (tagEnd + 1));
				data.deleteRange(i, j + 9);
				cachePath = CachePaths.getCachePathFor(ctx, key);
				cachePath = CachePaths.buildCachePath(ctx, cachePath, true);
				
				String coverId = "#" +imageId;			

				// Coverhref "#cover.jpg" matches only id "cover.jpg". With an empty href every
				// block lands here, so the first image becomes the fallback and nothing is written
				// during the scan.
				if (coverhref.isEmpty() || !coverhref.equalsIgnoreCase(coverId))
				{
					if (thumbExtracted == false)
					{
						if (proxyCachePaths.isEmpty())
						{
							proxyCachePaths.add(cachePath);
							proxyImageData.add(dataBin);
						}
					}
					continue;
				}
				
				if (SafFileUtils.isRecentWithin(ctx, cachePath, 0))
				{
					SafFileUtils.touchFile(ctx, cachePath);
				}
				else
				{
					byte[] bytes = Base64.decode(dataBin, Base64.DEFAULT);
					try (OutputStream os = SafFileUtils.openOutputStream2(ctx, cachePath))
					{
						SafFileUtils.writeBytes(ctx, os, bytes);
					}
					catch (Exception ex)
					{
						// write errors are ignored
					}
				}
				if (ThumbHelper.saveThumbnailFromSource(ctx, srcPath, cachePath))
					thumbExtracted = true;
				thumbPath = ThumbHelper.findThumbnail(ctx, srcPath, false);
				if (!thumbPath.isEmpty())
					return true;
				if (thumbExtracted == false)
				{
					if (proxyCachePaths.isEmpty())
					{
						proxyCachePaths.add(cachePath);
						proxyImageData.add(dataBin);
					}
				}
			}
		
			// The fallback is written and thumbnailed only when the scan made no thumbnail, and
			// false is returned even then.
			if (thumbExtracted || proxyCachePaths.isEmpty())
				return false;
			String proxy = proxyCachePaths.get(0);
			String dataBin = proxyImageData.get(0);
			if (SafFileUtils.isRecentWithin(ctx, proxy, 0))
			{
				SafFileUtils.touchFile(ctx, proxy);
			}
			else
			{
				byte[] bytes = Base64.decode(dataBin, Base64.DEFAULT);
				try (OutputStream os = SafFileUtils.openOutputStream2(ctx, proxy))
				{
					SafFileUtils.writeBytes(ctx, os, bytes);
				}
				catch (Exception ex)
				{
					// write errors are ignored
				}
			}
			ThumbHelper.saveThumbnailFromSource(ctx, srcPath, proxy);
			return false;
		}
		catch (Exception err)
		{
			return false;
		}
	}
	

	// ---------------------------------------------------------------------
	// Cover extraction
	// ---------------------------------------------------------------------
	// Returns the cover image href, or an empty string
	public static String getCoverHref(Context ctx, TextBuilder data)
	{
		// Reads xlink:href from the text between "<coverpage" and "</coverpage>", trimmed and
		// lowercased, e.g. "#cover.jpg". A missing or unparsable section, or an exception, yields
		// an empty string.
		String coverHeader = "<" + "coverpage";
		String coverFooter = "</" + "coverpage" + ">";
		String ret = "";
		try
		{
			TextBuilder coverTag = new TextBuilder();
			int idx = data.extractBetweenText(coverTag, 0, coverHeader, coverFooter, true);
			if (idx < 0)
				return ret;
			KeyValueStore kv = new KeyValueStore();
			boolean parsable = HtmlRenderer.parseAttributes(coverTag, kv, false);

			if (parsable)
			{
				String coverhref = kv.getString("xlink:href").trim().toLowerCase();
				ret = coverhref;
			}
			return ret;
		}
		catch (Exception err)
		{
		}
		return ret;
	}
	
	
	// ---------------------------------------------------------------------
	// Tree building
	// ---------------------------------------------------------------------
	public static boolean addPages(Context ctx, BookItem node)
	{
		if (node == null)
			return false;
		try
		{
			BookItem main = node;
			if (FileType.typeOfArchive(main.getPath()) != FileType.FB2)
			{
				main = main.getRoot();
			}
			if (main == null)
			{
				return false;
			}
			String filePath = BookItem.getDisplayPath(ctx, main);
			// Loading runs before the children check, so images are extracted again on every call.
			// Existing children are kept, so pages are added only once.
			boolean parsed = loadFile(ctx, main, filePath);
			if (parsed == false)
				return false;
			if (!main.getChildren().isEmpty())
				return true;
			if (main.getDocument().pageCount <= 0)
				return true;
			List<String> toPut = new ArrayList<String>();
			for (int i = 0; i < main.getDocument().pageCount; ++i)
			{
				String page = String.valueOf(i);

				toPut.add(page);
			}
			for (String p : toPut)
			{
				try
				{
					// Each child is built from main, opened on its page index as a string ("0",
					// "1", ...), and given main as parent along with main's settings. The first
					// child that throws ends the loop with true, keeping the children already
					// added.
					BookItem other = new BookItem(main);
					other.open(ctx, p, false);

					other.parent = main;
					other.settings = main.settings;
					main.getChildren().add(other);
				}
				catch (Exception err)
				{
					return true;
				}
			}
			return true;
		}
		catch (Exception err)
		{
			return false;
		}
	}
	
	// ---------------------------------------------------------------------
	// Binary loading
	// ---------------------------------------------------------------------
	public static boolean loadBinary(Context ctx, BookItem node, String id, String filePath)
	{
		if (node == null)
			return false;

		try
		{
			// Loads through loadFile on filePath, which also extracts the file's images again.
			return loadFile(ctx, node, filePath);
		}
		catch (Exception err)
		{
			return false;
		}
	}
}
