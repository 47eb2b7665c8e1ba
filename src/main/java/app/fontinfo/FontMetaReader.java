package app.fontinfo;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the "name" table of a TrueType or OpenType font (or the first font of a collection): the
 * full name (name id 4, else the family name, id 1) in English, and the same in Korean.
 */
public final class FontMetaReader {
    private static final int LANG_EN_US = 0x0409;
    private static final int LANG_KO_KR = 0x0412;
    private static final int MAC_LANG_EN = 0;
    private static final int MAC_LANG_KO = 23;

    private FontMetaReader() {
    }

    /** Reads the names of the font at path; a file that is not a readable font gives empty names. */
    public static FontMeta read(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long fontStart = 0;
            int tag = file.readInt();
            if (tag == 0x74746366) { // "ttcf": a collection, the first font's offset follows
                file.readInt();
                file.readInt();
                fontStart = file.readInt() & 0xffffffffL;
                file.seek(fontStart);
                file.readInt();
            }
            int numTables = file.readUnsignedShort();
            file.skipBytes(6);
            long nameOffset = -1;
            for (int i = 0; i < numTables; i++) {
                int tableTag = file.readInt();
                file.readInt();
                long offset = file.readInt() & 0xffffffffL;
                file.readInt();
                if (tableTag == 0x6e616d65) { // "name"
                    nameOffset = offset;
                }
            }
            if (nameOffset < 0) {
                return new FontMeta("", "");
            }
            return readNameTable(file, nameOffset);
        } catch (IOException | RuntimeException e) {
            return new FontMeta("", "");
        }
    }

    private static FontMeta readNameTable(RandomAccessFile file, long tableStart) throws IOException {
        file.seek(tableStart);
        file.readUnsignedShort();
        int count = file.readUnsignedShort();
        long stringStart = tableStart + file.readUnsignedShort();
        // Best name found per language; a full name (id 4) beats a family name (id 1).
        String[] english = new String[2];
        String[] korean = new String[2];
        for (int i = 0; i < count; i++) {
            file.seek(tableStart + 6 + 12L * i);
            int platform = file.readUnsignedShort();
            int encoding = file.readUnsignedShort();
            int language = file.readUnsignedShort();
            int nameId = file.readUnsignedShort();
            int length = file.readUnsignedShort();
            int offset = file.readUnsignedShort();
            int slot = nameId == 4 ? 0 : nameId == 1 ? 1 : -1;
            if (slot < 0 || length == 0) {
                continue;
            }
            Charset charset;
            boolean isEnglish;
            boolean isKorean;
            if (platform == 3 || platform == 0) {
                charset = StandardCharsets.UTF_16BE;
                isEnglish = platform == 0 || language == LANG_EN_US;
                isKorean = platform == 3 && language == LANG_KO_KR;
            } else if (platform == 1 && encoding == 0) {
                charset = StandardCharsets.ISO_8859_1;
                isEnglish = language == MAC_LANG_EN;
                isKorean = language == MAC_LANG_KO;
            } else {
                continue;
            }
            if (!isEnglish && !isKorean) {
                continue;
            }
            byte[] bytes = new byte[length];
            file.seek(stringStart + offset);
            file.readFully(bytes);
            String value = new String(bytes, charset).trim();
            if (value.isEmpty()) {
                continue;
            }
            String[] target = isKorean ? korean : english;
            if (target[slot] == null) {
                target[slot] = value;
            }
        }
        return new FontMeta(first(english), first(korean));
    }

    private static String first(String[] names) {
        return names[0] != null ? names[0] : names[1] != null ? names[1] : "";
    }
}
