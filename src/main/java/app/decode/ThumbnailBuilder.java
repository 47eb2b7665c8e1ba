/*
 * Turns an image into a short text signature built from averaged gray levels. The calls run in
 * order: setSource or setBitmap, then processImage, then computeHash. setSource resolves the path
 * and loads a lightly blurred thumbnail. processImage sizes the sample area from the aspect ratio,
 * resizes, blurs, applies a brightness/contrast filter and copies out the pixels. computeHash
 * samples those pixels on a grid and fills hashB (vertical) or hashA (horizontal). reset clears
 * the bitmap, pixels and both hashes; a computed hash is kept until then.
 */
package app.decode;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Arrays;

import app.catalog.BookEntry;
import app.catalog.FileType;
import app.image.BrightContrastFilter;
import app.remote.ArgbColor;
import app.remote.ColorUtils;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

public class ThumbnailBuilder {
	public final boolean debug = false;
	final int baseSize = 64;
	final int stepSize = 8;
	final int radiusLimit = 4;
	final float threshold = 0.1f;
	final float minValue = 0;
	final float scaleFactor = 1.1f;
	/**
	 * The initial values give a 64×64 sample area, radius 8 and inset and halfRadius of 4;
	 * resetSize later sets inset to 8/4 = 2.
	 */
	int sampleWidth = baseSize;
	int sampleHeight = baseSize;
	int divisor = stepSize;
	int blurRadius = baseSize / stepSize;
	int inset = blurRadius / 2;
	int halfRadius = blurRadius / 2;
	/**
	 * Each averaged gray level is divided by this value before its low 8 bits are stored as a hash
	 * byte.
	 */
	float sigma = baseSize;
	final int passes = 3;
	Bitmap bitmap = null;
	private int[] pixels = null;
	private final Context context;
	private String sourcePath = "";
	/**
	 * "-" marks a hash that has not been computed, as isValidHash tests.
	 */
	private String hashA = "-";
	private String hashB = "-";

	public ThumbnailBuilder(Context context) {
		this.context = context;
		reset();
	}

	/**
	 * Averages the gray levels of two adjacent pixels at row y and of two more pixels inset rows
	 * below. An out-of-range upper read stops the loop; an out-of-range lower read is only left
	 * out. If no pixel can be read, the result is 0.
	 */
	private int averagePixel(int[] src, int width, ArgbColor pixel, int x, int y) {
		int color = 0;
		int count = 0;
		for (int i = 0; i < 2; ++i) {
			int n = y * width + x + i;
			try {
				color += ColorUtils.getGrayLevelOf(pixel, src[n]);
				++count;
				try {
					n = (y + inset) * width + x + i;
					color += ColorUtils.getGrayLevelOf(pixel, src[n]);
					++count;
				} catch (Exception e) {
					// the lower sample is skipped, the upper one still counts
				}
			} catch (Exception e) {
				break;
			}
		}
		return count > 0 ? color / count : 0;
	}

	private Bitmap applyBlur(Context context, Bitmap bitmap) {
		if (bitmap == null) return null;
		Bitmap result = BitmapBlur.blur(bitmap, blurRadius);
		return (result != null) ? result : bitmap;
	}

	/**
	 * Enlarges a side by 1.2 when it is at least 1.2 times the other. For a landscape image,
	 * sampleWidth becomes (int)(64·1.2) = 76 and blurRadius 76/8 = 9, with halfRadius 4.
	 * Near-square images keep 64×64 and radius 8.
	 */
	private void adjustSize(Context context, Bitmap bitmap) {
		if (bitmap == null) return;
		resetSize();
		if (bitmap.getWidth() >= bitmap.getHeight() * 1.2f) {
			sampleWidth *= 1.2f;
			blurRadius = sampleWidth / divisor;
		} else if (bitmap.getHeight() >= bitmap.getWidth() * 1.2f) {
			sampleHeight *= 1.2f;
			blurRadius = sampleHeight / divisor;
		}
		halfRadius = blurRadius / 2;
	}

	private ThumbnailBuilder computeVerticalHash() {
		if (bitmap == null) {
			reset();
			return this;
		}
		if (pixels == null) {
			reset();
			return this;
		}
		if (isValidHash(hashB)) return this;
		ArgbColor sum0 = new ArgbColor(-16777216); // ARGB
		ArgbColor sum1 = new ArgbColor(-16777216); // ARGB
		ArgbColor pixel = new ArgbColor();
		int sample = 0;
		int pos = 0;
		int step = blurRadius;
		// Bytes 0 to 3 stay zero. index is raised before each write, so the first row's byte lands
		// at position 4.
		int index = 3;
		byte[] buffer = new byte[sampleHeight + 5 * 2];
		Arrays.fill(buffer, (byte) 0);
		// Upper half, walking rows down from halfRadius. At 64×64 with radius 8, halfRadius 4 and
		// inset 2, the limit is 32+4-2 = 34, giving rows 4, 12, 20 and 28.
		for (int y = halfRadius; y < sampleHeight; y += step) {
			if (y >= sampleHeight / 2 + halfRadius - inset) {
				break;
			}
			++index;
			// left sums the gray averages and right counts them. Each row samples the left half
			// forward (x = 4, 12, 20, 28 in the example) and the right half backward (58, 50, 42,
			// 34).
			int left = 0;
			int right = 0;
			int x = halfRadius;
			while (x < sampleWidth && x < sampleWidth / 2 + halfRadius - inset) {
				++right;
				pos = averagePixel(pixels, sampleWidth, pixel, x, y);
				left += pos;
				x += step;
			}
			for (x = sampleWidth - halfRadius - inset; x >= 0 && x >= sampleWidth / 2; x -= step) {
				++right;
				pos = averagePixel(pixels, sampleWidth, pixel, x, y);
				left += pos;
			}
			// The row mean is divided by sigma and only its low 8 bits are kept.
			sample = (int) ((float) left / (float) right / sigma);
			sample = sample & 255;
			buffer[index] = (byte) sample;
			sampleCorner(pixels, sampleWidth, sum0, pixel, halfRadius + inset, y);
			sampleCorner(pixels, sampleWidth, sum0, pixel, sampleWidth - halfRadius - inset, y);
		}
		// Lower half, walking up from the bottom. In the example pos goes 58, 50, 42, 34 and stops
		// at 26, below the middle, so index ends at 3 + 4 + 4 = 11.
		pos = sampleHeight - halfRadius;
		// the first row is inset from the edge, later rows are one radius apart
		int decrement = inset;
		while ((pos -= decrement) >= 0) {
			if (pos >= sampleHeight / 2) {
				++index;
				int x = halfRadius;
				int left = 0;
				int right = 0;
				while (x < sampleWidth && x < sampleWidth / 2 + halfRadius - inset) {
					++right;
					sample = averagePixel(pixels, sampleWidth, pixel, x, pos);
					left += sample;
					x += step;
				}
				for (x = sampleWidth - halfRadius - inset; x >= 0 && x >= sampleWidth / 2; x -= step) {
					++right;
					sample = averagePixel(pixels, sampleWidth, pixel, x, pos);
					left += sample;
				}
				sample = (int) ((float) left / (float) right / sigma);
				sample = sample & 255;
				buffer[index] = (byte) sample;
				decrement = blurRadius;
			} else break;
		}
		hashB = ViewUtils.bytesToString(buffer, 0, index);
		return this;
	}

	/**
	 * Uses the same byte layout as the vertical hash, but one byte per column from its upper and
	 * lower samples. The corner sampler also adds full RGB at rows halfRadius+1 and
	 * sampleHeight-halfRadius-1 into sum0.
	 */
	private ThumbnailBuilder computeHorizontalHash() {
		if (bitmap == null) {
			reset();
			return this;
		}
		if (pixels == null) {
			reset();
			return this;
		}
		if (isValidHash(hashA)) return this;
		ArgbColor sum0 = new ArgbColor(-16777216); // ARGB
		ArgbColor pixel = new ArgbColor();
		int sample = 0;
		int pos = 0;
		int step = blurRadius;
		int cornerCount = 0;
		int index = 3;
		byte[] buffer = new byte[sampleWidth + 5 * 2];
		Arrays.fill(buffer, (byte) 0);
		for (int n = halfRadius; n < sampleWidth; n += step) {
			if (n >= sampleWidth / 2 + halfRadius - inset) {
				break;
			}
			++index;
			int m = 0;
			int count = 0;
			int y = halfRadius;
			while (y < sampleHeight && y < sampleHeight / 2 + halfRadius - inset) {
				pos = averagePixel(pixels, sampleWidth, pixel, n, y);
				m += pos;
				y += step;
				++count;
			}
			for (y = sampleHeight - halfRadius - inset; y >= 0 && y >= sampleHeight / 2; y -= step) {
				pos = averagePixel(pixels, sampleWidth, pixel, n, y);
				m += pos;
				++count;
			}
			sample = (int) ((float) m / (float) count / sigma);
			sample = sample & 255;
			buffer[index] = (byte) sample;
			cornerCount = cornerCount + sampleCorner(pixels, sampleWidth, sum0, pixel, n, halfRadius + 1) + sampleCorner(pixels, sampleWidth, sum0, pixel, n, sampleHeight - halfRadius - 1);
		}
		for (pos = sampleWidth - halfRadius - inset; pos >= 0 && pos >= sampleWidth / 2; pos -= step) {
			++index;
			int y = halfRadius;
			int m = 0;
			int count = 0;
			while (y < sampleHeight && y < sampleHeight / 2 + halfRadius - inset) {
				sample = averagePixel(pixels, sampleWidth, pixel, pos, y);
				m += sample;
				y += step;
				++count;
			}
			for (y = sampleHeight - halfRadius - inset; y >= 0 && y >= sampleHeight / 2; y -= step) {
				sample = averagePixel(pixels, sampleWidth, pixel, pos, y);
				m += sample;
				++count;
			}
			sample = (int) ((float) m / (float) count / sigma);
			sample = sample & 255;
			buffer[index] = (byte) sample;
			cornerCount = cornerCount + sampleCorner(pixels, sampleWidth, sum0, pixel, pos, halfRadius + 1) + sampleCorner(pixels, sampleWidth, sum0, pixel, pos, sampleHeight - halfRadius - 1);
		}
		// Turns the RGB totals into per-sample means scaled down by sigma.
		sum0.red = (int) ((float) sum0.red / (float) cornerCount / sigma);
		sum0.green = (int) ((float) sum0.green / (float) cornerCount / sigma);
		sum0.blue = (int) ((float) sum0.blue / (float) cornerCount / sigma);
		hashA = ViewUtils.bytesToString(buffer, 0, index);
		return this;
	}

	private void resetSize() {
		sampleWidth = baseSize;
		sampleHeight = baseSize;
		divisor = stepSize;
		blurRadius = baseSize / stepSize;
		// For base size 64, blurRadius is 8, so inset is 2 and halfRadius is 4; the floors keep
		// inset and blurRadius at least 1.
		inset = blurRadius / 4;
		if (inset <= 0) inset = 1;
		if (blurRadius <= 0) blurRadius = 1;
		halfRadius = blurRadius / 2;
	}

	/**
	 * Adds the full RGB of up to four pixels (two adjacent at row y and two at y+inset) into sum
	 * and returns how many were read. Out-of-range reads are handled as in averagePixel, and x at
	 * or beyond width returns 0.
	 */
	private int sampleCorner(int[] src, int width, ArgbColor sum, ArgbColor pixel, int x, int y) {
		int count = 0;
		if (x >= width) return 0;
		for (int i = 0; i < 2; ++i) {
			try {
				int n = y * width + x + i;
				pixel.setColor(src[n]);
				sum.red += pixel.red;
				sum.green += pixel.green;
				sum.blue += pixel.blue;
				++count;
				try {
					n = (y + inset) * width + x + i;
					pixel.setColor(src[n]);
					sum.red += pixel.red;
					sum.green += pixel.green;
					sum.blue += pixel.blue;
					++count;
				} catch (Exception e) {
					// the lower sample is skipped, the upper one still counts
				}
			} catch (Exception e) {
				break;
			}
		}
		return count;
	}

	private Bitmap applyBlurSmall(Context context, Bitmap bitmap) {
		if (bitmap == null) return null;
		// The radius is a thirty-second of the width; under width 32 that is 0, which BitmapBlur
		// replaces with 20.
		Bitmap result = BitmapBlur.blur(bitmap, bitmap.getWidth() / 32);
		return (result != null) ? result : bitmap;
	}

	private Bitmap applyMedianFilter(Context context, Bitmap bitmap) {
		if (bitmap == null) return null;
		// Resizes to the sample area so that loadPixels can read sampleWidth×sampleHeight pixels;
		// a null result keeps the input.
		Bitmap result = ThumbnailUtil.resizeBitmap(context, bitmap, sampleWidth, sampleHeight);
		return (result != null) ? result : bitmap;
	}

	private ThumbnailBuilder applyMedianStep() {
		bitmap = applyMedianFilter(getContext(), bitmap);
		return this;
	}

	private ThumbnailBuilder scaleBitmap() {
		adjustSize(getContext(), bitmap);
		return this;
	}

	private ThumbnailBuilder blurBitmap() {
		bitmap = applyBlur(getContext(), bitmap);
		return this;
	}

	private ThumbnailBuilder enhanceContrast() {
		// Passes threshold 0.1 and minValue 0 to the filter; a null result keeps the current
		// bitmap.
		Bitmap newBitmap = BrightContrastFilter.applyFilter(getContext(), bitmap, threshold, minValue);
		bitmap = (newBitmap == null) ? bitmap : newBitmap;
		return this;
	}

	/**
	 * Any exception, or no bitmap loaded, gives "-"; otherwise the result is the vertical hash.
	 */
	public static String hashImage(Context context, String path) {
		try {
			ThumbnailBuilder thumb = new ThumbnailBuilder(context);
			thumb.setSource(path).processImage().computeHash(true);
			return (thumb.hasResult() ? thumb.getHash() : "-");
		} catch (Exception e) {
			return "-";
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public ThumbnailBuilder setBitmap(Bitmap bitmap) {
		// Clears all earlier state, so a new bitmap needs processImage before computeHash can
		// produce a hash.
		reset();
		if (bitmap == null) return this;
		this.bitmap = bitmap;
		this.bitmap = applyBlurSmall(getContext(), this.bitmap);
		return this;
	}

	public Context getContext() {
		return context;
	}

	private void reset() {
		hashA = "-";
		hashB = "-";
		pixels = null;
		bitmap = null;
	}

	/**
	 * Pixels are copied once per reset; the bitmap must be at least sampleWidth×sampleHeight,
	 * which the resize step provides.
	 */
	private ThumbnailBuilder loadPixels() {
		int size;
		if (pixels == null) {
			Bitmap bitmap = this.bitmap;
			if (bitmap != null) {
				size = sampleWidth * sampleHeight;
				pixels = new int[size];
				bitmap.getPixels(pixels, 0, sampleWidth, 0, 0, sampleWidth, sampleHeight);
			}
		}
		return this;
	}

	public ThumbnailBuilder processImage() {
		// adjustSize must set the sample area before the resize, and loadPixels must run last so
		// it reads the filtered bitmap.
		return scaleBitmap().applyMedianStep().blurBitmap().enhanceContrast().loadPixels();
	}

	public ThumbnailBuilder setSource(String path) {
		reset();
		sourcePath = path;
		BookEntry entry = BookEntry.parse(path);
		// If the path does not parse, or its resolved first segment is not an HTML file name, the
		// builder is left without a bitmap.
		if (entry == null) return this;
		path = entry.getFirstSegment();
		path = StoragePaths.resolveAbsolute(getContext(), path);
		if (!FileType.isHtmlName(path)) return this;
		sourcePath = path;
		Bitmap bitmap = ThumbHelper.loadThumbnail(getContext(), path);
		return (bitmap == null) ? this : setBitmap(bitmap);
	}

	public ThumbnailBuilder computeHash(boolean vertical) {
		// Without a bitmap and loaded pixels, the builder is reset and no hash is produced.
		if (bitmap == null) {
			reset();
			return this;
		}
		if (pixels == null) {
			reset();
			return this;
		}
		return (vertical) ? computeVerticalHash() : computeHorizontalHash();
	}

	public String getHash() {
		// Only the vertical hash is returned; the horizontal result stays in hashA.
		return hashB;
	}

	public boolean isValidHash(String hash) {
		return (hash != null && !hash.isEmpty() && !hash.equals("-"));
	}

	public boolean hasResult() {
		// This checks only for a bitmap, not whether a hash was computed.
		return (getBitmap() != null);
	}
}
