/*
 * Stands in for com.longluo.ebookreader.libs.LibMobi (a native MOBI library that no registry
 * serves): reads a MOBI/PalmDOC book (PalmDB records, no compression or PalmDOC LZ77; HUFF/CDIC
 * and DRM books are refused) and writes its text as a one-chapter EPUB. Own code.
 */
package com.longluo.ebookreader.libs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LibMobi {

    /**
     * Converts the MOBI book at src into an EPUB named after dst inside it: dst + its own name +
     * ".epub", where the caller (BookItem.getCachePath) looks for it; false when it cannot be read.
     */
    public static boolean convertToEpub(String src, String dst) {
        try {
            Book book = read(src);
            if (book == null) {
                return false;
            }
            writeEpub(book, dst + new File(dst).getName() + ".epub");
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    static final class Book {
        String title;
        String html;
    }

    private static int u16(byte[] b, int o) {
        return ((b[o] & 0xff) << 8) | (b[o + 1] & 0xff);
    }

    private static int u32(byte[] b, int o) {
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8) | (b[o + 3] & 0xff);
    }

    static Book read(String path) throws IOException {
        byte[] data;
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            data = new byte[(int) f.length()];
            f.readFully(data);
        }
        if (data.length < 78) {
            return null;
        }
        String type = new String(data, 60, 8, StandardCharsets.ISO_8859_1);
        if (!type.equals("BOOKMOBI") && !type.equals("TEXtREAd")) {
            return null;
        }
        int count = u16(data, 76);
        int[] offsets = new int[count + 1];
        for (int i = 0; i < count; i++) {
            offsets[i] = u32(data, 78 + i * 8);
        }
        offsets[count] = data.length;
        int r0 = offsets[0];
        int compression = u16(data, r0);
        int textRecords = u16(data, r0 + 8);
        int encryption = u16(data, r0 + 12);
        if (encryption != 0 || (compression != 1 && compression != 2)) {
            return null;
        }
        Charset charset = StandardCharsets.ISO_8859_1;
        String title = new File(path).getName();
        int extraFlags = 0;
        if (type.equals("BOOKMOBI") && offsets[1] - r0 > 36
                && new String(data, r0 + 16, 4, StandardCharsets.ISO_8859_1).equals("MOBI")) {
            int headerLen = u32(data, r0 + 20);
            if (u32(data, r0 + 28) == 65001) {
                charset = StandardCharsets.UTF_8;
            } else {
                charset = Charset.forName("windows-1252");
            }
            int nameOffset = u32(data, r0 + 84);
            int nameLength = u32(data, r0 + 88);
            if (nameLength > 0 && r0 + nameOffset + nameLength <= data.length) {
                title = new String(data, r0 + nameOffset, nameLength, charset);
            }
            if (headerLen >= 0xE4) {
                extraFlags = u16(data, r0 + 0xF2);
            }
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 1; i <= textRecords && i < count; i++) {
            int start = offsets[i];
            int end = offsets[i + 1] - trailingSize(data, start, offsets[i + 1], extraFlags);
            if (compression == 2) {
                unpackPalmDoc(data, start, end, text);
            } else {
                text.write(data, start, end - start);
            }
        }
        Book book = new Book();
        book.title = title;
        book.html = new String(text.toByteArray(), charset);
        return book;
    }

    /** Size of the trailing entries that MOBI appends to a text record (per extra-data flags). */
    private static int trailingSize(byte[] data, int start, int end, int flags) {
        int size = 0;
        for (int bit = 15; bit > 0; bit--) {
            if ((flags & (1 << bit)) != 0) {
                int value = 0, shift = 0, pos = end - size - 1;
                while (pos >= start) {
                    int b = data[pos] & 0xff;
                    value |= (b & 0x7f) << shift;
                    shift += 7;
                    pos--;
                    if ((b & 0x80) != 0 || shift > 28) {
                        break;
                    }
                }
                size += value;
            }
        }
        if ((flags & 1) != 0 && end - size - 1 >= start) {
            size += (data[end - size - 1] & 0x3) + 1;
        }
        return Math.min(size, end - start);
    }

    /** PalmDOC LZ77: literals, copies back into the output, and space+char pairs. */
    static void unpackPalmDoc(byte[] in, int start, int end, ByteArrayOutputStream out) {
        byte[] buf = new byte[(end - start) * 8 + 16];
        int n = 0;
        int i = start;
        while (i < end) {
            int c = in[i++] & 0xff;
            if (n + 10 >= buf.length) {
                buf = java.util.Arrays.copyOf(buf, buf.length * 2);
            }
            if (c >= 1 && c <= 8) {
                for (int k = 0; k < c && i < end; k++) {
                    buf[n++] = in[i++];
                }
            } else if (c < 0x80) {
                buf[n++] = (byte) c;
            } else if (c >= 0xC0) {
                buf[n++] = ' ';
                buf[n++] = (byte) (c ^ 0x80);
            } else if (i < end) {
                int pair = (c << 8) | (in[i++] & 0xff);
                int distance = (pair >> 3) & 0x7ff;
                int length = (pair & 7) + 3;
                for (int k = 0; k < length && distance > 0 && n - distance >= 0; k++) {
                    buf[n] = buf[n - distance];
                    n++;
                }
            }
        }
        out.write(buf, 0, n);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void writeEpub(Book book, String dst) throws IOException {
        File out = new File(dst);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        String title = escape(book.title);
        String body = book.html;
        int b = body.toLowerCase().indexOf("<body");
        if (b >= 0) {
            int gt = body.indexOf('>', b);
            int e = body.toLowerCase().lastIndexOf("</body>");
            body = body.substring(gt + 1, e > gt ? e : body.length());
        }
        body = body.replaceAll("(?i)<mbp:pagebreak\\s*/?>", "<hr/>").replaceAll("(?i)</?mbp:[^>]*>", "");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry m = new ZipEntry("mimetype");
            m.setMethod(ZipEntry.STORED);
            m.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            m.setCrc(crc.getValue());
            zip.putNextEntry(m);
            zip.write(mime);
            zip.closeEntry();
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:identifier id=\"id\">" + title + "</dc:identifier><dc:language>und</dc:language></metadata><manifest><item id=\"text\" href=\"text.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest><spine toc=\"ncx\"><itemref idref=\"text\"/></spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>" + title + "</text></docTitle><navMap><navPoint id=\"p1\" playOrder=\"1\"><navLabel><text>" + title + "</text></navLabel><content src=\"text.xhtml\"/></navPoint></navMap></ncx>");
            put(zip, "OEBPS/text.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title + "</title></head><body>" + body + "</body></html>");
        }
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
