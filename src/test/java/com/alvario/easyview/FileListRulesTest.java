package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import app.catalog.BookEntry;

import com.alvario.easyview.recyclerview.FileListManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sort and name filter the file lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class FileListRulesTest {

    private static List<String> names(List list) {
        List<String> out = new ArrayList<>();
        for (Object o : list) out.add(((BookEntry) o).getFirstSegment());
        return out;
    }

    @Test
    public void filesSortByNameEitherWayAndFilterByPath() {
        Context ctx = RuntimeEnvironment.getApplication();
        FileListManager list = new FileListManager(0, null, new RecyclerView(ctx), Collections.emptyList(), null);
        List files = new ArrayList();
        files.add(BookEntry.parse("/d/b.txt"));
        files.add(BookEntry.parse("/d/a.txt"));
        files.add(BookEntry.parse("/d/c.txt"));

        list.sortFiles(files, false);
        assertEquals(List.of("/d/a.txt", "/d/b.txt", "/d/c.txt"), names(files));
        list.sortFiles(files, true);
        assertEquals(List.of("/d/c.txt", "/d/b.txt", "/d/a.txt"), names(files));

        List only = list.filterByName(files, "/d/B.TXT");
        assertEquals(List.of("/d/b.txt"), names(only));
        assertTrue(list.filterByName(files, "/d/none.txt").isEmpty());
    }
}
