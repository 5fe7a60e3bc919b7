/*
 * Runs the login screen: OnLoad sizes the layout to the screen, picks pad or phone resources and
 * restores the saved server, company ID, user and password from the "veltefen.winui" preferences.
 * When no login-text value is stored there yet, it may also preset the server from the app name
 * and fetch a background. Pressing login runs DoLogin, which validates and saves the fields and
 * then calls the "CheckLogin" server command through UserWait. On success it checks the server URL
 * and clock drift, then DownLoginBG caches branding and sounds, and Upgrade either opens FormMain
 * or offers an update. Scan results fill the server and company ID, and onResume sends
 * push-notification clicks to a message editor.
 */
package veltefen.winui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.TSQL_POLAR;
import veltefen.common.User;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.common.util.DateTime;

import java.io.File;
import java.util.HashMap;

/**
 * LoginBG and LoginTXT are set in OnLoad to pad- or phone-specific setting keys and reused later
 * by DownLoginBG, so OnLoad must run before any login.
 */
public class CheckLogin extends FormBase implements View.OnClickListener {
	EditText txUrl;
	EditText txCid;
	EditText txUser;
	EditText txPass;
	Button btLogin;
	CheckBox ckSavepwd;
	CheckBox ckBtm;
	Switch switch1;
	TextView lbUrl;
	TextView lbCid;
	TextView lbUser;
	TextView lbPass;

	public static String SYSWeb = "www.vendor.example";
	
	String LoginBG;
	String LoginTXT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// OnLoad runs first, so any exception it throws, including a failed server call on
			// first run, skips the permission request and is shown as a warning.
			OnLoad();
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	void OnLoad() throws Exception {
		// requestWindowFeature must come before the setContentView calls below, or Android rejects
		// it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		// Permitting everything lets the synchronous server calls and downloads later in OnLoad
		// run on the UI thread without StrictMode network violations.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// Shared helpers use Func.UI as their context, for example the long-press dialog below.
		Func.UI = this;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Const.SCWIDTH = dm.widthPixels;
		Const.SCHEIGTH = dm.heightPixels;
		// WIDTH is a quarter of the screen width minus 2 pixels, so a 1080-pixel screen gives 268.
		Const.WIDTH = (Const.SCWIDTH / 4) - 2;
		Const.HEIGTH = Func.dip2px(47);	
		if (Func.IsPad) {
			setContentView(R.layout.checklogin_hd);			
			LoginBG = "LoginBGPad";
			LoginTXT = "LoginTXTPad";
			
			ImageView pbLogo = (ImageView) findViewById(R.id.pbLogo);
			// The pad logo keeps a 2:1 ratio: a 2048-pixel-wide screen gives about 554 by 277
			// pixels.
			LinearLayout.LayoutParams pTop = new LinearLayout.LayoutParams(Func.ConvertInt(Const.SCWIDTH / 3.7),
					Func.ConvertInt(Const.SCWIDTH / 7.4));
			pTop.topMargin = 20;
			pbLogo.setLayoutParams(pTop);
		} else {
			setContentView(R.layout.checklogin_mi);			
			LoginBG = "LoginBGTel";
			LoginTXT = "LoginTXTTel";
			View plTop = findViewById(R.id.plTop);
			// On phones the top panel takes a third of the screen height, and the logo is half by
			// a quarter of the width with an eighth as top margin: 1080 gives 540 by 270 with a
			// 135 margin.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Const.SCHEIGTH / 3);
			plTop.setLayoutParams(p);
			
			ImageView pbLogo = (ImageView) findViewById(R.id.pbLogo);
			LinearLayout.LayoutParams pTop = new LinearLayout.LayoutParams(Const.SCWIDTH / 2, Const.SCWIDTH / 4);
			pTop.topMargin = Const.SCWIDTH / 8;
			pbLogo.setLayoutParams(pTop);
		} 				
		String cr = GetAppSet("CopyRight");
		ImageView pbLogo = (ImageView) findViewById(R.id.pbLogo);
		if(Func.IsNull(cr)) cr = "2" ;
		if(cr.equals("2")) 
			pbLogo.setImageResource(R.drawable.logo);
		else {
			pbLogo.setImageResource(R.drawable.logo365);	
			SYSWeb = "www.vendor.example" ;
		}	
		
		TextView lbBtm = (TextView) findViewById(R.id.lbBtm);
		if(Func.IsDebug(this)){
			//公司开发版才显示
			lbBtm.setText("(C)2012-" + DateTime.Today().Year() + "年 示例企业 版权所有"+"\r\n网址："+SYSWeb +"\r\n全国咨询服务热线：400-555-0100");
			lbBtm.setOnClickListener(this);	
		}		
		else{
			// ckBtm stays null in debug builds or when the layout lacks it, which DoLogin checks
			// before reading it.
			ckBtm = (CheckBox) findViewById(R.id.ckBtm);
			if (ckBtm != null){
				Func.SetVis(ckBtm);
				// Consent defaults to checked when PRIVACY was never saved.
				ckBtm.setChecked(GetAppSetFlg("PRIVACY", true));				
			}		
			
			lbBtm.setText(" 已阅读并同意 《" + Const.AppName + "隐私保护协议》");
			lbBtm.setTextSize(14);
			lbBtm.setAutoLinkMask(Linkify.ALL);
			lbBtm.setGravity(android.view.Gravity.CENTER_VERTICAL);
			lbBtm.setOnClickListener(this);
		}
		
		
		// When the cached login-text flag is true, the logo and footer are hidden.
		if(Func.ConvertFlg(GetAppSet(LoginTXT)))
		{
			pbLogo.setVisibility(View.INVISIBLE);
			lbBtm.setVisibility(View.INVISIBLE);
		}
		
		View loginRoot = findViewById(R.id.loginRoot);
		String loginBG = GetAppSet(LoginBG);
		// The cached background name refers to a file in Func.Temp() and is used only while that
		// file exists; otherwise the built-in pad or phone drawable is set.
		if(!Func.IsNull(loginBG) && Func.ExistsFile(Func.Temp()+loginBG))
			Func.SetBackImage(loginRoot, new BitmapDrawable(getResources(), BitmapFactory.decodeFile(Func.Temp()+loginBG)));
		else
		if(Func.IsPad){			
			loginRoot.setBackgroundResource(R.drawable.loginpage_hd);
		}			
		else
			loginRoot.setBackgroundResource(R.drawable.loginpage);
		
		btLogin = (Button) findViewById(R.id.btLogin);
		btLogin.setOnClickListener(this);

		 
		txUrl = (EditText) findViewById(R.id.txUrl);
		txCid = (EditText) findViewById(R.id.txCid);
		txUser = (EditText) findViewById(R.id.txUser);
		txPass = (EditText) findViewById(R.id.txPass);
		lbUrl = (TextView) findViewById(R.id.lbUrl);
		lbCid = (TextView) findViewById(R.id.lbCid);
		lbUser = (TextView) findViewById(R.id.lbUser);
		lbPass = (TextView) findViewById(R.id.lbPass);
		ckSavepwd = (CheckBox) findViewById(R.id.ckSavepwd);
		switch1 = (Switch) findViewById(R.id.switch1);
		// The switch toggles between the server/company fields and the user/password fields.
		switch1.setOnCheckedChangeListener(OnCheckedChange);

		View v = findViewById(R.id.lbVer);
		// A long press shows the last Func.ERRMSG in a dialog when one is set; returning true
		// consumes the press.
		v.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (!Func.IsNull(Func.ERRMSG)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Func.UI);
					builder.setCancelable(false);
					builder.setMessage(Func.ERRMSG);
					builder.setTitle(Func.StrConv("警告"));
					builder.setNegativeButton(Const.Cancel, null);
					builder.create().show();
				}
				return true;
			}
		});
		SharedPreferences mySharedPreferences = this.getSharedPreferences("veltefen.winui", Activity.MODE_PRIVATE);
		// An empty or absent LoginTXT preference triggers this setup; known app names get preset
		// server and company ID, other non-default names keep the layout values.
		if(mySharedPreferences.getString(LoginTXT, "").equals("")){//没有配置文件
			Const.AppName = getString(R.string.app_name);
			if(!Const.AppName.equals("亿博士"))
			{					
				if(Const.AppName.equals("芭芭多"))
				{
					txUrl.setText("app1.vendor.example");
					txCid.setText("220318");
				}					
				else if(Const.AppName.equals("亿博士雪雕"))
				{					
					txUrl.setText("app2.vendor.example/v2");
					txCid.setText("190423");		
				}					
				else if(Const.AppName.equals("成都标王"))
				{										
					txUrl.setText("203.0.113.10/v6");
					txCid.setText("211227");			
				}					
				else if(Const.AppName.equals("亿博士瑜庆"))
				{										
					txUrl.setText("203.0.113.10/v5");
					txCid.setText("190628");			
				}			
				else if(Const.AppName.equals("鸭鸭"))
				{										
					txUrl.setText("203.0.113.20/v2");
					txCid.setText("230710");			
				}	
				
				// The temp directory must exist before the background download writes into it.
				File file = new File(Func.Temp());
				if (!file.exists()) {
					file.mkdir();
				}
				DB.SetPostUrl(txUrl.getText().toString());			
				// The second argument is 1 on pads and 0 on phones, matching the pad/phone
				// background variants.
				DataRow dr = DB.ExecuteDataRow("CheckLoginBG", txCid.getText().toString(), Func.IsPad?1:0);
				if(Func.ConvertFlg(dr.get("LoginTXT")))
				{
					pbLogo.setVisibility(View.INVISIBLE);
					lbBtm.setVisibility(View.INVISIBLE);
				}
					
				String bg_path = dr.get("LOGINBG");
				if (!Func.IsNull(bg_path)) {
					
					// The file name is whatever follows the last backslash, so "img\bg.jpg"
					// becomes "bg.jpg" and a path without one is used whole.
					String bg =  bg_path.substring(bg_path.lastIndexOf("\\")+1);
					// This background is not saved to the settings, so it is fetched again on each
					// start while LoginTXT stays empty.
					Func.DownloadFile(DB.POSTURLServer+bg_path, bg, false);
					Func.SetBackImage(loginRoot, new BitmapDrawable(getResources(), BitmapFactory.decodeFile(Func.Temp() + bg)));		
				}
			}
		}
		
		// Saved Url and Cid override the presets only when non-empty, while User and Pass are
		// always overwritten and become empty when absent.
		if (!mySharedPreferences.getString("Url", "").equals("")) {
			txUrl.setText(mySharedPreferences.getString("Url", ""));
		}

		if (!mySharedPreferences.getString("Cid", "").equals("")) {
			txCid.setText(mySharedPreferences.getString("Cid", ""));
		}

		txUser.setText(mySharedPreferences.getString("User", ""));
		txPass.setText(mySharedPreferences.getString("Pass", ""));

		Func.IDATASCAN = Const.IDATASCAN();
		// Only a saved "0" unchecks the box, so on first run password saving starts checked.
		if (mySharedPreferences.getString("Flag", "").equals("0")) {
			ckSavepwd.setChecked(false);
		} else {
			ckSavepwd.setChecked(true);
		}
		TextView lbVer = (TextView) findViewById(R.id.lbVer);
		lbVer.setText("版本:" + Func.GetVersion());
	}

	CompoundButton.OnCheckedChangeListener OnCheckedChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				txUrl.setVisibility(View.VISIBLE);
				txCid.setVisibility(View.VISIBLE);
				txUser.setVisibility(View.INVISIBLE);
				txPass.setVisibility(View.INVISIBLE);
				lbUrl.setVisibility(View.VISIBLE);
				lbCid.setVisibility(View.VISIBLE);
				lbUser.setVisibility(View.INVISIBLE);
				lbPass.setVisibility(View.INVISIBLE);
			} else {
				txUrl.setVisibility(View.INVISIBLE);
				txCid.setVisibility(View.INVISIBLE);
				txUser.setVisibility(View.VISIBLE);
				txPass.setVisibility(View.VISIBLE);
				lbUrl.setVisibility(View.INVISIBLE);
				lbCid.setVisibility(View.INVISIBLE);
				lbUser.setVisibility(View.VISIBLE);
				lbPass.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void onClick(View v) {
		try {
			// imgPad flips pad mode, stores it and re-applies orientation; lbBtm opens the contact
			// page in debug builds or the privacy agreement otherwise.
			switch (v.getId()) {
			case R.id.btLogin:
				DoLogin();
				break;
			case R.id.imgPad:
				Func.IsPad = !Func.IsPad;
				SetAppSet("IsPad", Func.IsPad);
				Func.SetOrient(this);
				break;
			case R.id.lbBtm:
				if(Func.IsDebug(this))
					Func.OpenUrl(this, "http://" +SYSWeb, "联系我们", true);
				else
				Func.OpenUrl(this, "http://mp.weixin.qq.com/s/7Zwhxq7eLTCERZ92FkKSbg", Const.AppName+"隐私保护协议", true);
				break;
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	/**
	 * Returns ShowWarning's result for a validation failure, false after a phone-number lookup,
	 * and true once the asynchronous login has started.
	 */
	boolean DoLogin() throws Exception{
		// Outside debug builds login requires consent, and PRIVACY is saved before the fields are
		// validated, so consent stays recorded even when validation then fails.
		if(!Func.IsDebug(this)){
			//判断是否同意条款 
			if(ckBtm != null && !ckBtm.isChecked()){				
				return ShowWarning("请阅读并同意 《" + Const.AppName + "隐私保护协议》");
			}
			
			SetAppSet("PRIVACY", true);
		}			
		
		String url = txUrl.getText().toString();
		// Spaces are removed and semicolons become colons, so "host;8080" becomes "host:8080", and
		// the cleaned value is written back to the field.
		url = Func.ToDBC(url).replace(" ", "").replace(";", ":");
		txUrl.setText(url);
		String cid = txCid.getText().toString();
		String user = txUser.getText().toString();
		String pass = txPass.getText().toString();

		if (url.equals("")) {
			return ShowWarning("服务器不能为空");
		} else if (Func.IsMatch(url, "^[0-9]{11}$")) {
			// 按手机号查询服务器地址和公司ID
			HttpProvider api = new HttpProvider();
			api.SetPostUrl(HasAppSet("MobilUrl") ? GetAppSet("MobilUrl") : "cloud.vendor.example");
			DataRow dr = api.ExecuteDataRow("CheckLogMobil", url);
			txUrl.setText(dr.get("URL"));
			txCid.setText(dr.get("COMPANYCODE"));
		} 
		else if (cid.equals("")) {
			// The company ID is checked before the user; an empty password is allowed.
			return ShowWarning("公司ID不能为空");
		} else if (user.equals("")) {
			return ShowWarning("账号不能为空");
		} else {
			// 保存数据到本地
			SharedPreferences mySharedPreferences = this.getSharedPreferences("veltefen.winui", Activity.MODE_PRIVATE);
			// 实例化SharedPreferences.Editor对象
			SharedPreferences.Editor editor = mySharedPreferences.edit();
			// 用putString的方法保存数据
			editor.putString("Url", url);
			editor.putString("Cid", cid);
			editor.putString("User", user);
			// Flag records the checkbox, and the password is stored only when it is checked;
			// otherwise it is removed so the next OnLoad shows it blank.
			editor.putString("Flag", ckSavepwd.isChecked() ? "1" : "0");
			if (ckSavepwd.isChecked()) {
				editor.putString("Pass", pass);
			} else {
				editor.remove("Pass");
			}

			// 提交当前数据
			editor.commit();

			// DB is pointed at the typed server before the login call, and User carries the typed
			// fields into execute.
			DB.SetPostUrl(url);
			User = new User();
			User.Company = cid;
			User.UserCode = user;
			User.LoginPswd = pass;
			User.SourceType="APP";
			new UserWait(this, new UserWaitRunAync() {
				DataRow dr = new DataRow();

				@Override
				public boolean execute() throws Exception {
					// The password goes through Func.Encrypt and is sent with the local IPv4
					// address and the source type "APP".
					dr = DB.ExecuteDataRow("CheckLogin", User.Company, User.UserCode, Func.Encrypt(User.LoginPswd),Func.IPHostv4(),User.SourceType);
					if (dr != null) {
						// A "polar" key in the reply switches the global POLAR mode on and
						// initializes TSQL_POLAR.
						if(dr.containsKey("polar")){
							Const.POLAR = true;
							TSQL_POLAR.Init();
						}
						
						User = new User(dr);
						// A user with neither IsApp nor a non-zero UserSys is rejected by
						// throwing, so success never runs for them.
						if(!User.IsApp && User.UserSys == 0)
						{
							Func.ThrowExp("请先购买移动端许可");
						}
						DB.TOKEN = User.Token;
						Func.InitTradition(User);

						// The module list is loaded with 4 and the user ID as arguments before the
						// main screen opens.
						Func.LoadModule(DB.ExecuteTransMT("SysModule_GetAll", 4, User.ID));
					}
					return true;
				}

				@Override
				public void success() {
					if (dr != null) {
						// A non-empty server URL that differs, ignoring case, from the saved Url
						// setting stops the login here and offers to save it and restart.
						String url = dr.getStr("Url").toLowerCase();
						if(url.length() > 0 && !GetAppSet("Url").toLowerCase().equals(url))
						{
							ShowQuestion(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SetAppSet("Url", url);
									Restart();
								}
							}, "服务器地址有变化，是否更新？");
						}
						else if(Math.abs(DateTime.Now().Subtract(Func.ConvertDate(dr.get("svr"))).TotalMinutes) > 24 * 60)
						{
							// Local and server clocks may differ by at most 24 × 60 = 1440 minutes
							// in either direction; beyond that the login stops here.
							ShowWarning("本地时间与服务器时间相差超过24小时，请先调整！");
						}
						else
						{
							// The user, ID, CID and token are copied into the base fields, then
							// DownLoginBG caches branding before Upgrade decides whether FormMain
							// opens.
							User = new User(dr);
							UserId = User.ID;
							CID = User.CID;
							DB.TOKEN = User.Token;
							DownLoginBG(dr);
							Upgrade();
							// Orientation value 2 is Android's landscape constant.
							Func.IsLandscape = getResources().getConfiguration().orientation == 2;
							
						}
					}
				}

				// Nothing is done on failure.
				@Override
				public void failure() {
				}
			});
			return true;
		}
		return false;
	}
	
	void DownLoginBG(DataRow dr){
		try {		
			SetAppSet("CopyRight", dr.get("CopyRight"));
			SetAppSet(LoginTXT, dr.get(LoginTXT));
			// The path key is the setting key plus "_path", for example "LoginBGPad_path" on pads.
			String loginbg_path = dr.get(LoginBG+"_path");
			if (!Func.IsNull(loginbg_path)) {
				
				String loginbg =  loginbg_path.substring(loginbg_path.lastIndexOf("\\")+1);
				// The download happens only when the file name differs from the cached one; a
				// matching name whose file is gone is not fetched again, and OnLoad then uses the
				// default drawable.
				if(!loginbg.equals(GetAppSet(LoginBG))){
					Func.DownloadFile(DB.POSTURLServer+loginbg_path, loginbg, false);
					SetAppSet(LoginBG, loginbg) ;	
				}					
			} else
				SetAppSet(LoginBG, "") ;		
			
			String ding_path = dr.get("Ding1_path");
			if (!Func.IsNull(ding_path)) {
				// The mute marker loads -1 into the first sound slot; any other path is downloaded
				// and its file loaded into that slot.
				if(ding_path.equals("禁音"))
					Func.SoundLoader(R.raw.di, -1) ;
				else{
					String ding =  ding_path.substring(ding_path.lastIndexOf("\\")+1);
					String file = Func.DownloadFile(DB.POSTURLServer+ding_path, ding, false);
					Func.SoundLoader(R.raw.di,file);
				}
			}
			// The second sound slot follows the same rules as the first.
			ding_path = dr.get("Ding2_path");
			if (!Func.IsNull(ding_path)) {
				if(ding_path.equals("禁音"))
					Func.SoundLoader(R.raw.di2, -1) ;
				else{
					String ding =  ding_path.substring(ding_path.lastIndexOf("\\")+1);
					String file = Func.DownloadFile(DB.POSTURLServer+ding_path, ding, false);	
					Func.SoundLoader(R.raw.di2,file);
				}
			}				
			
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	public void Upgrade() {
		try {
			// System setting 3004 selects the mode: 0 or less opens the main screen directly, 1
			// asks, 2 announces and upgrades, and any other value opens the main screen.
			int upgradeMode = FM.GetSysInt(3004);
			if(upgradeMode > 0){
			int loc = Func.GetVersion();
						
			//Scale必须为整数才可以 
			int svr = Func.ConvertInt(DB.PostHttp("GetNewVer",User.Company).scale);
			// Example: local 120 and server 121 in mode 1 show a question; an equal or older
			// server version opens the main screen.
			if (svr > loc)
			{
				if (upgradeMode == 1) {
					ShowQuestion(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss(); // 隐藏对话框
							UpgradeImp();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss(); // 隐藏对话框
							// Declining opens the main screen with the current version.
							OpenMain();
						}
					}, "发现新版本 " + svr + "，是否升级？");
				} else if (upgradeMode == 2) {
					// Mode 2 offers only confirmation, so the upgrade always starts.
					ShowMessage(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss(); // 隐藏对话框
							UpgradeImp();
						}
					}, "发现新版本 " + svr + "，将自动升级！");
				} else {
					OpenMain();
					return;
				}
			} else {
				OpenMain();
				return;
			}

			}
			else
				OpenMain();
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	/**
	 * Finishing this activity after starting FormMain keeps the back button from returning to
	 * login.
	 */
	public void OpenMain() {
		File file = new File(Func.Temp());
		if (!file.exists()) {
			file.mkdir();
		}
		Intent i = new Intent(this, FormMain.class);
		startActivity(i);
		this.finish();
	}

	public void UpgradeImp() {
		// The download dialog appears only when isUpdate reports an update; otherwise this screen
		// stays open.
		UpdateManager up = new UpdateManager(this);
		try {
			if (up.isUpdate()) {
				up.showDownloadDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ShowWarning(e);
		}
	}

	public void onScanClick(View v) {
		// Request code 22 is the one onActivityResult matches.
		Func.DoScanDef(this, 22, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 22 && resultCode == RESULT_OK) {
			try {
				// 扫描结果：服务器地址 + 6位公司ID
				Bundle b = data.getExtras();
				String result = b.getString("result");
				// The last six characters are the company ID and the rest is the server, so
				// "abc/v2190001" gives "abc/v2" and "190001"; a shorter result throws and is shown
				// as a warning.
				txUrl.setText(result.substring(0, result.length() - 6));
				txCid.setText(result.substring(result.length() - 6));
			} catch (Exception ex) {
				ShowWarning(ex);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// 在的 Activity Resume时调用：
			XGPushClickedResult click = XGPushManager.onActivityStarted(this);
			if (click != null) {
				// 判断是否来自信鸽的打开方式
				String cusContent = click.getCustomContent();
				if (!Func.IsNull(cusContent)) {
					// 自定义的json内容
					if(Func.FormMain != null){
						HashMap<String, String> map = new Gson().fromJson(cusContent, HashMap.class);
						for (String key : map.keySet()) {
							if (key.equals("MSGID")) {
								int id = Func.ConvertInt(map.get(key));
								id = Func.ConvertInt(DB.ExecuteScalarStr("select id from sysmsgdt where masterid=:1 and receiver=:2", id, UserId));
								new Builder(Func.FormMain, 534).OpenEdit(534, id);
							}
						}	
						
						//让CheckLogin不显示 
						Close();
					}
					else{
						ShowToast("请先登录！");
					}							 				
				}
			}
		} catch (Exception ex) {
			// Errors are shown as a toast rather than a dialog.
			ShowToast(Func.GetErrMsg(ex));
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the onActivityStarted call in onResume.
		super.onPause();
		// 在的 Activity onPause函数中调用：
		XGPushManager.onActivityStoped(this);

	}
}
