package app.archive;

import app.catalog.AppPaths;
import app.catalog.SafFileUtils;
import app.book.BookController;
import app.prefs.ByteBuffer;
import app.prefs.TextBuilder;
import app.remote.ContextHolder;
import app.remote.ViewUtils;
import app.remote.SortKeyUtils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.AbstractFileHeader;
import net.lingala.zip4j.model.FileHeader;

/**
 * zip4j 를 이용한 Zip 파일을 처리한다.
 *
 */
public class ZipArchive3 extends ArchiveBase {
	private ZipFile zipFile = null;
	private boolean closed = false;
	private InputStream source = null;

	/**
	 * 엔트리 정보
	 *
	 */
	static class Entry extends ArchiveEntry {
		FileHeader header;
	}

	/**
	 * 생성자
	 * @param useMemory    메모리 스트림 사용 여부
	 */
	public ZipArchive3(boolean useMemory) {
		super(useMemory);
		setType(ArchiveType.ZIP);
	}

	/**
	 * 생성자, 열기 실패시 예외 발생
	 * @param useMemory    메모리 스트림 사용 여부
	 * @param stream       원본 스트림
	 * @param filePath     파일 경로
	 * @param scan         전체 엔트리 구성 여부
	 * @throws Exception   에러시 예외 발생
	 */
	public ZipArchive3(boolean useMemory, InputStream stream, String filePath, boolean scan) throws Exception {
		this(useMemory);
		if (!open(stream, filePath, scan)) {
			if (needsPassword) {
				throw new Exception("zip.open.password error");
			}
			throw new Exception("zip.open error");
		}
	}

	/**
	 * 인터페이스 구현
	 */
	@Override
	public void clearEntries() {
		super.clearEntries();
		entries.clear();
	}

	/**
	 * 인터페이스 구현
	 */
	@Override
	public void closeZip() {
		super.closeZip();
		if (zipFile!=null) {
			zipFile = null;
		}
	}

	/**
	 * 엔트리 인덱스 구성
	 * @param path    선택한 경로, "" 이면 전체
	 * @param limit   항목 수 제한, 0 이면 전체
	 * @return        성공 여부
	 */
	private boolean indexEntries(String path, int limit) {
		try {
			if (isScanned()) return true;
			
			clearEntries();

			if (!opened) return false;
			if (zipFile==null)	return false;
			String dir = normalizePath(path);
			List<FileHeader> headers = zipFile.getFileHeaders();
			if (headers==null) return false;

			TextBuilder buf = new TextBuilder();
			String cachedDir = AppPaths.getDatabaseExtensions();
			int index, countScanned = 0;

			Entry entry;
			Iterator<FileHeader> iter = headers.iterator();
			while (iter.hasNext()) {
				FileHeader header = iter.next();
				if (header.isDirectory()) continue;
				if (header.getUncompressedSize()<=0) continue;

				String name = header.getFileName();
				if (!header.isFileNameUTF8Encoded()) {
					try {
						// Names not flagged as UTF-8 are re-read by taking the bytes zip4j decoded
						// as CP437 and decoding them again as MS949. If the charset is unavailable
						// the exception is swallowed and the CP437 name is kept.
						name = new String(name.getBytes("CP437"), Charset.forName("MS949"));
					} catch (Exception e) { }
				}

				name = buildEntryName(buf, name, dir, cachedDir, header.getUncompressedSize());
				if (name.isEmpty()) continue;

				// 파일 목록에 추가
				entry = new Entry();
				entry.name = name;
				entry.sortKey = SortKeyUtils.makeSortKey(name);
				entry.header = header;
				// A negative index means the entry sorts after every existing one and is appended.
				// Otherwise it is inserted there so entries stays ordered for binarySearch in
				// findHeader. The names list is updated at the same index so the two lists stay
				// parallel.
				index = findInsertIndex(entries, entry);
				if (index<0) {
					entries.add(entry);
					names.add(entry.name);
				} else {
					entries.add(index, entry);
					names.add(index, entry.name);
				}

				// 항목 수 제한
				countScanned++;
				// Only counted entries (files with size above zero and a non-empty built name)
				// count toward the limit. A limit of 0 or below scans everything, so scanAll
				// passes -1.
				if (limit>0 && countScanned>=limit) break;
			}

			return true;
		} catch (Exception e) {
			closeZip();
			return false;
		}
	}

	/**
	 * 파일 추출
	 * @param context      컨텍스트
	 * @param targetPath   대상(추출할) 파일 경로
	 * @param entryPath    압축 파일 내의 경로
	 * @param singular     하나만 선택 여부
	 * @return             성공 여부
	 */
	private boolean extractFile(Context context, String targetPath, String entryPath, boolean singular) {
		try {
			if (closed) return false;

			// A reopen here passes scan as false, so entries must already have been built for
			// findHeader to find anything.
			if (!opened && !openSource(path, false)) return false;

			FileHeader header = findHeader(entryPath, true);
			if (header==null)	return false;

			File destFile = new File(targetPath);
			// A file that already exists is reused. For a singular request any existing file
			// counts. Otherwise its length must equal the uncompressed size.
			if (destFile.exists()) {
				if (singular) {
					return true; // 이미 해제함
				} else if (destFile.length() == header.getUncompressedSize()) {
					return true; // 이미 해제함
				}
			}

			// The long size is narrowed to int. A size that wraps negative is rejected.
			int size = (int)header.getUncompressedSize();
			if (size<0) return false;

			// Empty entries are not streamed. An empty file is just created.
			if (size==0) {
				try {
					destFile.createNewFile();
					return true;
				} catch (Exception e2) {
					return false;
				}
			}

			boolean success = false;
			byte[] buffer = new byte[131072];

			ZipInputStream zipInputStream = null;

			try {
				zipInputStream = zipFile.getInputStream(header);
				try (OutputStream outputStream = SafFileUtils.openOutputStream2(context, targetPath)) {
					if (zipInputStream==null) return false;

					if (outputStream == null) {
						try {
							zipInputStream.close();
						} catch (Exception e2) { }
						return false;
					}

					int read, total = 0;
					while (true) {
						read = 0;
						try {
							read = zipInputStream.read(buffer, 0, buffer.length);
							if (read > 0) {
								outputStream.write(buffer, 0, read);
							}
						} catch (Exception e) { read = 0; }

						// A read of 0 or less, including one where the exception was swallowed,
						// ends the copy. The loop also stops once the byte count reaches the
						// header's uncompressed size, even if the stream has more.
						if (read<=0 || (total+=read)>=size) break;
					}

					outputStream.flush();

					// 완료 점검
					if (singular) {
						success = true;
					} else if (total >= size) {
						success = true;
					}
				}
			} finally {
				if (zipInputStream != null) {
					try {
						zipInputStream.close();
					} catch (Exception e) { }
				}

				// 미완료시 삭제 처리
				try {
					// Any file left by an unsuccessful copy is deleted so the existence and length
					// check above won't later take it as already extracted.
					if (!success || (!singular && destFile.length() < 0)) {
						destFile.setWritable(true);
						destFile.delete();
					} else {
						destFile.setReadable(true);
						destFile.setWritable(true);
					}
				} catch (Exception e) { }
			}
			return success;
		} catch (Exception e) {
			// If an exception escapes, a singular request still reports success and a non-singular
			// one reports failure.
			return singular;
		}
	}

	/**
	 * 헤더 객체로 변환
	 * @param name        엔트리 이름 (절대경로)
	 * @return            헤더 객체, 실패시 null
	 */
	private FileHeader getFileHeader(String name) {
		return findHeader(name, isCaseSensitive());
	}

	/**
	 * 헤더 객체 찾기
	 * @param path           검색할 경로
	 * @param matchCase      대소문자 구분 필요 여부
	 * @return               헤더 객체, 실패시 null
	 */
	private FileHeader findHeader(String path, boolean matchCase) {
		if (entries.isEmpty()) return null;

		// 바이너리 검색
		int index = binarySearch(entries, path, false);
		if (index>=0) return ((Entry) entries.get(index)).header;

		// 대소문자 구분 안한 바이너리 검색
		index = binarySearch(entries, path, true);
		if (index>=0) return ((Entry) entries.get(index)).header;

		// 대소문자 구분 안하고 순차 검색
		if (matchCase) {
			path = ViewUtils.normalizeName(path);
			for (int i=0; i<entries.size(); i++) {
				if (path.equalsIgnoreCase(ViewUtils.normalizeName(entries.get(i).name))) {
					return ((Entry) entries.get(i)).header;
				}
			}
		}

		return null;
	}

	/**
	 * 원본 스트림으로 열기
	 */
	protected boolean openSource(String password, boolean scan) {
		return open(source, password, scan);
	}

	/**
	 * 인터페이스 구현
	 */
	@Override
	public long getEntrySize(String name) {
		AbstractFileHeader header = getFileHeader(name);
		if (header==null) return -1;
		return header.getUncompressedSize();
	}

	/**
	 * 인터페이스 구현
	 */
	@Override
	public boolean open(InputStream stream, String password, boolean scan) {
		needsPassword = false;
		try {
			prepare(password);
			closeZip();
			// The password argument is used as the archive path here. When it is empty, the
			// current path is used instead, and if that is empty too the open fails.
			if (password.isEmpty()) password = path;

			if (password.isEmpty()) {
				closeZip();
				return false;
			}
			char[] passwordChars = ArchiveCache.getPrimaryChars(password); // 패스워드를 캐시에서 가져옴

			if (passwordChars!=null) {
				zipFile = new ZipFile(password, passwordChars); // 패스워드 지정
			} else {
				zipFile = new ZipFile(password); // 패스워드 없음
			}

			// 패스워드 지정했고 암호화된 경우, 패스워드 검사하기 위해 첫번째 엔트리를 읽어보아야 함
			if (passwordChars!=null && zipFile.isEncrypted()) {
				try {
					// 2차 패스워드가 없을 때만 검사
					if (ArchiveCache.getSecondary(password)==null) {
						List<FileHeader> headers = zipFile.getFileHeaders();
						zipFile.getInputStream(headers.get(0));
					}
				} catch (Exception e) {
					ArchiveReader.checkPasswordError(this, password, e);
					if (needsPassword) {
						closeZip();
						return false;
					}
				}
			}

			// 패스워드 지정하지 않았고 반드시 패스워드가 필요한 경우
			try {
				// The archive is encrypted but no password is cached. needsPassword is set and the
				// path saved so the caller can ask for one. The constructor then throws its
				// password-specific error.
				if (passwordChars==null && zipFile.isEncrypted()) {
					needsPassword = true;
					ArchiveReader.savePassword(this, password);
					closeZip();
					return false;
				}
			} catch (Exception e) { }

			// 객체가 정상인가?
			try {
				if (!zipFile.isValidZipFile()) {
					BookController.statusText = ViewUtils.getString(ContextHolder.getContext(), 2131821626);
					closeZip();
					return false;
				}
			} catch (Exception e) { }

			// path and currentPath are set only after the encryption and validity checks pass.
			this.path = password;
			this.currentPath = password;
			opened = true;
			if (scan && !scanAll()) {
				closeZip();
				return false;
			}
			return true;
		} catch (IOException e) {
			ArchiveReader.checkPasswordError(this, password, e);
		} catch (Exception e) {
			ArchiveReader.checkPasswordError(this, password, e);
		} catch (Throwable e) {
			closeZip();
			throw e;
		}

		closeZip();
		return false;
	}

	/**
	 * 인터페이스 구현
	 */
	@Override
	public boolean scanAll() {
		return scan("", -1);
	}

	/**
	 * 인터페이스 구현
	 */
	@Override
	public boolean scan(String path, int limit) {
		try {
			if (isScanned()) return true;

			clearEntries();

			if (!opened) return false;
			if (zipFile==null)	return false;

			// ZIP 엔트리 목록 구성
			return indexEntries(path, limit);
		} catch (Exception ignored) {
			closeZip();
		}

		return false;
	}

	/**
	 * 인터페이스 구현
	 */
	@Override
	public boolean extractTo(Context context, String targetPath, String entryPath) {
		return extractFile(context, targetPath, entryPath, false);
	}

	/**
	 * 인터페이스 구현
	 */
	@Override
	public boolean readEntry(ByteBuffer buffer, String entryPath) {
		buffer.clear();

		// If the archive isn't open, it is reopened from source with a full scan so findHeader has
		// entries to search.
		if (!opened && !openSource(path, true)) return false;

		int total, read, remain;
		try {
			FileHeader header = findHeader(entryPath, true);
			if (header==null)	return false;

			int size = (int)header.getUncompressedSize();
			if (size<=0) return false;
			// Entries larger than 200 MiB (209715200 bytes) are refused because the whole entry is
			// read into one buffer.
			if (size>209715200) return false; // 읽기 허용 최대 크기 초과
			buffer.reserve(size);

			try (ZipInputStream is = zipFile.getInputStream(header)) {
				if (is==null) return false;

				total = read = 0;
				remain = size;
				while (true) {
					read = 0;
					try {
						read = is.read(buffer.bytes, total, remain);
					} catch (Exception e) { }

					if (read <= 0 || (total+=read) >= size) break;
					remain = size - total;
				}

				// A short read keeps the bytes that were read and sets length to the actual total.
				// Only a read that produced nothing fails.
				buffer.length = size;
				if (total<size) {
					if (total>0) {
						buffer.length = total;
					} else {
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			ArchiveReader.checkPasswordError(this, path, e);
			closeZip();
		}

		return false;
	}
}
