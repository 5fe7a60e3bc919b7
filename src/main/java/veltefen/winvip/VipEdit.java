package veltefen.winvip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import veltefen.common.Func;
import veltefen.common.enums.CallType;
import veltefen.common.util.DataRow;
import veltefen.control.ImageViewNet;
import veltefen.winui.Builder;
import veltefen.winui.DataEdit;
import veltefen.winui.FormBase;
import veltefen.winui.R;

/**
 * A member as the shopping guide sees it: picture and summary, and the ways to reach the member
 * (phone, SMS, WeChat). Each contact is recorded against the follow-up (CallDoc) the member was
 * opened for, so the calling list drops or updates the member when it reloads.
 */
public class VipEdit extends FormBase implements View.OnClickListener {
	int CallDoc, RetailId, CallDay, HolidayId;
	DataRow Vip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vipedit);
		try {
			NaviBack();
			ItemId = GetArgInt("ItemId");
			CallDoc = GetArgInt("CallDoc");
			RetailId = GetArgInt("RetailId");
			CallDay = GetArgInt("CallDay");
			HolidayId = GetArgInt("HolidayId");
			SetText(R.id.btCall, "电话");
			SetText(R.id.btMsg, "短信");
			SetText(R.id.btWx, "微信");
			SetText(R.id.btVip, "资料");
			OnLoad();
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	/** GetVipInfo(ItemId, UserId): VipName Mobil Weixin Img Info (the summary text). */
	void OnLoad() throws Exception {
		Vip = DB.ExecuteDataRow("GetVipInfo", ItemId, UserId);
		if (Vip == null)
			Func.ThrowExp("会员不存在！");
		SetTitle(Vip.get("VipName"));
		Func.SetImageUrl((ImageViewNet) findViewById(R.id.imgVip), Vip.get("Img"));
		SetText(R.id.txVipInfo, Vip.get("Info"));
		Func.SetVis(findViewById(R.id.btCall), !Func.IsNull(Vip.get("Mobil")));
		Func.SetVis(findViewById(R.id.btMsg), !Func.IsNull(Vip.get("Mobil")));
		Func.SetVis(findViewById(R.id.btWx), !Func.IsNull(Vip.get("Weixin")));
	}

	/** VipCall_Add(member, CallDoc, CallType, RetailId, CallDay, HolidayId, UserId) records the contact. */
	void DoCall(CallType type) throws Exception {
		DB.ExecuteNonQuery("VipCall_Add", ItemId, CallDoc, type.Int, RetailId, CallDay, HolidayId, UserId);
	}

	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
			case R.id.btCall:
				DoCall(CallType.Call);
				CallPhone(Vip.get("Mobil"));
				break;
			case R.id.btMsg:
			case R.id.btWx:
				CallType type = v.getId() == R.id.btMsg ? CallType.Msg : CallType.Wx;
				DoCall(type);
				OpenChild(VipSms.class, -1, new String[] { "ItemId", "Sender", "CallType", "CallDoc", "HolidayId" },
						ItemId, Vip.get(type == CallType.Msg ? "Mobil" : "Weixin"), type.Int, CallDoc, HolidayId);
				break;
			case R.id.btVip: // 1127: the member's edit form (as TMPRETAIL_VIP opens it)
				Builder.PBX = null;
				OpenChild(DataEdit.class, 1127, new String[] { "TableId", "ItemId", "IsAdd" }, 1127, ItemId, false);
				break;
			}
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == 1127)
				OnLoad();
			else
				super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
}
