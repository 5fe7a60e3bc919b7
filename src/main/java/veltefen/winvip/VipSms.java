/*
 * Lets the user pick or write a message and send it, either as an SMS via CallSms or via CallWxSms
 * after copying Sender to the clipboard; the CallType argument chooses the path. OnLoad creates
 * three empty pager pages tagged TAB_0 to TAB_2, and onPageSelected fills each page the first time
 * it is shown. Pages 0 and 1 hold template lists loaded from VIPSMS_GET, with the tab index passed
 * as the type; page 1 also gets edit and delete buttons and is kept in myList. Page 2 builds a new
 * template from phrases. Clicking a list item fills txSms, and every change to the user's own
 * templates ends in LoadDataMy.
 */
package veltefen.winvip;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.control.ComboBoxFlat;
import veltefen.control.TabPageIndicator;
import veltefen.control.ViewPagerAdapter;
import veltefen.hlistview.StrListView;
import veltefen.winui.FormBase;
import veltefen.winui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class VipSms extends FormBase implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Holds the outgoing text; a template click replaces its contents, and btOK reads it.
	 */
	EditText txSms;
	/**
	 * Recipient handed to CallSms or CallWxSms; on the CallWxSms path it is also copied to the
	 * clipboard.
	 */
	String Sender;
	/**
	 * Only 2 selects the SMS path and title; every other value, including a missing argument,
	 * takes the CallWxSms path.
	 */
	int callType;
	/**
	 * Null until page 1 is first built; btSave and btDel read it, and those buttons are only
	 * created in the same step on that page.
	 */
	StrListView myList;
	
	TabPageIndicator _indicator;
	ViewPager _vpTab;
	/**
	 * The list order fixes the tab index: 0 and 1 are list pages passed as the type to VIPSMS_GET,
	 * and 2 is the editor page.
	 */
	static List<String> names = Arrays.asList("公用模板","我的模板","添加模板");
	HashMap<Integer,VipListView> lists=new HashMap<Integer,VipListView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnLoad();

	}

	/**
	 * Any exception during setup is shown through ShowWarning instead of closing the screen.
	 */
	void OnLoad()  {
		try {
			setContentView(R.layout.vipsms);
			NaviBack();
			ItemId = GetItemId();
			Sender = GetArg("Sender");
			callType=GetArgInt("CallType");
			// The title defaults to the non-SMS wording and switches only when callType is 2.
			String type="发送微信";
			if (callType == 2){
				type="发送短信";
			}
			SetTitle(type);
			
			txSms = (EditText) findViewById(R.id.txSms);
			
			List<View> vs = new ArrayList<>();
			int tabIndex=0;
			for (String s : names) {
				LinearLayout page = new LinearLayout(this);
				page.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
				page.setLayoutParams(params);
				// The tag lets onPageSelected find this page again with findViewWithTag("TAB_" +
				// index).
				page.setTag("TAB_"+(tabIndex++));
				vs.add(page);
			}
			ViewPagerAdapter vpa = new ViewPagerAdapter(vs);
			vpa.AddTitle(names);
			_vpTab=(ViewPager) findViewById(R.id.vpTab);
			_vpTab.setAdapter(vpa);
			_indicator=(TabPageIndicator) findViewById(R.id.indicator);
			_indicator.setViewPager(_vpTab);
			_indicator.setOnPageChangeListener(this);
			
			// Fill the first tab once the pager has been laid out
			new UserWait(this, false, new UserWaitRunAync() {
				@Override
				public boolean execute() throws Exception {
					Func.Sleep(100);
					return true;
				}

				@Override
				public void success() throws Exception {
					// Runs after the 100 ms pause in execute, building page 0 without waiting for
					// the user to swipe.
					onPageSelected(0);
				}

				@Override
				public void failure() throws Exception {
				}
			});

		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int index) {
		try {
			if (_vpTab == null)
				return;

			// Looks the page up by the tag given in OnLoad; an index with no matching page leaves
			// sv null and nothing is built.
			LinearLayout sv = (LinearLayout) _vpTab.findViewWithTag("TAB_" + index);
			// Pages are built lazily on first selection
			if (sv!=null && sv.getChildCount()==0){		
				// Example: index 2 builds the editor, index 1 builds its button row and then the
				// list, so the buttons sit above the list.
				if (index==2){
					AddTemplate(sv);
				}else {
					StrListView ls=new StrListView(this);
					ls.setTag("List_"+index);
					ls.SelectionMode(false);
					ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
							// Uses the captured list ls rather than arg0 to read the selection.
							ItemClick(ls);
						}
					});
					LoadData(ls,index);
					if (index==1){
						AddAct(sv);
						myList=ls;
					}
					sv.addView(ls);
				}
			}

		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	/**
	 * When page 1 has never been built, there is no list to reload and only the pager moves to
	 * page 1.
	 */
	void LoadDataMy() throws Exception {
		if (myList!=null)
			LoadData(myList,1);
		_vpTab.setCurrentItem(1);
	}
	
	void LoadData(StrListView ls, int type) throws Exception {
		// Page 0 and page 1 differ only in the last argument, so the query decides which templates
		// each page shows.
		DataTable dt = DB.ExecuteDataTable("VIPSMS_GET", ItemId, GetArgInt("CallDoc"), GetArgInt("HolidayId"), UserId, type);
		ls.LoadData(dt,R.layout.strlistitem14);
	}
	
	/**
	 * Both buttons share ps1 with width 0 and weight 1, so they split the row evenly; their ids
	 * route clicks to btSave and btDel in onClick.
	 */
	void AddAct(LinearLayout sv) throws Exception {
		
		LinearLayout lay = new LinearLayout(this);
		LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(-1, -2);
		lay.setLayoutParams(ps);
		lay.setOrientation(LinearLayout.HORIZONTAL);
		lay.setDividerDrawable(getResources().getDrawable(R.drawable.drive3));
		lay.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		lay.setBackgroundColor(Const.BGLABEL);
		lay.setPadding(0, 3, 0, 3);
		sv.addView(lay);
		
		LinearLayout.LayoutParams ps1 = new LinearLayout.LayoutParams(0, Func.dip2px(35));
		ps1.weight=1;
		Button bt=new Button(this);
		bt.setId(R.id.btSave);
		bt.setLayoutParams(ps1);
		bt.setText("修改");
		bt.setTextColor(Const.LINK);
		bt.setOnClickListener(this);
		bt.setTextSize(13);
		bt.setBackgroundColor(Const.WHITE);
		lay.addView(bt);

		bt=new Button(this);
		bt.setId(R.id.btDel);
		bt.setLayoutParams(ps1);
		bt.setText("删除");
		bt.setTextColor(Const.LINK);
		bt.setOnClickListener(this);
		bt.setTextSize(13);
		bt.setBackgroundColor(Const.WHITE);
		lay.addView(bt);
	}
	
	
	/**
	 * Both stay null until page 2 is first built; btInsert and btAdd, which read them, exist only
	 * on that page.
	 */
	ComboBoxFlat cmbAdd;
	EditText txAdd;
	void AddTemplate(LinearLayout sv) throws Exception {
		
		LinearLayout lay = new LinearLayout(this);
		LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(-1, -2);
		lay.setLayoutParams(ps);
		lay.setOrientation(LinearLayout.HORIZONTAL);
		lay.setDividerDrawable(getResources().getDrawable(R.drawable.drive3));
		lay.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		lay.setBackgroundColor(Const.BGLABEL);
		lay.setPadding(0, 0, 0, 3);
		sv.addView(lay);

		LinearLayout.LayoutParams ps1 = new LinearLayout.LayoutParams(-2, Func.dip2px(35));
		ps1.weight=1;	
		// The phrase choices come from the Key column of each VIPSMS_Keys row for this user, in
		// row order.
		DataTable dt=DB.ExecuteDataTable("VIPSMS_Keys",UserId);
		cmbAdd=new ComboBoxFlat(this);
		cmbAdd.setBackgroundColor(Const.WHITE);
		for (DataRow dr : dt){
			cmbAdd.ItemsAdd(dr.get("Key"));
		}
		cmbAdd.setLayoutParams(ps1);
		cmbAdd.setPadding(0, 0, 0, 0);
		lay.addView(cmbAdd);
		
		Button bt=new Button(this);
		bt.setId(R.id.btInsert);
		bt.setLayoutParams(ps1);
		bt.setText("插入常用字");
		bt.setTextColor(Const.LINK);
		bt.setOnClickListener(this);
		bt.setTextSize(13);
		bt.setBackgroundColor(Const.WHITE);
		lay.addView(bt);
		
		bt=new Button(this);
		bt.setId(R.id.btAdd);
		bt.setLayoutParams(ps1);
		bt.setText("添加");
		bt.setTextColor(Const.LINK);
		bt.setOnClickListener(this);
		bt.setTextSize(13);
		bt.setBackgroundColor(Const.WHITE);
		lay.addView(bt);

		txAdd=new EditText(this);
		// Fills the rest of the page below the button row as a top-aligned editor.
		LinearLayout.LayoutParams ps2 = new LinearLayout.LayoutParams(-1, -1);
		txAdd.setLayoutParams(ps2);
		txAdd.setGravity(Gravity.TOP);
		txAdd.setHint("输入模板内容");
		txAdd.setTextSize(15);
		txAdd.setPadding(2, 2, 2, 2);
		Func.SetBorder(txAdd);
		sv.addView(txAdd);
	}

	/**
	 * Sends the selected string with ItemId and UserId to vipsms_replace and puts the returned
	 * text into txSms, overwriting what was typed.
	 */
	public void ItemClick(StrListView ls) {
		try {
			String str = DB.ExecuteScalar("vipsms_replace", ls.SelStr(),ItemId,UserId);
			txSms.setText(str);
		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Any exception raised in a case, including the empty-text and no-selection checks,
			// lands in the outer catch and is shown through ShowWarning.
			switch (v.getId()) {
			case R.id.btOK: {
				String str = GetText(txSms);
				if (Func.IsNull(str)){
					Func.ThrowExp("发送内容不能为空");
				}
				if (callType==2){
					CallSms(Sender, str);
				}else{
					ClipboardManager cm = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(Sender);
					ShowToast("已复制客户微信号 " + Sender +"，请前往微信搜索并发送消息");
					CallWxSms(Sender,str);
				}
			}
				break;
			// A SelId of 0 is treated as nothing selected.
			case R.id.btSave:
				if (myList.SelId()==0)
					Func.ThrowExp("清先选中模板");
				ShowInput(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							AlertDialog alert = (AlertDialog) dialog;
							// Reads the view with id 1 inside the dialog opened by ShowInput,
							// which is shown pre-filled with the selected template text.
							String str = ((EditText)alert.findViewById(1)).getText().toString();
							DB.ExecuteNonQueryStr("update vipsms set sms=:1 where id=:2",str,myList.SelId());
							LoadDataMy();
						} catch (Exception ex) {
							ShowWarning(ex);
						}
					}
				}, ShowString, myList.SelStr(), "修改模板");
				break;
			case R.id.btAdd:	
				// The new template is saved with the CallDoc and HolidayId arguments and the user;
				// LoadDataMy then reloads page 1 and switches to it.
				DB.ExecuteNonQuery("VIPSMSmy_add",GetText(txAdd),GetArgInt("CallDoc"),GetArgInt("HolidayId"), UserId);
				SetText(txAdd, "");
				ShowToast("添加模板成功 ");
				LoadDataMy();
				break;
			case R.id.btInsert:		
				// Insert the selected phrase at the cursor, or append it
				int index=txAdd.getSelectionStart();
				String text=cmbAdd.getSelectedItem().toString();
				Editable edit=txAdd.getEditableText();
				if (index<0 || index >= edit.length()){
					edit.append(text);
				}else{
					edit.insert(index, text);
				}
				break;
			case R.id.btDel:
				if (myList.SelId()==0)
					Func.ThrowExp("清先选中模板");
				// The row is deleted only after the user confirms, and page 1 is then reloaded.
				ShowQuestion(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						try{
							DB.ExecuteNonQueryStr("delete vipsms where id=:1",myList.SelId());	
							LoadDataMy();
						}catch (Exception ex){
							ShowWarning(ex);
						}
					}
				}, "确认要删除模板？");
				break;
			}

		} catch (Exception ex) {
			ShowWarning(ex);
		}
	}
}
