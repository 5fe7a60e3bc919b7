/*
 * Holds one user's account, company, store, brand filter and permission values, filled from a
 * database row, with bitmask checks and placeholder substitution built on them. The buyer flag and
 * parent ID come from the row when present; otherwise they are queried on first use and cached.
 */
package veltefen.common;

import veltefen.common.util.DataRow;
import veltefen.winui.FormBase;

public class User
{
    public boolean IsAdmin;
    public int ID;
    public int CID;
    public String Token;
    public String UserCode;
    public String UserName;
    public String LoginPswd;
    public boolean IsApp;
    public int UserSys;
    public int EmpId;
    public int StoreId;
    public int BuyerId;
    public String Company;
    public String CompanyFName;
    public boolean XE;//销售
    public int AccMonth;
    public String SourceType = "APP";
    public double PosDis;
    public int UserPara;
    public int MatType;
    public String AppKey;
    public String Brands, Brands2;
    public int MaxUsers, MaxPoss, MaxApps;
    public boolean OffPos, ShowChkQty;
    public int ShowStocks = 15;
    public String StoreCode, StoreName;
    /**
     * Cached string results for IsBuyer() and ParentId(); null means not yet loaded.
     */
    String isBuyer, parentId;

    public User()
    {
        IsApp = true;
        UserSys = 0;// 0=系统 1=采购系统 2=零售系统 4=物料系统
    }

    /**
     * The columns Lang, IsApp and IsBuyer are optional. Without them, IsAdmin stays false, IsApp
     * stays true, UserSys stays 0, and the buyer values are loaded on demand.
     */
    public User(DataRow dr)
    {
        IsApp = true;
        UserSys = 0;
        ID = Func.ConvertInt(dr.get("ID"));
        CID = Func.ConvertInt(dr.get("CID"));
        Token = Func.ConvertStr(dr.get("Token"));
        UserCode = Func.ConvertStr(dr.get("UserCode"));
        UserName = Func.ConvertStr(dr.get("UserName"));
        LoginPswd = Func.ConvertStr(dr.get("LoginPswd"));
        EmpId = Func.ConvertInt(dr.get("EmpId"));
        StoreId = Func.ConvertInt(dr.get("StoreId"));
        BuyerId = Func.ConvertInt(dr.get("BuyerId"));
        Company = Func.ConvertStr(dr.get("CompanyCode"));
        CompanyFName = Func.ConvertStr(dr.get("CompanyFName"));
        XE = Func.ConvertFlg(dr.get("XE"));
        AccMonth = Func.ConvertInt(dr.get("AccMonth"));
        SourceType = Func.ConvertStr(dr.get("SourceType"));
        PosDis = Func.ConvertMoney(dr.get("PosDis"));
        UserPara = Func.ConvertInt(dr.get("UserPara"));
        MatType = Func.ConvertInt(dr.get("MatType"));
        AppKey = Func.ConvertStr(dr.get("AppKey"));
        Brands = Func.ConvertStr(dr.get("Brands"));
        Brands2 = Func.ConvertStr(dr.get("Brands2"));
        MaxUsers = Func.ConvertInt(dr.get("MaxUsers"));
        MaxPoss = Func.ConvertInt(dr.get("MaxPoss"));
        MaxApps = Func.ConvertInt(dr.get("MaxApps"));
        StoreCode = Func.ConvertStr(dr.get("Store"));
        StoreName = Func.ConvertStr(dr.get("StoreName"));

        if (dr.contains("Lang"))
        {
            // Lang and Tradition are static on Func, so building a User from a row that has Lang
            // changes them for every caller.
            Func.Lang = Func.ConvertStr(dr.get("Lang"));
            Func.Tradition = Func.ConvertFlg(dr.get("Tradition"));
            // A UserCode of "000" makes the user an admin whatever the IsAdmin column holds.
            IsAdmin = "000".equals(UserCode) || Func.ConvertFlg(dr.get("IsAdmin"));
        }
        if (dr.contains("IsApp")) {
            IsApp = Func.ConvertFlg(dr.get("IsApp"));
            UserSys = Func.ConvertInt(dr.get("UserSys"));
        }
        if (dr.contains("IsBuyer")) {
            isBuyer = Func.ConvertStr(dr.get("IsBuyer"));
            parentId = Func.ConvertStr(dr.get("ParentId"));
        }
    }

    public String FullName()
    {
        // For example, UserCode "A1" and UserName "Op" give "A1 - Op"; an ID of 0 gives "".
        return ID == 0 ? "" : UserCode + " - " + UserName;
    }

    public String UniqueName()
    {
        // For example, UserCode "A1" and Company "C9" give "A1@C9".
        return ID == 0 ? "" : UserCode + "@" + Company;
    }

    public boolean HasPermis(int para)// 用户权限
    {
        // True when any bit of para is set in UserPara. With UserPara 6, para 2 gives 6&2=2, which
        // is true; para 1 gives 0, which is false.
        return (UserPara & para) > 0;
    }

    public boolean HasSys(int sys)// 用户系统
    {
        return (UserSys & sys) > 0;
    }

    /**
     * Substitutes this user's ID, StoreId and MatType for the $USERID$, $STOREID$ and $MATTYPE$
     * placeholders in the text of orig.
     */
    public String Replace(Object orig)
    {
        return Func.ConvertStr(orig)
                .replace("$USERID$", Func.ConvertStr(ID))
                .replace("$STOREID$", Func.ConvertStr(StoreId))
                .replace("$MATTYPE$", Func.ConvertStr(MatType));
    }

    public boolean IsBuyer() throws Exception
    {
        // Queries only when the constructor did not fill the value; later calls reuse the cached
        // string.
        if (isBuyer == null)
            isBuyer = FormBase.DB.ExecuteScalarStr("select IsBuyer(:1) from dual", StoreId);

        return Func.ConvertFlg(isBuyer);
    }

    public int ParentId() throws Exception
    {
        // Looks up the parent of BuyerId in defbuyer and caches it the same way as isBuyer.
        if (parentId == null)
            parentId = FormBase.DB.ExecuteScalarStr("select ParentId from defbuyer where id=:1", BuyerId);

        return Func.ConvertInt(parentId);
    }

}
