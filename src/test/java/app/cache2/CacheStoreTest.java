package app.cache2;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.KeyValueStore;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    @Test
    public void firstQueryOpensTheStore() {
        Context context = RuntimeEnvironment.getApplication();
        CacheStore store = new CacheStore();
        store.setFileName("lazy.db");
        store.setDirectory(context.getFilesDir().getAbsolutePath());
        store.addPendingSql("CREATE TABLE t (k VARCHAR(10), v VARCHAR(10));");
        store.addPendingSql("INSERT INTO t VALUES ('a', '1');");

        List rows = store.queryRows(context, "SELECT k, v FROM t");
        assertEquals(1, rows.size());
        assertEquals("1", ((KeyValueStore) rows.get(0)).getString("v"));
        assertEquals("1", store.queryString(context, "SELECT v FROM t WHERE k = ?", "a"));
        store.close();
    }
}
