/*
 * An InputStream that forwards each call to a stream opened through RemoteFileCache.openStream for
 * a filename. open keeps the current stream when matchesHost finds the same filename on the same
 * storage type. Otherwise it closes that stream and opens the new file, recording the connection
 * and the filename as key. The forwarding methods return -1, null or false, or do nothing, while
 * no stream is held. Several also require isEnabled, which returns false as written, so the
 * constructor and open leave the proxy without a stream.
 */
package app.dropbox;

import app.catalog.BookEntry;
import app.catalog.SafFileUtils;
import app.remote.ContextHolder;
import app.remote.StoragePaths;
import app.remote.StorageType;
import app.remote.ViewUtils;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TlsStreamProxy extends InputStream
{
	/**
	 * The open stream; null means closed, and every read path checks it first.
	 */
	private InputStream stream = null;
	private RemoteFileCache connection = null;
	/**
	 * Filename of the open stream, compared ignoring case by matchesHost.
	 */
	private String key = "";
	
	private long position = 0;
	
	public TlsStreamProxy(final RemoteFileCache connection, final String filename)
	{
		super();
		
		if(!isEnabled()) { return; }
		
		open(connection, filename);
	}
	
	public static boolean isEnabled()
	{
		return false;
	}
	
	public static boolean isSupportedArchive(
		final Context context,
		final String filename)
	{
		if(!isEnabled()) { return false; }
		
		// From API 26, a file qualifies when its first path segment is a named volume with an
		// extension from the list and SafFileUtils.isRecent is false for it. Earlier versions
		// never qualify.
		if(Build.VERSION.SDK_INT >= 26)
		{
			final BookEntry entry = BookEntry.parse(filename);
			if(entry == null) { return false; }
			
			final String volume = entry.getFirstSegment();
			if(!StoragePaths.isNamedVolumePath(context, volume)) { return false; }
			if(!ViewUtils.hasExtension(volume, ";.zip;.rar;.7z;")) { return false; }
			return !SafFileUtils.isRecent(context, volume);
		}
		return false;
	}
	
	public boolean matchesHost(final String filename)
	{
		try
		{
			// Needs both a held stream and a connection. close nulls only the stream, so a closed
			// proxy never matches even though connection and key remain.
			if(stream != null && connection != null)
			{
				if(!key.equalsIgnoreCase(filename)) { return false; }
				
				// Checking the storage type detected from the filename keeps a same-named file on
				// another protocol from reusing the stream.
				final StorageType protocol = FileTaskManager.detectStorageType(
					ContextHolder.getActivity(),
					filename);
				
				return (connection.getProtocol() == protocol);
			}
		}
		catch(Exception ex)
		{
			//無視
		}
		return false;
	}
	
	@Override
	public int available() throws IOException
	{
		if(!isEnabled()) { return -1; }
		if(stream == null) { return -1; }
		
		return stream.available();
	}
	
	@Override
	public void close()
	{
		// InputStream.close itself does nothing; the wrapped stream is closed separately and its
		// errors are ignored.
		try
		{
			super.close();
		}
		catch(Exception ex)
		{
			//無視
		}
		
		try
		{
			if(stream != null)
			{
				stream.close();
			}
		}
		catch(Exception ex)
		{
			//無視
		}
		stream = null;
		position = 0;
	}
	
	public boolean open(final RemoteFileCache connection, final String filename)
	{
		if(!isEnabled())
		{
			close();
			return false;
		}
		
		try
		{
			if(matchesHost(filename))
			{
				return true;
			}
			// Drops the previous stream before opening another, so at most one is held.
			close();
			
			stream = connection.openStream(ContextHolder.getActivity(), filename, filename);
			if(stream == null)
			{
				// Resets position before reporting failure.
				close();
				return false;
			}
			// Connection and key are recorded only after a stream is obtained, keeping matchesHost
			// consistent with what is open.
			this.connection = connection;
			key = filename;
			return true;
		}
		catch(Exception ex)
		{
			//無視
		}
		return false;
	}
	
	@Override
	public synchronized void mark(final int readLimit)
	{
		if(stream == null) { return; }
		
		stream.mark(readLimit);
	}
	
	@Override
	public boolean markSupported()
	{
		if(stream == null) { return false; }
		
		return stream.markSupported();
	}
	
	@Override
	public int read() throws IOException
	{
		if(stream == null) { return -1; }
		
		return stream.read();
	}
	
	@Override
	public int read(final byte[] bytes) throws IOException
	{
		if(!isEnabled()) { return -1; }
		if(stream == null) { return -1; }
		
		return stream.read(bytes);
	}
	
	@Override
	public byte[] readAllBytes() throws IOException
	{
		if(stream == null) { return null; }
		
		// Below API 33 these newer reads are not called, and null or -1 comes back instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			return stream.readAllBytes();
		}
		return null;
	}
	
	@Override
	public byte[] readNBytes(final int length) throws IOException
	{
		if(stream == null) { return null; }
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			return stream.readNBytes(length);
		}
		return null;
	}
	
	@Override
	public int readNBytes(final byte[] out, final int off, final int len) throws IOException
	{
		if(stream == null) { return -1; }
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			return stream.readNBytes(out, off, len);
		}
		return -1;
	}
	
	@Override
	public synchronized void reset() throws IOException
	{
		if(stream == null) { return; }
		
		stream.reset();
	}
	
	@Override
	public long skip(final long count) throws IOException
	{
		if(!isEnabled()) { return -1; }
		if(stream == null) { return -1; }
		
		return stream.skip(count);
	}
	
	@Override
	public long transferTo(final OutputStream out) throws IOException
	{
		if(stream == null) { return -1; }
		
		// Copies only on API 33 and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			stream.transferTo(out);
		}
		return -1;
	}
	
	@Override
	public int read(final byte[] bytes, final int offset, final int len) throws IOException
	{
		if(!isEnabled()) { return -1; }
		if(stream == null) { return -1; }
		
		return stream.read(bytes, offset, len);
	}
}
