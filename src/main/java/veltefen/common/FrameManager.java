/*
 * Holds the client-side caches of system configuration: table, column and status definitions,
 * system parameters fetched by code through FormBase.DB, and lists derived from them. Parameter
 * reads go through GetSysVar, which fills the Parms map on first use. The typed getters, style
 * lists and retail status list all build on it. The derived lists are built lazily and kept until
 * OnRefresh replaces every cache, so the next call reloads from the database.
 */
package veltefen.common;

import veltefen.common.util.AttribDefs;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.common.util.ParmPres;
import veltefen.common.util.Status;
import veltefen.common.util.StatusDt;
import veltefen.winui.FormBase;

import java.util.ArrayList;
import java.util.HashMap;

public class FrameManager {

    //region 基准表构架管理
    public Tables Tables = new Tables();
    public Columns Columns = new Columns();
    public Status.Statuses Statuses = new Status.Statuses();
    public HashMap<Integer, String> Parms = new HashMap<>();
    public AttribDefs AttribDefs = new AttribDefs();
    public ParmPres ParmPres = new ParmPres();
    public int StatusId = 120;

    public void OnRefresh() {
        Tables = new Tables();
        Columns = new Columns();
        Statuses = new Status.Statuses();
        Parms = new HashMap<>();
        AttribDefs = new AttribDefs();
        ParmPres = new ParmPres();
        // Also resets the Table caches, and nulling the lazy fields below makes StatusDts and the
        // style getters rebuild from the fresh Parms on their next call.
        Table.OnRefresh();
        _sts = null;
        _styleInfo = null;
        _styleInfoFront = null;
        _styleInfoRpt = null;
    }

    FixedList _sts;

    /**
     * Builds the list once: child 1 is added whenever it is defined, and the others depend on
     * parameters. For example, parameter 3975 = "10" adds child 2 but not 4, while a value shorter
     * than two characters adds neither. Any exception is shown as a warning, and the list built so
     * far is still cached and returned.
     */
    public FixedList StatusDts() {
        if (_sts == null) {
            _sts = new FixedList();
            try {
                Status st = Statuses.get(StatusId);
                StatusDt.StatuseDts dts = st.Children;
                if (dts.Contains2(1))
                    _sts.add(Integer.valueOf(1), st.get(1).StatusName);
                String ps = GetSysVar(3975);
                if (ps.length() >= 2) {
                    if (ps.substring(0, 1).equals("1") && dts.Contains2(2))
                        _sts.add(Integer.valueOf(2), st.get(2).StatusName);
                    if (ps.substring(1, 2).equals("1") && dts.Contains2(4))
                        _sts.add(Integer.valueOf(4), st.get(4).StatusName);
                }
                if (GetSysInt(3930) == 0 && dts.Contains2(8))
                    _sts.add(Integer.valueOf(8), st.get(8).StatusName);
                if (GetSysFlg(3979) && dts.Contains2(16))
                    _sts.add(Integer.valueOf(16), st.get(16).StatusName);
            } catch (Exception ex) {
                Func.UI.ShowWarning(ex);
            }
        }
        return _sts;
    }

    public boolean HasRetailType(int status) {
        return StatusDts().ContainsKey(status);
    }

    public String GetRetailType(int status) {
        // Returns the status name as text, or an empty string when the code is not in the list.
        return StatusDts().ContainsKey(Integer.valueOf(status)) ? StatusDts().get(Integer.valueOf(status)).toString() : "";
    }

    //endregion
    //region 全局参数信息
    public double GetSysMoney(int parmCode) {
        return Func.ConvertMoney(GetSysVar(parmCode));
    }

    public int GetSysInt(int parmCode) {
        return Func.ConvertInt(GetSysVar(parmCode));
    }

    public int GetSysInt(int parmCode, int def) {
        return Func.ConvertInt(GetSysVar(parmCode), def);
    }

    public boolean GetSysFlg(int parmCode) {
        return Func.ConvertFlg(GetSysVar(parmCode));
    }

    /**
     * Reads through the Parms cache; a failed database call returns an empty string without
     * caching it, so the next call queries again.
     */
    public String GetSysVar(int parmCode) {
        if (!Parms.containsKey(parmCode)) {
            String value = "";
            try {
                value = FormBase.DB.ExecuteScalar("SysParm_Get", parmCode, FormBase.UserId);
            } catch (Exception e) {
                e.printStackTrace();
                return value;
            }
            Parms.put(parmCode, value);
        }
        return Parms.get(parmCode);
    }

    public String[] GetSysArr(int parmCode) {
        String s = GetSysVar(parmCode);
        return Func.IsNull(s) ? new String[0] : Func.Split(s, ",");
    }

    /**
     * Loads several codes in one query: column 1 of each row is the code and column 0 is its
     * value, and codes already cached are not overwritten. Returns at once when the flag code is
     * already a key of Parms.
     */
    public void GetUserVars(int flag, String codes) throws Exception {
        if (Parms.containsKey(flag)) return;
        DataTable dt = FormBase.DB.GetUserVars(codes, FormBase.UserId);
        for (DataRow dr : dt) {
            int code = dr.optInt(1);
            if (!Parms.containsKey(code))
                Parms.put(code, dr.opt(0));
        }
    }

    public boolean GetSysHas(int parmCode) {
        return !Func.IsNull(GetSysVar(parmCode));
    }

    /**
     * Booleans are stored as "1" or "0". The cache is updated only after the database write
     * succeeds, and any failure yields false with the cache unchanged.
     */
    public boolean SetSysVar(int parmCode, Object parmValue) {
        String val;
        try {
            if (parmValue instanceof Boolean)
                val = Func.ConvertFlg(parmValue) ? "1" : "0";
            else
                val = Func.ConvertStr(parmValue);
            FormBase.DB.ExecuteNonQuery("SysParm_Set", parmCode, val, FormBase.UserId);
            Parms.put(parmCode, val);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }
    //endregion

    //region 样式信息
    ArrayList<String> _styleInfo, _styleInfoFront, _styleInfoRpt;

    public ArrayList<String> StyleInfo() {
        // Comma-separated parameter 3031 becomes this list; the front and report variants use 3032
        // and 3033 the same way, and all three stay cached until OnRefresh.
        if (_styleInfo == null) _styleInfo = Func.ToList(GetSysArr(3031));
        return _styleInfo;
    }

    public ArrayList<String> StyleInfoFront() {
        if (_styleInfoFront == null) _styleInfoFront = Func.ToList(GetSysArr(3032));
        return _styleInfoFront;
    }

    public ArrayList<String> StyleInfoRpt() {
        if (_styleInfoRpt == null) _styleInfoRpt = Func.ToList(GetSysArr(3033));
        return _styleInfoRpt;
    }
    //endregion
}
