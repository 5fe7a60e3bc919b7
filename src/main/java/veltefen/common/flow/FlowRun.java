/*
 * One running instance of a flow for a document, read from a data row. Its steps are loaded on
 * first request. FlowEngine passes FlowId and Ver to FlowDefs.Select to get the matching
 * definition, and LoadFlowData scans Steps() for the current user's latest step.
 */
package veltefen.common.flow;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DateTime;

public class FlowRun {
    public int ID;
    public int DocId;
    public int TableId;
    public String RealTable;
    public int FlowId;
    public String RunName;
    public int UserId;
    public String UserName;
    public DateTime DateBeg;
    public DateTime DateEnd;
    public int PID;
    public int Status;
    public int Ver;

    public FlowRun(DataRow dr) {
        ID = Func.ConvertInt(dr.get("ID"));
        DocId = Func.ConvertInt(dr.get("DocId"));
        TableId = Func.ConvertInt(dr.get("TableId"));
        RealTable = Func.ConvertStr(dr.get("RealTable"));
        FlowId = Func.ConvertInt(dr.get("FlowId"));
        RunName = Func.ConvertStr(dr.get("RunName"));
        UserId = Func.ConvertInt(dr.get("UserId"));
        UserName = Func.ConvertStr(dr.get("UserName"));
        DateBeg = Func.ConvertDate(dr.get("DateBeg"));
        DateEnd = Func.ConvertDate(dr.get("DateEnd"));
        PID = Func.ConvertInt(dr.get("PID"));
        Status = Func.ConvertInt(dr.get("Status"));
        Ver = Func.ConvertInt(dr.get("Ver"));
    }

    /**
     * Null until Steps() runs. After that the same list is returned, so later database changes are
     * not picked up by this instance.
     */
    FlowRunSteps steps;

    public FlowRunSteps Steps() throws Exception {
        if (steps == null) {
            steps = new FlowRunSteps().Search(ID);
        }
        return steps;
    }

}
