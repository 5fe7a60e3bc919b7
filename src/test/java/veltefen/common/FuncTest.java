/*
 * Pins down Func's string, number, date and amount helpers on edge and bad input: SQL template
 * filling, fallbacks when parsing fails, capital-numeral amounts, half-up rounding, splitting and
 * condition joining, and the Encrypt and Decrypt round trip. The tests run on plain JUnit and
 * share no setup.
 */
package veltefen.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import veltefen.common.util.DateTime;

public class FuncTest {

	@Test
	public void formatFillsPlaceholdersAndLeavesTheRest() {
		// the count query of a list keeps a {0} for the search filled in later
		String sqls = Func.Format("SELECT null ID, COUNT(1) Row_Num, {0} {1}", "Sum(T.QTY)", "FROM T WHERE 1=1 {0}");
		// Substituted text is not scanned again, so the {0} that came in with the second argument
		// waits for the next call; the doubled space is the template's space before {0} plus the
		// filter's leading space.
		assertEquals("SELECT null ID, COUNT(1) Row_Num, Sum(T.QTY) FROM T WHERE 1=1 {0}", sqls);
		assertEquals("SELECT null ID, COUNT(1) Row_Num, Sum(T.QTY) FROM T WHERE 1=1  AND T.CODE='A'",
				Func.Format(sqls, " AND T.CODE='A'"));
		// {{0}} is a literal {0}; quotes and DECODE stay as they are
		assertEquals("GROUP BY {0} DECODE(X,1,'是',0,'否')", Func.Format("GROUP BY {{0}} DECODE(X,1,'{0}',0,'否')", "是"));
		// a number format after the colon; numbers without one lose a zero fraction; null is empty
		assertEquals("最低折扣 85.5% 不能小于 90%", Func.Format("最低折扣 {0:0.##}% 不能小于 {1:0.##}%", 85.5, 90.0));
		// 3.0 prints as 3 because its fraction is zero.
		assertEquals("<R><S>7</S><Q>3</Q></R>", Func.Format("<R><S>{0}</S><Q>{1}</Q></R>", 7, 3.0));
		assertEquals("v_X := ;", Func.Format("v_{0} := {1};", "X", null));
	}

	@Test
	public void numbersFallBackOnBadInput() {
		assertEquals(10, Func.ConvertInt("abc", 10));
		assertEquals(-1, Func.ConvertInt(null, -1));
		assertEquals(12, Func.ConvertInt("12.0"));
		// amounts in fen: 19.99 * 100 is 1998.9999999999998 as a double
		assertEquals(1999, Func.ConvertInt(19.99 * 100));
		assertEquals(12L, Func.ConvertLong(" 12 "));
		assertEquals(-58.5, Func.ConvertMoney("-58.5"), 0);
		// only plain decimals count: no exponents, hex or NaN
		assertEquals(0, Func.ConvertMoney("1e3"), 0);
		assertEquals(0, Func.ConvertMoney(Double.NaN), 0);
		assertFalse(Func.IsDecimal("1 OR 1=1"));
		assertTrue(Func.IsDecimal("-.5"));
		assertEquals("12345678", Func.ConvertStr(12345678.0));
		// 0.1f widened to double is 0.10000000149011612, yet ConvertStr writes 0.1; 12345678.0
		// comes out with no exponent and no trailing .0.
		assertEquals("0.1", Func.ConvertStr(0.1f));
		assertEquals("", Func.ConvertStr(null));
	}

	@Test
	public void flagsAndDatesOnBadInput() {
		assertTrue(Func.ConvertFlg("1"));
		assertTrue(Func.ConvertFlg("True"));
		assertFalse(Func.ConvertFlg("0"));
		assertFalse(Func.ConvertFlg(null));

		DateTime svr = Func.ConvertDate("2016-12-31 22:30:30");
		assertEquals("2016-12-31 22:30:30", svr.toString("yyyy-MM-dd HH:mm:ss"));
		assertEquals(20161231, Func.ConvertDate("20161231.0").toInt());
		assertNull(Func.ConvertDate(""));
		// Other layouts give null, and month 13 is rejected rather than rolled into the next year.
		assertNull(Func.ConvertDate("31/12/2016"));
		assertNull(Func.ConvertDate("yyyyMMdd", "20161301"));
		assertFalse(Func.IsDate("201612", "yyyyMMdd"));
		assertTrue(Func.IsDate("201612", "yyyyMM"));
		assertEquals("2016-12-31", Func.FormatDate("yyyy-MM-dd", "20161231"));
		assertEquals("not a date", Func.FormatDate("yyyy-MM-dd", "not a date"));
		// A negative number is an offset in days from today; an eight-digit value is read as the
		// date itself.
		assertEquals(DateTime.Today().AddDays(-7).toInt(), Func.GetPreDate("-7").toInt());
		assertEquals(20160101, Func.GetPreDate("20160101").toInt());
	}

	@Test
	public void toRmbWritesCapitalNumerals() {
		assertEquals("壹仟贰佰叁拾肆元伍角陆分", Func.ToRMB(1234.56));
		assertEquals("零元整", Func.ToRMB(0));
		assertEquals("伍角整", Func.ToRMB(0.5));
		assertEquals("伍分", Func.ToRMB(0.05));
		assertEquals("壹拾万元整", Func.ToRMB(100000));
		// Zero digits inside the amount collapse to one 零, both within a group (10100) and across
		// the 亿 and 万 groups (100010000).
		assertEquals("壹万零壹佰元整", Func.ToRMB(10100));
		assertEquals("壹亿零壹万元整", Func.ToRMB(100010000));
		assertEquals("壹亿零壹元整", Func.ToRMB(100000001));
		assertEquals("负叁元整", Func.ToRMB(-3));
		// rounded to the fen first
		assertEquals("壹仟元零壹分", Func.ToRMB(1000.005));
	}

	@Test
	public void roundIsHalfUpOnTheDecimalValue() {
		// The double nearest 2.675 lies just below it, yet the result is 2.68, and -2.5 becomes
		// -3, so halves round away from zero.
		assertEquals(2.68, Func.Round(2.675, 2), 0);
		assertEquals(-3, Func.Round(-2.5, 0), 0);
		assertEquals("2.68", Func.DFormat(2.675, "0.00"));
		assertEquals("1234.5", Func.DFormat(1234.5));
	}

	@Test
	public void splitKeepsEmptyPartsAndJoinBuildsSql() {
		// a range "from,to" with no "to" still has two parts
		assertArrayEquals(new String[] { "5", "" }, Func.Split("5,", ","));
		// A null input gives one empty part, not an empty array.
		assertArrayEquals(new String[] { "" }, Func.Split(null));
		// one character is literal, more is a regular expression
		assertArrayEquals(new String[] { "SAVE()", "P_X" }, Func.Split("SAVE()|P_X", "|"));
		assertArrayEquals(new String[] { "A=", "X", " AND B=", "Y", "" }, Func.Split("A=$X$ AND B=$Y$", "[$]"));

		assertEquals("1,2,3", Func.JoinInt(Arrays.asList(1, 2, 3)));
		assertEquals("a OR b", Func.Join(" OR ", Arrays.asList("a", "b")));
		assertEquals("a;\r\nb;", Func.JoinX(Arrays.asList("a;", "b;")));
		// Each non-null condition is appended with a leading AND, and null conditions are skipped.
		assertEquals(" AND T.CID=1 AND T.ISDEL=0", Func.JoinCond("", "T.CID=1", null, "T.ISDEL=0"));
		assertEquals("", Func.JoinCond(" ", null));
		assertEquals("t1.X=1", Func.JoinCondNoAnd("", "t1.X=1"));
		assertEquals("A AND t1.X=1", Func.JoinCondNoAnd("A", "t1.X=1"));
		assertEquals("1,2", Func.TrimEnd("1,2,,", ","));
		assertEquals("A OR B", Func.TrimEnd(Func.TrimStart("((A OR B))", "("), ")"));
		assertEquals("SAVE()|P_X", Func.RepNamespace("Builder.SAVE()|P_X"));
	}

	@Test
	public void decryptReadsBackWhatEncryptWrote() {
		// ChangePswd shows a member's stored password through Decrypt; Encrypt's text is one line
		String pin = "卡密码-0123456789-abcdefghijklmnopqrstuvwxyz-ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		assertFalse(Func.Encrypt(pin).contains("\n"));
		// The round trip covers Chinese characters, digits and both letter cases, and
		// Encrypt(null) reads back as an empty string.
		assertEquals(pin, Func.Decrypt(Func.Encrypt(pin)));
		assertEquals("", Func.Decrypt(Func.Encrypt(null)));
	}
}
