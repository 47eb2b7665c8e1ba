/*
 * Blurs a bitmap's RGB channels with a separable, triangle-weighted moving average and keeps each
 * pixel's alpha. blur copies the bitmap's pixels and passes them to blurPixels. blurPixels first
 * blurs each row into separate channel arrays, then blurs each column of those arrays back into
 * the pixel array. Both passes slide a window of 2·radius+1 samples using a circular stack and
 * running in and out sums, so the cost per pixel does not grow with the radius.
 */
package app.decode;

import android.graphics.Bitmap;

public abstract class BitmapBlur {
	/**
	 * Create a blurred bitmap.
	 */
	public static Bitmap blur(Bitmap bitmap, int radius) {
		if (bitmap == null) return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return blurPixels(bitmap, pixels, radius);
	}

	/**
	 * pixels must hold at least width·height ARGB values, stored row by row, for source's size,
	 * and this array is overwritten with the result; the blurred colors go into a mutable copy of
	 * source.
	 */
	public static Bitmap blurPixels(Bitmap source, int[] pixels, int radius) {
		if (source == null) return null;
		Bitmap output = source.copy(source.getConfig(), true);
		// A radius below 1 becomes 20 rather than skipping the blur.
		if (radius < 1) {
			radius = 20;
		}
		int width = output.getWidth();
		int height = output.getHeight();
		int widthMinus = width - 1;
		int heightMinus = height - 1;
		int pixelCount = width * height;
		int mDouble = radius + radius;
		int mDivisor = mDouble + 1;
		int[] red = new int[pixelCount];
		int[] green = new int[pixelCount];
		int[] blue = new int[pixelCount];
		// During the row pass this caches each column's clamped right-edge index; during the
		// column pass it caches each row's clamped lower offset, so it is sized for the larger
		// dimension.
		int[] mWidthMin = new int[Math.max(width, height)];
		// mHalf is radius+1, and its square equals the sum of all triangular weights: for radius 2
		// the weights 1,2,3,2,1 sum to 9 = 3².
		int mHalf = (mDouble + 2) >> 1;
		int mArea = mHalf * mHalf;
		int mArea2 = mArea * 256;
		// Lookup table that divides a weighted sum by mArea; the largest possible sum, 255·mArea,
		// stays below its mArea·256 entries.
		int[] mPixelScaler = new int[mArea2];
		for (int i = 0; i < mArea2; ++i) mPixelScaler[i] = i / mArea;
		int[][] mPixelStack = new int[mDivisor][3];
		int mRadius = radius + 1;
		int pixelIndex = 0;
		int y = 0;
		int temp;
		while (y < height) {
			int flatRed = 0;
			int flatGreen = 0;
			int flatBlue = 0;
			int mInRed = 0;
			int mInGreen = 0;
			int mInBlue = 0;
			int mOutRed = 0;
			int mOutGreen = 0;
			int mOutBlue = 0;
			// Fills the window for the row's first pixel: positions left of the row start repeat
			// pixel 0 and positions past the end repeat the last pixel.
			int mx = -radius;
			while (mx <= radius) {
				int color = pixels[pixelIndex + Math.min(widthMinus, Math.max(mx, 0))];
				int[] mPixelString1 = mPixelStack[mx + radius];
				mPixelString1[0] = (color & 0x00FF0000) >> 16;
				mPixelString1[1] = (color & 0x0000FF00) >> 8;
				mPixelString1[2] = (color & 0x000000FF);
				int mWeight = mRadius - Math.abs(mx);
				flatRed += mPixelString1[0] * mWeight;
				flatGreen += mPixelString1[1] * mWeight;
				flatBlue += mPixelString1[2] * mWeight;
				// Samples right of centre go into the in sums, and the centre plus the left side
				// into the out sums; each step subtracts out and adds in, shifting the weighted
				// sum by one pixel.
				if (mx > 0) {
					mInRed += mPixelString1[0];
					mInGreen += mPixelString1[1];
					mInBlue += mPixelString1[2];
				} else {
					mOutRed += mPixelString1[0];
					mOutGreen += mPixelString1[1];
					mOutBlue += mPixelString1[2];
				}
				mx++;
			}
			temp = radius;
			for (int x = 0; x < width; ++x) {
				red[pixelIndex] = mPixelScaler[flatRed];
				green[pixelIndex] = mPixelScaler[flatGreen];
				blue[pixelIndex] = mPixelScaler[flatBlue];
				flatRed -= mOutRed;
				flatGreen -= mOutGreen;
				flatBlue -= mOutBlue;
				// temp marks the current centre, so this slot holds the oldest (leftmost) sample;
				// it leaves the out sums and its slot is reused for the incoming pixel.
				int[] mPixelString1 = mPixelStack[((temp - radius) + mDivisor) % mDivisor];
				mOutRed -= mPixelString1[0];
				mOutGreen -= mPixelString1[1];
				mOutBlue -= mPixelString1[2];
				if (y == 0) {
					mWidthMin[x] = Math.min(x + radius + 1, widthMinus);
				}
				int color = pixels[y * width + mWidthMin[x]];
				mPixelString1[0] = (color & 0x00FF0000) >> 16;
				mPixelString1[1] = (color & 0x0000FF00) >> 8;
				mPixelString1[2] = (color & 0x000000FF);
				mInRed += mPixelString1[0];
				mInGreen += mPixelString1[1];
				mInBlue += mPixelString1[2];
				flatRed += mInRed;
				flatGreen += mInGreen;
				flatBlue += mInBlue;
				// The sample that becomes the new centre moves from the in sums to the out sums.
				temp = ++temp % mDivisor;
				mPixelString1 = mPixelStack[temp % mDivisor];
				mOutRed += mPixelString1[0];
				mOutGreen += mPixelString1[1];
				mOutBlue += mPixelString1[2];
				mInRed -= mPixelString1[0];
				mInGreen -= mPixelString1[1];
				mInBlue -= mPixelString1[2];
				++pixelIndex;
			}
			y++;
		}
		for (int x = 0; x < width; ++x) {
			int mInRed = 0;
			int mInGreen = 0;
			int mInBlue = 0;
			int mOutRed = 0;
			int mOutGreen = 0;
			int mOutBlue = 0;
			int mx = -radius;
			// Starts radius rows above the top; Math.max clamps those reads to row 0, and the
			// check below stops at the last row.
			pixelIndex = mx * width;
			int flatRed = 0;
			int flatGreen = 0;
			int flatBlue = 0;
			for (; mx <= radius; mx++) {
				int mPosition = Math.max(0, pixelIndex) + x;
				int[] mPixelString2 = mPixelStack[mx + radius];
				mPixelString2[0] = red[mPosition];
				mPixelString2[1] = green[mPosition];
				mPixelString2[2] = blue[mPosition];
				int mWeight = mRadius - Math.abs(mx);
				flatRed += red[mPosition] * mWeight;
				flatGreen += green[mPosition] * mWeight;
				flatBlue += blue[mPosition] * mWeight;
				if (mx > 0) {
					mInRed += mPixelString2[0];
					mInGreen += mPixelString2[1];
					mInBlue += mPixelString2[2];
				} else {
					mOutRed += mPixelString2[0];
					mOutGreen += mPixelString2[1];
					mOutBlue += mPixelString2[2];
				}
				if (mx < heightMinus) {
					pixelIndex += width;
				}
			}
			int temp1 = radius;
			pixelIndex = x;
			for (y = 0; y < height; ++y) {
				// Keeps the original alpha byte and replaces RGB with the normalised column sums.
				pixels[pixelIndex] = (pixels[pixelIndex] & 0xFF000000) | (mPixelScaler[flatRed] << 16)
						| (mPixelScaler[flatGreen] << 8) | mPixelScaler[flatBlue];
				flatRed -= mOutRed;
				flatGreen -= mOutGreen;
				flatBlue -= mOutBlue;
				int[] mPixelString2 = mPixelStack[(temp1 - radius + mDivisor) % mDivisor];
				mOutRed -= mPixelString2[0];
				mOutGreen -= mPixelString2[1];
				mOutBlue -= mPixelString2[2];
				if (x == 0) {
					// Row offset (y+radius+1, clamped to the last row) times width, computed in
					// column 0 and reused by every later column.
					mWidthMin[y] = Math.min(y + mRadius, heightMinus) * width;
				}
				int color = x + mWidthMin[y];
				mPixelString2[0] = red[color];
				mPixelString2[1] = green[color];
				mPixelString2[2] = blue[color];
				mInRed += mPixelString2[0];
				mInGreen += mPixelString2[1];
				mInBlue += mPixelString2[2];
				flatRed += mInRed;
				flatGreen += mInGreen;
				flatBlue += mInBlue;
				temp1 = ++temp1 % mDivisor;
				mPixelString2 = mPixelStack[temp1];
				mOutRed += mPixelString2[0];
				mOutGreen += mPixelString2[1];
				mOutBlue += mPixelString2[2];
				mInRed -= mPixelString2[0];
				mInGreen -= mPixelString2[1];
				mInBlue -= mPixelString2[2];
				pixelIndex += width;
			}
		}
		output.setPixels(pixels, 0, width, 0, 0, width, height);
		return output;
	}
}
