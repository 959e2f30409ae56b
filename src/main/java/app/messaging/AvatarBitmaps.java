/*
 * Turns any bitmap into a circular avatar of a given square size. circularBitmap has cropAndScale
 * center-crop and resize the source to targetSize by targetSize. It then paints that square
 * through a clamped BitmapShader as a circle on a new ARGB_8888 bitmap, leaving the corners
 * transparent. Finally it recycles any intermediate bitmap it made, leaving the caller's source
 * untouched.
 */
package app.messaging;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.Objects;

public final class AvatarBitmaps {
	public static final AvatarBitmaps INSTANCE = new AvatarBitmaps();

	private AvatarBitmaps() {
	}

	// targetSize defaults to 256.
	public static Bitmap circularBitmap(Bitmap source) {
		return circularBitmap(source, 256);
	}

	public static Bitmap circularBitmap(Bitmap source, int targetSize) {
		Bitmap squared = cropAndScale(source, targetSize);
		Bitmap output = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// Anti-aliasing smooths the circle's edge.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Shader.TileMode tileMode = Shader.TileMode.CLAMP;
		paint.setShader(new BitmapShader(squared, tileMode, tileMode));
		// For targetSize 256 the radius is 128 and the center is (128, 128), so the circle touches
		// all four edges.
		float radius = targetSize / 2.0f;
		canvas.drawCircle(radius, radius, radius, paint);
		// Only a bitmap that cropAndScale created is recycled here, because the source still
		// belongs to the caller.
		if (!Objects.equals(squared, source) && !squared.isRecycled()) {
			squared.recycle();
		}
		return output;
	}

	static Bitmap cropAndScale(Bitmap source) {
		return cropAndScale(source, 256);
	}

	// Center-crops the source to a square and scales it to targetSize x targetSize.
	private static Bitmap cropAndScale(Bitmap source, int targetSize) {
		Bitmap cropped;
		Bitmap scaled;
		int width = source.getWidth();
		int height = source.getHeight();
		if (width <= 0 || height <= 0) {
			return source;
		}
		int min = Math.min(width, height);
		// For a 300x200 source, min is 200, left is 50 and top is 0, so the central 200x200 square
		// is kept.
		int left = (width - min) / 2;
		int top = (height - min) / 2;
		if (left == 0 && top == 0 && min == width && min == height) {
			cropped = source;
		} else {
			cropped = Bitmap.createBitmap(source, left, top, min, min);
		}
		if (cropped.getWidth() == targetSize && cropped.getHeight() == targetSize) {
			scaled = cropped;
		} else {
			scaled = Bitmap.createScaledBitmap(cropped, targetSize, targetSize, true);
		}
		if (!Objects.equals(cropped, source) && !Objects.equals(cropped, scaled) && !cropped.isRecycled()) {
			cropped.recycle();
		}
		return scaled;
	}
}
