package opds;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.TextBuilder;

@RunWith(RobolectricTestRunner.class)
public class OpdsParserTest {

    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n"
            + "<id>urn:test</id>\n<title>Test Catalog</title>\n"
            + "<link rel=\"self\" href=\"/opds/root.xml\" type=\"application/atom+xml\"/>\n"
            + "<link rel=\"next\" href=\"page2.xml\" type=\"application/atom+xml;profile=opds-catalog\"/>\n"
            + "<entry>\n<title>Alice &#38; Bob</title>\n<id>urn:book:1</id>\n"
            + "<author><name>Lewis Carroll</name><uri>http://host/authors/lc</uri></author>\n"
            + "<summary>A tale</summary>\n"
            + "<link rel=\"http://opds-spec.org/acquisition\" href=\"/books/alice.epub\" type=\"application/epub+zip\"/>\n"
            + "<link rel=\"http://opds-spec.org/image/thumbnail\" href=\"../covers/alice.jpg\" type=\"image/jpeg\"/>\n"
            + "</entry>\n"
            + "<entry>\n<title>Poems</title>\n<id>urn:cat:2</id>\n"
            + "<link rel=\"subsection\" href=\"poems.xml\" type=\"application/atom+xml;profile=opds-catalog\"/>\n"
            + "</entry>\n</feed>\n";

    @Test
    public void readsFeedHeaderEntriesAndLinks() {
        List<FeedEntry> list = OpdsParser.parseFeed(RuntimeEnvironment.getApplication(), new TextBuilder(FEED),
                "http://host/opds/root.xml");
        assertEquals(3, list.size());

        FeedEntry root = list.get(0);
        assertEquals(EntryType.ROOT, root.kind);
        assertEquals("Test Catalog", root.title);
        // the header's next-page link, which the catalog browser follows to load more
        assertEquals("http://host/opds/page2.xml", root.next);

        FeedEntry book = list.get(1);
        assertEquals("Alice & Bob", book.title);
        assertEquals("Lewis Carroll", book.author);
        assertEquals("http://host/authors/lc", book.sourceUrl);
        // the acquisition link is the file to download, resolved against the feed's host
        assertEquals("http://host/books/alice.epub", book.name);
        assertEquals(".epub", book.fileExtension);
        assertEquals("http://host/covers/alice.jpg", book.imageThumb);

        FeedEntry folder = list.get(2);
        assertEquals(LinkType.LINK, folder.relation);
        assertEquals("http://host/opds/poems.xml", folder.href);

        // the cached form of an entry reads back with its author link
        FeedEntry cached = OpdsParser.entryFromString(null, OpdsParser.entryToString(null, book));
        assertEquals("http://host/authors/lc", cached.sourceUrl);
        assertEquals("http://host/books/alice.epub", cached.name);
    }
}
