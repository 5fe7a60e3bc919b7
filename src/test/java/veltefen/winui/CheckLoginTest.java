/*
 * Runs the CheckLogin screen against a StubServer that is stopped after each test. Each test opens
 * the form, types into its fields by view id and taps the login button. Login returns the text of
 * the dialog the attempt ends in, so validation messages, back-end errors and HTTP failures are
 * all checked as dialog text. TestLogin.Server prepares the stub and returns the address typed
 * into the URL field.
 */
package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CheckLoginTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own stub, stopped in stop.
	 */
	final StubServer server = new StubServer();
	CheckLogin form;

	@After
	public void stop() throws Exception {
		server.stop();
	}

	CheckLogin Open() throws Exception {
		form = Robolectric.buildActivity(CheckLogin.class).setup().get();
		return form;
	}

	void Type(int id, String text) {
		((TextView) form.findViewById(id)).setText(text);
	}

	String Login() throws Exception {
		TestLogin.Press(form.findViewById(R.id.btLogin));
		return TestLogin.Dialog();
	}

	@Test
	public void startOpensTheLoginScreen() throws Exception {
		TestLogin.Server(server);
		Open();
		// All four inputs and their labels must be visible when the form first opens.
		for (int id : new int[] { R.id.txUrl, R.id.txCid, R.id.txUser, R.id.txPass, R.id.lbUrl, R.id.lbCid, R.id.lbUser, R.id.lbPass })
			assertEquals(View.VISIBLE, form.findViewById(id).getVisibility());
		Button login = form.findViewById(R.id.btLogin);
		assertTrue(login.isShown());
		assertEquals("登录", login.getText().toString());
		assertTrue(((TextView) form.findViewById(R.id.lbVer)).getText().toString().startsWith("版本:"));
	}

	@Test
	public void emptyFieldsAreRefusedOneByOne() throws Exception {
		Open();
		// Fields are checked in order, so each tap reports the first one still empty: server, then
		// company id, then account.
		assertEquals("服务器不能为空", Login());
		Type(R.id.txUrl, TestLogin.Server(server));
		assertEquals("公司ID不能为空", Login());
		Type(R.id.txCid, TestLogin.COMPANY);
		assertEquals("账号不能为空", Login());
	}

	@Test
	public void wrongPasswordShowsTheBackEndsError() throws Exception {
		Open();
		Type(R.id.txUrl, TestLogin.Server(server));
		Type(R.id.txCid, TestLogin.COMPANY);
		Type(R.id.txUser, TestLogin.USER);
		Type(R.id.txPass, "654321");
		// A wrong password shows the back end's own error text.
		assertEquals("密码错误", Login());
	}

	@Test
	public void rightPasswordEndsInTheLicenceRefusal() throws Exception {
		Open();
		Type(R.id.txUrl, TestLogin.Server(server));
		Type(R.id.txCid, TestLogin.COMPANY);
		Type(R.id.txUser, TestLogin.USER);
		Type(R.id.txPass, TestLogin.PASSWORD);
		// The right password passes the password check and ends at the licence refusal, the
		// furthest a login gets here.
		assertEquals("请先购买移动端许可", Login());
	}

	@Test
	public void mobileNumberLooksUpAddressAndCompany() throws Exception {
		String address = TestLogin.Server(server);
		Open();
		// With MobilUrl pointing at the stub, a mobile number typed as the server is looked up and
		// replaced by its address, and the company id is filled in too.
		form.SetAppSet("MobilUrl", address);
		Type(R.id.txUrl, "13800000000");
		TestLogin.Press(form.findViewById(R.id.btLogin));
		assertEquals(address, ((TextView) form.findViewById(R.id.txUrl)).getText().toString());
		assertEquals(TestLogin.COMPANY, ((TextView) form.findViewById(R.id.txCid)).getText().toString());
	}

	@Test
	public void addressThatIsNoBackEndShowsTheHttpStatus() throws Exception {
		Open();
		Type(R.id.txUrl, TestLogin.Server(server) + "/nothere");
		Type(R.id.txCid, TestLogin.COMPANY);
		Type(R.id.txUser, TestLogin.USER);
		Type(R.id.txPass, TestLogin.PASSWORD);
		String message = Login();
		// An unknown path on the stub fails with HTTP 404, and the dialog must name that status.
		assertTrue(message, message.contains("404"));
	}
}
