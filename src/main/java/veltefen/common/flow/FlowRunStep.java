/*
 * One step of a run, recording the user, node, dates and state. LoadFlowData matches UserId
 * against the current user and NodeId against node IDs to find the current node.
 */
package veltefen.common.flow;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DateTime;

public class FlowRunStep {
    public int ID;
    public int MasterId;
    public int StepNo;
    public int NodeId;
    public int UserId;
    public String UserName;
    public boolean IsTop;
    public DateTime DateBeg;
    public DateTime DateEnd;
    public StepType StepType_2;
    public boolean CanFetch;

    public FlowRunStep(DataRow dr) {
        ID = Func.ConvertInt(dr.get("ID"));
        MasterId = Func.ConvertInt(dr.get("MasterId"));
        StepNo = Func.ConvertInt(dr.get("StepNo"));
        NodeId = Func.ConvertInt(dr.get("NodeId"));
        UserId = Func.ConvertInt(dr.get("UserId"));
        UserName = Func.ConvertStr(dr.get("UserName"));
        IsTop = Func.ConvertFlg(dr.get("IsTop"));
        DateBeg = Func.ConvertDate(dr.get("DateBeg"));
        DateEnd = Func.ConvertDate(dr.get("DateEnd"));
        StepType_2 = StepType.Set(Func.ConvertInt(dr.get("StepType")));
        CanFetch = Func.ConvertFlg(dr.get("CanFetch"));
    }
}
