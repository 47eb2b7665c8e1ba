package app.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookEntryTest {

    @Test
    public void parsesWhatTheCallersBuild() {
        // a plain path, as the file lists and the history hand it over
        BookEntry plain = BookEntry.parse("/sdcard/Books/novel.txt");
        assertEquals("/sdcard/Books/novel.txt", plain.getFirstSegment());
        assertEquals(1, plain.getSegmentCount());
        assertEquals(-1, plain.getPageFloor());
        assertTrue(plain.isVisible());

        // an archive entry: the container, then the entry inside it, separated by tabs
        BookEntry inner = BookEntry.parse("/sdcard/comic.zip\tch1/p01.jpg");
        assertEquals("/sdcard/comic.zip", inner.getFirstSegment());
        assertEquals("ch1/p01.jpg", inner.getLastName());
        assertTrue(inner.isInArchive());

        // a saved record: segments, SOH, then the numbered fields, read back field by field
        BookEntry saved = new BookEntry();
        saved.setSegment(0, "/sdcard/a.pdf").setPageFloor(12).setCompressedSize(300)
                .setRating(2).setStartTime(1000L).setEndTime(5000L).setTitle("Title")
                .setSeries("Series").setDescription("id-7").setStarred(true).setRating2(4)
                .setNote("shelf").setHidden(false);
        BookEntry back = BookEntry.parse(saved.toString());
        assertEquals("/sdcard/a.pdf", back.getFirstSegment());
        assertEquals(12, back.getPosition());
        assertEquals(300, back.getPageTotal());
        assertEquals(2, back.getRotation());
        assertEquals(1000L, back.getStartTime());
        assertEquals(5000L, back.getEndTime());
        assertEquals("Title", back.getTitle());
        assertEquals("Series", back.getSeries());
        assertEquals("id-7", back.getDescription());
        assertTrue(back.isReadDone());
        assertEquals(4, back.getRating());
        assertEquals("shelf", back.getSubject());
        assertEquals(saved.toString(), back.toString());
    }

    @Test
    public void emptyOrPlaceholderTextGivesNoEntry() {
        assertNull(BookEntry.parse(null));
        assertNull(BookEntry.parse(""));
        assertNull(BookEntry.parse("_$(#SD)"));
        assertTrue(BookEntry.parse("_$(#SD)/Books/x.epub") != null);
    }

    @Test
    public void folderFlagSurvivesTheRecord() {
        BookEntry folder = new BookEntry().setSegment(0, "/sdcard/Books").setFolder(true);
        BookEntry back = BookEntry.parse(folder.toString());
        assertTrue(back.isFolder());
        assertFalse(back.isFile());
    }

    @Test
    public void multiLineTitleKeepsTheRecordOnOneLine() {
        // lists keep one record per line, so a title's line breaks must not reach the text
        BookEntry entry = new BookEntry().setSegment(0, "/sdcard/a.epub").setTitle("Part 1\nPart 2").setNote("n");
        assertFalse(entry.toString().contains("\n"));
        BookEntry back = BookEntry.parse(entry.toString());
        assertEquals("Part 1\nPart 2", back.getTitle());
        assertEquals("n", back.getNote());
    }

    @Test
    public void firstSegmentStopsAtTabAndSegmentsStopAtSoh() {
        BookEntry entry = new BookEntry();
        entry.setSegment(0, "/sdcard/b.zip\tinner.jpg");
        entry.setSegment(1, "p2.jpg\u0001tail");
        assertEquals("/sdcard/b.zip", entry.getFirstSegment());
        assertEquals("p2.jpg", entry.getSegment(1));
    }
}
