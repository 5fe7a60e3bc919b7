/*
 * One directed edge between two flow nodes, read from a data row. FlowDef.Nodes treats MasterId as
 * the source node and NextId as the target.
 */
package veltefen.common.flow;

import veltefen.common.Func;
import veltefen.common.util.DataRow;

public class FlowLink {
    public int ID;
    public int MasterId;
    public String Prev;
    public int NextId;
    public String Next;
    public String Cond;
    /**
     * -1 means the condition has not been evaluated. LoadFlowData sets it from the database
     * result.
     */
    public int CondFlag = -1;

    public FlowLink(DataRow dr) {
        ID = Func.ConvertInt(dr.get("ID"));
        MasterId = Func.ConvertInt(dr.get("MasterId"));
        Prev = Func.ConvertStr(dr.get("Prev"));
        NextId = Func.ConvertInt(dr.get("NextId"));
        Next = Func.ConvertStr(dr.get("Next"));
        Cond = Func.ConvertStr(dr.get("Cond"));
    }

    /**
     * Negative gives an empty suffix, 0 gives "condition not met", and 1 or more gives "condition
     * met".
     */
    public String CondStr() {
        return CondFlag < 0 ? "" : (CondFlag < 1 ? "（条件不符）" : "（条件符合）");
    }
}
