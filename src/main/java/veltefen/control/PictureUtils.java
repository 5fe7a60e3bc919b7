package veltefen.control;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;

/**
 * Picture steps before an upload: shrink to a size, turn upright.
 */
public class PictureUtils {

	/**
	 * Scales the picture down, keeping its proportions, until it takes at most maxSize KB as a
	 * JPEG (quality 100); a picture within that comes back as it is.
	 */
	public static Bitmap imageZoom(Bitmap bitmap, double maxSize) {
		double size = JpegKb(bitmap);
		while (size > maxSize && (bitmap.getWidth() > 1 || bitmap.getHeight() > 1)) {
			double ratio = Math.sqrt(size / maxSize);
			int width = Math.max(1, (int) (bitmap.getWidth() / ratio));
			int height = Math.max(1, (int) (bitmap.getHeight() / ratio));
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			size = JpegKb(bitmap);
		}
		return bitmap;
	}

	private static double JpegKb(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.size() / 1024.0;
	}

	/**
	 * Turns the picture by an EXIF orientation: ORIENTATION_ROTATE_90, _180 or _270 (clockwise);
	 * any other leaves it as it is.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
				: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		if (degrees == 0) return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
