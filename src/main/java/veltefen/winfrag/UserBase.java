/*
 * Base fragment for the winfrag screens. It implements UIBase mostly by forwarding to the host
 * activity cast to FormBase. It holds the Builder B and TableId that subclasses set, reads typed
 * argument values with defaults, and adds keyboard, inflation, dialling and SMS helpers.
 * getContext and findViewById go through getView, so they work only after the view exists.
 */
package veltefen.winfrag;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import veltefen.control.PanelEx;
import veltefen.winui.Builder;
import veltefen.winui.FormBase;
import veltefen.winui.UIBase;

public class UserBase extends Fragment implements UIBase
{
	public Builder B;
	public int TableId;

	@Override
	public Context getContext()
	{
		// Uses the view's context, so calling this before onCreateView returns or after the view
		// is destroyed fails on a null view.
		return getView().getContext();
	}

	public void NaviHide()
	{
		getView().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				HideKeyboard(view.getWindowToken()); // 隐藏键盘
			}
		});
	}

	public void HideKeyboard(IBinder token)
	{
		// A view that is not attached to a window has a null token, and then nothing is done.
		if (token != null)
		{
			InputMethodManager im = (InputMethodManager) getForm().getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public View findViewById(int id)
	{
		return getView().findViewById(id);
	}

	@Override
	public FormBase getForm()
	{
		// Every forwarding method relies on the host being a FormBase; any other activity throws
		// ClassCastException here.
		return (FormBase) getActivity();
	}

	@Override
	public boolean ShowMessage(String message, Object... args)
	{
		return getForm().ShowMessage(message, args);
	}

	@Override
	public boolean ShowWarning(String message, Object... args)
	{
		return getForm().ShowWarning(message, args);
	}

	@Override
	public boolean ShowWarning(Exception ex)
	{
		return getForm().ShowWarning(ex);
	}

	@Override
	public void ShowQuestion(DialogInterface.OnClickListener yes, String message, Object... args)
	{
		getForm().ShowQuestion(yes, message, args);
	}

	@Override
	public void ShowQuestion(DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no,
			String message, Object... args)
	{
		getForm().ShowQuestion(yes, no, message, args);
	}

	@Override
	public boolean ShowToast(String message, Object... args)
	{
		return getForm().ShowToast(message, args);
	}

	@Override
	public void ShowInput(DialogInterface.OnClickListener yes, int type, String orig, String message, Object... args)
	{
		getForm().ShowInput(yes, type, orig, message, args);
	}

	@Override
	public int GetImage(String s)
	{
		return getForm().GetImage(s);
	}

	@Override
	public int GetStringId(String name)
	{
		return getForm().GetStringId(name);
	}

	@Override
	public String GetString(String name)
	{
		return getForm().GetString(name);
	}

	@Override
	public void SetTitle(String title)
	{
		getForm().setTitle(title);
	}

	@Override
	public void SetIcon(int icon)
	{
		// Zero or negative icon ids are ignored, so callers can pass 0 for no icon.
		if (icon > 0)
			getForm().SetIcon(icon);
	}

	@Override
	public void Close()
	{
		getForm().CloseFrag(this);
	}

	@Override
	public int GetTableId()
	{
		return GetArgInt("TableId");
	}

	@Override
	public int GetIconId()
	{
		return GetArgInt("IconId");
	}

	@Override
	public String GetArg(String key)
	{
		// Returns an empty string only when there are no arguments at all; a missing key under
		// existing arguments gives Bundle's null.
		return getArguments() == null ? "" : getArguments().getString(key);
	}

	@Override
	public int GetItemId()
	{
		return GetArgInt("ItemId");
	}

	@Override
	public int GetArgInt(String key)
	{
		// Gives 0 with no arguments, and Bundle.getInt also gives 0 for a missing key, so the two
		// cases look alike.
		return getArguments() == null ? 0 : getArguments().getInt(key);
	}

	@Override
	public boolean GetArgFlg(String key)
	{
		return getArguments() == null ? false : getArguments().getBoolean(key);
	}

	@Override
	public void StartActivity(Intent intent)
	{
		getForm().StartActivity(intent);
	}

	@Override
	public View Inflater(int res_layout, ViewGroup root)
	{
		// Inflated without a parent, so the XML root's layout params are not applied; the view is
		// attached only when root is given.
		View v = getForm().getLayoutInflater().inflate(res_layout, null);
		if (root != null)
			root.addView(v);
		return v;
	}

	@Override
	public View Inflater(int res_layout, int root)
	{
		// The root is looked up by id in this fragment's view; if the id is not found, the view
		// comes back unattached.
		return Inflater(res_layout, (ViewGroup) findViewById(root));
	}

	@Override
	public ViewGroup GetRoot()
	{
		return (ViewGroup) getForm().getWindow().getDecorView();
	}

	@Override
	public void SetCurPanel(PanelEx pl)
	{
		getForm().SetCurPanel(pl);
	}

	@Override
	public void SetBuilder(Builder builder)
	{
		getForm().SetBuilder(builder);
	}

	@Override
	public void SetResultClose(int resultCode, String... values)
	{
	}

	@Override
	public void StartActivityForResult(Intent i, int requestCode)
	{
		getForm().StartActivityForResult(i, requestCode);
	}

	@Override
	public Builder B()
	{
		return B;
	}

	@Override
	public void OpenChild(Class<?> cls, int requestCode, String[] keys, Object... values)
	{
		getForm().OpenChild(cls, requestCode, keys, values);
	}

	@Override
	public void DoFavor(int mid)
	{
		getForm().DoFavor(mid);
	}

	@Override
	public void KeyboardHide()
	{
		getForm().KeyboardHide();
	}

	@Override
	public void KeyboardShow(View v)
	{
		getForm().KeyboardShow(v);
	}

	@Override
	public void CallPhone(String phoneNum)
	{
		// ACTION_DIAL only opens the dialler with the number filled in; the user still places the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		Uri data = Uri.parse("tel:" + phoneNum);
		intent.setData(data);
		startActivity(intent);
	}

	@Override
	public void CallSms(String phone, String message)
	{
		SmsManager smsManager = SmsManager.getDefault();
		// Sends at once with no sent or delivery intents, so the caller gets no report of success
		// or failure.
		smsManager.sendTextMessage(phone, null, message, null, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
}
