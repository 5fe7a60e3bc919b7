/*
 * Android screen for changing a password. It serves a system user row, a DEFVIP or DEFCARD row
 * read through defpswdview, or the logged-in user when the Query argument is 0. OnLoad fills the
 * fields and keeps the stored encrypted password in _sourcePswd. OnSave checks the new password
 * against its confirmation and the old password against _sourcePswd. It then writes the encrypted
 * new value in a background UserWait task and closes the screen after a success message.
 */
package veltefen.winui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;

public class ChangePswd extends FormBase implements View.OnClickListener {
	TextView lbUser;
	EditText txUser, txPass, txChange, txConfirm;
	String _sourcePswd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		setContentView(R.layout.changepswd);
		try {
			OnLoad();
		} catch (Exception ex) {
			ShowWarning(ex);
		}

	}

	public void OnLoad() throws Exception {
		Query = this.GetArgInt("Query");
		Query2 = this.GetArg("Query2");

		lbUser = (TextView) findViewById(R.id.lbUser);
		txUser = (EditText) findViewById(R.id.txUser);
		txPass = (EditText) findViewById(R.id.txPass);
		txChange = (EditText) findViewById(R.id.txChange);
		txConfirm = (EditText) findViewById(R.id.txConfirm);
		if (Query != 0) {
			// This is a substring test on the literal list, so it passes whenever Query2 is
			// contained in that text.
			if (!Func.IsNull(Query2) && "DEFVIP,DEFCARD".contains(Query2)) {
				DataRow dr = DB.ExecuteDataRowStr(
						"select * from defpswdview where id=:p1 and tname=:p2",
						Query, Query2);
				lbUser.setText(dr.get("DispName"));
				txUser.setText(dr.get("Name"));
				_sourcePswd = Func.ConvertStr(dr.get("Pswd"));
				// System variable 1015 lists the tables whose old password must be typed in
				if (FM.GetSysVar(1015).contains(Query2)) {
					txPass.requestFocus();
				}else{
					// The old password is not required for this table, so it is shown decrypted
					// and locked, and the user types only the new one.
					txPass.setText(Func.Decrypt(_sourcePswd));
					txPass.setEnabled(false);
					txChange.requestFocus();
				}

			} else {
				DataRow dr = DB.ExecuteDataRowStr(
						"select * from sysuser where id=:p1", Query);
				if (dr != null) {
					this.SetText(txUser, dr.get("UserCode") + " - "
							+ dr.get("UserName"));
					_sourcePswd = dr.get("LoginPswd");
					this.SetText(txPass, Func.Decrypt(_sourcePswd));
					this.SetEnabled(txPass, false);
					this.SetFocus(txChange);
				}
			}
		} else {
			// Query 0 means the current session user, so their ID becomes the target of the
			// update.
			Query = User.ID;
			this.SetText(txUser, User.FullName());
			_sourcePswd = User.LoginPswd;
			this.SetFocus(txPass);
		}

		SetTitle("修改密码", R.drawable.changepswd);
	}

	boolean OnSave() {
		String pass = GetText(txPass);
		String change = GetText(txChange);
		String confirm = GetText(txConfirm);
		if (!change.equals(confirm)) {
			return ShowWarning("登录密码和确认密码不一致，请输入两遍相同密码。");
		}
		final String changePswd = Func.Encrypt(change);
		// The typed old password passes if it matches the stored value directly or after
		// encryption.
		if (!pass.equals(_sourcePswd)
				&& !Func.Encrypt(pass).equals(_sourcePswd)) {
			return ShowWarning("密码验证错误，请重试。");
		}
		new UserWait(this, new UserWaitRunAync() {
			@Override
			public boolean execute() throws Exception {
				// VIP and card rows each have their own password column; any other Query2 updates
				// SysUser.
				if (Query2.equals("DEFVIP") || Query2.equals("DEFCARD")) {
					if (Query2.equals("DEFVIP")) {
						DB.ExecuteNonQueryStr(
								"UPDATE defvip SET vipPswd=:1 WHERE id=:2",
								changePswd, Query);
					}
					else{
						DB.ExecuteNonQueryStr(
								"UPDATE defcard SET cardPswd=:1 WHERE id=:2",
								changePswd, Query);
					}
				
				} else {
					DB.ExecuteNonQueryStr(
							"UPDATE SysUser SET LoginPswd=:1 WHERE ID=:2",
							changePswd, Query);
					// Keeps the session's cached password in step, so a second change in the same
					// session checks against the new value.
					if (Query == User.ID) {
						User.LoginPswd = changePswd;
					}
					_sourcePswd = changePswd;
				}

				return true;
			}

			@Override
			public void success() throws Exception {
				ShowMessage(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The screen closes only after the user dismisses the success message.
						Close();
					}
				}, "密码修改成功。");
			}

			@Override
			public void failure() throws Exception {

			}
		});

		// Returns true once the task has been started, before the update has finished.
		return true;
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btOK:
			OnSave();
			break;
		case R.id.btCancel:
			Close();
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		DoScanMenuAdd(menu);
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return DoScanMenuClick(item);
	}
}
