/*
 * Runs sample calls through Func.Format, SparseArray, Func.Decrypt and Encrypt, and
 * SimpleDateFormat inside one static method, holding the results only in local variables.
 */
package veltefen.common;

import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Test
{
	public boolean success;
	public String error;
	public String scale;
	public String data;
	
	public static void Test()
	{
		// Passes an SQL text that ends with {0} and {1} markers, together with two arguments.
		Func.Format("DEFBUYER.ORDERRATE AS \"订金占比(%)\",\r\n" +
				"t3.EMPNAME AS \"客户经理\",\r\n" +
				"DECODE(DEFBUYER.ISAUTOACCEPT,1,'是',0,'否') AS \"采购单自动验收\",\r\n" +
				"DECODE(DEFBUYER.ISAUTOCHARGE,1,'是',0,'否') AS \"退货单自动记账\",\r\n" +
				"DECODE(DEFBUYER.ISAUTOMIN,1,'是',0,'否') AS \"自动核价\",\r\n" +
				"DECODE(DEFBUYER.ISMONTH,1,'是',0,'否') AS \"参与月结\",\r\n" +
				"t4.USERNAME AS \"创建人\",\r\n" +
				"DEFBUYER.CREATETIME AS \"创建时间\",\r\n" +
				"t5.USERNAME AS \"修改人\",\r\n" +
				"DEFBUYER.MODIFYTIME AS \"修改时间\",\r\n" +
				"DECODE(DEFBUYER.ISDEL,1,'是',0,'否') AS \"作废\"\r\n" +
				"FROM DEFBUYER DEFBUYER , SYSUSER t5, DEFBUYERTYPE t2, SYSUSER t4, DEFEMP t3, DEFBUYER t1 \r\n" +
				"WHERE DEFBUYER.CID=1  AND t5.ID(+)=DEFBUYER.MODIFYID AND t2.ID(+)=DEFBUYER.BUYERTYPEID AND t4.ID(+)=DEFBUYER.CREATEID AND t3.ID(+)=DEFBUYER.CHARGER AND t1.ID(+)=DEFBUYER.PARENTID AND EXISTS(SELECT 1 FROM TABLE(GETBUYER(1,2)) A WHERE t1.ID=A.ID)  AND exists(select 1 from table(getbuyer(1,2)) a where DEFBUYER.ID=a.ID) {0} {1}\r\n"
					, "1", "2");
		
		// A second append with key 2 falls back to put and replaces the entry, leaving one entry.
		// Appending key 1 afterwards still keeps the keys sorted, so keyAt(1) returns 2.
		SparseArray<Module> sa = new SparseArray<Module>();
	    Module mod = new Module();
	    mod.ID = 2;
	    sa.append(2, mod);
	    sa.append(2, mod);
	    
	    mod = new Module();
	    mod.ID = 1;
	    sa.append(1, mod);
	    
	    Module module = sa.get(2);
	    module = sa.get(1);
	    int key = sa.keyAt(1);
		
		// Decrypts a fixed string, then encrypts the result again.
		String s = "\u74eb\u6bad\u69dc\u6799\u6541\u62fa\u6098\u5e0a\u5be2\u59b7\u578f\u5534\u525d\u500e\u20ac\u007f~}|{zyxwvutsrqponml";
		String s2 = Func.Decrypt(s);
		s = Func.Encrypt(s2);
		
		try
		{
			// Formatting the parsed value with the same pattern gives back the input text; a parse
			// error is caught and only its message is read.
			SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = dtf.parse("2008-04-14 22:30:30");
			s = dtf.format(date);
		}
		catch (Exception ex)
        {
            String s3 = ex.getMessage();
        }
	}
	

}
