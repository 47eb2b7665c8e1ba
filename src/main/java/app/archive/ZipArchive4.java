package app.archive;

import app.prefs.ByteBuffer;
import app.prefs.TextBuilder;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import app.remote.ViewUtils;
import app.remote.ContextHolder;
import app.remote.SortKeyUtils;
import app.catalog.AppPaths;
import app.catalog.FileValidator;
import app.catalog.SafFileUtils;
import app.viewer.FileOps;
import app.viewer.TabRefreshState;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.AbstractFileHeader;
import net.lingala.zip4j.model.LocalFileHeader;

/**
 * Abstract base for ZIP-based archive implementations using zip4j library.
 * Manages a {@link ZipInputStream} for reading entries and extraction.
 */
public abstract class ZipArchive4 extends ArchiveBase {
	@Override
	public void clear() {
		super.clear();
	}

	@Override
	public void closeStream() {
		super.closeStream();
		// The field is read into a local and cleared once closing is done, so a second call does
		// nothing.
		ZipInputStream zipStream = this.zipStream;
		if (zipStream != null) {
			try {
				zipStream.close();
			} catch (Exception ignored) {
			}
			this.zipStream = null;
		}
	}

	static class ZipEntry extends ArchiveEntry {
		LocalFileHeader header;
	}

	protected ZipInputStream zipStream = null;
	protected boolean released = false;
	protected String openedPath = "";
	protected boolean resettable = false;

	/**
	 * Construct a ZipArchive without opening it.
	 * @param naf Flag passed to the base class
	 * @param resettable Whether the ZIP stream is resettable for re-access
	 */
	public ZipArchive4(boolean naf, boolean resettable) {
		super(naf);
		setType(ArchiveType.ZIP);
		this.resettable = resettable;
	}

	/**
	 * Construct a ZipArchive and open it.
	 * @param naf Flag passed to the base class
	 * @param resettable Whether the ZIP stream is resettable for re-access
	 * @param inputStream InputStream for the archive (null to open targetPath)
	 * @param targetPath Archive path
	 * @param readAll If true, retrieve the full file list immediately
	 * @throws Exception If opening fails or a password error occurs
	 */
	public ZipArchive4(boolean naf, boolean resettable,
					   InputStream inputStream, String targetPath, boolean readAll) throws Exception {
		this(naf, resettable);

		// A failed open is turned into an exception. The message shows whether the failure was a
		// password problem.
		if (!openWithStream(inputStream, targetPath, readAll)) {
			if (needsPassword)
				throw new Exception("zip.open.password error");
			else
				throw new Exception("zip.open error");
		}
	}

	/**
	 * Open (or re-open) the linked archive file.
	 * @return true if succeeded
	 */
	public boolean reopen() {
		return openInput(sourceStream, path);
	}

	/**
	 * Open the ZIP file from a stream or, failing that, from its path.
	 * @param inputStream Stream to read from (null to open targetPath)
	 * @param targetPath Archive path
	 * @return true if succeeded
	 */
	public boolean openInput(InputStream inputStream, String targetPath) {
		needsPassword = false;

		try {
			if (inputStream != null)
				openZipStream(inputStream);

			// When no stream is given, or the stream could not be opened, the archive is opened
			// from its path instead.
			if (zipStream == null)
				if (!openFile(targetPath))
					return false;
			if (zipStream != null) {
				path = targetPath;
				openedPath = path;
				opened = true;
				return true;
			}
		} catch (Exception e) {
			// A failure is checked for a password error, which can set needsPassword that the
			// constructor then reports.
			ArchiveReader.checkPasswordError(this, targetPath, e);
		}

		return false;
	}

	/**
	 * Open a ZIP file from its path.
	 * @param targetPath File path (empty to use the current path)
	 * @return true if succeeded
	 */
	protected boolean openFile(String targetPath) {
		needsPassword = false;

		try {
			rememberPath(targetPath);

			closeStream();

			// An empty path falls back to the path already stored. If both are empty, the open
			// fails.
			if (targetPath.isEmpty())
				targetPath = path;
			if (targetPath.isEmpty())
				return false;
			FileInputStream fileStream = SafFileUtils.openInputStream2(
					ContextHolder.getContext(), targetPath);
			if (fileStream == null)
				return false;
			BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
			// When a password is cached for this path it is used. Otherwise the archive is opened
			// without one.
			char[] charList = ArchiveCache.getPrimaryChars(targetPath);

			if (charList != null)
				zipStream = new ZipInputStream(bufferedStream, charList);
			else
				zipStream = new ZipInputStream(bufferedStream);

			return true;
		} catch (Exception e) {
			ArchiveReader.checkPasswordError(this, targetPath, e);
		}

		return false;
	}

	/**
	 * Open the ZIP archive from an already-open InputStream.
	 * @param inputStream InputStream for the archive
	 * @return true if succeeded
	 */
	protected boolean openZipStream(InputStream inputStream) {
		needsPassword = false;

		try {
			clear();
			closeStream();
			if (inputStream == null)
				return false;

			zipStream = new ZipInputStream(inputStream);
			// The stream is kept in sourceStream so that reopen() can open it again later.
			sourceStream = inputStream;
			return true;
		} catch (Exception e) {
			ArchiveReader.checkPasswordError(this, currentPath(), e);
		}

		return false;
	}

	/**
	 * Collect entries from the ZIP file, optionally limiting count.
	 * @param name Prefix path (empty for none)
	 * @param limit Maximum entries to collect (-1 for all)
	 * @return true if succeeded
	 */
	protected boolean collectEntries(String name, int limit) {
		try {
			if (hasEntries())
				return true;

			clear();
			if (!opened)
				return false;
			if (zipStream == null)
				return false;
			// An archive opened from a path is reopened so that listing always starts from the
			// first entry. Earlier reads may have left the forward-only stream in the middle of the archive.
			if (sourceStream == null) {
				closeStream();
				if (!reopen())
					return false;
			}
			name = normalizePrefix(name);
			TextBuilder tb = new TextBuilder();
			String tempDir = AppPaths.getDatabaseExtensions();
			int cnt = 0;

			while (true) {
				LocalFileHeader header;
				try {
					header = zipStream.getNextEntry();
					// Reaching the end of the archive, or failing to read a header, ends the
					// listing with whatever entries have been collected so far, and still reports
					// success.
					if (header == null) return true;
					// An entry written with a data descriptor has no sizes in its local header; it
					// is read through so that the descriptor sets them.
					if (header.isDataDescriptorExists() && header.getUncompressedSize() <= 0)
						zipStream.skip(Long.MAX_VALUE);
				} catch (Exception e) {
					return true;
				}

				try {
					String entryPath = header.getFileName();

					if (!header.isFileNameUTF8Encoded()) {
						try {
							// Names flagged as not UTF-8 are re-read by turning the decoded text
							// back into CP437 bytes and decoding those as MS949. If that
							// conversion throws, the name keeps its original decoding.
							String nn = new String(header.getFileName().getBytes("CP437"), Charset.forName("MS949"));
							entryPath = nn;
						} catch (Exception ignored) {
						}
					}

					entryPath = resolveEntryName(tb, entryPath, name, tempDir,
							header.getUncompressedSize());
					// Entries that resolveEntryName rejects come back as an empty string and are
					// skipped.
					if (entryPath.isEmpty()) continue;
					ZipEntry item = new ZipEntry();
					item.name = entryPath;
					item.sortKey = SortKeyUtils.makeSortKey(entryPath);
					item.header = header;
					// Entries are kept sorted as they are inserted. A negative index means the
					// item is appended at the end. The names list is kept parallel to the entries
					// list.
					int index = findInsertIndex(entries, item);
					if (index < 0) {
						entries.add(item);
						names.add(item.name);
					} else {
						entries.add(index, item);
						names.add(index, item.name);
					}

					// When limit is zero or negative, there is no cap on the number of entries
					// collected.
					if (limit > 0)
						if (++cnt >= limit)
							break;
				} catch (Exception e) {
					closeStream();
					return false;
				}
			}
		} catch (Exception e) {
			closeStream();
			return false;
		}

		return true;
	}

	/**
	 * Open an input stream for a specific ZIP entry, re-opening the file if needed.
	 * @param header ZIP entry header to locate
	 * @return InputStream positioned at the entry, or null on failure
	 */
	protected InputStream openEntryStream(LocalFileHeader header) {
		try {
			closeStream();

			sourceStream = null; // reopened from path below
			if (!openInput(sourceStream, path))
				return null;

			while (true) {
				// This first pass compares the whole entry name, ignoring case, and returns the
				// stream positioned at the start of that entry's data.
				AbstractFileHeader h = zipStream.getNextEntry();
				if (h == null) break;
				if (h.getFileName().equalsIgnoreCase(header.getFileName()))
					return zipStream;
			}

			// Because a ZipInputStream only reads forward, the archive is reopened before the
			// second pass can rescan from the first entry.
			closeStream();

			sourceStream = null; // reopened from path below
			if (!openInput(sourceStream, path))
				return null;

			if (resettable) try {
				zipStream.reset();
			} catch (Exception ignored) {
			}

			// The second pass matches on a "/"-prefixed suffix, so an entry stored under an extra
			// leading folder is still found. For example, "a.jpg" matches "dir/a.jpg". An entry
			// stored at the root without any folder cannot match in this pass.
			String ss = "/" + header.getFileName();
			while (true) {
				AbstractFileHeader h = zipStream.getNextEntry();
				if (h == null) break;
				if (h.getFileName().endsWith(ss))
					return zipStream;
			}
		} catch (Exception e) {
		}

		// Even when neither pass finds the entry, the stream is returned rather than null. Callers
		// then read from wherever the stream stopped.
		return zipStream;
	}

	/**
	 * Whether a lookup may fall back to normalized-name matching is decided by allowFallback().
	 */
	protected LocalFileHeader lookupHeader(String entryName) {
		return findEntryHeader(entryName, isNameFallback());
	}

	/**
	 * Find a ZIP entry by name with optional normalized fallback.
	 * @param entryName Entry name to search for
	 * @param allowAnyName If true, fall back to normalized name comparison
	 * @return Matching LocalFileHeader, or null if not found
	 */
	protected LocalFileHeader findEntryHeader(String entryName, boolean allowAnyName) {
		if (entries.size() <= 0) return null;
		int i = findIndex(entries, entryName, false);
		if (i >= 0) return ((ZipEntry) entries.get(i)).header;

		// The second search repeats the lookup with the findIndex flag set to true. The loop after
		// it compares normalized names ignoring case, which walks every entry one by one.
		i = findIndex(entries, entryName, true);
		if (i >= 0) return ((ZipEntry) entries.get(i)).header;

		if (allowAnyName) {
			String nn = ViewUtils.normalizeName(entryName);
			for (i = 0; i < entries.size(); ++i) {
				if (nn.equalsIgnoreCase(ViewUtils.normalizeName(entries.get(i).name)))
					return ((ZipEntry) entries.get(i)).header;
			}
		}

		return null;
	}

	@Override
	public long getEntrySize(String entryName) {
		AbstractFileHeader header = lookupHeader(entryName);
		if (header == null)
			return -1;
		return header.getUncompressedSize();
	}

	@Override
	public boolean listAllEntries() {
		return listEntries("", -1);
	}

	@Override
	public boolean listEntries(String name, int limit) {
		try {
			if (hasEntries()) return true;
			clear();
			if (!opened)
				return false;
			if (zipStream == null)
				return false;

			return collectEntries(name, limit);
		} catch (Exception e) {
			closeStream();
		}
		return false;
	}

	/**
	 * Extract an entry to a local file using a fresh ZipInputStream.
	 * Used as a fallback when extraction fails with a DataFormatException.
	 * @param context Context for opening the output stream
	 * @param itemPath Output file path
	 * @param entryName Entry name to extract
	 * @return true if succeeded
	 */
	public boolean extractTo(Context context, String itemPath, String entryName) {
		if (released) return false;
		try {
			try {
				// The current stream is closed directly so that the archive is read again from a
				// fresh ZipInputStream.
				zipStream.close();
			} catch (Exception ignore) {
			}
			try {
				opened = false;
				if (!openWithStream(sourceStream, path, false))
					return false;
				LocalFileHeader h = findEntryHeader(entryName, true);
				if (h == null)
					return false;
				File item = new File(itemPath);
				// An existing output file whose length already equals the entry size is treated as
				// extracted already and is not written again.
				if (item.exists() && item.length() == h.getUncompressedSize())
					return true;
				// The uncompressed size is cast to int, so entries of 2 GiB or more wrap around.
				// Those can come out negative and are rejected by the check below.
				int size = (int) h.getUncompressedSize();
				if (size < 0)
					return false;
				else if (size != 0) {
					InputStream istream = openEntryStream(h);
					if (istream == null)
						return false;
					try (OutputStream output1 = SafFileUtils.openOutputStream2(context, itemPath)) {
						if (output1 == null)
							return false;
						byte[] bb = new byte[128 * 1024];
						while (true) {
							int cnt = 0;
							try {
								cnt = istream.read(bb, 0, bb.length);
								if (cnt > 0)
									output1.write(bb, 0, cnt);
							} catch (Exception e) {
								// A failed write ends the copy short, so it is not taken as extracted.
								cnt = 0;
							}
							if (cnt <= 0) break;
							size -= cnt;
							// Copying stops once the declared size has been written. For example,
							// a 300 KiB entry takes three reads of up to 128 KiB each.
							if (size <= 0)
								break;
						}
						output1.flush();
						return size <= 0;
					}
				} else
					try {
						item.createNewFile();
					} catch (Exception e) {
						return false;
					}
			} catch (Exception e) {
				// An exception thrown after the stream has been reopened reports failure.
				return false;
			}

			return true;
		} finally {
			// The stream is always closed when this method ends, whether it succeeded or not.
			closeStream();
		}
	}

	@Override
	public boolean extractEntry(Context context, String itemPath, String entryName) {
		if (!opened)
			if (!openWithStream(sourceStream, path, true))
				return false;

		try {
			LocalFileHeader h = findEntryHeader(entryName, true);
			if (h == null)
				return false;
			File item = new File(itemPath);
			if (item.exists() && item.length() == h.getUncompressedSize())
				return true;
			InputStream istream = openEntryStream(h);
			if (istream == null)
				return false;
			int size = (int) h.getUncompressedSize();
			try (OutputStream output = SafFileUtils.openOutputStream2(context, itemPath)) {
				if (output == null)
					return false;
				byte[] bb = new byte[128 * 1024];
				int cnt, errors = 0, nn = 0;
				while (true) {
					cnt = 0;
					try {
						cnt = istream.read(bb, 0, bb.length);
						if (cnt > 0)
							output.write(bb, 0, cnt);
					} catch (Exception e) {
						// A failed write ends the copy short, so it is not taken as extracted.
						cnt = 0;
						// A failed read ends the copy the same way; it is not retried.
						if (++errors > 10)
							cnt = -1;
					}
					if (cnt <= 0) break;
					nn += cnt;
					if (nn < size) continue;
					break;
				}
				output.flush();
				try {
					// The file is marked as checked before the size test. If too few bytes
					// arrived, it is invalidated again just below.
					new FileValidator(context, itemPath).exists();
				} catch (Exception e) {
				}
				boolean success = (nn >= 0) && (nn >= size);
				if (success)
					return true;
				try {
					new FileValidator(context, itemPath).delete();
				} catch (Exception e) {
				}
				return false;
			}
		} catch (Exception e) {
			closeStream();
			String emsg = e.getLocalizedMessage();
			// A decompression failure is recognised only by its message text. It triggers a single
			// retry through extractTo, which reopens the archive from scratch.
			if ((emsg != null) && (emsg.contains("DataFormatException"))) {
				return extractTo(context, itemPath, entryName);
			}
		}

		return false;
	}

	@Override
	public boolean readEntryInto(ByteBuffer buffer, String entryName) {
		buffer.clear();
		if (!opened)
			if (!openWithStream(sourceStream, path, true))
				return false;

		InputStream inputStream;
		int size;

		try {
			LocalFileHeader h = findEntryHeader(entryName, true);
			if (h == null)
				return false;
			size = (int) h.getUncompressedSize();
			// Only entries between 1 byte and 200 MiB are read into memory. Empty, oversized and
			// int-overflowed sizes all return false.
			if (size <= 0) return false;
			else if (size > (200L * 1024 * 1024)) return false;
			inputStream = openEntryStream(h);
		} catch (Exception e) {
			closeStream();
			return false;
		}

		if (inputStream == null) return false;

		try {
			buffer.reserve(size);
			int len = size, nn = 0;
			while (true) {
				int cnt;
				try {
					// Each read asks for the bytes still remaining and appends them after the
					// bytes already read, so the buffer never receives more than the declared
					// size.
					cnt = inputStream.read(buffer.bytes, nn, len);
				} catch (Exception e) {
					cnt = 0;
				}
				if (cnt <= 0) break;
				nn += cnt;
				len -= cnt;
				if (nn < size) continue;
				break;
			}
			buffer.length = size;
			// A short read still counts as success as long as at least one byte arrived, and the
			// buffer size is trimmed to the bytes actually read.
			if (nn < size) {
				if (nn <= 0) return false;
				else buffer.length = nn;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Open the ZIP with the provided InputStream and path.
	 * @param inputStream InputStream for the ZIP archive
	 * @param targetPath Archive path
	 * @param readAll If true, retrieve the full file list immediately
	 * @return true if succeeded
	 */
	@Override
	public boolean openWithStream(InputStream inputStream, String targetPath, boolean readAll) {
		needsPassword = false;
		boolean succeeded = false;

		try {
			if (!openInput(inputStream, targetPath))
				return false;
			if (zipStream != null) {
				path = targetPath;
				openedPath = path;
				opened = true;
				if (readAll)
					if (!listAllEntries())
						return false;
				succeeded = true;
				return true;
			}
		} catch (Exception e) {
		} finally {
			// On any failure, including a failed listing, the stream is closed so that no
			// half-open state is left behind.
			if (!succeeded)
				closeStream();
		}

		return false;
	}

}
