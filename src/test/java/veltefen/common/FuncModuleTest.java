/*
 * Checks how Func.LoadModule turns the module query's DataSet into the menu. TopModule lists the
 * first table's rows, AllModule maps every id to its Module, and each later table's rows hang
 * under their PARENTID. Rows are written as JSON and parsed by Gson, so they arrive in the same
 * shape as over the network. Func keeps the menu and the text mode in static fields, so each test
 * relies on the reset that runs after it.
 */
package veltefen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;

import veltefen.common.enums.ContentType;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;

@RunWith(RobolectricTestRunner.class)
public class FuncModuleTest {

	@After
	public void simplified() {
		// Traditional conversion is static state, so without this reset a later test would see
		// converted menu names.
		Func.Tradition = false;
		Func.InitTradition(null);
	}

	static String Row(int id, int parentId, String name, int contentType, int contentId) {
		return String.format("{\"ID\":%d,\"PARENTID\":%d,\"DISPNAME\":\"%s\",\"CONTENTTYPE\":%d,\"CONTENTID\":%d,"
				+ "\"ICON\":\"crm\",\"MODULEDIAG\":\"\"}", id, parentId, name, contentType, contentId);
	}

	/** SysModule_GetAll's answer as it comes over the wire: one table a menu level. */
	static DataSet Menu(String... tables) {
		// Tables are keyed Table, Table1, Table2 and so on; an empty argument gives an empty
		// table, as the reload below uses.
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i < tables.length; i++)
			json.append(i == 0 ? "\"Table\":[" : ",\"Table" + i + "\":[").append(tables[i]).append("]");
		return new Gson().fromJson(json.append("}").toString(), DataSet.class);
	}

	@Test
	public void loadModuleBuildsTheMenuTreeByParentId() {
		Func.LoadModule(Menu(Row(1000, 0, "零售平台", 1, 0) + "," + Row(2000, 0, "订货平台", 1, 0),
				Row(1001, 1000, "日常", 1, 0),
				Row(1002, 1001, "单据", 1, 0),
				Row(1003, 1002, "演示列表", 2, 9001) + "," + Row(1004, 1002, "报表", 4, 9002) + "," + Row(1005, 999, "无上级", 2, 1)));

		assertEquals(2, Func.TopModule.size());
		assertEquals(1000, Func.TopModule.get(0).ID);
		assertEquals(2000, Func.TopModule.get(1).ID);
		// platform > tab > section > buttons, as MenuTree walks it
		Module section = Func.AllModule.get(1000).get(0).get(0);
		assertEquals("单据", section.DispName);
		// Only 1003 and 1004 count: row 1005 names parent 999, which no row has, so it joins no
		// Child list.
		assertEquals(2, section.Child.size());
		assertSame(Func.AllModule.get(1004), section.getById(1004));
		Module leaf = Func.AllModule.get(1003);
		assertEquals(ContentType.List, leaf.ContentType_2);
		assertEquals(9001, leaf.ContentId);
		// A module without children keeps Child as null, not as an empty list.
		assertNull(Func.AllModule.get(2000).Child);
		// a row whose parent is not in the menu is still known by id
		assertEquals("无上级", Func.AllModule.get(1005).DispName);

		// a new login forgets the old menu and the modules that were open
		Func.RunModule.add(leaf);
		Func.LoadModule(Menu(Row(3000, 0, "平台", 1, 0), "", "", ""));
		// Reloading clears RunModule and rebuilds AllModule, so ids from the old menu are no
		// longer found.
		assertTrue(Func.RunModule.isEmpty());
		assertNull(Func.AllModule.get(1003));
		assertEquals(3000, Func.TopModule.get(0).ID);
	}

	@Test
	public void userRowAsksForTraditionalText() {
		DataRow row = new DataRow();
		row.set("ID", "5");
		row.set("LANG", "");
		row.set("TRADITION", "1");
		// TRADITION 1 turns conversion on, so LoadModule stores DispName in traditional
		// characters, while StrConv leaves plain ASCII text as it is.
		Func.InitTradition(new User(row));
		Func.LoadModule(Menu(Row(1000, 0, "设置会员", 1, 0)));
		assertEquals("設置會員", Func.TopModule.get(0).DispName);
		assertEquals("OK", Func.StrConv("OK"));
	}
}
