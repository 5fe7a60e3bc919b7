/*
 * Renders one column as a horizontal row of a label plus an input control, reads the value back,
 * and turns it into SQL filter text. GetSearch builds the row for search forms and GetEdit builds
 * it for edit or view forms; both store the main input view in _ctrl and end with AddLabel, which
 * inserts the label at index 0. The readers (ControlText, GetSearchVal, GetEditVal) and the SQL
 * builders all go through _ctrl, so a build method must have run first. Search text flows from
 * GetSearchVal into GetSearchSql or GetSearchCube, then into GetCodeSql, GetCodeVal and
 * GetCodeSqlX; most SQL results are a pair of a condition and a readable description. Selector,
 * tag, scan and upload results come back through selector_FormClosing, OpenTagClose, DoScaned and
 * Upload after SetCurPanel has pointed the UI at this panel.
 */
package veltefen.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Delegate;
import veltefen.common.Func;
import veltefen.common.Table;
import veltefen.common.enums.ControlType;
import veltefen.common.enums.DataType;
import veltefen.common.enums.DateTimeFormat;
import veltefen.common.enums.EqualType;
import veltefen.common.enums.PermisType;
import veltefen.common.enums.PropType;
import veltefen.common.util.DateTime;
import veltefen.common.util.Status;
import veltefen.common.util.StatusDt;
import veltefen.hlistview.MultiSpinner;
import veltefen.hlistview.MultiSpinnerOption;
import veltefen.winfrag.DataCube;
import veltefen.winfrag.DataList;
import veltefen.winui.Builder;
import veltefen.winui.DataBI;
import veltefen.winui.DataCube_UI;
import veltefen.winui.DataEdit;
import veltefen.winui.DataList_UI;
import veltefen.winui.FormBase;
import veltefen.winui.PosMain;
import veltefen.winui.R;
import veltefen.winui.Selector;
import veltefen.winui.UploadManager;
import veltefen.winvip.VipAdd;
import veltefen.winvip.VipTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the click listener for its own search, scan and upload icons and link labels, and as
 * the listener for the upload popup menu.
 */
public class PanelEx  extends LinearLayout  implements View.OnClickListener, View.OnFocusChangeListener, PopupMenu.OnMenuItemClickListener{
	/**
	 * Set only by the two-argument constructor. The Context-only constructor leaves B and C null,
	 * yet most methods dereference both.
	 */
	Builder B;
	public Column C;
	Context context;
	/**
	 * The main input view made by the last build step. Its concrete type depends on which
	 * GetSearch or GetEdit branch ran, and the readers cast it by type. For scan and date fields
	 * it is the inner text box, not the bordered wrapper.
	 */
	View _ctrl;
	TextView _lb;
	/**
	 * The search, filter or upload icon. It stays null when AddSearchIcon returns early on
	 * "NOSEARCH", or when no such icon is built.
	 */
	ImageViewEx _pic;
	/**
	 * The scan icon. onClick compares views with this field by identity to tell a scan tap from a
	 * search-icon tap.
	 */
	ImageViewEx _picScan;
	/**
	 * When false, GetEdit builds read-only TextViews instead of editors. It also stops the
	 * required label turning red, so it must be set before GetEdit runs.
	 */
	public boolean CanSave = true;
	/**
	 * Set by AddSearchIcon. When true, a locked selection is searched as an id IN list and the
	 * selector opens in multi mode.
	 */
	public boolean _multi;
	/**
	 * Callback fired when the value changes. It is passed to ComboList, to the date pickers and
	 * after a single-value selector closes.
	 */
	Delegate _changed;
	/**
	 * Created only by the editable ListView branch of GetEdit. pic_Click shows it when no file is
	 * attached yet.
	 */
	PopupMenu _picMenu;
	UploadManager _upload;
	/**
	 * Compared in GetSearchSql to choose a special SQL builder: STOREID, STYLEID, TAGID, or
	 * DISID/DISONEID/ONEID for table 129.
	 */
	public String Name;

	/**
	 * Also forwards the callback to a ComboList that is already built. A ComboList built later by
	 * GetEdit receives _changed directly.
	 */
	public void SetOnChanged(Delegate changed){
		_changed = changed;
		if (_ctrl instanceof ComboList){
			((ComboList)_ctrl).SetOnChanged(_changed);
		}
	}

	/**
	 * Forwards long clicks on the label, the date-range separator and the discount label to
	 * onLongClicked.
	 */
	View.OnLongClickListener LabLongClickListener= new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			return onLongClicked( v );
		}
	};

	/**
	 * Shows the column memo as a toast. AddLabel attaches this listener only when Memo is not
	 * null.
	 */
	View.OnClickListener LabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			B._UI.ShowToast(C.Memo);
		}
	};

	View.OnClickListener ClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the date-picker icon made by SetDateTimePicker carries this tag and this
			// listener.
			ControlType type = (ControlType) v.getTag();
			switch (type) {
				case DateTimePicker:
				{
					String fmt = C.FormatString();
					// The picker opens from the icon when the format has at least 4 characters;
					// the focus path in onFocusChange requires 6.
					if (fmt.length() >= 4) {
						// The icon sits beside its text box inside the wrapper from
						// SetDateTimePicker, where the text box was added first, so child 0 of the
						// icon's parent is that box.
						EditText tx = (EditText) ((ViewGroup) v.getParent()).getChildAt(0);
						Func.OpenPicker(context, tx, fmt, _changed);
					}
				}
				break;
				default:
					break;
			}
		}
	};

	View.OnClickListener item_Click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes the button's text and the column to the owner's item handler.
			B.item_Click(Func.GetButtonText(v), C);
		}
	};

	/**
	 * Leaves B, C and context unset, so none of the build or read methods can be used on a panel
	 * made this way.
	 */
	public PanelEx(Context context) {
		super(context);
	}

	public PanelEx(Builder parent, Column c) {
		super(parent._Context);
		B = parent;
		C = c;
		context = parent._Context;
		// Full-width row that wraps its content height. GetEdit later checks this height to size
		// its children.
		LinearLayout.LayoutParams ps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(ps);
		setOrientation(HORIZONTAL);
		setDividerDrawable(getResources().getDrawable(R.drawable.drive_h));
	 	// The divider is drawn only between children, so it separates the label from the control.
	 	setShowDividers( LinearLayout.SHOW_DIVIDER_MIDDLE);
	}

	/**
	 * Builds the search-form control for the column's kind. Call it once per panel, since each
	 * branch adds views and replaces _ctrl.
	 */
	public void GetSearch() throws Exception {
		if (C.IsForeign()) {
			// FkId 1523 reuses the edit builder, filled from the GetSysWeek scalar, and hides its
			// icon. The early return skips the AddLabel at the end because GetEdit has already
			// added one.
			if (C.FkId==1523){
				GetEdit(FormBase.DB.ExecuteScalar("GetSysWeek", 0));
				if (_pic != null) _pic.setVisibility(GONE);
				return;
			} else {

				// Other foreign keys get a free-text box with weight 1, inside a bordered row that
				// takes the control's share of the width.
				EditText tx = new EditText(context);
				Func.SetBGNull(tx);
                LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                ps.weight = 1;
                tx.setLayoutParams(ps);
				SetLetter(tx);
				tx.setTextSize(14);
				tx.setPadding(0, 0, 0, 0);
				tx.setSelectAllOnFocus(true);

				LinearLayout lay = new LinearLayout(context);
                LinearLayout.LayoutParams pslay = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                // The label takes weight LabelWidth and the control takes 100-LabelWidth; with
                // LabelWidth 30 on a phone the row splits 30:70.
                pslay.weight = 100-C.LabelWidth;
                lay.setLayoutParams(pslay);
				Func.SetBorder(lay);
				lay.addView(tx);

				// Passing true sets _multi. Once a selection is locked in, GetSearchVal emits an
				// IN list of the chosen ids instead of the typed text.
				AddSearchIcon(lay, true);

				_ctrl = tx;

				addView(lay);
			}
		} else if (C.IsStatus()) {
			// A multi-valued status becomes a multi-select spinner, with one option per entry of
			// the DVS map, its key used as the value.
			if (C.Status().IsMulti()){
				MultiSpinner cmb = new MultiSpinner(context);
                Status s = C.Status();
                ArrayList<MultiSpinnerOption> list = new ArrayList<MultiSpinnerOption>();
                for(int key:s.DVS().keySet()) {
                    list.add(new MultiSpinnerOption(s.DVS().get(key), key));
                }
                cmb.setDataList(list);

                // A default applies only when the cascade SQL does not mention this column. The
                // first comma-separated part of CustomFormat is the value, so "4,..." preselects
                // 4, and a value not above 0 preselects nothing.
                if (!B._cascadeSql.toUpperCase().contains(C.FullName)){
                    int def = Func.ConvertInt(Func.Split(C.CustomFormat, ",")[0]);
                    if (def > 0) cmb.setValue(def);
                }

                // On tablets the spinner fills the row height; phones use vertical padding
                // instead.
                if (Func.IsPad){
                    cmb.setPadding(16,0,16,0);
                    LayoutParams(cmb, LayoutParams.MATCH_PARENT);
                } else {
                    cmb.setPadding(16,24,16,24);
                    LayoutParams(cmb);
                }
				_ctrl = cmb;

				addView(cmb);
			}else {
				// The leading empty item means "no filter", so the DVS values sit at indexes 1
				// onward.
				ComboBoxFlat cmb = new ComboBoxFlat(context);
	            cmb.ItemsAdd("");
	            for (String key:C.Status().DVS().values()){
	            	cmb.ItemsAdd(key);
	            }

	            if (!B._cascadeSql.toUpperCase().contains(C.FullName)){
                    int def = Func.ConvertInt(Func.Split(C.CustomFormat,",")[0]) ;
					// The default here is an item index, not a status value: a CustomFormat
					// starting with 2 selects the second DVS entry.
					if (def>0) cmb.SelectedIndex(def) ;
				}

				LayoutParams(cmb);

				_ctrl = cmb;

				addView(cmb);
			}

		} else {
			switch (C.DataType_2) {
			case Decimal: {
				// Decimal range: two number boxes with a separator label between them.
				// GetDecCtrl(0) and GetDecCtrl(2) read the boxes; child 1 is the separator.
				LinearLayout plDec = new LinearLayout(context);
				plDec.setOrientation(HORIZONTAL);

				EditText nbeg = new EditText(context);
                LinearLayout.LayoutParams nps = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                nps.weight = 1;
                nbeg.setLayoutParams(nps);

				EditText nend = new EditText(context);
                // Both boxes share one LayoutParams object, so each gets weight 1 and they split
                // the width equally.
                nend.setLayoutParams(nps);

                SetDecimal(nbeg);
                SetDecimal(nend);

				TextView nlb = new TextView(context);
                LinearLayout.LayoutParams npslb = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                nlb.setLayoutParams(npslb);
				nlb.setGravity(Gravity.CENTER);
				nlb.setText("到");
                nlb.setPadding(0, 0, 0, 0);

				plDec.addView(nbeg);
				plDec.addView(nlb);
				plDec.addView(nend);

				nbeg.setTextSize(14);
				nend.setTextSize(14);

                LayoutParams(plDec);

				_ctrl = plDec;

				addView(plDec);

			}
				break;
			case DateTime: {
				// Date range: each box is wrapped with a picker icon by SetDateTimePicker.
				// GetDateCtrl(0) and GetDateCtrl(2) later read child 0 of each wrapper.
				LinearLayout plDate = new LinearLayout(context);

				plDate.setOrientation(HORIZONTAL);

				EditText beg = new EditText(context);
                LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                ps.weight = 1;
                beg.setLayoutParams(ps);
				LinearLayout plBeg = SetDateTimePicker(beg);

				EditText end = new EditText(context);
                end.setLayoutParams(ps);
				LinearLayout plEnd = SetDateTimePicker(end);

				if (Func.IsPad){
					// On tablets the horizontal padding is removed and the compound top and bottom
					// padding is kept.
					beg.setPadding(0,beg.getCompoundPaddingTop(),0,beg.getCompoundPaddingBottom());
					end.setPadding(0,end.getCompoundPaddingTop(),0,end.getCompoundPaddingBottom());
				}

				TextView lb = new TextView(context);
                LinearLayout.LayoutParams pslb = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                lb.setLayoutParams(pslb);
				lb.setGravity(Gravity.CENTER);
				lb.setText("到");
                lb.setPadding(0, 0, 0, 0);
				// A long press on the separator opens the quick-range dialog in onLongClicked.
				lb.setOnLongClickListener(LabLongClickListener);

				plDate.addView(plBeg);
				plDate.addView(lb);
				plDate.addView(plEnd);

				// With ProcCheck the begin box defaults to seven days before today. A comma list
				// in ControlText overrides it: the first item sets the begin and a second item
				// sets the end. The end box is written only when that second item exists.
				if (C.ProcCheck()) {
					DateTime dtbeg = DateTime.Today().AddDays(-7);
					DateTime dtend = DateTime.Today();
					if (!Func.IsNull(C.ControlText)){
						String[] ss = C.ControlText.split(",");
						if (ss.length > 0) {
							dtbeg = Func.GetPreDate(ss[0]);
						}
						if (ss.length > 1) {
							dtend = Func.GetPreDate(ss[1]);
							end.setText(dtend.toString(DTFMT()));
						}
					}
					beg.setText(dtbeg.toString( DTFMT() ));
				}

				// A single-date column hides the separator and the end wrapper. GetSearchVal still
				// returns "begin,end", with the end empty.
				if (!C.Multi()) {
					lb.setVisibility(GONE);
                    plEnd.setVisibility(GONE);
				}else {
					beg.setTextSize(14);
					end.setTextSize(14);
					// Tablet search forms give both boxes the column name as a hint; AddLabel also
					// collapses the label width to 0 in this case.
					if (Func.IsPad && IsSearch()){
						beg.setHint(C.DispName);
						end.setHint(C.DispName);
					}
				}

                LayoutParams(plDate);

				_ctrl = plDate;

				addView(plDate);

			}
				break;
			// Items are All, Yes and No at indexes 0, 1 and 2.
			case Boolean: {
				ComboBoxFlat cmb = new ComboBoxFlat(context);
				cmb.ItemsAdd(Const.All);
				cmb.ItemsAdd(Const.Yes);
				cmb.ItemsAdd(Const.No);

				// The default mapping is CustomFormat 1 to Yes, and 2 (also the value used when
				// CustomFormat is empty) to All; any other number selects No. ISDEL with an empty
				// CustomFormat is forced to 0, so it starts on No. When the cascade SQL mentions
				// the column, index stays 2 and All is selected.
				int index = 2;
				if (!B._cascadeSql.toUpperCase().contains(C.FullName)){
					index = Func.ConvertInt(C.CustomFormat,2) ;
					if (C.ColumnName.equals("ISDEL")) {
						if (Func.IsNullOrEmpty(C.CustomFormat)) index = 0;
					}
				}
				cmb.SelectedIndex(index==2 ? 0 : index==1 ? 1 : 2);

				LayoutParams(cmb);

				_ctrl = cmb;

				addView(cmb);
			}
				break;
			default:
				// Scannable columns get a text box with a scan icon; the break skips the plain box
				// below.
				if (C.Scan()) {
					AddScanText("");
					break;
				}
				EditText tx = new EditText(context);
				Func.SetBorder(tx);
				if (C.DataType_2 == DataType.Decimal) {
					Func.OnlyNumber(tx);
				}

                LayoutParams(tx);
				addView(tx);
				SetLetter(tx);
				tx.setSelectAllOnFocus(true);

				_ctrl = tx;

				break;
			}
		}
		// Adds the label in front of whichever control the branch above created.
		AddLabel();
	}

    /**
     * Width 0 with weight 100-LabelWidth lets the control share the row with the label by weight.
     * The params are returned so callers can change the height.
     */
    LinearLayout.LayoutParams LayoutParams(View v) {
        return LayoutParams(v,  LayoutParams.WRAP_CONTENT);
    }

    LinearLayout.LayoutParams LayoutParams(View v, int height) {
        LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(0, height);
        ps.weight = 100-C.LabelWidth;
        v.setLayoutParams(ps);
        return ps;
    }

	/**
	 * A Custom format uses CustomFormat; every other format is treated as yyyyMMdd.
	 */
	String DTFMT(){
		return C.DateTimeFormat_2 == DateTimeFormat.Custom ? C.CustomFormat : "yyyyMMdd";
	}

    /**
     * Renders one fixed sample date in the column's format for error messages; with the default
     * format it stays "20161231".
     */
    String DTFMTStr(){
        return Func.ConvertDate("yyyyMMdd", "20161231").toString(DTFMT()) ;
    }

	/**
	 * Used only to decide whether a required column's label turns red.
	 */
	boolean IsEditForm(){
		return B._UI instanceof DataEdit
                || B._UI instanceof DataCube
				|| B._UI instanceof DataCube_UI
				|| B._UI instanceof PosMain
				|| B._UI instanceof VipAdd;
	}

	/**
	 * The text is shown when LabelShow is set and the control is not a button, or always on a
	 * DataList. With LabelShow off, the label is still added but set to GONE.
	 */
	void AddLabel(){
		_lb = new TextView(context);
		if ((C.LabelShow() && C.ControlType_2 != ControlType.Button) || B._UI instanceof DataList ) {
			// A full-width colon follows the name only when LabelColon is set.
			_lb.setText(C.DispName + (C.LabelColon() ? "：" : ""));
		}
		_lb.setBackgroundColor(Const.WHITE);

		if (C.Required() && CanSave && IsEditForm()) {
			_lb.setTextColor(Color.RED);
		}

		if (C.LabelShow()) {
			_lb.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);
            if (Func.IsPad) {
                // On tablets the width is LabelWidth percent of Const.WIDTH, with a floor of 30%.
                // With WIDTH 1000 and LabelWidth 20, 200 is raised to 300.
                ps.width = Const.WIDTH * C.LabelWidth / 100;
                if (ps.width < Const.WIDTH * 0.3){
                    ps.width = (int)(Const.WIDTH * 0.3);
                }
				// A multi-date search on a tablet gets a zero-width label, since both date boxes
				// carry the name as a hint.
				if (IsSearch()){
					if (C.Multi() && C.DataType_2 == DataType.DateTime) {
						ps.width = 0;
					}
				}
            }else {
                ps.weight = C.LabelWidth;
            }
            _lb.setLayoutParams(ps);
		}else {
			_lb.setVisibility(GONE);
		}
		_lb.setTextSize(13);
		_lb.setTextIsSelectable(true);

		_lb.setOnLongClickListener(LabLongClickListener);

		if (!Func.IsNull(C.Memo)) {
			_lb.setOnClickListener(LabClickListener);
		}

		// Index 0 puts the label before the control, even though the control was added first.
		addView(_lb, 0);
	}

	/**
	 * True for list, selector and BI screens. These get search-only behaviour such as the quick
	 * date ranges and date hints.
	 */
	boolean IsSearch(){
		return B._UI instanceof DataList || B._UI instanceof DataList_UI ||  B._UI instanceof Selector || B._UI instanceof DataBI ;
	}

	/**
	 * Saves the whole-order discount only when B._PB is set. Database errors are shown as a
	 * warning, not thrown.
	 */
	void ChangeWholeDis(String dis){
		try {
			if (B._PB != null) {
				FormBase.DB.ExecuteNonQuery("BusDiscount_Update", C.ID, B._PB._ItemId, dis);
			}
		}
		catch (Exception ex){
			B.ShowWarning(ex);
		}
	}

	/**
	 * Dispatches a long press by view type and column. Every exception is swallowed and true is
	 * returned, so the press is always consumed.
	 */
	boolean onLongClicked(View v){
		try {
			// For the discount label: a confirmation, then an input dialog prefilled with the
			// current value. The typed value updates the label and the expression, and
			// ChangeWholeDis persists it, unlike the plain click in onClick.
			if (v instanceof LinkLabelDis){
				String val = GetEditVal();
				final PanelEx ex = this;
				B.ShowQuestion(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						B._UI.ShowInput(new DialogInterface.OnClickListener() {
												  @Override
												  public void onClick(DialogInterface dialog, int which) {
													  // The input dialog's text box is found by view id 1.
													  String dis = ((EditText) ((AlertDialog) dialog).findViewById(1)).getText().toString();

													  ((LinkLabelDis) _ctrl).setText(dis);
													  B.SetExprValue(ex, dis);
													  ChangeWholeDis(dis);
												  }
											  }, FormBase.ShowNumber, val, "注意：修改后不能恢复"
						);
					}
				}, "确认要修改整单" + C.DispName );
			} else if (C.ColumnName.equals("MOBIL")) {
				// A mobile-number column places a call to the entered text.
				B._UI.CallPhone(ControlText());
			} else if (C.IsForeign()) {
				Table ft = C.ForeignTable();
				String real = ft.RealTable;
				// A store lookup fills in the user's store name, either in an enabled text box or
				// in a ComboList.
				if (real.equals("DEFSTORE")){
					if (_ctrl instanceof EditText && ((EditText) _ctrl).isEnabled()) {
						((EditText) _ctrl).setText(FormBase.User.StoreName);
					} else if (_ctrl instanceof ComboList) {
						((ComboList) _ctrl).setText(FormBase.User.StoreName);
					}
				} else if (real.equals("DEFSTYLE") && C.IsFKSingle() && C.ColumnName.equals("STYLEID")){
					// A single style column starts a scan. SetCurPanel makes the result come back
					// to this panel through DoScaned.
					B._UI.SetCurPanel(this);
					Func.DoScan(context, 23);
				}
			} else if (IsSearch() && C.DataType_2 == DataType.DateTime && C.Multi() && DTFMT().length() == 8) {
				String[] names = {"今天", "昨天", "本周", "上周", "本月", "上月", "今年", "去年"};
				new android.app.AlertDialog.Builder(context).setTitle("选择" + C.DispName + "范围")
						.setItems(names, new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String beg ="", end="";
								DateTime dt = DateTime.Today();
								// Cases in item order: 0 today, 1 yesterday, 2 this week, 3 last
								// week, 4 this month, 5 last month, 6 this year, 7 last year.
								// Begin and end are both inclusive.
								switch(which){
									case 0:
										beg = end = dt.toString("yyyyMMdd");
										break;
									case 1:
										beg = end = dt.AddDays(-1).toString("yyyyMMdd");
										break;
									case 2:
										// Monday is set as the first day of the week, so moving
										// DAY_OF_WEEK to Monday lands on this week's Monday, and
										// Monday plus 6 is Sunday.
										Calendar c = Calendar.getInstance();
										c.setFirstDayOfWeek(Calendar.MONDAY);
										c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
										DateTime dt1 = new DateTime(c.getTime());
										beg = dt1.toString("yyyyMMdd");
										end = dt1.AddDays(6).toString("yyyyMMdd");
										break;
									case 3:
										Calendar c2 = Calendar.getInstance();
										c2.setFirstDayOfWeek(Calendar.MONDAY);
										c2.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
										 // Last week runs from this Monday minus 7 to this Monday
										 // minus 1: if this Monday is day 10, the range is days 3
										 // to 9.
										 dt = new DateTime(c2.getTime());
										beg = dt.AddDays(-7).toString("yyyyMMdd");
										end = dt.AddDays(-1).toString("yyyyMMdd");
										break;
									case 4:
										Calendar ca = Calendar.getInstance();
										beg = dt.toString("yyyyMM")+"01";
										// The month's last day comes from the current Calendar,
										// giving 30 for a 30-day month.
										end = dt.toString("yyyyMM")+ca.getActualMaximum(Calendar.DAY_OF_MONTH);
										break;
									case 5:
										dt = dt.AddMonths(-1);
										Calendar ca2 = Calendar.getInstance();
										// ca2 moves to the first day of the previous month, so
										// getActualMaximum returns that month's length, not this
										// month's.
										ca2.set(Calendar.DAY_OF_MONTH, 1);
										ca2.add(Calendar.MONTH, -1);
										beg = dt.toString("yyyyMM")+"01";
										end = dt.toString("yyyyMM")+ca2.getActualMaximum(Calendar.DAY_OF_MONTH);
										break;
									case 6:
										beg = dt.toString("yyyy")+"0101";
										end = dt.toString("yyyy")+"1231";
										break;
									case 7:
										beg = dt.AddYears(-1).toString("yyyy")+"0101";
										end = dt.AddYears(-1).toString("yyyy")+"1231";
										break;
								}
								// Children 0 and 2 of the range row hold the begin and end boxes;
								// child 1 is the separator.
								GetDateCtrl(0).setText(beg);
								GetDateCtrl(2).setText(end);
							}
						}).create().show();
			}
		}catch (Exception e){
		}
		return true;
	}

	/**
	 * Returns 45dp on every device. GetEdit multiplies it by RowSpan for tall foreign boxes on
	 * phones.
	 */
	int ItemHeight(){
		if (Func.IsPad){
		}
		return Func.dip2px(45);
	}

	/**
	 * Returns 35dp on every device; used for icon heights and ListView row spans.
	 */
	int ItemHeightSub(){
		if (Func.IsPad){
		}
		return Func.dip2px(35);
	}

	void AddSearchIcon(ViewGroup lay, boolean multi) {
		// A memo of "NOSEARCH" suppresses the icon, leaving _pic null and _multi unchanged.
		if ("NOSEARCH".equals(C.Memo)) return;

		_multi = multi;
		_pic = new ImageViewEx(context);
        LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(0, ItemHeightSub());
        if (multi) {
			// The plain filter icon means nothing is selected; the filled variant shows when the
			// panel tag already holds a selection.
			_pic.setImageResource(Func.IsNull(getTag())? R.drawable.bt_filter_en : R.drawable.bt_filterb_en);
        } else {
			_pic.setImageResource(R.drawable.bt_search_en);
		}
		_pic.setLayoutParams(ps);
		_pic.setOnClickListener(this);
		_pic.setBackgroundColor(Const.WHITE);

		lay.addView(_pic);
	}

	/**
	 * Builds a bordered row of a single-line text box plus a scan icon. _ctrl is the inner box, so
	 * ControlText reads the typed or scanned code.
	 */
	void AddScanText(String val) throws Exception {
		EditText tx = new EditText(context);
		Func.SetBGNull(tx);
        LinearLayout.LayoutParams pstx = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        pstx.weight = 1;
		tx.setSingleLine(true);
        tx.setText(val);
		tx.setPadding(0, 0, 0, 0);
		tx.setSelectAllOnFocus(true);
        tx.setLayoutParams(pstx);
		SetLetter(tx);

		LinearLayout lay = new LinearLayout(context);
        LinearLayout.LayoutParams pslay = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        pslay.weight = 100-C.LabelWidth;
        lay.setLayoutParams(pslay);
		lay.addView(tx);

		AddScanIcon(lay);

		Func.SetBorder(lay);

		_ctrl = tx;

		addView(lay);
	}

	void AddScanIcon(ViewGroup lay){
		_picScan = new ImageViewEx(context);
        LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(0, ItemHeightSub());
		_picScan.setImageResource(R.drawable.bt_scan_en);
		// Tags the icon with the scan drawable id.
		_picScan.setTag(R.drawable.bt_scan);
		_picScan.setPadding(3,3,3,3);
		_picScan.setLayoutParams(ps);
		_picScan.setOnClickListener(this);
		_picScan.setBackgroundColor(Const.WHITE);
		lay.addView(_picScan);
	}

	/**
	 * Returns [SQL condition, readable description]. An empty first search value leaves both as
	 * empty strings, meaning no filter.
	 */
	public List<String> GetSearchSql(HashMap<Column,String> _sqlfk) throws Exception {
		List<String> val = GetSearchVal();
		List<String> sql = new ArrayList<String>() {{add("");add("");}};
		if (!"".equals(val.get(0))) {
			if ("STOREID".equals(Name)){
				// These branches use the table of the first key in _sqlfk and return on the first
				// pass; an empty map returns the blank pair.
				for (Column c:_sqlfk.keySet()){ return GetSearchSqlStore(c.Table); }
				return sql;
			}else
			if ("STYLEID".equals(Name)){
				for (Column c:_sqlfk.keySet()){ return GetSearchSql(c.Table); }
				return sql;
			}else
			if ("TAGID".equals(Name)){
				for (Column c:_sqlfk.keySet()){ return GetSearchSqlTag(c.Table); }
				return sql;
			}else
			if (!Func.IsNull(Name)){
				int tid=0;
				// Only the first key's TableId is checked; for table 129 the three named columns
				// search through retail detail rows.
				for (Column c:_sqlfk.keySet()) { tid = c.TableId; break; }
			 	if (tid==129){
					for (String s:new String[]{"DISID","DISONEID","ONEID"}){
						if (s.equals(Name)){ return GetSearchSqlx(s); }
					}
				}
			}
			String real = C.GetFullName(_sqlfk);
			if (C.IsForeign()) {
				if (C.Multi()) {
					Table fk = C.ForeignTable();
					// One value: the typed text becomes a code condition on the foreign display
					// key, placed inside getMulti's SQL string literal, so its quotes are doubled.
					if (val.size() == 1) {
						sql = GetCodeSql("", C.DispName, val.get(0));
						sql.set(0, Func.Format("getMulti({2}, {0}_SQL, 'select id from {1} where cid={2} and {3} ', '{4}')=1",
								C.FullName, fk.RealTable, FormBase.CID, fk.DispKeyName(), sql.get(0).replace("'", "''")));
					} else {
						// Two values: val[0] is " IN (ids)" from a locked selection and val[1] is
						// the selected text used in the description.
						sql.set(0, Func.Format("getMulti({2}, {0}_SQL, '{1}')=1", C.FullName, val.get(0).replace("'","''"), FormBase.CID ));
						sql.set(1, Func.Format("( {0} 满足 ({1}) )", C.DispName, val.get(1)));
					}
				} else {
					if (val.size() == 1) {
						sql = GetCodeSql(real, C.DispName, val.get(0));
					} else {
						sql.set(0, Func.Format("{0} {1}", C.GetFullId(_sqlfk), val.get(0)));
						sql.set(1, Func.Format("( {0} 满足 ({1}) )", C.DispName, val.get(1)));
					}
				}
			} else if (C.IsStatus()) {
				int sel = C.Status().GetValue(val.get(0));
				// A multi-valued status is matched by bit: a selected value of 4 gives
				// BITAND(col,4)>0. A single status is compared with =.
				sql.set(0, Func.Format(C.Status().IsMulti() ? "BITAND({0},{1})>0" : "{0}={1}", real, sel));
				sql.set(1, Func.Format("( {0} 满足 ({1}) )", C.DispName, val.get(0)));
			} else {
				switch (C.DataType_2) {
					case Decimal:
						sql = GetDecSql(val.get(0), real);
						break;
					case DateTime:
						sql = GetDateSql(val.get(0), real);
						break;
					case Boolean: {
						// Yes maps to 1 and anything else to 0. All never reaches here, because
						// GetSearchVal leaves it out.
						sql.set(0, Func.Format("{0} = {1}", real, (val.get(0).equals(Const.Yes) ? 1 : 0)));
						sql.set(1, Func.Format("({0} = {1})", C.DispName, val.get(0)));
					}
					break;
					default:
						sql = GetCodeSql(real, C.DispName, val.get(0));
						break;
				}
			}
		}
		return sql;
	}

	/**
	 * Searches parent rows through a link table. A non-empty panel tag holds tag ids and filters
	 * with IN; otherwise the typed text is matched against the tag names.
	 */
	public List<String> GetSearchSqlTag(Table main) throws  Exception {
		List<String> sql = Arrays.asList("", "");
		String tag = GetEditTag(); String txt = ControlText();
		String real = main.RealTable;
		// Drops the first three characters of the real table name; DEFSTORE, for example, gives
		// STORE. The link table {real}TS and the DEF{type}TAG table are built from the two names.
		String type = real.substring(3);
		if (Func.IsNull(tag)){
			sql = GetCodeSql("", C.DispName, txt) ;
			// Trim removes the outer parentheses that GetCodeSql adds. For a single token x, the
			// tail becomes "b.TAGNAME  LIKE '%x%'", because the column name passed to GetCodeSql
			// was empty.
			sql.set(0, Func.Format("exists (select 1 from {0}TS a, DEF{3}TAG b where a.{3}ID={1}.ID and a.tagid=b.id and b.TAGNAME {2})",
					real, main.TableName, Trim(sql.get(0)), type ) );
		} else {
			sql.set(0, Func.Format("exists (select 1 from {0}TS a where a.{3}ID={1}.ID and a.tagid in({2}))", real, main.TableName, tag, type));
			sql.set(1, Func.Format("( {0} {1} )", C.DispName, txt));
		}
		return sql;
	}

	/**
	 * Strips leading "(" characters and trailing ")" characters.
	 */
	String Trim(String sql){
		return Func.TrimEnd(Func.TrimStart(sql, "("), ")");
	}

	/**
	 * Finds parents that have a detail row whose SKU matches. Typed text is matched against the
	 * style, and also the serial number when column 4035 of table 297 has the Unique permission. A
	 * locked selection filters on styleid with IN.
	 */
	public List<String> GetSearchSql(Table main) throws  Exception {
		List<String> val = GetSearchVal();
		List<String> sql = Arrays.asList("", "");
		if (val.size() == 1) {
			Column s = FormBase.FM.Tables.get(297).get(4035);
			String s1 = s.HasPermis(PermisType.Unique) ? " (b.style {2} or b.serialno {2}))" :  " b.style {2})";
			sql = GetCodeSql("", C.DispName,val.get(0)) ;
			sql.set(0, Func.Format("exists (select 1 from {0}DT a, defskuv b where a.masterid={1}.ID and a.skuid=b.id and " +
			s1, main.RealTable, main.TableName, Trim(sql.get(0)) ));
		}else {
			sql.set(0, Func.Format("exists (select 1 from {0}DT a, defsku b where a.masterid={1}.ID and a.skuid=b.id and b.styleid {2})", main.RealTable, main.TableName, val.get(0)));
			sql.set(1, Func.Format("( {0} 满足 ({1}) )", C.DispName, val.get(1)));
		}
		return sql;
	}

	public List<String> GetSearchSqlStore(Table main) throws  Exception {
		List<String> val = GetSearchVal();
		List<String> sql = Arrays.asList("", "");
		String masterid = "";
		// The link column is the first column in C's table whose FkId points at the searched
		// table. If none matches, masterid keeps the empty literal and the blank pair is returned.
		for (Column c : C.Table.Columns) {
			if (c.FkId == main.ID) {
				masterid = c.ColumnName;
				break;
			}
		}
		if (masterid != "") {
			if (val.size() == 1) {
				// Typed text matches either the store code or the store name, with {3} filled
				// twice.
				String s = "exists (select 1 from {0} a, defstore b where a.{1}={2}.ID and a.storeid=b.id and  (b.store {3} or b.storename {3}))";
				sql = GetCodeSql("", C.DispName, val.get(0));
				sql.set(0, Func.Format(s, C.Table.RealTable, masterid, main.TableName, Trim(sql.get(0))));
			} else {
				sql.set(0, Func.Format("exists (select 1 from {0} a where a.{1}={2}.ID and a.storeid {3})", C.Table.RealTable, masterid, main.TableName, val.get(0)));
				sql.set(1, Func.Format("( {0} 满足 ({1}) )", C.DispName, val.get(1)));
			}
		}
		return sql;
	}

	/**
	 * Filters retail headers through their detail rows. ONEID compares the master of the linked
	 * one-off row; DISID and DISONEID compare the master of the linked discount row through the
	 * column of that name.
	 */
	public List<String> GetSearchSqlx(String name) throws  Exception {
		List<String> val = GetSearchVal();
		List<String> sql = Arrays.asList("", "");
		if (val.size() == 1) {
			if (name.equals("ONEID")){
				sql = GetCodeSql("", C.DispName,val.get(0)) ;
				sql.set(0, Func.Format("exists (select 1 from busretaildt a, defposone b where a.masterid=busretail.ID and a.oneid=b.id and b.masterid {0})",
						 Trim(sql.get(0)) ));
			} else {
				sql = GetCodeSql("", C.DispName,val.get(0)) ;
				sql.set(0, Func.Format("exists (select 1 from busretaildt a, defposdis b where a.masterid=busretail.ID and a.{0}=b.id and b.masterid {1})",
						name, Trim(sql.get(0)) ));
			}
		}else {
			if (name.equals("ONEID")){
				sql.set(0, Func.Format("exists (select 1 from busretaildt a where a.masterid=busretail.ID and a.oneid {0})", val.get(0)));
				sql.set(1, Func.Format("( {0} 满足 ({1}) )", C.DispName, val.get(1)));
			}else {
				sql.set(0, Func.Format("exists (select 1 from busretaildt a where a.masterid=busretail.ID and a.{0} {1})", name, val.get(0)));
				sql.set(1, Func.Format("( {0} 满足 ({1}) )", C.DispName, val.get(1)));
			}
		}
		return sql;
	}

	/**
	 * Returns the text box itself, or the box inside a ComboList; any other control gives null.
	 */
	public EditText GetEditText() {
		View v = Control();
		if (v instanceof EditText) {
			v = (EditText) v;
		} else if (v instanceof ComboList) {
			v = ((ComboList) v).getEdit();
		} else {
			v = null;
		}
		return (EditText) v;
	}

	public View Control() {
		return _ctrl;
	}

	public TextView Label() { return _lb; }

	/**
	 * The order of checks matters: EditText and Switch are both TextViews, so they must be tested
	 * before the TextView fallback. A Switch reads as "1" or "0", and a null control as "".
	 */
	public String ControlText() {
		View v = Control();

		return v instanceof EditText ? ((EditText) v).getText().toString().trim()
				: v instanceof ComboList ? ((ComboList) v).getText().toString()
				: v instanceof ComboBoxFlat ? Func.ConvertStr(((ComboBoxFlat) v).getSelectedItem())
				: v instanceof MultiSpinner ? ((MultiSpinner) v).getText().toString().trim()
                : v instanceof Switch ? ((Switch) v).isChecked() ? "1" : "0"
                : v instanceof TextView ? ((TextView) v).getText().toString().trim()
                : "";

	}
	
	public void SetText(String val){
		if (_ctrl instanceof ComboList) {
			((ComboList) _ctrl).setText(val);
		}else if (_ctrl instanceof EditText) {
			((EditText) _ctrl).setText(val);
		}
	}

	/**
	 * The "=" prefix makes GetCodeVal treat a scanned code as an exact match instead of a contains
	 * search.
	 */
	public void SetTextScan(String val){
		if (_ctrl instanceof ComboList) {
			((ComboList) _ctrl).setText(val);
		}else if (_ctrl instanceof EditText) {
			((EditText) _ctrl).setText("="+val);
		}
	}

	/**
	 * Returns one or two items, never none. Letter columns, or foreign columns whose display key
	 * is a letter column, are upper-cased first.
	 */
	public List<String> GetSearchVal() throws Exception {
		List<String> ss = new ArrayList<String>();
		View ctrl = Control();
		String s = ControlText();
		if (C.IsLetter()){
            s = s.toUpperCase();
        }else if (C.IsForeign() && C.ForeignTable().DispKeyCol().IsLetter()) {
			s = s.toUpperCase();
		}
		if (C.IsForeign()){
			// A disabled box in multi mode means a selection is locked in. It yields [" IN (ids)",
			// shown text], and the two-item size is what the SQL builders test for.
			if ( _multi && !ctrl.isEnabled() ){
				ss.add(" IN (" + GetEditTag() + ")") ;
				ss.add(s);
			} else {
				ss.add(s);
			}
		}else{
			switch(C.DataType_2){
				case Decimal: {
					String nbeg = GetDecCtrl(0).getText().toString();
                    String nend = GetDecCtrl(2).getText().toString();
                    if (!Func.IsNullOrEmpty(nbeg) && !Func.IsDecimal(nbeg)) {
                        Func.ThrowExp(C.DispName + " 请输入数字格式！");
                    }
                    if (!Func.IsNullOrEmpty(nend) && !Func.IsDecimal(nend)) {
                        Func.ThrowExp(C.DispName + " 请输入数字格式！");
                    }
					ss.add(nbeg + "," + nend);
					break;
                }
				case DateTime: {
					String beg= GetDateCtrl(0).getText().toString();
                    String end= GetDateCtrl(2).getText().toString();
                    // Each side may be empty or a date in yyyyMMdd, yyyyMM or yyyy. Anything else
                    // throws with the sample format in the message.
                    if (!Func.IsNullOrEmpty(beg) && !Func.IsDate(beg,"yyyyMMdd") && !Func.IsDate(beg,"yyyyMM") && !Func.IsDate(beg,"yyyy")) {
                        Func.ThrowExp(C.DispName + " 请输入 " + DTFMTStr() + " 格式的日期！");
                    }
                    if (!Func.IsNullOrEmpty(end) && !Func.IsDate(end,"yyyyMMdd") && !Func.IsDate(end,"yyyyMM") && !Func.IsDate(end,"yyyy")) {
                        Func.ThrowExp(C.DispName + " 请输入 " + DTFMTStr() + " 格式的日期！");
                    }
                    ss.add(beg + "," + end);
                    break;
				}
				case Boolean: {
					// All means no filter, so nothing is added and the blank default at the end
					// applies.
					if (!s.equals(Const.All)){
						ss.add(s);
					}
					break ;
				}
				default:
					ss.add(s);
					break;
			}
		}
		if (ss.size() < 1) ss.add("");
		return ss;
	}
	
	/**
	 * Relies on the range layout from GetSearch: child i of the row is a picker wrapper whose
	 * child 0 is the text box.
	 */
	public EditText GetDateCtrl(int i){
		return (EditText) ((ViewGroup) ((ViewGroup) Control()).getChildAt(i)).getChildAt(0);
	}

	EditText GetDecCtrl(int i){
		return (EditText) ((ViewGroup) Control()).getChildAt(i);
	}

	/**
	 * val is "begin,end" from GetSearchVal. Both numeric gives BETWEEN; "10," gives >= 10; ",5"
	 * gives <= 5; neither leaves the blank pair.
	 */
	List<String> GetDecSql(String val, String real){
		List<String> sql = new ArrayList<String>() {{add("");add("");}};
		String[] vs = Func.Split(val, ",");
		if (Func.IsDecimal(vs[0]) && Func.IsDecimal(vs[1])){
			sql.set(0, Func.Format("{0} BETWEEN {1} AND {2}", real, vs[0],vs[1]) );
			sql.set(1, Func.Format("({0}: {1}～{2})", C.DispName, vs[0],vs[1]) );
		}else if (Func.IsDecimal(vs[0])){
			sql.set(0, Func.Format("{0} >= {1}", real, vs[0]));
			sql.set(1, Func.Format("({0} >= {1})", C.DispName, vs[0]));
		}else if (Func.IsDecimal(vs[1])){
			sql.set(0, Func.Format("{0} <= {1}", real, vs[1]));
			sql.set(1, Func.Format("({0} <= {1})", C.DispName, vs[1]));
		}

		return sql;
	}

	/**
	 * Long-format columns compare against to_date values. Adding 0.99999 of a day to the truncated
	 * end date lets times on the end day match too.
	 */
	List<String> GetDateSql(String val, String real){
		int len = 8;
		List<String> sql = new ArrayList<String>() {{add("");add("");}};
		String[] vs =  Func.Split(val,",");
		if (C.DateTimeFormat_2 == DateTimeFormat.Long){
			if (vs[0].length()==8 && vs[1].length()==8){
				sql.set(0, Func.Format("{0} BETWEEN trunc(to_date('{1}','yyyyMMdd')) AND trunc(to_date('{2}','yyyyMMdd'))+0.99999",
						real, vs[0],vs[1]) );
				sql.set(1, Func.Format("({0}: {1}～{2})", C.DispName, vs[0],vs[1]) );
			} else if (vs[0].length()==8) {
				sql.set(0, Func.Format("{0} >= trunc(to_date('{1}','yyyyMMdd'))", real, vs[0]));
				sql.set(1, Func.Format("({0} >= {1})", C.DispName, vs[0]));
			} else if (vs[1].length()==8) {
				sql.set(0, Func.Format("{0} <= trunc(to_date('{1}','yyyyMMdd'))+0.99999", real, vs[1]));
				sql.set(1, Func.Format("({0} <= {1})", C.DispName, vs[1]));
			}
		}else {
			// Other formats compare the raw strings. A side counts only when its length equals 8
			// for Short, or the CustomFormat length otherwise.
			if (C.DateTimeFormat_2!=DateTimeFormat.Short){len =C.CustomFormat.length();};
			if (vs[0].length()==len && vs[1].length()==len){
				sql.set(0, Func.Format("{0} BETWEEN {1} AND {2}", real, vs[0],vs[1]) );
				sql.set(1, Func.Format("({0}: {1}～{2})", C.DispName, vs[0],vs[1]) );
			} else if (vs[0].length()==len) {
				sql.set(0, Func.Format("{0} >= {1}", real, vs[0]));
				sql.set(1, Func.Format("({0} >= {1})", C.DispName, vs[0]));
			} else if (vs[1].length()==len) {
				sql.set(0, Func.Format("{0} <= {1}", real, vs[1]));
				sql.set(1, Func.Format("({0} <= {1})", C.DispName, vs[1]));
			}
		}
		return sql;
	}
	
	/**
	 * Reads an operator from the text and returns [value, operator code]. "x%" gives a prefix
	 * match on x; "!=", ">=" and "<=" are two-character prefixes; a leading "%", "<", "=" or ">"
	 * is one character. Plain text falls through to a contains match: ">=5" gives 5 with >=, "%X"
	 * gives an ends-with match on X.
	 */
	public  List<String> GetCodeVal(String val){
		EqualType code = EqualType.匹配;
		if ("%".equals(val.substring(val.length() - 1))) {
			code = EqualType.左匹配;
			val = val.substring(0, val.length() - 1);
		} else if (val.length() >= 2){
			String head = val.substring(0, 2);
			if (head.equals("!=")) {
				code = EqualType.不等于;
				val = val.substring(2);
			} else if (head.equals(">=")) {
				code = EqualType.大于等于;
				val = val.substring(2);
			} else if (head.equals("<=")) {
				code = EqualType.小于等于;
				val = val.substring(2);
            } else {
                switch (val.charAt(0)) {
                    case '%': code = EqualType.右匹配;
                        val = val.substring(1);
                        break;
                    case '<': code = EqualType.小于;
                        val = val.substring(1);
                        break;
                    case '=': code = EqualType.等于 ;
                        val = val.substring(1);
                        break;
                    case '>': code = EqualType.大于 ;
                        val = val.substring(1);
                        break;
                }
            }
        }

		List<String> ss = new ArrayList<String>();
		ss.add(val);
		ss.add(code.Int+"");
		return ss;
	}
	
	public List<String> GetCodeSql(String real, String dis, String val){
		List<String> sql = new ArrayList<String>();
		List<String> ss = new ArrayList<String>();
		List<String> sx = new ArrayList<String>();
		
		// The operator is parsed once from the whole text and applied to every token below.
		List<String> s2 = GetCodeVal(val);//解析编码查询条件
		
		String val1 = s2.get(0);
		EqualType code = EqualType.Set(Func.ConvertInt(s2.get(1)));
		// Each token from splitting on the " |," pattern adds one condition. The conditions are
		// OR-joined and the descriptions joined with the Chinese "or".
		for (String s : Func.Split(val1," |,")){
			if (C!=null && C.IsFKSingle() && ! Func.IsNull(real)) {
				try{
					// With no space in real, the condition uses real directly, and the foreign
					// table's unique display column is also tried when it differs from real's
					// column: T.CODE with unique NAME gives "T.CODE LIKE '%a%'" plus "T.NAME LIKE
					// '%a%'".
					int index = real.lastIndexOf(" ");
					if (index<=0) {
						ss.add(GetCodeSqlX(code, real, s));
						String[] fx = Func.Split(real, "[.]");
						Column unique = C.ForeignTable().DispUniqueCol();
						if (unique != null && !unique.ColumnName.equals(fx[1])) {
							ss.add(GetCodeSqlX(code, fx[0] + "." + unique.ColumnName, s) );
						}
					}else {
						// A real containing spaces, such as the subquery prefix from
						// GetSearchCube, keeps everything before the last space and puts the
						// grouped condition on the final column after it.
						String real1 = real.substring(0, index);
						String real2 = real.substring(index + 1);
						String cond = GetCodeSqlX(code, real2, s);
						String[] fx = Func.Split(real2, ".");
						Column unique = C.ForeignTable().DispUniqueCol();
						if (unique != null && !unique.ColumnName.equals(fx[1])) {
							cond += " OR " + GetCodeSqlX(code, fx[0] + "." + unique.ColumnName, s);
						}
						ss.add(real1 + " (" + cond + ")");
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			} else {
				ss.add(GetCodeSqlX(code, real, s));
			}
			sx.add(Func.Format("{0} {2} {1}", dis, s, code));
		}
		sql.add("(" + Func.Join(" OR ",ss) + ")");
		sql.add("(" + Func.Join(" 或者 ",sx) + ")");
		return sql;
	}

	public String GetCodeSqlX(EqualType code, String real,String s){
		String s1 ;
		// Doubling single quotes keeps the value inside its SQL string literal.
		s = s.replace("'", "''");
		switch(code){
		case 左匹配 : s1 = Func.Format("{0} LIKE '{1}%'", real, s); break;
		case 右匹配 : s1 = Func.Format("{0} LIKE '%{1}'", real, s); break;
		case 等于 : s1 = Func.Format("{0} = '{1}'", real, s); break;
		case 大于 : s1 = Func.Format("{0} > '{1}'", real, s); break;
		case 小于 : s1 = Func.Format("{0} < '{1}'", real, s); break;
		case 不等于 : s1 = Func.Format("{0} != '{1}'", real, s); break;
		case 大于等于 : s1 = Func.Format("{0} >= '{1}'", real, s); break;
		case 小于等于 : s1 = Func.Format("{0} <= '{1}'", real, s); break;
		// The default contains-match covers the plain-text code.
		default: s1 = Func.Format("{0} LIKE '%{1}%'", real, s);  break;		
		}
		return s1;
	}

	@Override
	public void onClick(View v) {
		// Both the image and the file link open the URL held in the panel tag, which AddListView
		// set to the server path.
		if (v instanceof NetworkImageView ){
			Func.OpenUrl(B._UI, GetEditTag(), C.DispName);
		} else if (v instanceof LinkLabel ){
			Func.OpenUrl(B._UI, GetEditTag(), C.DispName);
		} else if (v instanceof LinkLabelDis ){
			//修改
			String val = ""; try { val = GetEditVal(); } catch (Exception e) { }
			final PanelEx ex = this;
			B._UI.ShowInput(
					new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
							String dis = ((EditText) ((AlertDialog) dialog).findViewById(1)).getText().toString();

							((LinkLabelDis) _ctrl).setText(dis);
							B.SetExprValue(ex, dis);
						}
					} , FormBase.ShowNumber, val, "请输入"+ C.DispName
			);
		} else if (v instanceof ImageViewEx) {
			// The scan icon is told apart by identity; any other ImageViewEx is the search, filter
			// or upload icon.
			if (v.equals(_picScan)) {
				B._UI.SetCurPanel(this);
				Func.DoScan(context, 23);
			} else {
				pic_Click();
			}
		} else if (v.getTag() instanceof ControlType) {
			ControlType type = (ControlType) v.getTag();
			switch (type) {
				default:
					break;
			}
		}
	}
	
	public void DoScaned(String sku) throws Exception{
		// Style columns convert the scanned SKU to its style through getstylebysku2 with the user
		// id. The "=" prefix from SetTextScan makes the search exact.
		SetTextScan( C.ColumnName.startsWith("STYLE") ? FormBase.DB.ExecuteScalar("getstylebysku2", sku, FormBase.UserId) : sku);

		Builder builder;
		// The search runs on B._PB when one is set, and only when that screen is a data list; it
		// hides the search panel first.
		if (B._PB != null){
			builder = B._PB;
		} else {
			builder = B;
		}
		if (builder.IsDataList()){
			builder.ShowSearch(false);
			builder.DoSearch();
		}
	}
	
	/**
	 * The icon acts as a toggle. It opens a picker when nothing is chosen and clears the selection
	 * when one is locked in. Errors show as a warning.
	 */
	void pic_Click(){
		try {
			if (_multi && Control() instanceof TextView){
				TextView box = (TextView) Control();
                if (C.Multi()){
                    // For multi columns an empty panel tag means nothing is selected yet.
                    // Otherwise the selection is cleared, the box unlocked and the plain filter
                    // icon restored.
                    if (Func.IsNull(getTag())) {
                        OpenSelector();
                    }else {//取消多选
                        box.setText("");
                        setTag("");
                        box.setEnabled(true);
                        box.setBackgroundColor(Const.WHITE);
						_pic.setImageResource(R.drawable.bt_filter_en);
                    }
                } else {
					// For single columns in multi mode, an enabled box opens the tag picker or the
					// selector, and a disabled box is cleared.
					if (box.isEnabled()) {
						if (C.IsTag()) {
							OpenTag();
						} else {
							OpenSelector();
						}
					} else {
						box.setText("");
						setTag("");
						box.setEnabled(true);
						box.setBackgroundColor(Const.WHITE);
						_pic.setImageResource(R.drawable.bt_filter_en);
					}
				}
			} else if (!_multi && Control() instanceof ComboList ){
				OpenSelector();
			} else if (C.IsListView() ) {
				ViewGroup vg = (ViewGroup) Control();
				// A ListView with content is cleared by AddListView with empty values, and the
				// icon returns to upload. An empty one shows the upload menu.
				if (vg.getChildCount()>0){
					AddListView("", "");
					_pic.setImageResource(R.drawable.bt_export_en);
				} else {
					_picMenu.show();
				}
			}
		} catch (Exception ex) {
			B.ShowWarning(ex);
		}
	}

	void OpenSelector() throws Exception {
		// The cascade filter is resolved against B. A filter with "$" is dropped outside edit and
		// POS screens when there are no edit panels.
		String cascade = C.GetReplaceVal(C.CascadeFilter, B);

		if (C.CascadeFilter.contains("$") && !(B.IsDataEditOrPosMain()) && B._editPanels == null) {
			cascade = "";
		}

		int Orig = 0;
		int Dest = 0;

		Intent intent = new Intent(context, Selector.class);
        Bundle args = new Bundle();
		args.putBoolean("Multi",_multi);
	 	args.putInt("TableId", C.FkId);
		args.putString("Cascade", cascade);
		args.putInt("Orig", Orig);
		args.putInt("Dest", Dest);
        intent.putExtras(args);
		// The static PBX and SetCurPanel must be set before the activity starts, so that the
		// result for request 1 reaches this panel in selector_FormClosing.
		Builder.PBX = B;
		B._UI.SetCurPanel(this);
		B._UI.StartActivityForResult(intent, 1);
    }

	void OpenTag() throws Exception {
		B._UI.SetCurPanel(this);
		// Passes the current tag ids so the picker can preselect them; the result for request 400
		// arrives in OpenTagClose.
		B._UI.OpenChild(VipTag.class, 400, new String[] {"TableId", "IDS"}, C.FkId, Func.ConvertStr( getTag()) );
	}

	/**
	 * P1 holds the chosen ids and goes into the panel tag; P2 holds the display text.
	 */
	public void OpenTagClose(Intent data){
		setTag(data.getStringExtra("P1"));
		SetText(data.getStringExtra("P2"));
	}

	public void selector_FormClosing(Intent data) {
		try {
			setTag(data.getStringExtra("P1"));
			SetText(data.getStringExtra("P2"));
			// In multi mode the box is locked and the filled icon shown. This disabled state is
			// what GetSearchVal and pic_Click read as "a selection exists".
			if (_multi) {
				TextView v = (TextView) Control();
				_pic.setImageResource(R.drawable.bt_filterb_en);
				v.setEnabled(false);
				v.setBackgroundColor(Const.BGLABEL);
				v.setTextColor(Const.BLACK);
			}else {
				// In single mode focus is cleared and the change callback fires; its errors are
				// only printed.
				GetEditText().clearFocus();
				if (_changed!=null){
					try {
						_changed.Do() ;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception ex){
			B._UI.ShowWarning(ex);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus){
			ControlType type = (ControlType) v.getTag();
			switch (type) {
				case DateTimePicker:
					String fmt = C.FormatString();
					// Focusing a date box opens the picker only when the format has at least 6
					// characters.
					if (fmt.length() >= 6) {
						EditText tx = (EditText) v;
						Func.OpenPicker(context, tx, fmt, _changed);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Builds the edit-form control, editable or read-only depending on CanSave. Control height
	 * follows this row's own height when that is MATCH_PARENT.
	 */
	public void GetEdit(String val)	throws Exception {
		int height = LayoutParams.WRAP_CONTENT;
		if (getLayoutParams().height==LayoutParams.MATCH_PARENT){
			height =LayoutParams.MATCH_PARENT;
		}

		if (C.IsForeign()) {
			// Multi foreign values are shown in a locked box and changed only through the filter
			// icon. On phones a RowSpan of 3 makes the row 3×45dp.
			if (C.Multi()) {
				if (CanSave) {
					EditText box = new EditText(context);
					box.setText(val);
					box.setTextSize(14);
					box.setPadding(0,0,0,0);
					box.setEnabled(false);
					box.setBackgroundColor(Const.BGLABEL);
					box.setTextColor(Const.BLACK);
					LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
					ps.weight = 1;
					box.setLayoutParams(ps);
					_ctrl = box;

					LinearLayout lay = new LinearLayout(context);
					LinearLayout.LayoutParams pslay = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
					if (!Func.IsPad && C.RowSpan>1){
						pslay = new LinearLayout.LayoutParams(0, ItemHeight() * C.RowSpan);
					}
					pslay.weight = 100 - C.LabelWidth;
					lay.setLayoutParams(pslay);
					Func.SetBorder(lay);
					lay.addView(box);
					AddSearchIcon(lay, C.Multi());
					addView(lay);
				} else {
					AddText(val);
				}
			} else {
				if (CanSave) {
					// Single foreign columns use a ComboList, which receives B, C and the foreign
					// display key name and forwards changes to _changed.
					ComboList box = new ComboList(context, height);
					LinearLayout.LayoutParams psBox = new LinearLayout.LayoutParams(0, height);
					psBox.weight = 1;
					box.setLayoutParams(psBox);
					box.B = B;
					box.C = C;
					box.DispName =  C.ForeignTable().DispKeyName();
					box.setText(val);
					SetRequired(box);
					box.SetOnChanged(_changed);
					_ctrl = box;
					// Letter display keys upper-case input in the ComboList's inner box.
					if (C.ForeignTable().DispKeyCol().IsLetter()){
						Func.ToUpperZH(box.getEdit());
					}
					LinearLayout panel = new LinearLayout(context);
					LinearLayout.LayoutParams psPanel = new LinearLayout.LayoutParams(0, height);
					psPanel.weight = 100 - C.LabelWidth;
					panel.setLayoutParams(psPanel);
					panel.addView(box);
					AddSearchIcon(panel, C.Multi());
					Func.SetBorder(panel);

					panel.setDividerDrawable(getResources().getDrawable(R.drawable.drive_h));
					panel.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING | LinearLayout.SHOW_DIVIDER_MIDDLE);
					addView(panel);
				} else {
					AddText(val);
				}
			}
		} else if (C.IsStatus()) {
			// A multi checkbox status uses a spinner whose value is a combined bit value.
			// GetEditVal reads it back with GetValue.
			if (C.ControlType_2 == ControlType.CheckBox && C.Multi()){
				if (CanSave) {
                    MultiSpinner cmb = new MultiSpinner(context);
                    Status s = C.Status();
                    ArrayList<MultiSpinnerOption> list = new ArrayList<MultiSpinnerOption>();
                    for (int key : s.DVS().keySet()) {
                        list.add(new MultiSpinnerOption(s.DVS().get(key), key));
                    }
                    cmb.setDataList(list);
                    cmb.setValue(Func.ConvertInt(val));

                    if (Func.IsPad){
                        cmb.setPadding(8,0,0,0);
                        LayoutParams(cmb, LayoutParams.MATCH_PARENT);
                    } else {
                        cmb.setPadding(8,30,0,30);
                        LayoutParams(cmb);
                    }
					_ctrl = cmb;

					addView(cmb);
				} else {
					// Read-only status text keeps the raw value in the control's tag for
					// GetReplaceVal and SetEdit.
					AddText(C.Status().GetText(Func.ConvertInt(val))).setTag(val);
				}
			}else if (C.ControlType_2 == ControlType.CheckBox && !C.Multi() || C.ControlType_2 == ControlType.ComboBox) {
				if (CanSave) {
					// A positive mask from the user-replaced CascadeFilter hides statuses that
					// share no bit with it: a mask of 6 keeps values 2, 4 and 6 and drops 1.
					int enables = Func.ConvertInt(FormBase.User.Replace(C.CascadeFilter)) ;
					ComboBoxFlat cmb = new ComboBoxFlat(context);

                    LayoutParams(cmb);

					cmb.ItemsAdd("");
					int index = Func.ConvertInt(val);
					for (StatusDt st  : C.Status().Children) {
						if (enables > 0 && (st.StatusValue & enables) == 0){
							continue;
						}
						cmb.ItemsAdd(st.StatusName);
						if (st.StatusValue == index) {
							// Selects the item just added when its value equals val. Index 0 is
							// the leading blank, used when nothing matched.
							cmb.SelectedIndex(cmb.Count()-1);
						}
					}
					if (cmb.SelectedIndex()==-1){ cmb.SelectedIndex(0);}

					SetRequired(cmb);

					_ctrl = cmb;

					addView(cmb);
				} else {
					AddText(C.Status().GetText(Func.ConvertInt(val))).setTag(val);
				}
			} else {
				AddText(C.Status().GetText(Func.ConvertInt(val))).setTag(val);
			}
		}else if (C.ControlType_2 == ControlType.Button) {
			Button bt = new Button(context);
            LayoutParams(bt);
			// Read-only forms still enable the button when the column has ProcAlways.
			bt.setEnabled(CanSave || C.HasProp(PropType.ProcAlways));
			bt.setText(C.DispName);
			bt.setTextSize(14);
			bt.setTextColor(Const.LINK);
			bt.setOnClickListener(item_Click);
			bt.setBackgroundColor(Const.WHITE);

			_ctrl = bt;

			addView(bt);
		}  else if (C.ControlType_2 == ControlType.ListView) {
			if (!Func.IsPad && C.RowSpan>1){
				// On phones RowSpan sets the height in 35dp rows; 2 gives 70dp.
				height = C.RowSpan * ItemHeightSub();
			}
			LinearLayout box = new LinearLayout(context);
			LinearLayout.LayoutParams boxPs = new LinearLayout.LayoutParams(0, height);
			boxPs.weight = 1;
			box.setGravity(Gravity.CENTER_VERTICAL);
			box.setLayoutParams(boxPs);
			box.setBackgroundColor(Const.WHITE);
			// _ctrl must be the box before AddListView, which clears and fills Control().
			_ctrl = box;

			LinearLayout panel = new LinearLayout(context);
			LinearLayout.LayoutParams psPanel = new LinearLayout.LayoutParams(0, height);
			psPanel.weight = 100- C.LabelWidth;
			panel.setLayoutParams(psPanel);
			panel.addView(box);
			Func.SetBorder(panel);

			// The current file name is val, and the server path comes from the panel tag.
			AddListView(val, GetEditTag());

			if (CanSave) {
				_pic = new ImageViewEx(context);
                LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(0, ItemHeightSub());
                _pic.setLayoutParams(ps);
				_pic.setImageResource(Func.IsNullOrEmpty(val) ? R.drawable.bt_export_en : R.drawable.bt_revert_en) ;
				_pic.setBackgroundColor(Const.WHITE);
				_pic.setOnClickListener(this);
				panel.addView(_pic);

				// The start delegate adds a progress bar to the box. The finish delegate shows the
				// uploaded file, stores its path and switches the icon to revert; for columns in
				// SYSMINI it also posts CreateMini.
				_upload = new UploadManager(B._UI, C, new Delegate() {
					public void Do() throws Exception {
						ProgressBar bar = new ProgressBar(context);
						((ViewGroup) _ctrl).addView(bar);
					}
				}, new Delegate() {
					public void Do() throws Exception {
						Func.SetImageZero(_upload.ServerPath);
						AddListView(_upload.UpFile, _upload.ServerPath);
						_pic.setImageResource(R.drawable.bt_revert_en);

						if (Const.SYSMINI.contains(C.ID)) {
							FormBase.DB.PostHttp("CreateMini", "", C.ID, B._UI.GetItemId(), _upload.ServerPath);
						}
					}
				});

				_picMenu = new PopupMenu(_pic.getContext(), _pic);
				_picMenu.setOnMenuItemClickListener(this);
				// Menu ids 1, 2 and 3 become upload dialog kinds in onMenuItemClick. Item 1 is
				// left out when CascadeFilter contains 图片. An empty LabelText offers every other
				// item; otherwise only the items whose words it contains are offered.
				if (!C.CascadeFilter.contains("图片") && (Func.IsNull(C.LabelText) || C.LabelText.contains("文件"))) {
					_picMenu.getMenu().add(0, 1, 0, "文件上传");
				}
                if (Func.IsNull(C.LabelText) || C.LabelText.contains("相册")) {
					_picMenu.getMenu().add(0, 2, 0, "相册上传");
                }
                if (Func.IsNull(C.LabelText) || C.LabelText.contains("拍照")) {
					_picMenu.getMenu().add(0, 3, 0, "拍照上传");
                }
			}
			addView(panel) ;
		} else {
			switch (C.DataType_2) {
			case Boolean: {
				if (CanSave) {
					Switch chk = new Switch(context);
					chk.setPadding(20, 20, 20, 20);
					chk.setTextOn(" 是 ");
                    chk.setTextOff(" 否 ");
					chk.setChecked(Func.ConvertFlg(val));
					// A Process column, on a saved row with a positive item id, tags the switch
					// with its memo, or with its name when the memo is empty.
					if (!Func.IsNull(C.Process)){
						if ( B._ItemId > 0 ) {
							chk.setTag(Func.IsNullOrEmpty(C.Memo) ? C.DispName : C.Memo);
						}
					}

					LinearLayout lay = new LinearLayout(context);
                    LayoutParams(lay);
					lay.addView(chk);
					chk.setBackgroundColor(Const.WHITE);

					_ctrl = chk;

					addView(lay);
				} else {
					// Read-only text shows Yes for "1", No for "0" and blank for anything else.
					AddText(val.equals("1") ? Const.Yes : val.equals("0") ? Const.No : "");
				}
				break;
            } default:
                TextView tx;
				if (CanSave) {
					// The break leaves the switch and skips the remaining setup, because
					// AddScanText builds its own box.
					if (C.Scan()) {
						AddScanText(val);
						break;
					}
					tx = new EditText(context);
					Func.SetBorder(tx);
					if (C.DataType_2 == DataType.Decimal) {
						Func.OnlyNumber(tx);
						tx.setSingleLine();
					}
				} else {
					// Read-only discount columns with a summary expression become editable link
					// labels. A long press, which saves the whole-order discount, is wired only on
					// style-detail tables.
					if (!Func.IsNull(C.SummaryExpr) && C.ColumnName.contains("DIS")){
						tx = new LinkLabelDis(context);
						tx.setOnClickListener(this);
						if (B.T.IsDtStyle()){
							tx.setOnLongClickListener(LabLongClickListener);
						}
					}else {
						tx = new TextView(context);
					}
					if (Func.IsPad){
						tx.setGravity(Gravity.CENTER_VERTICAL);
						tx.setPadding(8, 0, 8, 0);
					} else {
						tx.setPadding(16, 20, 16, 20);
					}
				    tx.setTextSize(14);
				    tx.setBackgroundColor(Const.WHITE);
                    tx.setTextIsSelectable(true);
                }
                LinearLayout.LayoutParams ps = LayoutParams(tx);
                if (Func.IsPad){
                    ps.height = LayoutParams.MATCH_PARENT;
                }
				
				// New documents show a placeholder instead of the number, which is generated
				// elsewhere.
				if (B._IsAdd && C.IsDocNo()){
					val = "【自动生成】";
				}
				if (C.Precision < 0) {
					tx.setMaxEms(Integer.MAX_VALUE);
				}

                // Dates are reformatted by FormatString. Other Custom values longer than the
                // format are cut to its length, so an 8-character value becomes 6 for a
                // 6-character format. Decimal values with a point follow NumberFormat.
                if (C.IsDate()){
                    val = Func.FormatDate(C.FormatString(), val);
                } else if (C.DateTimeFormat_2 == DateTimeFormat.Custom && val.length() > DTFMT().length()){
					val = val.substring(0, DTFMT().length());
				}else if ((C.DataType_2 == DataType.Decimal || C.DataType_2 == DataType.DateTime) && val.contains(".")) {
					val = Func.DFormat(Func.ConvertMoney(val), C.NumberFormat()) ;
				}

                if (!C.LabelShow()) {
                    tx.setHint(C.DispName);
                }

				tx.setText(val);
				SetLetter(tx);
				tx.setSelectAllOnFocus(true);

				_ctrl = tx;

				// Only editable date columns are wrapped with a picker icon, and the wrapper is
				// added in place of the box.
				if (CanSave && C.ControlType_2 == ControlType.DateTimePicker) {
					addView(SetDateTimePicker(tx));
				} else {
					addView(tx);
				}
				break;
			}
		}
		AddLabel();
	}

	/**
	 * Clears the box and stores the file name on _ctrl's tag and the path on the panel tag.
	 * Something is shown only when both are non-empty.
	 */
	void AddListView(String val, String path) {
		ViewGroup panel = (ViewGroup) Control();
		panel.removeAllViews();
		SetCtrlTag(val);
		SetEditTag(path);
		if (!Func.IsNullOrEmpty(val) && !Func.IsNullOrEmpty(path)) {
			// The last four characters decide the view: "a.png" gives an image loaded from the
			// path, while "doc.pdf" gives a clickable link.
			if (!".jpg.gif.png.bmp".contains(val.toLowerCase().substring(val.length() - 4))) {
				LinkLabel bt = new LinkLabel(context);
                LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                bt.setGravity(Gravity.CENTER);
				bt.setLayoutParams(ps);
				bt.setText(val);
				bt.setOnClickListener(this);
				panel.addView(bt);
			} else {
				NetworkImageView img = new NetworkImageView(context);
				img.setPadding(3, 3, 3, 3);
				img.setTag(val);
				img.setOnClickListener(this);
				Func.SetImageUrl(img, path);
				panel.addView(img);
			}
		}
	}

	void SetDecimal(TextView tx){
		tx.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		tx.setSelectAllOnFocus(true);
		tx.setSingleLine();
		Func.SetBorder(tx);
		Func.OnlyNumber(tx);
	}

	LinearLayout SetDateTimePicker(TextView tx){
		tx.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Both the box and the icon are tagged DateTimePicker; ClickListener and onFocusChange
		// switch on this tag.
		tx.setTag(ControlType.DateTimePicker);
		tx.setSelectAllOnFocus(true);
		tx.setSingleLine();
		Func.OnlyNumber(tx);

        LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        ps.weight = 1;
        tx.setLayoutParams(ps);
		Func.SetBGNull(tx);
		tx.setPadding(0,0,0,0);

        LinearLayout.LayoutParams pspic = new LinearLayout.LayoutParams(0, ItemHeightSub());
		ImageViewEx pic = new ImageViewEx(context);
		pic.setTag(ControlType.DateTimePicker);
		pic.setImageResource(R.drawable.bt_save_en);
		pic.setLayoutParams(pspic);
		pic.setOnClickListener(ClickListener);
		pic.setBackgroundColor(Const.WHITE);

		LinearLayout lay = new LinearLayout(context);
        LinearLayout.LayoutParams pslay = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        pslay.weight = 100-C.LabelWidth;
        lay.setLayoutParams(pslay);
		Func.SetBorder(lay);
		// The text box goes first so ClickListener can find it at child 0.
		lay.addView(tx);
		lay.addView(pic);
		return lay;
	}

	void SetLetter(View ctrl) throws Exception {
		// Foreign columns take the letter rule from the foreign table's display key column.
		Column c  = C.IsForeign() ? C.ForeignTable().DispKeyCol() : C;
		if (c.IsLetter()) {
			Func.ToUpper(ctrl);
		}
	}

	void SetRequired(View ctrl){
	}

	/**
	 * Shared read-only text control. It returns the view so callers can attach the raw value as
	 * its tag.
	 */
	TextView AddText(String val){
		TextView tx = new TextView(context);
        LinearLayout.LayoutParams ps = LayoutParams(tx);
        if (Func.IsPad){
            tx.setGravity(Gravity.CENTER_VERTICAL);
            ps.height = LayoutParams.MATCH_PARENT;
            tx.setPadding(8, 0, 8, 0);
        } else {
            tx.setPadding(16, 16, 16, 16);
        }
		tx.setTextSize(14);
		tx.setText(val);
		tx.setBackgroundColor(Const.WHITE);
        tx.setTextIsSelectable(true);

		_ctrl = tx;

		addView(tx);
		
		return tx;
	}

	/**
	 * The panel tag holds selected ids, tag ids or an uploaded file's server path, depending on
	 * the control.
	 */
	public String GetEditTag() {
		return Func.ConvertStr(getTag());
	}

	public void SetEditTag(Object tag) {
		this.setTag(tag);
	}

	public String GetCtrlTag() { return Func.ConvertStr(_ctrl.getTag()); }

	public void SetCtrlTag(Object tag) {
		_ctrl.setTag(tag);
	}

	/**
	 * Converts the control's text into the value to save, and throws when a required column ends
	 * up empty.
	 */
	public String GetEditVal() throws Exception {
		View ctrl = Control();
        String text = ControlText();

		if (C.IsLetter()){
            text = text.toUpperCase();
        }else if (C.IsFKSingle() && C.ForeignTable().DispKeyCol().IsLetter()) {
			text = text.toUpperCase();
		} else if (C.IsStatus()){
			// A status combo converts its selected name to the status value; an empty selection
			// stays empty.
			if (ctrl instanceof ComboBoxFlat) {
				if (!Func.IsNull(text)){
					text = C.Status().GetValue(text).toString();
				}
			}
			if (ctrl instanceof MultiSpinner) {
				if (!Func.IsNull(text)){
					text = ((MultiSpinner) ctrl).GetValue()+"";
                    // A required spinner with no bits set, value 0, counts as empty.
                    if (C.Required() && text.equals("0")){
                        Func.ThrowExp(C.DispName + "不能为空！");
                    }
				}
			}
		} else if (C.IsListView()){
			// A ListView saves the file name kept on the box's tag, not any text.
			text = Func.ConvertStr(ctrl.getTag());
		} else {
			switch (C.DataType_2) {
			case DateTime:
				// A trailing ".0" left from a timestamp is removed before the date is checked
				// against DTFMT.
				if (text.endsWith(".0")) text = text.replace(".0", "");
				if (!Func.IsNull(text) && !Func.IsDate(text, DTFMT())) {
					Func.ThrowExp(C.DispName + " 请输入 " + DTFMTStr() + " 格式的日期！");
				}
			    break;
			case Boolean:
				if (ctrl instanceof Switch) {
                    text = ((Switch) ctrl).isChecked() ? "1" : "0";
                }else if (ctrl instanceof TextView) {
                    text = ((TextView) ctrl).getText().toString().equals(Const.Yes) ? "1" : "0";
                }
				break;
			default :
				if (B != null && C.ID == B.T.DispKey){
                    text = text.trim();
                }
				break;
			}
		}
		if (C.Required() && Func.IsNullOrEmpty(text)) {
			Func.ThrowExp(C.DispName + "不能为空！");
		}
		return text;
	}

	/**
	 * Caches the generated fragment for the last parameter index erP; a different p rebuilds it.
	 */
	String erSql;
	int erP = -1;
	/**
	 * Builds a database code fragment that assigns bound parameter :p{p} to the variable v_{key},
	 * where key is the column name with ";" replaced by "_".
	 */
	public String GetEditReplace(int p) throws Exception{
	
		if (erSql==null || erP!=p) {
            erP = p;
            String key = C.ColumnName.replace(";","_");
            if (C.IsFKSingle()) {
                Table FT = C.ForeignTable();
                String[] ss = FT.InnerJoinFilter();
                // The doubled braces survive this first Format as {0} and {1}. The later Format
                // fills them with the cascade filter and the quoted text: p 3 with key STOREID
                // gives "... INTO v_STOREID ... =:p3".
                erSql = Func.Format(
                        "SELECT MIN({5}.ID) INTO v_{3} FROM {0} WHERE {1} {{0}} AND {5}.{2}=:p{6};\r\n" +
                                "IF v_{3} IS NULL AND LENGTH(:p{6})>0 THEN\r\n" +
                                "GETERR('{4}({{1}})不存在或已作废');\r\nEND IF;",
                        FT.AliasName() + ss[0], FT.CIDFilter + ss[1], FT.DispKeyName(), key, C.DispName, FT.TableName, p
                );
            } else if (C.IsDocNo()) {
                erSql = Func.Format("v_{0} := :p{1};\r\nv_{0} := GET_SEQNO('{2}',{3});", key, p, C.DocNo, FormBase.CID);
            } else if (C.DateTimeFormat_2==DateTimeFormat.Custom && C.CustomFormat.length() > 10){
                // Long custom formats are converted for to_date: "mm" becomes "mi" and "HH"
                // becomes "hh24", so "yyyy-MM-dd HH:mm" becomes "yyyy-MM-dd hh24:mi".
                erSql = Func.Format("v_{0} := to_date(:p{1},'{2}');", key, p, C.CustomFormat.replace("mm","mi").replace("HH","hh24") );
            } else {
                erSql = Func.Format("v_{0} := :p{1};", key, p);
            }
        }
		String s;
		if (C.IsFKSingle()){
			String text = ControlText();
			// The cascade filter is added only when text was entered, so an empty value skips the
			// lookup filter.
			String s1 = Func.IsNull(text) ? "" : C.GetReplaceVal(C.AllCascadeFilter(), B);
			s = Func.Format( erSql, s1, text.replace("'","''"));
		} else {
			s = erSql;
		}
		return s ;
	}

	/**
	 * Returns the value that stands in for this column in other columns' filters. Foreign columns
	 * yield an id subquery in parentheses, and statuses yield their value.
	 */
	public String GetReplaceVal() throws Exception {
		String s;
		if (C.IsForeign()){
			List<String> ss = GetSearchVal() ;
			s = ss.get(0).trim();
			// On DataEdit an empty foreign value throws; elsewhere it gives an unfiltered id
			// subquery.
			if (Func.IsNullOrEmpty(s) && B._UI instanceof DataEdit) Func.ThrowExp("请先选择 " +  C.DispName);
			Table FT = C.ForeignTable();
			String sql = Func.Format("SELECT ID FROM {0} WHERE {1} {2}", FT.AliasName(), FT.CIDFilter,
					C.AllCascadeFilter());
			// Two values mean a locked selection, so " IN (ids)" is appended after AND ID.
			if (ss.size()==2) {
				s = sql + " AND ID " + s ;
			}else if (s.length() > 0) {
				s = sql + Func.Format(" AND {0}='{1}'", FT.DispKeyName(), s.replace("'", "''"));
			}else {
				s = sql;
			}
			s = "("+s+")";
		} else if (C.IsStatus()) {
			s = ControlText();
			if (Control() instanceof ComboBoxFlat) {
				if (Func.IsNullOrEmpty(s) && B._UI instanceof DataEdit) Func.ThrowExp("请先选择 " +  C.DispName);
				s = Func.ConvertStr(C.Status().GetValue(s));
			}else if (Control().getTag()!=null) {
				s = Func.ConvertStr(Control().getTag());
			}
		} else {
            return ControlText();
        }
        return s;
	}

	/**
	 * Pushes a value back into whichever control was built.
	 */
	public void SetEdit(String val) throws Exception {
        View v = Control();
        // Every TextView gets the text first; the status and discount branches below may then
        // overwrite it.
        if (v instanceof TextView) {
            if (C.IsStatus()){
                ((TextView) v).setText(C.Status().GetText(Func.ConvertInt(val), false));
            } else if (C.DataType_2 == DataType.DateTime && val.endsWith(".0")){
				((TextView) v).setText(val.replace(".0", ""));
			} else {
				((TextView) v).setText(val);
            }
		}
		if (v instanceof LinkLabelDis) {
			((LinkLabelDis) v).setText( val );
		} else if (C.IsStatus()) {
			if (v instanceof ComboBoxFlat) {
				((ComboBoxFlat) v).SelectedIndex(-1);
                // i counts from 1 so each status lines up with its combo item after the leading
                // blank; no match leaves the selection at -1.
                int i=0;
                for (StatusDt st  : C.Status().Children) {
                    i++;
					if (st.StatusValue == Func.ConvertInt(val)) {
						((ComboBoxFlat) v).SelectedIndex(i);
						break;
					}
                }
			}else if (v instanceof TextView) {
                for (StatusDt st  : C.Status().Children) {
					if (st.StatusValue == Func.ConvertInt(val)) {
						((TextView) v).setText(st.StatusName);
						v.setTag(st.StatusValue);
						break;
					}
				}
			}
		}else if (C.DataType_2 == DataType.Boolean) {
			// A Boolean combo maps All, Yes and No to items 0, 1 and 2.
			if (v instanceof ComboBoxFlat) {
				((ComboBoxFlat) v).SelectedIndex(val.equals(Const.All) ? 0 : val.equals(Const.Yes) ? 1 : 2); 
			}
		}else if (C.IsForeign() && v instanceof ComboList) {
			((ComboList) v).setText(val);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		B._UI.SetCurPanel(this);
		// The item id, 1, 2 or 3 as set in GetEdit, selects the upload dialog. SetCurPanel routes
		// the result back to Upload.
		_upload.ShowDiag(item.getItemId());
		return false;
	}

	public void Upload(int requestCode, Intent data) {
		_upload.Upload(requestCode, data);
	}

    /**
     * Builds one tagged value per column, such as <COL>value</COL>, for cube queries. Required
     * columns throw when the value is empty, or when a date range is only ",".
     */
    public String GetSearchCube(HashMap<Column,String> _sqlfk) throws Exception {
		List<String> val = GetSearchVal();
		String v = val.get(0);
        List<String>  sql = new ArrayList<String>(){{add("");add("");}};
		if (C.Required() && Func.IsNullOrEmpty(v)) {
			Func.ThrowExp(C.DispName + "不能为空！");
		} else if (C.Required() && C.DataType_2== DataType.DateTime && v.equals(",")) {
			Func.ThrowExp(C.DispName + "不能为空！");
		}
		String rst;
		if (C.IsForeign()) {
			if (C.FkId==1523){
				// Column 1523 sends the raw value in the tag.
				rst = Func.Format("<{0}>{1}</{0}>", C.ColumnName, v);
			} else {
				Table fkt = C.ForeignTable();
				rst = "SELECT ID FROM " + fkt.AliasName() + " WHERE " + fkt.CIDFilter;
				if (!Func.IsNull(fkt.DataFilter)) {
					rst += " AND " + fkt.DataFilter;
				}
				if (!Func.IsNull(v)) {
					if (val.size() == 1) {
						// Typed text becomes a code condition on the display key, appended to the
						// id subquery, with GetCodeSql splitting at the last space.
						rst = GetCodeSql(rst + " AND " + fkt.DispKeyCol().FullName, C.DispName, v).get(0);
					} else {
						// v is " IN (ids)"; taking the characters from 5 to the one before last
						// leaves the ids, so " IN (3,7)" gives "3,7".
						rst = v.substring(5, v.length() - 1);
					}
				}
			}
		} else if (C.IsStatus()) {
			if (!Func.IsNull(v)){
				rst = C.Status().GetValue(v)+"";
			} else  {
				// An empty status sends GetAll, so every status is included.
				rst = C.Status().GetAll()+"";
			}
		} else  {
			switch (C.DataType_2) {
				case DateTime:
					if (Func.IsNull(v)) v = ",";
					String[] vs = Func.Split(v,",");
					int length;
					if (C.DateTimeFormat_2 == DateTimeFormat.Custom){
						length = C.CustomFormat.length();
					}else {
						length = 8;
					}
					// A missing or wrong-length side is replaced by the first `length` characters
					// of a fixed low or high bound. Longer custom formats render that bound
					// through DTFMT instead.
					if (vs[0].length() != length) {
					    vs[0] = length <= 8 ? "20000101".substring(0,length) : Func.ConvertDate("yyyyMMdd", "20000101").toString(DTFMT());
					}
					if (vs[1].length() != length) {
						vs[1] = length <= 8 ? "21000101".substring(0,length) : Func.ConvertDate("yyyyMMdd", "21000101").toString(DTFMT());
					}
					// Dates produce their own pair of tags, COL and COLEND, which is why they skip
					// the wrapping below.
					rst = Func.Format("<{0}>{1}</{0}><{0}END>{2}</{0}END>", C.ColumnName, vs[0], vs[1]);
					break;
				case Boolean:
					if (v.equals(Const.Yes)) {rst = "1";
					} else if (v.equals(Const.No)) {rst = "0";
					} else {rst = "2";}
					break;
			    default:
				    rst = v;
				    break;
			}
		}
		// Values that are not already tagged are wrapped, with ";" in the column name replaced by
		// "_".
		if (C.DataType_2 !=DataType.DateTime && !rst.startsWith("<")){
			rst = Func.Format("<{0}>{1}</{0}>", C.ColumnName.replace(";","_"), rst) ;
		}
		return rst;

	}

}
