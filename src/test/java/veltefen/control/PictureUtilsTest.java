/*
 * Checks PictureUtils on Robolectric bitmaps: imageZoom shrinks a picture until its JPEG fits a
 * size limit and keeps the aspect ratio, and rotateBitmap turns a picture by an EXIF orientation.
 */
package veltefen.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PictureUtilsTest {

	/**
	 * Encodes the bitmap as JPEG at quality 100 and returns whole kilobytes (integer division by
	 * 1024), the unit these tests compare imageZoom's limit with.
	 */
	private static int JpegKb(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.size() / 1024;
	}

	@Test
	public void zoomShrinksToTheTargetSizeAndKeepsSmallPictures() {
		// noise compresses badly: a big JPEG
		Bitmap big = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		// The fixed seed gives the same noise, and so the same JPEG size, on every run.
		Random random = new Random(1);
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 600; x++)
				big.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
		assertTrue(JpegKb(big) > 100);

		Bitmap zoomed = PictureUtils.imageZoom(big, 100);
		assertTrue(JpegKb(zoomed) <= 100);
		assertTrue(zoomed.getWidth() < 600);
		// 600 / 400 = 1.5 must survive within 0.02, so both sides are scaled alike.
		assertEquals(600.0 / 400, (double) zoomed.getWidth() / zoomed.getHeight(), 0.02);

		Bitmap small = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		// A picture already under the limit comes back as the same object, not as a new bitmap.
		assertSame(small, PictureUtils.imageZoom(small, 100));
	}

	@Test
	public void rotateTurnsByTheExifOrientation() {
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		Bitmap r = PictureUtils.rotateBitmap(b, ExifInterface.ORIENTATION_ROTATE_90);
		// ORIENTATION_ROTATE_90 turns 40×20 into 20×40. ORIENTATION_NORMAL returns the input
		// bitmap itself.
		assertEquals(20, r.getWidth());
		assertEquals(40, r.getHeight());
		assertSame(b, PictureUtils.rotateBitmap(b, ExifInterface.ORIENTATION_NORMAL));
	}
}
