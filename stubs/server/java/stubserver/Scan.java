/*
 * Part of the back-end stand-in (see StubServer): the scanning jobs' own rules,
 * registered into Procs: the submit of a scanned pick list, and the rule that a unique code goes
 * out once only (the trigger on BUSOUTDTMS, created in seed.sql).
 */
package stubserver;

import java.sql.Connection;
import java.sql.SQLException;

import org.h2.api.Trigger;

public class Scan {
	final StubServer Db;

	Scan(Procs procs) {
		Db = procs.Db;
		procs.All.put("BUSPICK_SUBMIT", this::BusPick_Submit);
	}

	/** Submit of a pick list (id, emit): refused while nothing of it is scanned. */
	Object BusPick_Submit(Object[] a, int rsts) throws Exception {
		if ("0".equals(Db.Scalar("SELECT NVL(SUM(QTYOUT), 0) FROM BUSPICKDT WHERE MASTERID=:1", a[0])))
			throw new PlSql.OraError(-20000, "还没有扫描，不能提交！");
		return Db.Execute("UPDATE BUSPICK SET STATUS=2 WHERE ID=:1", a);
	}

	/** A unique code already recorded on a delivery note (the row: ID, CID, MASTERID, MASTERCODE, ...) is refused. */
	public static class UniqueCode implements Trigger {
		@Override
		public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
			Object doc = Functions.One(conn, "SELECT MIN(o.DOCNO) FROM BUSOUTDTMS m JOIN BUSOUT o ON o.ID=m.MASTERID WHERE m.CID=? AND m.MASTERCODE=?",
					newRow[1], newRow[3]);
			if (doc != null) throw new SQLException("唯一码 " + newRow[3] + " 已在单据 " + doc + " 中！");
		}
	}
}
