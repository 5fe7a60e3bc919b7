/*
 * One node of a flow definition. Its settings come from a data row, and FlowDef.Nodes attaches its
 * links later. GetFilter loads per-run filter text for the node, and Col reads the node's column
 * permission bits once and caches them. Each enum field is null when its stored code has no
 * matching constant.
 */
package veltefen.common.flow;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.winui.FormBase;

import java.util.LinkedHashMap;

public class FlowNode {
    public int ID;
    public int MasterId;
    public int NodeNo;
    public String NodeName;
    public boolean CanEnd;
    public SyncType SyncType_2;
    public boolean MustMerg;
    public BackType BackType_2;
    public UserFilter UserFilter_2;
    public UserSelect UserSelect_2;
    public TopType TopType_2;
    public boolean CanEditTop;
    public SignType SignType_2;
    public SignDispType SignDispType_2;
    public boolean CanSkip;
    public String ProcNext;
    public String ProcBack;
    public String ProcFetch;
    public FlowLinks Nexts = new FlowLinks();
    public FlowLinks Prevs = new FlowLinks();

    public FlowNode(DataRow dr) {
        ID = Func.ConvertInt(dr.get("ID"));
        MasterId = Func.ConvertInt(dr.get("MasterId"));
        NodeNo = Func.ConvertInt(dr.get("NodeNo"));
        NodeName = Func.ConvertStr(dr.get("NodeName"));
        CanEnd = Func.ConvertFlg(dr.get("CanEnd"));
        SyncType_2 = SyncType.Set(dr.getInt("SyncType"));
        MustMerg = Func.ConvertFlg(dr.get("MustMerg"));
        BackType_2 = BackType.Set(dr.getInt("BackType"));
        UserFilter_2 = UserFilter.Set(dr.getInt("UserFilter"));
        UserSelect_2 = UserSelect.Set(dr.getInt("UserSelect"));
        TopType_2 = TopType.Set(dr.getInt("TopType"));
        CanEditTop = Func.ConvertFlg(dr.get("CanEditTop"));
        SignType_2 = SignType.Set(dr.getInt("SignType"));
        SignDispType_2 = SignDispType.Set(dr.getInt("SignDispType"));
        CanSkip = Func.ConvertFlg(dr.get("CanSkip"));
        ProcNext = Func.ConvertStr(dr.get("ProcNext"));
        ProcBack = Func.ConvertStr(dr.get("ProcBack"));
        ProcFetch = Func.ConvertStr(dr.get("ProcFetch"));
    }

    /**
     * True when the node's back mask shares a bit with type. Throws when BackType_2 is null, which
     * happens for any stored code other than 1, 2 or 4.
     */
    public boolean ContainBack(BackType type) {
        return (BackType_2.Int & type.Int) > 0;
    }

    /**
     * Set by GetFilter and not refreshed until it runs again for another run.
     */
    public String DataFilter;
    public String TopName;
    public String Top;
    public String AllName;
    public String All;

    /**
     * Clears AllName, All, TopName and Top first, so a failing call leaves them empty. It then
     * reads the first row of the first result set of FlowNode_GetFilter for this run, this node
     * and the current user.
     */
    public void GetFilter(int busId) throws Exception {
        AllName = "";
        All = "";
        TopName = "";
        Top = "";

        DataSet ds = FormBase.DB.ExecuteTrans("FlowNode_GetFilter", busId, ID, FormBase.UserId);
        DataRow dt = ds.opt(0).opt(0);
        DataFilter = dt.get("Filter");
        TopName = dt.get("TopName");
        All = dt.get("AllSQL");
        AllName = dt.get("AllName");
    }

    /**
     * Maps column ID to permission bits. Stays null until Col() first runs.
     */
    public LinkedHashMap<Integer, Integer> _col;

    /**
     * The query computes pers as canvisit + 2 * canedit, so bit 1 means visible and bit 2
     * editable, the same layout GetColPers decodes. For example, canvisit 1 and canedit 1 give 3.
     * The map is filled on the first call and reused afterwards.
     */
    public LinkedHashMap<Integer, Integer> Col() throws Exception {
        if (_col == null) {
            _col = new LinkedHashMap<>();
            DataTable dt = FormBase.DB.ExecuteDataSetStr("select colid,canvisit+2*canedit pers from FlowNodeCol where masterid=:1", ID).opt(0);
            for (DataRow dr : dt) {
                _col.put(Func.ConvertInt(dr.get("colid")), Func.ConvertInt(dr.get("pers")));
            }
        }
        return _col;
    }

}
