package veltefen.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;

import veltefen.common.Func;

/**
 * Screenshot sharing: what the activity's window shows is drawn to a PNG in the cache folder and
 * offered, through the app's FileProvider (authority: package name + ".fileprovider"), to the
 * apps that take a shared picture. screenShot does the same as shotShare.
 */
public class ShotShareUtil {

	public static void screenShot(Activity activity) {
		shotShare(activity);
	}

	public static void shotShare(Activity activity) {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(activity.getCacheDir(), "screenshot.png");
		Func.SaveBitmap(bitmap, file.getPath());
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, activity.getTitle()));
	}
}
