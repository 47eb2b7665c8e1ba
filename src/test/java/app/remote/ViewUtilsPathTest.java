package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsPathTest {

    @Test
    public void joinsSplitsAndNormalizesAsTheCallersExpect() {
        // StoragePaths expands "#SD/Books" by joining the root with "/Books", and builds a
        // volume's "#dir/" key by joining with "/"
        assertEquals("/storage/emulated/0/Books", ViewUtils.joinPath("/storage/emulated/0", "/Books"));
        assertEquals("/storage/emulated/0/Books", ViewUtils.joinPath("/storage/emulated/0/", "Books"));
        assertEquals("Books/", ViewUtils.joinPath("Books", "/"));
        assertEquals("a.txt", ViewUtils.joinPath("", "a.txt"));
        // OpdsParser.resolveUrl joins a host with an absolute link
        assertEquals("http://host/opds/a.xml", ViewUtils.joinPath("http://host", "/opds/a.xml"));

        // CacheManager: the folder of "/d" + "cache.db" is "/d" again
        assertEquals("/d", ViewUtils.getParentPath(ViewUtils.combinePath("/d", "cache.db")));
        assertEquals("/", ViewUtils.getParentPath("/d"));
        assertEquals("/sdcard/Books", ViewUtils.getParentPath("/sdcard/Books/novel/"));
        assertEquals("ftp_1", ViewUtils.getParentPath("ftp_1"));
        // "../" links in OPDS climb one folder, but never past the host
        assertEquals("http://host", ViewUtils.getParentPath("http://host/opds"));
        assertEquals("http://host", ViewUtils.getParentPath("http://host"));

        assertEquals("novel.txt", ViewUtils.getFileName("/sdcard/Books/novel.txt"));
        assertEquals("Books", ViewUtils.getFileName("/sdcard/Books/"));
        assertEquals("", ViewUtils.getFileName("/"));
        // an OPDS link rel "http://opds-spec.org/acquisition" is matched by its last segment
        assertEquals("acquisition", ViewUtils.getFileName(ViewUtils.normalizePath("http://opds-spec.org/acquisition")));

        // folder paths compare equal whatever their slashes
        assertEquals("/sdcard/Books", ViewUtils.normalizePath(" /sdcard//Books/ "));
        assertEquals("C:/dir/sub", ViewUtils.normalizePath("C:\\dir\\\\sub\\"));
        assertEquals("http://host/a/b", ViewUtils.normalizePath("http://host//a//b/"));
        assertEquals("/", ViewUtils.normalizePath("/"));
        assertTrue(ViewUtils.pathEquals("/sdcard/books/", "/SDCARD//Books", true));

        assertEquals("/a/", ViewUtils.addTrailingSlash("/a"));
        assertEquals("/a/", ViewUtils.addTrailingSlash("/a/"));
        assertEquals("/a", ViewUtils.removeTrailingSlash("/a//"));
        assertEquals("/", ViewUtils.removeTrailingSlash("/"));
        assertEquals("", ViewUtils.substringFrom("#SD", 5));
    }

    @Test
    public void extensionListsMatchWholeEntries() {
        // AppPaths and FileType pass ';'-separated lists, with empty entries among them
        assertTrue(ViewUtils.hasExtension("/fonts/Nanum.TTF", ".ttf;.otf"));
        assertTrue(ViewUtils.containsExtension("readme.md", ";;.txt;.md;.ini;"));
        assertFalse(ViewUtils.containsExtension("archive.zip", ";;.txt;.md;"));
        assertFalse(ViewUtils.hasExtension("notes", ";;"));
        assertTrue(ViewUtils.isInList(".mobi", ";.mobi;;.azw3;"));
        assertFalse(ViewUtils.isInList(".mobi", ""));

        assertEquals(".TXT", ViewUtils.getExtension("/a.b/novel.TXT"));
        assertEquals("", ViewUtils.getExtension("/a.b/novel"));
        assertEquals("novel", ViewUtils.getBaseName("/a/novel.txt"));
        assertEquals("/a/novel", ViewUtils.removeExtension("/a/novel.txt"));
    }
}
