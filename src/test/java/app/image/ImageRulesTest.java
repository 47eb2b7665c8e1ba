package app.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.archive.ArchiveReader;
import app.catalog.SafFileUtils;
import app.prefs.ByteBuffer;
import app.remote.ContextHolder;
import app.decode.BitmapDecoder;
import app.decode.CacheConfig;
import app.decode.ImageCheck;
import app.decode.QualityLevel;
import app.decode.SplitType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/** The page transforms and the archive readers behind the image viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap page(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void invertAndSepiaChangeThePixels() {
        int red = Color.rgb(200, 40, 40);
        int inverted = new InvertTransform().filter(context, page(4, 4, red)).getPixel(1, 1);
        assertEquals(255 - 200, Color.red(inverted), 2);
        assertEquals(255 - 40, Color.green(inverted), 2);
        int sepia = new SepiaTransformation().filter(context, page(4, 4, Color.rgb(128, 128, 128))).getPixel(1, 1);
        assertTrue("sepia is warm: " + Integer.toHexString(sepia), Color.red(sepia) > Color.blue(sepia));
    }

    @Test
    public void autoCropCutsWhiteMargins() {
        Bitmap b = page(200, 300, Color.WHITE);
        for (int y = 60; y < 240; y++) for (int x = 40; x < 160; x++) b.setPixel(x, y, Color.BLACK);
        AutoCropper cropper = new AutoCropper(QualityLevel.LEVEL_3, SplitType.ALL);
        Bitmap cut = cropper.cropAndFilter(context, null, b, false);
        assertTrue("width " + cut.getWidth(), cut.getWidth() < 200 && cut.getWidth() >= 120);
        assertTrue("height " + cut.getHeight(), cut.getHeight() < 300 && cut.getHeight() >= 180);
    }

    @Test
    public void aLargePageIsScaledOnceByItsSampleSize() {
        BitmapDecoder decoder = new BitmapDecoder() {};
        decoder.getSettings().setMode(CacheConfig.MID);
        Bitmap scaled = decoder.scaleToFit(context, page(5000, 3000, Color.WHITE), 1080, 1920, CacheConfig.MID);
        assertEquals(2500, scaled.getWidth());
        assertEquals(1500, scaled.getHeight());
    }

    @Test
    public void aStillGifWithoutGraphicControlIsNotAnimated() throws Exception {
        File gif = File.createTempFile("still", ".gif");
        Files.write(gif.toPath(), new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                0, 0, 0, -1, -1, -1, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B});
        assertFalse(ImageCheck.isAnimated(context, gif.getAbsolutePath()));
    }

    @Test
    public void aStoredRarIsReadThroughJunrar() throws Exception {
        byte[] png = pngBytes();
        File rar = File.createTempFile("pages", ".rar");
        Files.write(rar.toPath(), storedRar("001.png", png));
        ArchiveReader reader = new ArchiveReader(false);
        // junrar reads the archive from a stream (by path it looks the file up as a SAF document)
        assertTrue(reader.open(context, new FileInputStream(rar), rar.getAbsolutePath(), true));
        assertTrue(String.valueOf(reader.getItems()), String.valueOf(reader.getItems()).contains("001.png"));
        File out = File.createTempFile("page", ".png");
        assertTrue(reader.extractFile(context, out.getAbsolutePath(), "001.png"));
        assertEquals(png.length, out.length());
        reader.release();
    }

    @Test
    public void aZipOnAnExternalVolumeIsListedFromItsStreamAndReadAgainByPath() throws Exception {
        byte[] png = pngBytes();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("001.png"));
            z.write(png);
        }
        String path = "content://com.android.externalstorage.documents/tree/primary%3Abooks/document/primary%3Abooks%2Fpages.zip";
        // the stream lists the archive; its document, read through the screen on top, serves the reads
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        shadowOf(ContextHolder.getContext().getContentResolver()).registerInputStreamSupplier(
                SafFileUtils.resolveDocumentFile(context, path, true).getUri(), () -> new ByteArrayInputStream(zip.toByteArray()));
        ArchiveReader reader = new ArchiveReader(false);
        assertTrue(reader.open(context, new ByteArrayInputStream(zip.toByteArray()), path, true));
        File out = File.createTempFile("page", ".png");
        assertTrue(reader.extractFile(context, out.getAbsolutePath(), "001.png"));
        assertEquals(png.length, out.length());
        // read once more, from the archive that the extraction left closed
        ByteBuffer read = new ByteBuffer();
        assertTrue(reader.extractEntryTo(read, "001.png"));
        assertEquals(png.length, read.length);
        reader.release();
    }

    @Test
    public void aPdfPageRenderedForTheWebtoonStripLeavesTheBookClosed() throws Exception {
        File pdf = new File(Files.createTempDirectory("pdf").toFile(), "three.pdf");
        try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument()) {
            for (int i = 0; i < 3; i++) doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            doc.save(pdf);
        }
        assertTrue(app.viewer.FileOps.getProgressDialog().load(context, pdf.getPath(), 0));
        int open = descriptorsOn(pdf);
        // the strip's row for page 2, whose picture is not cached yet, renders it to the cache
        String shown = new com.alvario.easyview.recyclerview.FileListAdapter(null)
                .resolveImagePath(null, 1, 0, new com.alvario.easyview.ezview.TEzViewImage(context, null), "");
        assertTrue(shown, new File(shown).isFile());
        assertEquals(open, descriptorsOn(pdf));
    }

    /** How many of this process's open files are this file. */
    private static int descriptorsOn(File file) throws Exception {
        int n = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath())) n++;
            } catch (java.io.IOException gone) {
            }
        }
        return n;
    }

    private static byte[] pngBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        page(8, 8, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A RAR 4 archive of one stored (uncompressed) file. */
    private static byte[] storedRar(String name, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00});
        block(out, new byte[] {0x73, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0});
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(data);
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(0x74);
        le(h, 0x8000, 2);
        le(h, 32 + n.length, 2);
        le(h, data.length, 4);
        le(h, data.length, 4);
        h.write(0);
        le(h, (int) crc.getValue(), 4);
        le(h, 0x21, 4);
        h.write(20);
        h.write(0x30);
        le(h, n.length, 2);
        le(h, 0x20, 4);
        h.write(n);
        block(out, h.toByteArray());
        out.write(data);
        block(out, new byte[] {0x7B, 0, 0x40, 7, 0});
        return out.toByteArray();
    }

    private static void block(ByteArrayOutputStream out, byte[] rest) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(rest);
        le(out, (int) crc.getValue(), 2);
        out.write(rest);
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((v >>> (8 * i)) & 0xFF);
    }
}
