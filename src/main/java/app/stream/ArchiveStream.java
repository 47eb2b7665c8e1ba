package app.stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A read-only random access file over an archive that is only reachable as a stream (a document
 * provider path). The stream is copied once into a temporary file beside the cache, which is read
 * with random access and deleted on close.
 */
public class ArchiveStream extends RandomAccessFile {

    private final File copy;

    public ArchiveStream(String archivePath, InputStream stream) throws IOException {
        this(copyOf(archivePath, stream));
    }

    private ArchiveStream(File copy) throws IOException {
        super(copy, "r");
        this.copy = copy;
    }

    private static File copyOf(String archivePath, InputStream stream) throws IOException {
        String name = new File(archivePath).getName();
        File copy = File.createTempFile("arc_", "_" + (name.isEmpty() ? "stream" : name));
        try (InputStream in = stream; OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            copy.delete();
            throw e;
        }
        return copy;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            copy.delete();
        }
    }
}
