/*
 * Tests ChangePswd for the logged-in user, for member and card records, and for another system
 * user, on top of MainWindowTest's logged-in main window. Open starts the form with a record id
 * and a table name as its Query and Query2 extras. Save fills the password fields, taps OK and
 * returns the dialog's text. Login goes through the login screen again at the same back-end
 * address, to show that a change lasts beyond the form.
 */
package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ChangePswdTest extends MainWindowTest {

	/** A member's or card's password, as a column of theirs opens it. */
	static ChangePswd Open(int id, String table) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangePswd.class).putExtra("Query", id).putExtra("Query2", table);
		return Robolectric.buildActivity(ChangePswd.class, intent).setup().get();
	}

	static String Save(ChangePswd form, String old, String change) throws InterruptedException {
		// Null leaves the old-password field as the form filled it, which suits forms that disable
		// it.
		if (old != null) form.txPass.setText(old);
		form.txChange.setText(change);
		// The confirmation always equals the new password, so only the old-password check can
		// fail.
		form.txConfirm.setText(change);
		TestLogin.Press(form.findViewById(R.id.btOK));
		return TestLogin.Dialog();
	}

	String Login(String password) throws Exception {
		CheckLogin form = Robolectric.buildActivity(CheckLogin.class).setup().get();
		((TextView) form.findViewById(R.id.txUrl)).setText(address);
		((TextView) form.findViewById(R.id.txCid)).setText(TestLogin.COMPANY);
		((TextView) form.findViewById(R.id.txUser)).setText(TestLogin.USER);
		((TextView) form.findViewById(R.id.txPass)).setText(password);
		TestLogin.Press(form.findViewById(R.id.btLogin));
		return TestLogin.Dialog();
	}

	@Test
	public void ownPasswordNeedsTheOldOneAndHoldsForTheNextLogin() throws Exception {
		main.MenuClick(R.id.sys_changepswd, "修改密码");
		ChangePswd form = Robolectric.buildActivity(ChangePswd.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("000 - 管理员", form.txUser.getText().toString());
		assertEquals("密码验证错误，请重试。", Save(form, "000000", "654321"));
		assertEquals("密码修改成功。", Save(form, TestLogin.PASSWORD, "654321"));
		// After the change the old password is refused. The new one gets past the password check
		// to the licence refusal, the same end a right password reaches in CheckLoginTest.
		assertEquals("密码错误", Login(TestLogin.PASSWORD));
		assertEquals("请先购买移动端许可", Login("654321"));
	}

	@Test
	public void memberPasswordIsChangedAndCardsAskTheOldOne() throws Exception {
		ChangePswd member = Open(1, "DEFVIP");
		assertEquals("V0001 - 张三", member.txUser.getText().toString());
		// A member's form disables the old-password field, and reopening it shows the stored
		// 111111, which proves the save.
		assertFalse(member.txPass.isEnabled());
		assertEquals("密码修改成功。", Save(member, null, "111111"));
		assertEquals("111111", Open(1, "DEFVIP").txPass.getText().toString());

		ChangePswd card = Open(1, "DEFCARD");
		assertTrue(card.txPass.isEnabled());
		// A card's form asks for the old password, and an empty one is refused.
		assertEquals("密码验证错误，请重试。", Save(card, "", "222222"));
	}

	@Test
	public void anotherUsersPasswordLeavesTheOwnOne() throws Exception {
		// Changing user 2's password must leave the logged-in user's cached LoginPswd as it was.
		String own = FormBase.User.LoginPswd;
		assertEquals("密码修改成功。", Save(Open(2, "SYSUSER"), null, "777777"));
		assertEquals(own, FormBase.User.LoginPswd);
	}
}
