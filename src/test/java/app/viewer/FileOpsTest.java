package app.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {

    private static class Recorder extends FileOps.LoadCallback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onLoaded(String path, boolean isFolder) {
            calls.add("loaded " + path + " " + isFolder);
        }

        @Override
        public void onError() {
            calls.add("error");
        }
    }

    private static List<String> open(Intent intent) {
        Activity activity = Robolectric.buildActivity(Activity.class, intent).create().get();
        Recorder recorder = new Recorder();
        FileOps.openIntentResolved(activity, new Handler(Looper.getMainLooper()), recorder);
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.calls;
    }

    @Test
    public void viewIntentHandsOverItsFile() throws Exception {
        File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "story.txt");
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write("text".getBytes("UTF-8"));
        }
        List<String> calls = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)));
        assertEquals(1, calls.size());
        assertEquals("loaded " + book.getAbsolutePath() + " false", calls.get(0));
    }

    @Test
    public void launchWithoutFileReportsAnError() {
        List<String> calls = open(new Intent(Intent.ACTION_MAIN));
        assertEquals(1, calls.size());
        assertEquals("error", calls.get(0));
    }
}
