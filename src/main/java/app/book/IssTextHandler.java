/*
 * Converts an ISS file to a plain-text cache file. After a 150-byte lead and a table of 5-byte
 * header entries, it reads 64-byte rows, cuts each at its first zero byte and ends it with a
 * newline, then decodes, normalizes and writes the text. loadTextDocument picks the ISS item (the
 * root when the node's own path is not ISS) and uses the display path when the item sits in a zip.
 * It then gives readTextFile a cache path derived from that source plus ".txt".
 */
package app.book;

import app.prefs.ByteBuffer;
import app.prefs.StreamWrapper;
import app.prefs.TextBuilder;
import app.catalog.FileType;
import app.catalog.SafFileUtils;
import app.cache.CachePaths;
import app.layout.Direction;
import app.charset.TextDecoder;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

public abstract class IssTextHandler extends BaseHandler
{
	// ---------------------------------------------------------------------
	// Loading / decoding
	// ---------------------------------------------------------------------

	public static boolean loadTextDocument(Context ctx, BookItem node)
	{
		if (node == null)
			return false;
		node.direction = Direction.HORZ;
		try
		{
			BookItem main = node;
			if (FileType.typeOfArchive(main.getPath()) != FileType.ISS)
			{
				main = main.getRoot();
			}
			if (main == null)
			{
				return false;
			}

			String srcPath = main.getPath();
			if (main.getParent() != null)
			{
				if (FileType.isZipName(main.getParent().getPath()))
					srcPath = BookItem.getDisplayPath(ctx, main);
			}

			String cachePath = CachePaths.getCachePathFor(ctx, srcPath + ".txt");
			cachePath = CachePaths.getCachedPath(ctx, cachePath);
			boolean ret = readTextFile(ctx, main, cachePath, srcPath);
			return ret;
		}
		catch (Exception err)
		{
			return false;
		}
	}

	public static boolean readTextFile(Context ctx, BookItem node, String cachePath, String srcPath)
	{
		if (node == null)
			return false;

		try (FileInputStream fis = SafFileUtils.openInputStream2(ctx, srcPath);
			BufferedInputStream bis = new BufferedInputStream(fis);)
		{
			if (fis == null)
				return false;
			TextBuilder dest = new TextBuilder();
			TextBuilder buff = new TextBuilder();
			byte[] rowData = new byte[64];
			
			int lineCount = 0;
			bis.skip(150);
			// Two shorts follow the lead: the header entry count, skipped at 5 bytes each (3
			// entries skip 15 bytes), and the row count. A negative row count reads no rows.
			short headerSize = StreamWrapper.readShort(bis);
			short lineInFile = StreamWrapper.readShort(bis);
			int skip = headerSize *5;
			bis.skip(skip);
			int bufferSize = bis.available();	
			
			// The available byte count only sizes the buffer, with a floor of 16384 bytes.
			if (bufferSize < 16384)
				bufferSize = 16384;
						
			ByteBuffer bb = new ByteBuffer(bufferSize);
			while (lineCount < lineInFile)
			{ 
				// Clearing the row drops the previous row's bytes before a possibly short read.
				// Every row read, even an empty one, adds a newline.
				Arrays.fill(rowData, (byte)0);
				int size = bis.read(rowData);
				if (size <= 0)
					break;			
				int lineSize = countChars(rowData, size);
				if (lineSize > size)
					lineSize = size;
				if (lineSize > 0)
					bb.appendBytes(rowData, lineSize);
				bb.appendByte((byte)'\n');
				++lineCount;
			}
			
			dest.reset();
			TextDecoder.decodeInto(ctx, dest, bb.bytes, bb.size());
			dest.normalize();		
			
			if (dest.size() > 0)
			{
				buff.appendChars(dest.chars, dest.size());
			}
			buff.appendChar('\n');
			String data = buff.asString();
			boolean result = SafFileUtils.writeTextWriter(ctx, cachePath, data);
			return result;
		}
		catch (Exception err)
		{
			return false;
		}
	}
	
	// Length of the row up to the first zero byte; non-ASCII bytes are taken in pairs.
	private static int countChars(byte[] rowData, int size)
	{
		if (size < 0) size = rowData.length;
		
		// A byte cast to char keeps its sign, so every byte of 0x80 or more takes the two-byte
		// branch, and a lead byte in the last position is dropped. For example, bytes 41 42 B0 A1
		// 00 give 4.
		int chars = 0;
		int i = 0;
		while (i < size)
		{
			char b1 = (char)rowData[i];
			if (b1 == 0)
				break;
            else if (b1 < 0x80)
            {
            	i += 1;
            	chars += 1;
            }
            else
            {
            	if (i + 1 >= size)
            		break;
            	i += 2;	
				chars += 2;
            }
            
		}
		return chars;
	}
}
