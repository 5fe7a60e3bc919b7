/*
 * Checks DataRow key lookup in the two key-case modes set by the static Const.POLAR, and how
 * DataTable.Select and SelectInt match values. The @After resets POLAR so that later tests start
 * in Oracle mode.
 */
package veltefen.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import veltefen.common.Const;

public class DataTableTest {

	@After
	public void oracle() {
		Const.POLAR = false;
	}

	/**
	 * Arguments alternate key and value; an odd count throws at keyValues[i + 1].
	 */
	static DataRow Row(String... keyValues) {
		DataRow dr = new DataRow();
		for (int i = 0; i < keyValues.length; i += 2)
			dr.set(keyValues[i], keyValues[i + 1]);
		return dr;
	}

	@Test
	public void keysFollowTheCaseOfTheDatabase() {
		// Oracle sends upper-case keys; any spelling finds them
		DataRow dr = Row("ID", "7", "PRICE", "12.50");
		assertEquals("7", dr.get("Id"));
		assertTrue(dr.contains("price"));
		assertEquals("12.5", dr.getMoneyFmt("Price"));
		// PostgreSQL (POLAR) sends lower-case keys: upper-case rows are no longer found
		Const.POLAR = true;
		assertNull(dr.get("Id"));
		assertFalse(dr.contains("ID"));
		assertEquals(7, Row("id", "7").getInt("ID"));
	}

	@Test
	public void selectComparesTextSelectIntNumbers() {
		DataTable dt = new DataTable();
		dt.add(Row("ID", "1", "STATUS", "01"));
		dt.add(Row("ID", "2", "STATUS", "2"));
		dt.add(Row("ID", "3", "STATUS", "16.0"));
		// Select matches text: 01 and 16.0 are not 1 or 16, so only row 2 is found; SelectInt
		// compares numbers and takes all three rows, and the int overload finds 16.0.
		DataTable byText = dt.Select("Status", "1,2");
		assertEquals(1, byText.Count());
		assertEquals("2", byText.opt(0).get("ID"));
		assertEquals(3, dt.SelectInt("Status", "1,2,16").Count());
		assertEquals("3", dt.Select("Status", 16).opt(0).get("ID"));
		assertEquals(0, dt.Select("Status", "").Count());
	}
}
