package com.ralneria.android.learnenglish.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images scaled to a given height, keeping their aspect ratio.
 */
public class BitmapUtil {

	/** The bytes of an image stream, read whole and closed. */
	public static class BitmapStream {
		final byte[] data;

		public BitmapStream(InputStream in) throws IOException {
			data = IoUtils.readAll(in);
		}
	}

	public static Bitmap createFromResource(Resources res, int drawableId, int dimenId) {
		return scale(BitmapFactory.decodeResource(res, drawableId), res.getDimension(dimenId));
	}

	/** Null when the bytes are no image. */
	public static Bitmap createFromStream(BitmapStream stream, float height) {
		return scale(BitmapFactory.decodeByteArray(stream.data, 0, stream.data.length), height);
	}

	private static Bitmap scale(Bitmap bitmap, float height) {
		if (bitmap == null || bitmap.getHeight() == 0 || height <= 0)
			return bitmap;
		int width = Math.max(1, Math.round(bitmap.getWidth() * height / bitmap.getHeight()));
		return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, Math.round(height)), true);
	}
}
