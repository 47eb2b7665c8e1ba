package com.alvario.easyview.ezview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.charset.TextEncoding;

@RunWith(RobolectricTestRunner.class)
public class TEzViewTextTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TEzViewText newView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TEzViewText view = new TEzViewText(activity);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    private String write(String name, byte[] data) throws Exception {
        File f = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f.getAbsolutePath();
    }

    private String book() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 300; i++) {
            sb.append("Line ").append(i).append('\n');
        }
        return write("book.txt", sb.toString().getBytes(Charset.forName("UTF-8")));
    }

    @Test
    public void opensATextFileOnItsFirstPage() throws Exception {
        TEzViewText view = newView();
        assertTrue(view.openFile(book()));
        assertEquals(1, view.getInfo_Page());
        assertTrue(view.getInfo_PageMax() > 1);
        assertEquals("Line 1", view.getLineText_Bookmark());
    }

    @Test
    public void pagesForwardAndBackAndJumps() throws Exception {
        TEzViewText view = newView();
        view.openFile(book());
        int perPage = view.getPageLine();
        assertTrue(view.movePage(1, false));
        assertEquals(2, view.getInfo_Page());
        assertEquals("Line " + (perPage + 1), view.getLineText_Bookmark());
        view.movePage(-1, false);
        assertEquals(1, view.getInfo_Page());
        view.setPage(3);
        assertEquals(3, view.getInfo_Page());
        // a jump to a position lands on the row that holds it
        view.setPos(view.getPagePos(4) + 2);
        assertEquals(5, view.getInfo_Page());
        view.setPage(view.getInfo_PageMax());
        assertFalse(view.movePage(1, false));
    }

    @Test
    public void detectsTheEncodingAndReopensInAnother() throws Exception {
        String text = "\u3053\u308c\u306f\u65e5\u672c\u8a9e\u306e\u6587\u7ae0\u3067\u3059\u3002"
                + "\u3072\u3089\u304c\u306a\u3092\u305f\u304f\u3055\u3093\u4f7f\u3044\u307e\u3059\u3002\n";
        String path = write("sjis.txt", text.getBytes(Charset.forName("Shift_JIS")));
        TEzViewText view = newView();
        assertTrue(view.openFile(path));
        assertEquals(TextEncoding.ttSJIS, view.getEncodeType());
        assertEquals(text, view.textBuffer.asString());

        assertTrue(view.reopen(TextEncoding.ttUTF8));
        assertEquals(TextEncoding.ttUTF8, view.getEncodeType());
        assertNotEquals(text, view.textBuffer.asString());
    }
}
