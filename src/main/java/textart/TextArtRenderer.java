package textart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Redraws a picture as text art: the picture is cut into columns character cells across (rows
 * follow from the picture's shape, cells being twice as tall as wide), and each cell is drawn as
 * a character whose ink matches the cell's brightness, dark ink on a light page.
 */
public final class TextArtRenderer {
    /** Characters from the least ink to the most. */
    private static final String RAMP = " .:-=+*#%@";

    public interface RenderCallback {
        /** A blank bitmap of the given size for the output. */
        Bitmap createBitmap(int width, int height);

        /** The source scaled to the given size. */
        Bitmap renderBitmap(Bitmap source, int width, int height);
    }

    private TextArtRenderer() {
    }

    public static Bitmap render(Context context, Bitmap source, int columns, RenderCallback callback) {
        int width = source.getWidth();
        int height = source.getHeight();
        float cellWidth = width / (float) columns;
        int rows = Math.max(1, Math.round(height / (cellWidth * 2F)));
        Bitmap cells = callback.renderBitmap(source, columns, rows);
        Bitmap output = callback.createBitmap(width, height);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.MONOSPACE);
        float cellHeight = height / (float) rows;
        paint.setTextSize(cellHeight);
        paint.setTextScaleX(Math.max(0.1F, cellWidth / Math.max(1F, paint.measureText("@"))));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int c = cells.getPixel(col, row);
                float luma = (0.299F * Color.red(c) + 0.587F * Color.green(c) + 0.114F * Color.blue(c)) / 255F;
                int index = Math.min(RAMP.length() - 1, (int) ((1F - luma) * RAMP.length()));
                char ch = RAMP.charAt(index);
                if (ch != ' ') {
                    canvas.drawText(String.valueOf(ch), col * cellWidth, row * cellHeight - metrics.ascent, paint);
                }
            }
        }
        return output;
    }
}
