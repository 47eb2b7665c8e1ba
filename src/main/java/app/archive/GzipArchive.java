/*
 * Presents a single gzip file as an archive holding one entry, on Android API 26 or higher.
 * openStream closes any earlier reader, resolves the path (falling back to the last opened one)
 * and builds a GzipReader; in candidate-list mode it also registers the lone entry through
 * addCandidate. addCandidate, addEntry, extractTo and streamTo all call reader.reopen first, so
 * decompression restarts from the start of the file on every call. The reader, is_opened and
 * default_path are shared by these methods, and failures close the reader so that extractTo or
 * streamTo reopen from default_path the next time.
 */
package app.archive;

import app.catalog.AppPaths;
import app.catalog.SafFileUtils;
import app.prefs.TextBuilder;
import app.remote.SortKeyUtils;
import app.remote.ViewUtils;

import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import app.prefs.ByteBuffer;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public abstract class GzipArchive extends ArchiveBase {

	/**
	 * Keeps the entry name as given, its lowercase form (the one pushed into entry_names) and a
	 * sort key built from the lowercase form.
	 */
	static class Candidate extends ArchiveBase.ArchiveEntry {
		String name;
		String lower_name;
		String sort_key;
	}

	private GzipReader reader;
	private boolean is_gzip = false;
	private boolean open_flag = false;
	private boolean is_opened = false;
	// Set only by a caller that hands the stream over; opening by path leaves it null.
	private InputStream input_stream = null;
	private String default_path = "";
	private String current_path = "";
	/**
	 * Aliases the inherited names list, so names added here show up in the base class's list.
	 */
	private final List entry_names = names;

	/**
	 * Opens right away with charset case 0 and turns a false result into an exception, so a
	 * constructed object always has an open reader.
	 */
	public GzipArchive(boolean is_vertical, ArchiveType type, InputStream is, String path, boolean is_candidate_list) throws Exception {
		this(is_vertical, type);
		if(!open(is, path, is_candidate_list)) throw new Exception("TEzZipBase_Gz.open error");
	}

	public GzipArchive(boolean is_vertical, ArchiveType type) {
		super(is_vertical);
		reader = null;
		is_gzip = true;
		setType(type);
	}

	/**
	 * A false result here makes openStream fail before the path is even looked at.
	 */
	public static boolean isSupported() {
		if(Build.VERSION.SDK_INT < 26) return false;
		return true;
	}

	protected boolean openDefault(String path, boolean is_candidate_list) {
		return this.openStream(input_stream, path, is_candidate_list, 0);
	}

	@Override
	public boolean open(InputStream is, String path, boolean is_candidate_list) {
		return this.openStream(is, path, is_candidate_list, 0);
	}

	/**
	 * file_encoding picks the charset: 0 for MS949, 1 for UTF-8, 2 for UTF-16. An empty path falls
	 * back to default_path: after opening "/a/b.gz", a later call with "" reopens "/a/b.gz". Every
	 * early return inside the try leaves ret false, so the finally block closes the reader for it
	 * too.
	 */
	private boolean openStream(InputStream is, String path, boolean is_candidate_list, int file_encoding) {
		open_flag = false;
		// Require support version.
		if(!isSupported()) return false;
		//
		boolean ret = false;
		try
		{
			// Close.
			closeReader();
			// Clear cache.
			if(is_candidate_list) clearCache();
			// Default value.
			if(path.isEmpty()) path = default_path;
			// Check cases.
			if(path.isEmpty()) return false;
			//
			File file = new File(path);
			switch(file_encoding)
			{
				case 0:
					reader = new GzipReader(file, "MS949");
					break;
				case 1:
					reader = new GzipReader(file, "UTF-8", false);
					break;
				case 2:
					reader = new GzipReader(file, "UTF-16", false);
					break;
			}
			//
			default_path = current_path = path;
			is_opened = true;
			//
			if(is_candidate_list)
			{
				// In candidate-list mode a rejected entry, such as one with an image extension,
				// fails the whole open.
				if(!addCandidate()) return false;
			}
			//
			ret = true;
		}
		catch(Exception | NoSuchMethodError e)
		{
			ret = false;
		}
		finally
		{
			// Release the reader unless opening succeeded.
			if(!ret) closeReader();
		}
		//
		return ret;
	}

	@Override
	public void clearCache() {
		super.clearCache();
		entries.clear();
	}

	@Override
	public void closeReader() {
		super.closeReader();
		// is_opened is cleared first, so extractTo and streamTo know they must reopen through
		// openDefault.
		is_opened = false;
		//
		if(reader != null)
		{
			reader.close();
			reader = null;
		}
	}

	@Override
	public long getSize(String path) {
		// The path argument is ignored because there is only one entry; -1 means no reader, and
		// getUncompressedSize also gives -1 on a read error.
		if(reader == null)
		{
			return -1;
		} else {
			// Reports the decompressed size of the single entry.
			return reader.getUncompressedSize();
		}
	}

	/**
	 * The entry is accepted only if its name has an extension that does not occur in the
	 * image-extension literal and its lowercase form contains neither "download" nor "torrent".
	 * For example, "my_download.txt" is rejected.
	 */
	@Override
	public boolean addCandidate() {
		boolean ret = false;
		try
		{
			clearCache();
			// If not opened, return.
			if(!is_opened) return false;
			if(reader == null) return false;
			// Reopening re-reads the gzip header, so getName works from fresh metadata.
			if(!reader.reopen()) return false;
			String image_exts = AppPaths.getImageExtensionsLiteral();
			// Add only one entry.
			String entry = reader.getName();
			if(!entry.contains(".")) return false;
			String ext = ViewUtils.getExtension(entry).toLowerCase();
			if(ext.isEmpty()) return false;
			if(image_exts.contains(ext)) return false;

			Candidate cd = new Candidate();
			cd.lower_name = entry.toLowerCase();
			if(cd.lower_name.contains("download") || cd.lower_name.contains("torrent")) return false;
			cd.sort_key = SortKeyUtils.makeSortKey(cd.lower_name);
			cd.name = entry;
			entries.add(cd);
			entry_names.add(cd.lower_name);
			ret = true;
		}
		catch(Exception e)
		{
			closeReader();
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean addEntry(String entry_name, int block_size) {
		boolean ret = false;
		try
		{
			clearCache();
			// If not opened, return.
			if(!is_opened) return false;
			if(reader == null) return false;
			if(!reader.reopen()) return false;
			// Unlike addCandidate, the stored name and lower_name are both the matched lowercase
			// name; an empty result from findEntryName means no match.
			entry_name = normalizeEntryName(entry_name);
			// Add only one entry.
			TextBuilder tb = new TextBuilder();
			String image_exts = AppPaths.getImageExtensionsLiteral();
			entry_name = findEntryName(tb, reader.getName().toLowerCase(), entry_name, image_exts, -1);
			if(entry_name.isEmpty()) return false;

			Candidate cd = new Candidate();
			cd.lower_name = entry_name;
			cd.sort_key = SortKeyUtils.makeSortKey(cd.lower_name);
			cd.name = cd.lower_name;
			entries.add(cd);
			entry_names.add(cd.lower_name);
			ret = true;
		}
		catch(Exception e)
		{
			closeReader();
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean extractTo(Context context, String target_path, String entry_name) {
		// Opens lazily in candidate-list mode from default_path, so the entry filters in
		// addCandidate apply here too.
		if(!is_opened)
		{
			// If not opened, open as candidate list mode.
			if(!this.openDefault(default_path, true)) return false;
		}
		boolean ret = false;
		try
		{
			reader.reopen();
			//
			File file = new File(target_path);
			// An existing target is kept only when its length matches the decompressed entry
			// size.
			if(file.exists() && file.length() == reader.getUncompressedSize())
			{
				// It existed already.
				return true;
			}
			// The size check above decompresses the whole file a second time through its own
			// stream before this copy begins.
			try(InputStream is = reader.getStream())
			{
				try(OutputStream os = SafFileUtils.openOutputStream2(context, target_path))
				{
					if(is == null || os == null) return false;
					int read = 0;
					byte[] buf = new byte[128 * 1024];
					do
					{
						try
						{
							// A read error is handled like the end of the data: the loop stops,
							// the bytes already written stay, and the method still returns true.
							read = is.read(buf, 0, buf.length);
						}
						catch(Exception e)
						{
							read = 0;
						}
						// A write failure ends the extraction as failed.
						if(read > 0) os.write(buf, 0, read);
					}
					while(read > 0);
					// Flushes while the stream is still open; the try-with-resources block closes
					// it afterwards.
					os.flush();
				}
			}
			//
			ret = true;
		}
		catch(Exception e)
		{
			// Closing here clears is_opened, so the next extract or stream call opens again.
			closeReader();
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean streamTo(ByteBuffer bb, String entry_name) {
		// Cleared first, so bb never holds data from an earlier entry.
		bb.clear();
		if(!is_opened)
		{
			// If not opened, open as candidate list mode.
			if(!this.openDefault(default_path, true)) return false;
		}
		boolean ret = false;
		try
		{
			reader.reopen();
			//
			try(InputStream is = reader.getStream())
			{
				if(is == null) return false;
				int read = 0;
				byte[] buf = new byte[128 * 1024];
				do
				{
					try
					{
						read = is.read(buf, 0, buf.length);
						// Appends chunk by chunk: a 300 KiB entry arrives as 128, 128 and 44 KiB,
						// then read returns -1 and the loop ends.
						if(read > 0) bb.appendRange(buf, 0, read);
					}
					catch(Exception e)
					{
						read = 0;
					}
				}
				while(read > 0);
			}
			//
			ret = true;
		}
		catch(Exception e)
		{
			closeReader();
			ret = false;
		}
		return ret;
	}

	/**
	 * Keeps the path, the charset, the current decompressing stream and the gzip header metadata
	 * for one file.
	 */
	static class GzipReader {

		private String path = "";
		private String charset = "";
		private GzipCompressorInputStream stream;
		private org.apache.commons.compress.compressors.gzip.GzipParameters params = null;

		GzipReader(File file, String charset) throws FileNotFoundException {
			this.open(file.getAbsolutePath(), charset);
		}

		GzipReader(File file, String charset, boolean flag) throws FileNotFoundException {
			this.open(file.getAbsolutePath(), charset);
		}

		/**
		 * Swallows close errors and nulls the stream, so it can be called repeatedly.
		 */
		public void close() {
			try
			{
				if(stream != null) stream.close();
				stream = null;
			}
			catch(Exception e)
			{
			}
		}

		public GzipCompressorInputStream getStream() { return stream; }

		/**
		 * Counts by decompressing a separate stream to the end, leaving the shared stream's
		 * position as it was; e.g. 300 KiB read in 128 KiB chunks sums to 307200.
		 */
		private long getUncompressedSize() {
			try(InputStream bis = new BufferedInputStream(new FileInputStream(path));
				GzipCompressorInputStream gis = new GzipCompressorInputStream(bis))
			{
				long size = 0;
				byte[] buf = new byte[128 * 1024];
				int read;
				while((read = gis.read(buf, 0, buf.length)) != -1) size += read;
				return size;
			}
			catch(Exception e)
			{
				return -1;
			}
		}

		/**
		 * With a header filename, only its extension is kept, joined to the archive's base name:
		 * "data.gz" holding "report.csv" gives "data.csv". Without one, the last extension is
		 * dropped ("notes.txt.gz" gives "notes.txt"), ".tgz" becomes ".tar", and a name with no
		 * dot is kept as is.
		 */
		public String getName() {
			String n = null;
			if(params != null) n = params.getFilename();
			String result = null;
			if(n == null)
			{
				String entry_name = ViewUtils.getFileName(path);
				int pos_ext = entry_name.lastIndexOf(".");
				if(pos_ext >= 0)
				{
					String ext = ViewUtils.substringFrom(entry_name, pos_ext);
					result = ViewUtils.substringRange(entry_name, 0, pos_ext);
					if(ext.equalsIgnoreCase(".tgz"))
					{
						result += ".tar";
					}
				} else {
					result = entry_name;
				}
			} else {
				int pos_ext = n.lastIndexOf(".");
				String ext = (pos_ext >= 0) ? ViewUtils.substringFrom(n, pos_ext) : "";
				String entry_name = ViewUtils.getFileName(path);
				pos_ext = entry_name.lastIndexOf(".");
				if(pos_ext >= 0)
				{
					entry_name = ViewUtils.substringRange(entry_name, 0, pos_ext);
				}
				result = entry_name + ext;
			}
			return result;
		}

		public boolean reopen() throws FileNotFoundException {
			this.close();
			// The second argument is the charset given at construction, kept in the charset field, so
			// each reopen repeats the same charset.
			return this.open(path, charset);
		}

		/**
		 * The GzipCompressorInputStream constructor reads the header at once, so a non-gzip file
		 * fails here. path, charset and params are set only after that succeeds.
		 */
		public boolean open(String path, String charset) throws FileNotFoundException {
			this.close();
			FileInputStream fis = new FileInputStream(path);
			BufferedInputStream bis = new BufferedInputStream(fis);
			try {
				stream = new GzipCompressorInputStream(bis);
			} catch (java.io.IOException e) {
				// Not a gzip file (or unreadable): it is closed and reported as one that cannot be
				// opened.
				try { bis.close(); } catch (java.io.IOException ignored) { }
				throw new FileNotFoundException(e.getMessage());
			}
			this.path = path;
			this.charset = charset;
			// Header metadata that getName reads for the stored filename.
			params = stream.getMetaData();
			return true;
		}
	}
}
