/*
 * Drives one workflow step for the item being edited: it loads the flow run, shows the step's
 * state, and offers the actions that fit it (submit to next nodes, mark done, go back, fetch back
 * or unsubmit). OnLoad stores the host DataEdit, LoadData pulls the run through FlowEngine and
 * resolves its Table, and LoadCtrl builds the controls from the step type. Next-node checkboxes in
 * _chks drive per-node user panels in plUser, whose widgets are found again through _eBox and
 * _eUser by the checkbox tag. Each action turns a list of procedure calls into one
 * DECLARE/BEGIN/END block, runs it through UserWait, then closes or refreshes the host.
 */
package veltefen.common.flow;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.DataType;
import veltefen.common.enums.InputType;
import veltefen.common.enums.JoinType;
import veltefen.common.enums.RefType;
import veltefen.control.ComboBoxFlat;
import veltefen.control.PanelEx;
import veltefen.winui.Builder;
import veltefen.winui.DataEdit;
import veltefen.winui.FormBase;
import veltefen.winui.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class FlowConsole extends LinearLayout implements ISubItem, View.OnClickListener {

	TextView lbMsg, lbCur, lbNode;
	EditText txMemo;
	ComboBoxFlat cbBack, cbNode;
	Button btContinue, btBack, btNext, btFetch, btDone, btUnsubmit, btConti, btGoBack;

	LinearLayout plDone, plBack, plAct, plUser, plNext;
	DataEdit _ui;
	FlowEngine _flow;
	/**
	 * Item id taken from the host; LoadData loads the flow by it and every custom procedure call
	 * gets it as its first argument.
	 */
	int _query;
	Table _table;
	/**
	 * Assignee editors per next node, keyed "Top"+tag for the main handler and "All"+tag for the
	 * other handlers, where tag is the next node id.
	 */
	LinkedHashMap<String, PanelEx> _eUser;
	/**
	 * Handler-type combo per next node, keyed by the same checkbox tag object.
	 */
	LinkedHashMap<Object, ComboBoxFlat> _eBox;
	/**
	 * One checkbox per outgoing link plus an optional end-flow entry tagged 0, in the order they
	 * were added.
	 */
	List<CheckBox> _chks;

	public FlowConsole(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.flowconsole, this, true);

		lbMsg = (TextView) findViewById(R.id.lbMsg);
		lbCur = (TextView) findViewById(R.id.lbCur);
		lbNode = (TextView) findViewById(R.id.lbNode);

		txMemo = (EditText) findViewById(R.id.txMemo);

		cbBack = (ComboBoxFlat) findViewById(R.id.cbBack);
		cbNode = (ComboBoxFlat) findViewById(R.id.cbNode);

		btContinue = (Button) findViewById(R.id.btContinue);
		btBack = (Button) findViewById(R.id.btBack);
		btNext = (Button) findViewById(R.id.btNext);
		btFetch = (Button) findViewById(R.id.btFetch);
		btDone = (Button) findViewById(R.id.btDone);
		btUnsubmit = (Button) findViewById(R.id.btUnsubmit);
		btConti = (Button) findViewById(R.id.btConti);
		btGoBack = (Button) findViewById(R.id.btGoBack);

		btContinue.setOnClickListener(this);
		btBack.setOnClickListener(this);
		btNext.setOnClickListener(this);
		btFetch.setOnClickListener(this);
		btDone.setOnClickListener(this);
		btUnsubmit.setOnClickListener(this);
		btConti.setOnClickListener(this);
		btGoBack.setOnClickListener(this);

		plDone = (LinearLayout) findViewById(R.id.plDone);
		plBack = (LinearLayout) findViewById(R.id.plBack);
		plAct = (LinearLayout) findViewById(R.id.plAct);
		plUser = (LinearLayout) findViewById(R.id.plUser);
		plNext = (LinearLayout) findViewById(R.id.plNext);

		_flow = new FlowEngine();
		_eUser = new LinkedHashMap<String, PanelEx>();
		_eBox = new LinkedHashMap<Object, ComboBoxFlat>();
		_chks = new ArrayList<CheckBox>();

	}
	
	/**
	 * Must run before any click handler, since every handler reads _ui; any load failure replaces
	 * the whole console with the error text.
	 */
	public void OnLoad(DataEdit ui)
	{
		try {
			this._ui = ui;
			LoadData();
			LoadCtrl();
		} catch (Exception e) {
			ShowMsgOnly(e);
		}
	}
	
	public void LoadData() throws Exception {

		_query = _ui.ItemId;
		_flow.LoadFlowData(_query);
		// The Table is kept for its Submit and Unsubmit procedure names, used when finishing or
		// unsubmitting.
		_table = FormBase.FM.Tables.get(_flow.FlowRun().TableId);

	}

	public void LoadCtrl() {
		try {
			// Status 2 is the finished run: only continue and, for admins, unsubmit stay visible,
			// and both share the fetch path.
			if (_flow.FlowRun().Status == 2) {
				ShowMsgOnly("流程已结束！");
				Func.SetVis(plDone);
				Func.SetVis(btConti);
				if (FormBase.User.IsAdmin) {
					Func.SetVis(btUnsubmit);
				}
				return;
			}

			// Exceptions thrown here land in the catch below, which hides the console and leaves
			// only the continue button.
			if (_flow.CurRunStep() == null) {
				Func.ThrowExp("流程正在办理！");
			}

			if (_flow.CurNode() == null) {
				Func.ThrowExp("找不到当前流程节点，可能已作废！");
			}

			lbCur.setText("当前步骤为第" + _flow.CurRunStep().StepNo + "步 "
					+ _flow.CurNode().NodeName);
			Func.SetVis(lbCur);

			StepType step = _flow.StepType();
			if (step == StepType.Todo) {
				// For a to-do step, FlowRun_Load is run on the step id before any control is
				// built.
				FormBase.DB.ExecuteNonQuery("FlowRun_Load", _flow.StepId());

				// A step that is not IsTop can only be marked done; the next-node and back
				// controls are never built for it.
				if (!_flow.CurRunStep().IsTop) {
					Func.SetVis(btDone);
					return;
				}

				// 可选步骤(多个)
				for (FlowLink nextLink : _flow.CurNode().Nexts) {
					// Links whose CondFlag is 0 still get a checkbox, but disabled, so they are
					// shown without being selectable.
					AddButtonEx(nextLink.NextId, nextLink.Next + nextLink.CondStr()).setEnabled(nextLink.CondFlag != 0);
				}

				if (_flow.CurNode().CanEnd) {
					// Tag 0 is the end-flow marker; LoadUser skips it and btNext_Click turns it
					// into FlowRun_Finish.
					AddButtonEx(0, "结束流程");
				}

				// Every checkbox is shown, but only enabled ones get a user panel in plUser.
				for (CheckBox chk : _chks) {
					plNext.addView(chk);
					if (!chk.isEnabled()) {
						continue;
					}
					LoadUser(chk);
				}

				if (_chks.size() > 0) {
					Func.SetVis(btNext);
					Func.SetVis(plNext);
					Func.SetVis(plUser);
				} else {
					ShowMsg("没有可选下一步节点！");
				}

				// Going back is offered only when the node has a back type and is not node number
				// 1.
				if (_flow.CurNode().BackType_2.Int != 0 && _flow.CurNode().NodeNo != 1) {
					Func.SetVis(btBack);
					for (BackType bt : BackType.values()) {
						if (!_flow.CurNode().ContainBack(bt)) {
							continue;
						}
						cbBack.ItemsAdd(bt.Int + "", BackType.GetString(bt));
					}

					boolean IsBackEvery = _flow.CurNode().ContainBack(
							BackType.Every);
					if (IsBackEvery) {
						// Back targets come from the run's own steps, each node listed once and
						// the current node left out.
						for (FlowRunStep stepx : _flow.FlowRun().Steps()) {
							if (cbNode.ContainsKey(stepx.NodeId + "")
									|| stepx.NodeId == _flow.CurNode().ID) {
								continue;
							}
							cbNode.ItemsAdd(stepx.NodeId + "",
									_flow.FlowDef().get(stepx.NodeId).NodeName);
						}
					}

					// The first back type is selected and its handler called by hand, since the
					// listener is attached only afterwards.
					if (cbBack.Count() > 0) {
						cbBack.SelectedIndex(0);
						cbBack_SelectedIndexChanged();
					}
					cbBack.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							cbBack_SelectedIndexChanged();
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					});
				} else {
					Func.SetVis(btBack, false);
				}

				// Clicks the first enabled checkbox in code; with nothing checked yet, chk_Click
				// sees all others empty and checks it, so one next node starts selected with its
				// panel shown.
				for (CheckBox chk : _chks) {
					if (!chk.isEnabled()) {
						continue;
					}
					this.chk_Click(chk);
					break;
				}
			} else if (step == StepType.Next || step == StepType.Back) {
				// A step already submitted or sent back only allows fetching it back, and only
				// when CanFetch is set.
				ShowMsgOnly("流程已提交或退回！");
				Func.SetVis(plAct);
				Func.SetVis(btFetch, _flow.CurRunStep().CanFetch);
			}
		} catch (Exception e) {
			
			ShowMsgOnly(e);
			
			Func.SetVis(btConti);// 继续办理
		}
	}

	/**
	 * Builds a next-node checkbox with the target node id as an Integer tag and registers it in
	 * _chks; it is returned so the caller can set its enabled state.
	 */
	CheckBox AddButtonEx(int nextId, String text) {
		MarginLayoutParams pltx = new MarginLayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pltx.setMargins(10, 5, 10, 5);
		CheckBox chk = (CheckBox) LayoutInflater.from(_ui).inflate(
				R.layout.checkbox, null);
		chk.setLayoutParams(pltx);
		chk.setSingleLine();
		chk.setTextSize(15);
		chk.setText(text);
		chk.setTag(nextId);
		chk.setOnClickListener(chkClickListener);
		_chks.add(chk);
		return chk;
	}

	View.OnClickListener chkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			chk_Click((CheckBox) v);
		}
	};
	
	/**
	 * Adds the user panel for one next node: a handler-type combo, a required single main handler
	 * picker and a multi-select handler picker, both filtered by the node's DataFilter.
	 */
	void LoadUser(CheckBox chk) throws Exception {
		
		// The end-flow entry has no users to pick.
		if(chk.getTag().equals(0)){
			return;
		}

		LinearLayout pl = LoadUserPanel(chk);

		FlowNode next = _flow.FlowDef().get(Func.ConvertInt(chk.getTag()));

		ComboBoxFlat box = new ComboBoxFlat(_ui);
		box.setTag(chk.getTag());
		box.setEnabled(next.CanEditTop);
		LayoutParams ps = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		box.setLayoutParams(ps);
		pl.addView(box);
		// With CanEditTop every TopType is offered; otherwise only the node's own type is listed.
		for (TopType topType : TopType.values()) {
			if (next.TopType_2 == topType || next.CanEditTop) {
				box.ItemsAdd(topType.Int + "", TopType.GetString(topType));
			}
		}

		box.SelectedValue(next.TopType_2.Int + "");
		box.setOnItemSelectedListener(cbTopSelectedListener);
		// The combo is hidden only when the type is fixed to TopSelect and cannot be edited.
		Func.SetVis(box, next.TopType_2 != TopType.TopSelect
				|| next.CanEditTop);
		_eBox.put(chk.getTag(), box);

		Builder b = new Builder(_ui, Const.FLOWRUN);
		Column col = new Column();
		col.DispName = "主办人";
		col.FkId = Const.SYSORG;
		col.DataType_2 = DataType.Guid;
		col.InputType_2 = InputType.ForeignKey;
		col.JoinType_2 = JoinType.INNER_JOIN;
		col.RefType_2 = RefType.Cascade;
		col.setRequired(true);
		col.setLabelShow(true);
		col.CascadeFilter = next.DataFilter;

		PanelEx eTop = new PanelEx(b, col);
		eTop.GetEdit(next.TopName);
		pl.addView(eTop);
		_eUser.put("Top" + chk.getTag(), eTop);
		// Called only after eTop is stored, because it looks the editor up by "Top"+tag; done
		// earlier the lookup would find nothing.
		box_SelectedIndexChanged(box);

		Column col2 = new Column();
		col2.DispName = "经办人";
		col2.FkId = Const.SYSORG;
		col2.DataType_2 = DataType.Guid;
		col2.InputType_2 = InputType.ForeignKey;
		col2.JoinType_2 = JoinType.INNER_JOIN;
		col2.RefType_2 = RefType.Cascade;
		col2.setLabelShow(true);
		col2.setMulti(true);
		col2.CascadeFilter = next.DataFilter;
		PanelEx eAll = new PanelEx(b, col2);
		// The tag carries the node's All value alongside the multi-select editor.
		eAll.setTag(next.All);
		eAll.GetEdit(next.AllName);
		pl.addView(eAll);
		_eUser.put("All" + chk.getTag(), eAll);
	}
	
	/**
	 * Applies the selection rules for next nodes, then syncs panel visibility and merge state.
	 */
	void chk_Click(CheckBox sel) {
		try {
			Func.SetVis(lbMsg, false);
			if (!sel.isEnabled()) {
				return;
			}

			// True when no checkbox other than the clicked one is checked.
			boolean IsAllEmpty = true;
			for (CheckBox chk : _chks) {
				if (chk == sel) {
					continue;
				}
				IsAllEmpty = IsAllEmpty & !chk.isChecked();
			}

			if (sel.isChecked()) {
				for (CheckBox chk : _chks) {
					if (chk == sel || !chk.isChecked()) {
						continue;
					}

					// The engine decides whether each other checked node may stay checked together
					// with the newly checked one.
					boolean flag = _flow.SetCheck(sel.getTag(), chk.getTag(), chk.isChecked());

					chk.setChecked(flag);
				}
			} else {
				// Unchecking is undone unless the node's SyncType is Enabled and some other node
				// is still checked, so at least one next node always stays checked.
				if (_flow.CurNode().SyncType_2 != SyncType.Enabled
						|| IsAllEmpty) {
					sel.setChecked(true);
				}
			}

			// Each user panel shares its tag with its checkbox and is shown exactly while that
			// checkbox is checked.
			for (int i = 0; i < plUser.getChildCount(); i++) {
				View pl = plUser.getChildAt(i);
				for (CheckBox chk : _chks) {
					if (pl.getTag() != chk.getTag()) {
						continue;
					}

					Func.SetVis(pl, chk.isChecked());
				}
			}

			for (int i = 0; i < plUser.getChildCount(); i++) {
				View pl = plUser.getChildAt(i);
				// FlowRun_IsMerg is asked per panel with the step id and node id; a true flag
				// hides that panel and the back button.
				String isMerg = FormBase.DB.ExecuteScalar("FlowRun_IsMerg", _flow.StepId(), pl.getTag());
				if (Func.ConvertFlg(isMerg)) {
					Func.SetVis(pl, false);
					Func.SetVis(btBack, false);
				}
			}
		} catch (Exception e) {
			ShowMsgOnly(e);
		}
	}

	void ShowMsg(Exception e) {
		// Falls back to toString when the exception has no message.
		ShowMsg(e.getMessage() == null ? e.toString() : e.getMessage());
	}

	void ShowMsg(String msg) {
		lbMsg.setText(Func.GetErrMsg(msg));
		Func.SetVis(lbMsg);
	}

	String MemoText() {
		// The memo is placed inside single-quoted literals in the generated calls, so single
		// quotes are turned into double quotes.
		return txMemo.getText().toString().replace("'", "\"");
	}

	/**
	 * Marks the step done with the memo in the background and closes the host when the call
	 * succeeds; a failure leaves the console as it is.
	 */
	private void btDone_Click() {
		try {

			new UserWait(_ui, false, new UserWaitRunAync() {

				@Override
				public boolean execute() throws Exception {
					FormBase.DB.ExecuteNonQuery("FlowRun_Done", _flow.StepId(),
							MemoText());
					return true;
				}

				@Override
				public void success() {
					_ui.Close();
				}

				@Override
				public void failure() {
				}
			});

		} catch (Exception e) {
			ShowMsg(e);
		}
	}

	/**
	 * Serves both fetch-back and admin unsubmit. A node procedure ending in ":2" is stripped of
	 * that suffix and runs after the main commands instead of before, so "P_X:2" becomes P_X
	 * called last.
	 */
	private void btFetch_Click() {
		try {

			final List<String> cmds = new ArrayList<String>();

			String proc = _flow.CurNode() != null ? _flow.CurNode().ProcFetch
					: "";

			boolean sign = false;
			if (proc.endsWith(":2")) {
				proc = proc.substring(0, proc.length() - 2);
				sign = true;
			}

			if (!Func.IsNull(proc) && !sign) {
				cmds.add(Func.Format("{0}({1},{2},{3});", proc, _query,
						FormBase.UserId, _flow.StepId()));
			}

			// For a finished run the flow is unsubmitted and the document is reopened, either
			// through the table's Unsubmit procedure or by setting its status back to 1.
			if (_flow.FlowRun().Status == 2) {
				cmds.add(Func.Format("FlowRun_Unsubmit({0});", _flow.FlowRun().ID));

				if (!Func.IsNull(_table.Unsubmit)) {
					cmds.add(Func.Format("{0}({1}, null);", _table.Unsubmit, _flow.FlowRun().DocId));
				} else {
					cmds.add(Func.Format("update {0} set status=1 where ID={1};",
							_flow.FlowRun().RealTable, _flow.FlowRun().DocId));
				}
			} else {
				cmds.add(Func.Format("FlowRun_Fetch({0});", _flow.StepId()));
			}

			if (!Func.IsNull(proc) && sign) {
				cmds.add(Func.Format("{0}({1},{2},{3});", proc, _query,
						FormBase.UserId, _flow.StepId()));
			}

			new UserWait(_ui, false, new UserWaitRunAync() {

				@Override
				public boolean execute() throws Exception {
					// All commands run as one anonymous block that declares v_cnt first, so the
					// steps succeed or fail together in one call.
					FormBase.DB.ExecuteNonQueryStr(Func.Format(
							"DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;",
							"v_cnt number(10);", Func.JoinX(cmds)));
					return true;
				}

				@Override
				public void success() {
					_ui.DoRefresh();
				}

				@Override
				public void failure() {
				}
			});

		} catch (Exception e) {
			ShowMsg(e);
		}
	}

	/**
	 * Submits the step: one FlowRun_Next per checked node, or FlowRun_Finish when the end entry is
	 * checked, then the done and skip calls, wrapped by the node's ProcNext.
	 */
	private void btNext_Click() {
		try {

			boolean isFinish = false;
			final List<String> cmds = new ArrayList<String>();

			String proc = _flow.CurNode().ProcNext;

			boolean sign = false;
			if (proc.endsWith(":2")) {
				proc = proc.substring(0, proc.length() - 2);
				sign = true;
			}

			if (!Func.IsNull(proc) && !sign) {
				cmds.add(Func.Format("{0}({1},{2},{3});", proc, _query, FormBase.UserId, _flow.StepId()));
			}
			
			for (CheckBox chk : _chks) {
				if (!chk.isChecked()) {
					continue;
				}

				// Stops at the end entry; since it is added last, nodes checked before it still
				// get their FlowRun_Next calls.
				if (chk.getTag().equals(0)) {
					isFinish = true;
					cmds.add(Func.Format("FlowRun_Finish({0});", _flow.StepId()));
					break;
				}

				PanelEx eTop = _eUser.get("Top" + chk.getTag());
				PanelEx eAll = _eUser.get("All" + chk.getTag());
				ComboBoxFlat box = _eBox.get(chk.getTag());
				// The main handler is sent only when its editor is visible, that is when the combo
				// value is "0"; otherwise an empty string goes out.
				String topId = eTop.getVisibility() == LinearLayout.VISIBLE ? eTop
						.GetEditVal() : "";
				cmds.add(Func.Format("FlowRun_Next({0},{1},'{2}','{3}','{4}');",
						_flow.StepId(), chk.getTag(), box.SelectedValue(), topId,
						eAll.GetEditTag()));
			}

			// Done and skip are appended after the next-node calls, so they run once the targets
			// are created.
			cmds.add(Func.Format("FlowRun_Done({0},'{1}');", _flow.StepId(), MemoText()));
			cmds.add(Func.Format("FlowRun_Skip({0}, 0);", _flow.StepId()));
			
			// Finishing also runs the table's Submit procedure when one is set and marks the
			// document with status 2.
			if (isFinish) {
				if (!Func.IsNull(_table.Submit)) {
					cmds.add(Func.Format("{0}({1}, null);", _table.Submit, _flow.FlowRun().DocId));
				}
				cmds.add(Func.Format("update {0} set status=2 where ID={1};", _flow.FlowRun().RealTable, _flow.FlowRun().DocId));
			}

			if (!Func.IsNull(proc) && sign) {
				cmds.add(Func.Format("{0}({1},{2},{3});", proc, _query,
						FormBase.UserId, _flow.StepId()));
			}

			new UserWait(_ui, new UserWaitRunAync() {

				@Override
				public boolean execute() throws Exception {
					FormBase.DB.ExecuteNonQueryStr(Func.Format(
							"DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;",
							"v_cnt number(10);", Func.JoinX(cmds)));
					return true;
				}

				@Override
				public void success() {
					_ui.Close();
				}

				@Override
				public void failure() {
				}
			});

		} catch (Exception e) {
			ShowMsg(e);
		}
	}

	/**
	 * Toggles the back panel and clears the memo so a back reason starts empty.
	 */
	private void btBack_Click() {
		txMemo.setText("");
		Func.SetVis(plBack, !Func.GetVis(plBack));
	}

	/**
	 * Points the host at the run's document table and item, then refreshes it.
	 */
	private void btContinue_Click() {
		_ui.TableId = _flow.FlowRun().TableId;
		_ui.ItemId = _flow.FlowRun().DocId;
		_ui.DoRefresh();

	}

	/**
	 * Sends the step back with the chosen back type, target node and memo, wrapped by the node's
	 * ProcBack with the same ":2" ordering rule.
	 */
	private void btGoBack_Click() {
		try {

			final List<String> cmds = new ArrayList<String>();

			String proc = _flow.CurNode().ProcBack;

			boolean sign = false;
			if (proc.endsWith(":2")) {
				proc = proc.substring(0, proc.length() - 2);
				sign = true;
			}

			if (!Func.IsNull(proc) && !sign) {
				cmds.add(Func.Format("{0}({1},{2},{3});", proc, _query,
						FormBase.UserId, _flow.StepId()));
			}

			// The target node value is read even when its combo is hidden, which happens for back
			// types other than Every.
			cmds.add(Func.Format("FlowRun_Back({0},{1},{2},'{3}');",
					_flow.StepId(), Func.ConvertInt(cbBack.SelectedValue()),
					Func.ConvertInt(cbNode.SelectedValue()), MemoText()));

			if (!Func.IsNull(proc) && sign) {
				cmds.add(Func.Format("{0}({1},{2},{3});", proc, _query,
						FormBase.UserId, _flow.StepId()));
			}

			new UserWait(_ui, false, new UserWaitRunAync() {

				@Override
				public boolean execute() throws Exception {
					FormBase.DB.ExecuteNonQueryStr(Func.Format(
							"DECLARE\r\n{0}\r\nBEGIN\r\n{1}\r\nEND;",
							"v_cnt number(10);", Func.JoinX(cmds)));
					return true;
				}

				@Override
				public void success() {
					_ui.Close();
				}

				@Override
				public void failure() {
				}
			});

		} catch (Exception e) {
			ShowMsg(e);
		}
	}

    void ShowMsgOnly(Exception e) {
        ShowMsgOnly(e.getMessage() == null ? e.toString() : e.getMessage());
    }

    /**
     * Hides every child of the inflated root layout, then ShowMsg makes the message label visible
     * again.
     */
    void ShowMsgOnly(String msg) {
        LinearLayout root = (LinearLayout) this.getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            Func.SetVis(root.getChildAt(i), false);
        }
        ShowMsg(msg);
    }

	LinearLayout LoadUserPanel(CheckBox chk) {
		LinearLayout pl = new LinearLayout(_ui);
		LayoutParams ps = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		pl.setLayoutParams(ps);
		pl.setOrientation(LinearLayout.VERTICAL);
		pl.setTag(chk.getTag());

		Func.SetVis(pl, chk.isChecked());

		pl.setPadding(4, 4, 4, 4);
		pl.setBackgroundColor(Const.WHITE);
		pl.setDividerDrawable(Func.GetDrawable(R.drawable.drive_v));
		pl.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

		TextView lbNode = new TextView(_ui);
		lbNode.setLayoutParams(ps);
		lbNode.setText(chk.getText().toString());
		lbNode.setGravity(Gravity.CENTER_VERTICAL);
		lbNode.setPadding(3, 3, 3, 3);
		lbNode.setBackgroundColor(Const.BGLABEL);
		pl.addView(lbNode);
		plUser.addView(pl);
		return pl;
	}
	
	/**
	 * Shared by all handler-type combos; the combo itself arrives as the parent view.
	 */
	AdapterView.OnItemSelectedListener cbTopSelectedListener=new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			box_SelectedIndexChanged((ComboBoxFlat) parent);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	/**
	 * The main handler editor is shown only when the handler type value is "0".
	 */
	void box_SelectedIndexChanged(ComboBoxFlat box) {
		Func.SetVis(_eUser.get("Top" + box.getTag()),
				box.SelectedValue().equals("0"));
	}

	/**
	 * The target node picker and its label are shown only for BackType.Every.
	 */
	private void cbBack_SelectedIndexChanged() {
		boolean IsVis = cbBack.SelectedValue().equals(
				BackType.Every.Int + "");
		Func.SetVis(lbNode, IsVis);
		Func.SetVis(cbNode, IsVis);
	}
	
	@Override
	public boolean OnSave() {
		// The console has nothing of its own to save and always reports false.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btConti:
		case R.id.btContinue:btContinue_Click();return;
		case R.id.btFetch:
		case R.id.btUnsubmit:{

            _ui.ShowQuestion(new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {
                    btFetch_Click();
                }
            }, "确定要撤销上次提交？");

        }return;
		case R.id.btDone: {

            btDone_Click();

        }return;
		case R.id.btNext:

			_ui.ShowQuestion(new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface, int i) {
                    btNext_Click();
				}
			}, "确定要提交本流程？");

			return;
		case R.id.btBack: {

            btBack_Click();

        }return;
		case R.id.btGoBack:

			_ui.ShowQuestion(new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialogInterface, int i) {
                    btGoBack_Click();
				}
			}, "确定要执行回退？");

			return;
		}
	}
}
