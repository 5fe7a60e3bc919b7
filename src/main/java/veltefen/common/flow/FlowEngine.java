/*
 * Drives one user's view of a workflow run and answers static permission and history queries for
 * documents. LoadFlowData must run first. It marks the run's steps as being handled, loads the run
 * and its cached definition, then finds the current user's latest step and that step's node.
 * StepId, StepType, SetCheck and Back read this state. The static helpers go through FormBase.DB
 * and FormBase.UserId and share one lazily created FlowDefs cache.
 */
package veltefen.common.flow;

import veltefen.common.Column;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.Table;
import veltefen.common.enums.InputType;
import veltefen.common.enums.PermisType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.winui.FormBase;

public class FlowEngine {
    /**
     * Set by LoadFlowData. _curStep stays null when the user has no step in the run, and _curNode
     * stays null when no definition node matches that step.
     */
    public FlowRun _flowRun;
    public FlowDef _flowDef;
    public FlowRunStep _curStep;
    public FlowNode _curNode;

    /**
     * Resets the table's column permissions and then narrows them for the current user on one
     * document, returning whether the document may be edited. The procedure returns two result
     * sets. The first row of the first set gives run ID, node number and step type. The second set
     * lists permission bits per column.
     */
    public static boolean GetColPers(Table table, int docId) throws Exception {
        table.ResetPermis();

        // 获取文档权限
        DataSet ds = DB().ExecuteDataSetMT("FlowRun_GetColPers", 2, table.ID, docId, UserId());
        DataRow dr = ds.opt(0).opt(0);

        int runId = Func.ConvertInt(dr.get("RunId"));
        int nodeNo = Func.ConvertInt(dr.get("NodeNo"));
        StepType stepType = StepType.Set(dr.getInt("StepType"));
        if (runId == 0) {
            return true;
        } else if (nodeNo == 1) {
            return stepType == StepType.Todo;
        }

        // 默认不可修改
        for (Column col : table.Columns) {
            if (col.InputType_2 == InputType.SubItem) {
                table.SetSubTable(true);
                continue;
            }
            if (col.ProcAlways()) continue;
            col.DelPermis(PermisType.ModifyEdit);
        }

        if (nodeNo <= 1 || stepType != StepType.Todo)
            return false;

        // 节点列权限
        for (DataRow row : ds.opt(1)) {
            int pers = Func.ConvertInt(row.get("Pers"));
            Column col = table.Columns.get(row.getInt("ColId"));
            if (col == null) continue;

            // Bit 1 switches display on or off, and bit 2 grants edit. For example, pers 3 gives
            // both, while pers 2 removes display but grants edit. For a sub-item column, bit 2
            // clears the table's sub-table flag instead of granting ModifyEdit.
            if ((pers & 1) > 0)
                col.AddPermis(PermisType.ModifyDisp);
            else
                col.DelPermis(PermisType.ModifyDisp);

            if ((pers & 2) > 0) {
                if (col.InputType_2 == InputType.SubItem) {
                    table.SetSubTable(false);
                    continue;
                }
                col.AddPermis(PermisType.ModifyEdit);
            }
        }

        return stepType == StepType.Todo;

    }

    /**
     * Passes the current step ID, backType, backId and memo straight to FlowRun_Back and discards
     * the scalar result. _curStep must be set.
     */
    public void Back(int backType, Object backId, String memo) throws Exception {
        DB().ExecuteScalar("FlowRun_Back", StepId(), backType, backId, memo);
    }

    /**
     * id is the run ID. The FlowRunStep_Todo call is issued before any run, definition or step
     * data is read.
     */
    public void LoadFlowData(int id) throws Exception {
        DB().ExecuteNonQuery("FlowRunStep_Todo", id, FormBase.UserId);
        _flowRun = FlowRun_Get(id);
        _flowDef = FlowDefs().Select(_flowRun.FlowId, _flowRun.Ver);

        // 获得自己的步骤，只读取最后一个处理
        for (int i = FlowRun().Steps().Count() - 1; i >= 0; i--) {
            FlowRunStep step = FlowRun().Steps().opt(i);
            if (step.UserId == UserId()) {
                _curStep = step;
                break;
            }
        }
        // Without a step for this user, loading stops here and _curNode stays null.
        if (_curStep == null) return;

        for (FlowNode node : _flowDef.Nodes())
            if (node.ID == _curStep.NodeId) {
                _curNode = node;
                break;
            }
        if (_curNode == null) return;

        // For each outgoing link, a non-empty condition is evaluated by the database for this run,
        // and its integer result is stored in CondFlag for CondStr. The target node's filter
        // fields are then loaded for the same run.
        for (FlowLink link : _curNode.Nexts) {
            if (!Func.IsNull(link.Cond))
                link.CondFlag = Func.ConvertInt(DB().ExecuteScalar("Flow_GetData", id, "ID", link.Cond));
            _flowDef.get(link.NextId).GetFilter(id);
        }

    }

    /**
     * Decides whether a second next node may be checked along with the selected one. IDs that
     * convert to 0 give false. Enabled sync returns the requested state. Must sync returns true
     * only when the two IDs together match two outgoing links. For example, links to nodes 5 and 7
     * with sId 5 and cId 7 give a count of 2. Equal IDs matching a single link also count twice.
     * Any other sync type gives false.
     */
    public boolean SetCheck(Object sId, Object cId, boolean check) {
        int selId = Func.ConvertInt(sId);
        int chkId = Func.ConvertInt(cId);
        if (selId == 0 || chkId == 0) return false;

        if (_curNode.SyncType_2 == SyncType.Enabled) return check;

        if (_curNode.SyncType_2 == SyncType.Must) {
            int count = 0;
            for (FlowLink link : _curNode.Nexts) {
                if (link.NextId == selId)
                    count++;
                if (link.NextId == chkId)
                    count++;
            }
            return count == 2;
        }

        return false;
    }

    public FlowRun FlowRun() {
        return _flowRun;
    }

    public FlowDef FlowDef() {
        return _flowDef;
    }

    public FlowRunStep CurRunStep() {
        return _curStep;
    }

    public FlowNode CurNode() {
        return _curNode;
    }

    /**
     * Throws if LoadFlowData found no step for the user.
     */
    public int StepId() {
        return _curStep.ID;
    }

    public StepType StepType() {
        return _curStep.StepType_2;
    }

    /**
     * Returns FlowRun_Create's scalar for the document, table and current user, converted to int.
     */
    public static int GetRunId(int docId, int tableId) throws Exception {
        return Func.ConvertInt(DB().ExecuteScalar("FlowRun_Create", docId, tableId, UserId()));
    }

    /**
     * Gives null when the procedure returns no row.
     */
    public static FlowRun FlowRun_Get(int id) throws Exception {
        DataRow dr = DB().ExecuteDataRow("FlowRun_Get", id);
        return dr == null ? null : new FlowRun(dr);
    }

    /**
     * The table is resolved from FormBase.FM.Tables. An unknown ID gives null and therefore false.
     */
    public static boolean HasFlow(int tableId) throws Exception {
        return HasFlow(FormBase.FM.Tables.get(tableId));
    }

    public static boolean HasFlow(Table table) {
        return table != null && table.HasFlow();
    }

    /**
     * Builds a four-row grid indexed by node number, holding node names, user names, end dates and
     * memos, all empty by default. Without a flow it returns a 9-wide blank grid. Otherwise the
     * width becomes the last row's NodeNo + 1, so a last NodeNo of 12 gives 13 columns. Rows must
     * end with the highest node number, or indexing past the width throws. A repeated node number
     * keeps its last row.
     */
    public static String[][] GetFlowStep(Table table, String id) throws Exception {
        int ct = 9;
        String[][] ss = new String[4][];
        ss[0] = new String[ct];
        ss[1] = new String[ct];
        ss[2] = new String[ct];
        ss[3] = new String[ct];
        for (int i = 0; i < ct; i++) {
            ss[0][i] = "";
            ss[1][i] = "";
            ss[2][i] = "";
            ss[3][i] = "";
        }

        if (!HasFlow(table.ID)) return ss;

        DataTable dt = DB().ExecuteDataTable("FlowStep_Get", id);
        if (dt.Count() > 0) {
            int nodeNo = Func.ConvertInt(dt.opt(dt.Count() - 1).get("NodeNo"));
            ct = nodeNo + 1;
        }

        // The arrays are rebuilt only when wider than 9, so a smaller node count keeps the default
        // width.
        if (ct > 9) {
            ss[0] = new String[ct];
            ss[1] = new String[ct];
            ss[2] = new String[ct];
            ss[3] = new String[ct];
            for (int i = 0; i < ct; i++) {
                ss[0][i] = "";
                ss[1][i] = "";
                ss[2][i] = "";
                ss[3][i] = "";
            }
        }

        for (DataRow dr : dt) {
            int no = Func.ConvertInt(dr.get("NodeNo"));
            ss[0][no] = Func.ConvertStr(dr.get("NodeName"));
            ss[1][no] = Func.ConvertStr(dr.get("UserName"));
            ss[2][no] = Func.ConvertStr(dr.get("DateEnd"));
            ss[3][no] = Func.ConvertStr(dr.get("Memo"));
        }

        return ss;
    }

    public static HttpProvider DB() {
        return FormBase.DB;
    }

    public static int UserId() {
        return FormBase.UserId;
    }

    /**
     * Shared by all engines. The setter can replace or clear it, and after a null the getter
     * creates a fresh empty cache.
     */
    static FlowDefs flowDefs;

    public static FlowDefs FlowDefs() {
        if (flowDefs == null)
            flowDefs = new FlowDefs();
        return flowDefs;
    }

    public static void FlowDefs(FlowDefs value) {
        flowDefs = value;
    }
}
