package veltefen.winui;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import veltefen.common.Column;
import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.HttpProvider;
import veltefen.common.Table;
import veltefen.common.UserWait;
import veltefen.common.UserWaitRunAync;
import veltefen.common.enums.ActionType;
import veltefen.common.enums.AggrType;
import veltefen.common.enums.DataType;
import veltefen.common.enums.OrientType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.JsonOut;
import veltefen.control.ImageViewEx;
import veltefen.control.PanelEx;
import veltefen.winfrag.DataCube;
import veltefen.winpos.PrintHelper;
import veltefen.winpos.PrintSet;
import veltefen.winpos.PrintView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

//产生搜索框、工具栏
public class Builder implements  View.OnClickListener,
        ViewPager.OnPageChangeListener,PopupMenu.OnMenuItemClickListener
{

    public Table T;
    public UIBase _UI;
    public Context _Context;
    public HttpProvider _DB;
    public int _UserId;
    public DataRow _ItemData;
    public List<PanelEx> _SearchPanels;
    /**
     * *工具栏面板*
     */
    public LinearLayout _Tool;
    /**
     * *搜索面板*
     */
    public ViewGroup _Search;

    CheckBox btAsync;


    void DoOther(final Column c) {

        List<Integer> ids = new ArrayList<>();
        if (IsDataList()) {
            ids = SelIds();
            if (ids.size()==0) ids.add(GetItemId());
        }
        else {
            ids.add(GetItemId());
        };

        final List<Integer> ids2=ids;
        new UserWait(_UI, new UserWaitRunAync() {
            String rst="";
            public boolean execute() throws Exception
            {
                int timeout=20;
                if (Func.IsDigital(c.Memo))
                {
                    timeout=Func.ConvertInt(c.Memo);
                    if (timeout>20) _DB.TimeOut=timeout;
                }
                String proc=c.Process;
                for(int id:ids2)
                {
                    if (proc.endsWith(":2")) {
                        rst=_DB.ExecuteScalar(proc.replace(":2",""),id,_UserId);
                    }
                    else _DB.ExecuteNonQuery(proc,id);
                }
                if (timeout>20) _DB.TimeOut=20;
                return true;
            }
            public void success() throws Exception
            {
                ButtonClicked(rst,c);
            }
            public void failure() throws Exception
            {

            }
        });

    }

    public void GetCubeInit() throws Exception {

        _Search=(ViewGroup) _UI.findViewById(R.id.plSearch);
        _Tool=(LinearLayout) _UI.findViewById(R.id.plAction);
        GetCubeSQL();
        for(PanelEx pl:this.GetSearch())
        {
            _Search.addView(pl);
        }
        ToolCubeInit();
    }

    public HashMap<Column, String> _sqlfk;
    
    /** 数据立方查询部分SQL **/
    public LinkedHashMap<Column, String> _sqlls;

    public String SQLF,SQLFX,SQLP,SQLS;
    
    /** 维度&指标定义 **/
    public String _FieldInfo,_CubeInfo;

    /** 获取数据立方SQL **/
    void GetCubeSQL() throws Exception
    {
        _sqlls=new LinkedHashMap<Column, String>();
        int i=1;
        int j=1;
        List<String> f2=new ArrayList<String>();
        StringBuilder sb=new StringBuilder();
        List<String> f3=new ArrayList<String>();
        List<String> f4=new ArrayList<String>();
        List<String> f5=new ArrayList<String>();
        List<Integer> f6=new ArrayList<Integer>();
        for(Column col:T.Columns)
        {
            try{
                if(col.OrientType_2.Int>1){
                    String f="F"+(i++);//列名
                    String s=col.GetFullName(_sqlfk);
                    String xml="";
                    if(col.OrientType_2==OrientType.DCData){
                        String colName=col.ColumnName;
                        if(col.IsMapping()) colName=Func.Split(colName, ";")[1];
                        xml=Func.Format("<F>{0}</F><O>{1}</O><N>{2}</N><A>{3}</A>", colName, col.OrientType_2.Int, col.NumberFormat(), col.AggrType_2.Int);
                        if(Func.IsNullOrEmpty(col.SummaryCub)) f2.add(s);
                        else{
                            xml+=Func.Format("<S>{0}</S>", col.SummaryCub);
                        }
                    }
                    else{
                        f2.add(col.Decode(s, f).replace("\"", ""));
                        xml=Func.Format("<F>{0}</F><O>{1}</O>", f, col.OrientType_2.Int);
                        if(col.IsGroup) xml+="<G>1</G>";
                        if(col.DataType_2==DataType.Decimal&&col.AggrType_2==AggrType.DCSum)
                        {
                            xml+="<A>1</A>";
                        }
                    }
                    sb.append(Func.Format("<R><D>{0}</D>{1}</R>", col.DispName, xml));
                }
                String disp="\""+col.DispName+"\"";
                if(col.OrientType_2==OrientType.DCRow){//行维度
                    String f="F"+(j++);
                    String s=col.GetFullName(_sqlfk);
                    f3.add(col.Decode(s, f));
                    f4.add(f+disp);
                    f5.add(f);
                    f6.add(col.FieldInfo());
                }
                if(col.OrientType_2==OrientType.DCData){
                    String agr=col.AggrTypeName();
                    if(Func.IsNull(col.SummaryXls)){
                        String colName=col.ColumnName;
                        if(col.IsMapping()) colName=Func.Split(colName, ";")[1];
                        f3.add(col.GetFullName(_sqlfk));
                        f4.add(Func.Format("{0}({1}) {2}", agr, colName, disp));
                    }
                    else{
                        f4.add(Func.Format("{0} {1}", col.SummaryXls, disp));
                    }
                    if(f4.size()%10==9){
                        f4.set(f4.size()-1, f4.get(f4.size()-1)+"\r\n");
                    }
                    f6.add(col.FieldInfo());
                }
            }
            catch(Exception ex){
                Func.ThrowExp(ex.getMessage()+col.DispName);
            }
        }
        f2.add("0");
        SQLF=SQLF.replace(T.AliasName()+" ", T.RealTable+" m ");
        SQLFX=SQLFX.replace(T.AliasName()+" ", T.RealTable+" m ");
        SQLP=("SELECT "+Func.Join(f2)+SQLF+" {0}").replace(T.TableName+".", "m.");
        SQLS=Func.Format("SELECT {0} \r\nFROM (SELECT {1} {2} {{0}}) t \r\nGROUP BY {3} ORDER BY {3}", Func.Join(f4), Func.Join(f3), SQLFX, Func.Join(f5));
        SQLS=SQLS.replace(T.TableName+".", "m.");
        _CubeInfo="<T>"+sb+"</T>";
        _FieldInfo=Func.JoinInt(f6);
    }
    
    /** 工具栏 **/
    ProgressBar barCube;
    void ToolCubeInit()
    {
        ImageViewEx bt;
        bt=new ImageViewEx(_Context);
        SetToolButton(bt, "查询", R.drawable.bt_search);
        bt.setOnClickListener(this);
        _Tool.addView(bt);
        bt=new ImageViewEx(_Context);
        SetToolButton(bt, "历史", R.drawable.bt_update);
        bt.setOnClickListener(this);
        _Tool.addView(bt);
        bt=new ImageViewEx(_Context);
        SetToolButton(bt, "收藏", R.drawable.bt_favs);
        bt.setOnClickListener(this);
        _Tool.addView(bt);

        bt=new ImageViewEx(_Context);
        SetToolButton(bt, "关闭", R.drawable.bt_close);
        bt.setOnClickListener(this);
        _Tool.addView(bt);
        btAsync=(CheckBox) _Tool.findViewById(R.id.btAsync);
        btAsync.setVisibility(View.VISIBLE);
        _Tool.removeView(btAsync);
        _Tool.addView(btAsync);
        barCube=new ProgressBar(_Context);
        barCube.setVisibility(View.GONE);
        _Tool.addView(barCube);
        AddHintText();
    }
    
    public HashMap<String, String> _sqlMp;
    public List<String> GetSearchCube() throws Exception
    {
        List<String> sqls=new ArrayList<String>();
        if(_SearchPanels!=null)
        {
            for(PanelEx pl: _SearchPanels)
            {
                sqls.add(pl.GetSearchCube(_sqlfk));
            }
            return sqls;
        }
        return sqls;
    }

    /**
     * 数据立方Grid工具栏按钮逻辑处理*
     */
    void CubeClick(int id) throws Exception {
        switch (id) {
            case R.drawable.bt_close:
                _UI.Close();
                break;
            case R.id.toolDelete:
            {
                DoBatch("删除", ActionType.Delete);
                break;
            }
            case R.id.toolCond:
            {
                this.DoSearch();
                break;
            }
            case R.drawable.bt_favs:
            {
                DoFavor();
                break;
            }
            case R.drawable.bt_search:
            {
                List<String> sqls1 = GetSearchSql();
                List<String> sqls2=GetSearchCube();
                String FileMemo=sqls1.get(1);
                String sql=SQLS.toString();
                String xls=this._FieldInfo;
                String SQL;
                String SQL2="";
                if(!Func.IsNull(T.Loading))
                {
                    SQL=Func.Format(sql, " AND m.CID={0}");
                    SQL2="<T>"+Func.Join(sqls2,"")+"</T>";
                }
                else{
                    SQL=Func.Format(sql, sqls1.get(0).replace(T.TableName+".","m."));
                }
                final int TableId=T.ID;
                final boolean async=btAsync.isChecked();
                barCube.setVisibility(View.VISIBLE);
                final UIBase ui=_UI;
                final String s1=SQL;
                final String s2=SQL2;
                new UserWait(_UI,false,new UserWaitRunAync() {
                    JsonOut jout=new JsonOut();
                    public boolean execute() throws Exception
                    {
                        jout =_DB.PostHttp("SysCube", 60, "", new Object[]{async?1:0, ".xlsx", FormBase.UserId, TableId, FileMemo, s1, s2, "", xls});
                        return true;
                    }
                    public void success() throws Exception
                    {
                        String[] ss=Func.Split(Func.ConvertStr(jout.scale),"\t");
                        if(jout.success&&ss.length==2){
                            Func.OpenUrl(ui, ss[1],ss[0]);
                        }
                        DataCubeB2().DoSearch();
                        barCube.setVisibility(View.GONE);
                    }
                    public void failure() throws Exception
                    {
                        barCube.setVisibility(View.GONE);
                    }

                });
                break;
            }
            case R.drawable.bt_update:
            {
            	int i1=DataCubeB2().SelId();
            	if(i1>0){
            		DataRow dr=_DB.ExecuteDataRowStr("select filename,filename_path from syscube where id=:1", i1);
            		Func.OpenUrl(_UI, dr.opt(1), dr.opt(0));
            	}
            	else ShowMessage("选择要打开的报表！");

                break;
            }

        }
    }
    public Builder DataCubeB2(){
        return (_UI instanceof DataCube)? ((DataCube)_UI).B2 : ((DataCube_UI)_UI).B2;
    }
    public static Builder PBX;

    /**
     * 获取当前打印机名称
     */
    public String GetPrinter() {
        return GetPrinter(T.ID);
    }

    public String GetPrinter(int tid) {
        int parmcode = GetPrinterParm(tid);
        return FormBase.FM.GetSysVar(parmcode);
    }

    int GetPrinterParm(int tid) {
        if (tid == 129 || tid == 707) return 3900;
        if (tid == 734)return 3101;
        else if (Const.BOXPRINT.contains(tid)) return 3102;
        return 3100;
    }

    /**
     * 获取当前打印机MAC
     */
    public String GetPrinterMac() {
        String prt = this.GetPrinter(T.ID);
        if (!Func.IsNull(prt) && prt.startsWith("YM:") == false) {
            String[] ss = Func.Split(prt, "|");
            if (ss.length > 1) prt = ss[1];
            else prt = "";
        }
        return prt;
    }

    public void SetPrinter(String val) {
        try {
            FormBase.FM.SetSysVar(GetPrinterParm(T.ID), val);
        } catch (Exception e) {
            this.ShowToast("保存打印机失败！" + e.getMessage());
        }
    }

    void DoPrintSet(int id) {
        PBX = this;
        OpenChild(PrintSet.class, -1, new String[]{"TableId", "ItemId"}, T.ID, id);
    }

    public void DoPrintView(int id) {
        DoPrintView(id, T.ID);
    }

    /**
     * 显示打印预览
     */
    public void DoPrintView(int id, int tableId) {
        try {
            PBX = this;
            int tempid = PrintHelper.GetTempId(tableId);
            if (tempid > 0) OpenChild(PrintView.class, -1, new String[]{"TempId", "ItemId"}, tempid, id);
            else DoPrintSet(id);
        } catch (Exception ex) {
            this.ShowWarning(ex);
        }
    }

    public void DoPrint(int id) {
        try {
            //尝试远程打印，已处理则返回
            if (DoPrintRemote(id)) return;

            PBX = this;
            String printer = GetPrinterMac();
            if (Func.IsNullOrEmpty(printer)) DoPrintView(id);
            else {
                PrintHelper.Create(printer, T.ID, id);
            }
        } catch (Exception ex) {
            this.ShowWarning(ex);
        }
    }

    // 提交远程打印，返回当前模板是否为远程打印模板
    public boolean DoPrintRemote(int id) throws Exception {
        if (!PrintHelper.GetTemp(T.ID)) return false;
        String sql = PrintHelper.SQLS.get(T.ID); //查询数据内容
        sql = sql.replace("$ID$", id + "");//替换ID
        DataSet ds = FormBase.DB.ExecuteDataSetStr(sql);
        if (ds.getCount() == 1 && "远程打印".equals( ds.opt(0).opt(0).get("K"))) {
            DataRow dr = ds.opt(0).opt(0);
            FormBase.DB.ExecuteNonQuery("sysprint_add", T.ID,id,dr.get("V"),dr.get("P"),FormBase.UserId);
            this.ShowToast("已提交远程打印机 " + dr.get("P") );
            return true;//是远程打印模板已处理
        }
        return false;//非远程打印模板
    }

    public void DoPrints() throws Exception {
        List<Integer> ids = this.SelIds();
        if (ids.size() > 0) {
            //单条时尝试远程打印
            if (ids.size() == 1 && this.DoPrintRemote(ids.get(0))) return;
            String printer = GetPrinterMac();
            if (Func.IsNullOrEmpty(printer)) DoPrintView(ids.get(0));
            else if (!PrintHelper.GetTemp(T.ID) && !printer.startsWith("YM:")) {
                DoPrintSet(this.SelId());
            } else if (ids.size() == 1) {
                PrintHelper.Create(printer, T.ID, ids.get(0));
            } else {
                ShowQuestion(new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int which) {
                                     try {
                                         for (Integer id : ids) {
                                             PrintHelper.Create(printer, T.ID, id);
                                         }
                                     } catch (Exception e) {
                                         e.printStackTrace();
                                     }
                                 }
                             },
                        "是否要批量打印 " + ids.size() + " 条单据？");
            }
        } else {
            this.ShowWarning("请选择要打印的单据！");
        }

    }

    public boolean IsRetailDt() {
        return T.ID == 131 || T.ID == 708;
    }

    public boolean IsSkuAdd2() {
        boolean b = IsRetailDt() && !FormBase.FM.GetSysFlg(3961);
        return b || (T.ID == 708 && PosMain.Instance().StatusDt == 16);
    }

    public void SetExprValue(PanelEx pl, String value) {

        try {
            DataRow dr = _ItemData;
            double val = Func.ConvertMoney(value);
            String f1 = _sqlMp.containsKey("DPRICE") ? _sqlMp.get("DPRICE") : "";//单价
            String f2 = _sqlMp.containsKey("RPRICE") ? _sqlMp.get("RPRICE") : "";//吊牌价
            double dprice=(f1!="") ? Func.ConvertMoney(dr.get(f1)) : 0;
            double dis = dprice * val / 100;
            String real = pl.C.ColumnName;

            if (real.equals("DISCOUNT")) {//Discount 折扣
                double fprice = ((f2 != "") ? Func.ConvertMoney(dr.get(f2)) : Func.ConvertMoney(dr.get(f1))) * val / 100;
                GetPanel("FPRICE").SetEdit(Func.ConvertStr(fprice));
            } else if (real.equals("DISAMOUNT")) {//定单折扣
                String s = _sqlMp.containsKey("DAMOUNT") ? _sqlMp.get("DAMOUNT") : "";
                GetPanel("FAMOUNT").SetEdit(Func.ConvertStr(Func.ConvertMoney(dr.get(s)) * val / 100));
            } else if (Const.SYSDIS.contains(real)) {//金额折扣
                GetPanel(real.replace("DIS", "FPRICE")).SetEdit(Func.ConvertStr(dis));
            }else if (real.equals("QTYZIP")) {//QTYZIP 件数
                double fprice= Func.ConvertInt(dr.get(_sqlMp.get("MINZIP"))) * val;
                GetPanel("QTY").SetEdit(Func.ConvertStr(fprice));
            }


        } catch (Exception ex) {

            this.ShowWarning(ex);
        }
    }

    /**
     * 根据Tag返回Column，不存在返回NULL
     **/
    public Column GetByTag(String tag) {
        for (Column col : _sqlls.keySet()) {
            if (_sqlls.get(col).toUpperCase().equals(tag.toUpperCase())) {
                return col;
            }
        }
        return null;
    }

    public void GetEditAfter(String key) throws Exception {
        if (Func.IsNull(key)) return;

        switch (T.ID) {
            case 338:
                GetPanel("VIPNO").SetEdit(key);
                GetPanel("MOBIL").SetEdit(key);
                break;
            case 2053:
                DataRow dr = _DB.ExecuteDataRow("VipAmtAdj_Init", key);
                if (dr != null) {
                    GetPanel("STOREID").SetEdit(dr.get("STORENAME"));
                    GetPanel("VIPID").SetEdit(dr.get("VIPNO"));
                    GetPanel("EMPID").SetEdit(dr.get("EMPNAME"));
                }
                break;
            case 2294:
            case 2330:
                GetPanel("VIPID").SetEdit(key);
                break;
        }
    }
}
