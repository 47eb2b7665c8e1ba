package tmpimg;

import static org.robolectric.Shadows.shadowOf;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import com.alvario.easyview.R;
import com.alvario.easyview.actViewImage;
import com.alvario.easyview.ezview.TEzViewImage;
import java.io.*;
import java.nio.file.Files;
import java.util.zip.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpImgDebugTest {
    static byte[] png(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
    static void dump(String tag, TEzViewImage v) {
        System.out.println("DBG " + tag + " file=" + v.getFileName() + " page=" + v.getPage() + " max=" + v.getPageMax()
            + " d=" + (v.getDrawable() == null ? null : v.getDrawable().getIntrinsicWidth() + "x" + v.getDrawable().getIntrinsicHeight() + " " + v.getDrawable().getClass() + (v.getDrawable() instanceof android.graphics.drawable.BitmapDrawable ? " bmp=" + ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap().getWidth() + " dens=" + ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap().getDensity() : "")));
    }
    @Test
    public void folder() throws Exception {
        File dir = Files.createTempDirectory("pics").toFile();
        Files.write(new File(dir, "a.png").toPath(), png(120, 80));
        Files.write(new File(dir, "b.png").toPath(), png(60, 90));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "a.png")));
        actViewImage viewer = Robolectric.buildActivity(actViewImage.class, intent).setup().get();
        TEzViewImage v = viewer.findViewById(R.id.image_view);
        dump("setup", v);
        for (int i = 0; i < 1; i++) { shadowOf(Looper.getMainLooper()).runOneTask(); dump("task" + i, v); }
        shadowOf(Looper.getMainLooper()).idle();
        dump("idle", v);
    }
    @Test
    public void comic() throws Exception {
        File dir = Files.createTempDirectory("comics").toFile();
        File cbz = new File(dir, "one.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz))) {
            int[] w = {100, 140};
            for (int i = 0; i < 2; i++) { zip.putNextEntry(new ZipEntry(String.format("%03d.png", i + 1))); zip.write(png(w[i], 100)); zip.closeEntry(); }
        }
        actViewImage viewer = Robolectric.buildActivity(actViewImage.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(cbz))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TEzViewImage v = viewer.findViewById(R.id.image_view);
        dump("open", v);
        v.navigatePage(true);
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); if (i % 5 == 0) dump("wait" + i, v); }
        shadowOf(Looper.getMainLooper()).idle();
        dump("idle", v);
    }
}
