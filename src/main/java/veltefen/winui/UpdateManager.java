package veltefen.winui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import veltefen.common.Func;

/**
 * The app's own update: the back end's GetNewVer gives the company's newest version code; when
 * it is above this build's, the package (POSTURLServer + "/" + package name + ".apk") is
 * downloaded and installed.
 */
public class UpdateManager {

	private final Context mContext;

	public UpdateManager(Context context) {
		mContext = context;
	}

	public boolean isUpdate() throws Exception {
		int svr = Func.ConvertInt(FormBase.DB.PostHttp("GetNewVer", FormBase.User.Company).scale);
		return svr > Func.GetVersion();
	}

	/**
	 * From the menu: offers a newer version, or tells that this one is the newest.
	 */
	public void checkUpdate() throws Exception {
		if (!isUpdate()) {
			Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_update_title)
				.setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				})
				.setNegativeButton(R.string.soft_update_later, null)
				.show();
	}

	public void showDownloadDialog() {
		String apk = mContext.getPackageName() + ".apk";
		new DownManager(mContext).DownAndOpenUrl(apk, Func.HttpUrl(apk));
	}
}
