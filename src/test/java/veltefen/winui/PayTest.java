/*
 * Robolectric tests of paying a retail ticket: the till's pay screen with cash, stored-value card,
 * member balance with an SMS code and e-payment, refunds on returns, and a receipt's card-terminal
 * action in module 9140. Till sets the store settings, opens module 1001 and scans SKUs; Pay opens
 * PosPay with F5; the card, SMS and e-pay screens are built from the intents their parent started,
 * and their results go back through PosTest.Back. Submit knows the ticket was submitted when the
 * till's ItemId changes. After submitting, the payments are read straight from the database, so
 * both the screens and the stored rows are checked.
 */
package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import veltefen.control.ComboBoxFlat;
import veltefen.winfrag.DataList;
import veltefen.winpos.PosInput;
import veltefen.winpos.pay.PosCard;
import veltefen.winpos.pay.PosEPay;
import veltefen.winpos.pay.PosPay;
import veltefen.winpos.pay.PosUmsPay;
import veltefen.winpos.pay.PosVipPaySms;

/**
 * Payment at the POS: a ticket of the retail till (module 1001) paid on PosPay and its
 * screens, and a receipt's payment action (module 9140), against the stand-in.
 */
public class PayTest extends MainWindowTest {

	/** The till of store S01, POS 1, with these SKUs scanned onto its ticket. */
	PosMain Till(String... skus) throws Exception {
		// The store and POS number must be saved before the module opens, or the till asks for
		// them first.
		PosTest.Store("S01", "1");
		main.OpenModule(1001);
		// The module's start intent is taken from main and used to build the till.
		PosMain pos = Robolectric.buildActivity(PosMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// A positive ItemId means the till has created its first ticket.
		TestLogin.Await(() -> pos.ItemId > 0 && pos.DataTable != null);
		for (String sku : skus) PosTest.Scan(pos, sku);
		// Waits until the ticket has one line per SKU passed in.
		TestLogin.Await(() -> pos.DataTable.size() == skus.length);
		return pos;
	}

	static PosPay Pay(PosMain pos) throws Exception {
		// F5 opens the pay screen as a child of the till.
		TestLogin.Press(pos.findViewById(R.id.btF5));
		return PosTest.Child(pos, PosPay.class);
	}

	/** Opens the pay types' drop-down and taps that one. */
	static void Choose(PosPay pay, String type) throws Exception {
		Choose((ComboBoxFlat) pay.findViewById(R.id.cbPayType), type);
	}

	static void Choose(ComboBoxFlat types, String type) throws Exception {
		// The press opens the drop-down, so its popup list exists to be tapped.
		TestLogin.Press(types);
		// The popup is read by reflection from the combo's mPopup field.
		ListView list = ((ListPopupWindow) ReflectionHelpers.getField(types, "mPopup")).getListView();
		// Every item equal to the type is tapped, and the loop does not stop at the first match.
		for (int i = 0; i < types.Count(); i++)
			if (type.equals(types.getItemAtPosition(i))) TestLogin.PressRow(list, i, 1);
	}

	/** Presses OK and waits for the till to submit the ticket and begin a new one. */
	static void Submit(PosMain pos, PosPay pay) throws Exception {
		// The id is kept because a change of ItemId is the only sign that the ticket was submitted
		// and a new one begun.
		int ticket = pos.ItemId;
		TestLogin.Press(pay.findViewById(R.id.btOK));
		// The pay screen's result is handed back to the till before waiting.
		PosTest.Back(pos, pay);
		TestLogin.Await(() -> pos.ItemId != ticket);
	}

	static String Text(Activity form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	/** Whether a view shown on the screen reads that text (a caption). */
	static boolean Shows(View v, String text) {
		// isShown is false when the view or any of its ancestors is hidden, so hidden captions
		// never count.
		if (!v.isShown()) return false;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		// Child views are searched depth first, and a text only counts when it matches whole.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (Shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** Types the text in the field, which has to be shown. */
	static void Type(Activity form, int id, String text) throws Exception {
		EditText field = form.findViewById(id);
		// The field can appear only after a pay type is chosen, so the text is set only once it is
		// shown.
		TestLogin.Await(field::isShown);
		field.setText(text);
	}

	/** The ticket's status and its payments: pay type, amount and number. */
	static String Paid(int ticket) throws Exception {
		// Gives status, ':' and the payments in id order, each as "name amount" with " docno" when
		// there is one. rtrim drops the lone space when docno is null, and 'FM9990.00' prints -2
		// as "-2.00"; a ticket with no payments gives "1:".
		return FormBase.DB.ExecuteScalarStr("select t.status || ':' || (select listagg(y.paytypename || ' ' || to_char(p.amount, 'FM9990.00')"
				+ " || rtrim(' ' || p.docno), ',') within group (order by p.id) from tmpretaildtpay p, defpaytype y where p.masterid=t.id"
				+ " and y.id=p.paytypeid) from tmpretail t where t.id=:1", ticket);
	}

	static String Balance(String sql) throws Exception {
		return FormBase.DB.ExecuteScalarStr(sql);
	}

	@Test
	public void cashWithChangeSubmitsTheTicket() throws Exception {
		// Two SKUs at 99.00 each make 198 due.
		PosMain pos = Till("A00101S", "A00102M");
		int ticket = pos.ItemId;
		PosPay pay = Pay(pos);
		// 200 in cash leaves 2 of change, shown in words on txPayback and stored as a -2.00 change
		// row.
		Type(pay, R.id.txPay, "200");
		TestLogin.Press(pay.findViewById(R.id.btAdd));
		assertEquals("贰元整", Text(pay, R.id.txPayback));
		Submit(pos, pay);
		assertEquals("2:现金 200.00,找零 -2.00", Paid(ticket));
	}

	/** Checks card C0001 with that password on the card screen the pay type opens. */
	static PosCard Card(PosPay pay, String password) throws Exception {
		Choose(pay, "储值卡");
		// The card pay type opens the card screen as a child of the pay screen.
		PosCard card = PosTest.Child(pay, PosCard.class);
		Type(card, R.id.txDocNo, "c0001");
		Type(card, R.id.txPass, password);
		// The check button validates the card number and password and shows the result in lbRst.
		TestLogin.Press(card.findViewById(R.id.btChk));
		return card;
	}

	@Test
	public void partPaidByStoredValueCardWithItsPassword() throws Exception {
		PosMain pos = Till("A00101S", "A00102M");
		int ticket = pos.ItemId;
		PosPay pay = Pay(pos);
		PosCard card = Card(pay, "123456");
		assertEquals("有效", Text(card, R.id.lbRst));
		// Only the card's 100.00 can be paid of the 198 due, which leaves 98 to pay.
		assertEquals("100.00", Text(card, R.id.nPrice)); // the card's balance, less than the 198 due
		TestLogin.Press(card.findViewById(R.id.btOK));
		PosTest.Back(pay, card);
		assertEquals("玖拾捌元整", Text(pay, R.id.txPayLeft));
		TestLogin.Press(pay.findViewById(R.id.btAdd)); // the rest in cash
		Submit(pos, pay);
		assertEquals("2:储值卡 100.00 C0001,现金 98.00", Paid(ticket));
		// The card is spent down to 0.
		assertEquals("0", Balance("select to_char(balance) from defcard where docno='C0001'"));
	}

	@Test
	public void wrongCardPasswordIsRefused() throws Exception {
		// Checking with the wrong password shows the error and leaves OK disabled, so the card
		// cannot be used.
		PosCard card = Card(Pay(Till("A00101S")), "654321");
		assertEquals("无效：密码错误！", Text(card, R.id.lbRst));
		assertFalse(card.findViewById(R.id.btOK).isEnabled());
	}

	@Test
	public void memberBalancePaysWithTheCodeSentBySms() throws Exception {
		PosMain pos = Till("A00101S", "A00102M");
		int ticket = pos.ItemId;
		// F3 opens the member search, where V0001 is picked before paying.
		TestLogin.Press(pos.findViewById(R.id.btF3));
		PosInput vip = PosTest.Child(pos, PosInput.class);
		vip.txInput.setText("V0001");
		TestLogin.Press(vip.findViewById(R.id.btSearch));
		TestLogin.Press(vip.findViewById(R.id.btOK));
		PosTest.Back(pos, vip);
		PosPay pay = Pay(pos);
		Choose(pay, "VIP卡付款");
		PosVipPaySms sms = PosTest.Child(pay, PosVipPaySms.class);
		TableLayout form = sms.findViewById(R.id.plMain);
		// The send-code button is the second cell of the form's last row.
		TestLogin.Press(((TableRow) form.getChildAt(form.getChildCount() - 1)).getChildAt(1)); // 发送验证码
		assertEquals("验证码已发送，如未收到，请管理员查看消息平台-消息发送", Text(sms, R.id.lbRst));
		// The code is read from the SMS outbox row for the member's mobile, as the first run of
		// six digits.
		Matcher code = Pattern.compile("\\d{6}").matcher(FormBase.DB.ExecuteScalarStr("select msg from smsoutbox where mobil='13900000001'"));
		// find() has to run before group(); with no match group() throws.
		code.find();
		Type(sms, R.id.txDocNo, code.group());
		TestLogin.Press(sms.findViewById(R.id.btChk));
		// The member balance covers the whole 198.00.
		assertEquals("198.00", Text(sms, R.id.nPrice));
		TestLogin.Press(sms.findViewById(R.id.btOK));
		PosTest.Back(pay, sms);
		Submit(pos, pay);
		assertEquals("2:VIP卡付款 198.00", Paid(ticket));
		// After the 198 payment the member's balance reads 302.
		assertEquals("302", Balance("select to_char(balance) from defvip where id=1"));
	}

	@Test
	public void declinedEPaymentLeavesTheTicketUnpaid() throws Exception {
		PosMain pos = Till("A00101S");
		int ticket = pos.ItemId;
		PosPay pay = Pay(pos);
		Choose(pay, "微信");
		PosEPay epay = PosTest.Child(pay, PosEPay.class);
		// The amount of a single 99 line is shown in words with its caption, inside one text.
		assertEquals("金额：玖拾玖元整", Text(epay, R.id.txFAmount));
		// No other visible view reads the caption on its own.
		assertFalse(Shows(epay.getWindow().getDecorView(), "金额")); // said once
		Type(epay, R.id.txCode, "134567890123456789");
		TestLogin.Press(epay.findViewById(R.id.btPay));
		// The payment is declined, and the dialog gives its message.
		assertEquals("支付失败：微信未接通", TestLogin.Dialog());
		TestLogin.Press(epay.findViewById(R.id.btCancel));
		PosTest.Back(pay, epay);
		PosTest.Back(pos, pay);
		// After cancelling, the till keeps the same ticket, which is still open with status 1 and
		// has no payments.
		assertEquals(ticket, pos.ItemId);
		assertEquals("1:", Paid(ticket));
	}

	@Test
	public void returnIsRefundedToTheSalesPayments() throws Exception {
		PosMain pos = Till();
		// Menu item btS8 switches the till to returns, so scanned SKUs count as minus.
		shadowOf(pos).clickMenuItem(R.id.btS8);
		PosTest.Scan(pos, "A00101M"); // sold on ticket 1401 at 89, paid 60 by card and 29 in cash
		TestLogin.Await(() -> pos.DataTable.size() == 1);
		assertEquals("数量 -1　金额 -89.00", PosTest.Count(pos));
		int ticket = pos.ItemId;
		PosPay pay = Pay(pos);
		// The amount due is negative: minus 89 in words.
		assertEquals("负捌拾玖元整", Text(pay, R.id.txPayed));
		Submit(pos, pay);
		// The refund follows the sale's payments: 60 back to the card and 29 in cash.
		assertEquals("2:储值卡 -60.00 C0001,现金 -29.00", Paid(ticket));
		// The card's balance reads 160 once 60 is refunded to it.
		assertEquals("160", Balance("select to_char(balance) from defcard where docno='C0001'"));
	}

	@Test
	public void receiptsPaymentActionReachesTheCardTerminal() throws Exception {
		main.OpenModule(9140);
		// The receipt list of module 9140 must have loaded before its first row is double-tapped.
		TestLogin.Await(() -> List() != null && List().B != null && List().B.DataTable() != null);
		TestLogin.PressRow((ListView) List().getView().findViewById(R.id.listViewEx), 0, 2);
		DataEdit edit = RecordActionsTest.Edit(GenericScreensTest.Started(main, DataEdit.class));
		// The PAY panel's control starts the card-terminal screen for this receipt.
		TestLogin.Press(edit.B.GetPanel("PAY").Control());
		PosUmsPay ums = PosTest.Child(edit, PosUmsPay.class);
		assertEquals("单据编号：SK24020101", Text(ums, R.id.txMasterId));
		assertEquals("金额：叁佰伍拾元整", Text(ums, R.id.txFAmount));
		// No visible view reads the bare caption, because the number is shown with its caption in
		// one text.
		assertFalse(Shows(ums.getWindow().getDecorView(), "单号"));
		TestLogin.Press(ums.findViewById(R.id.btPay));
		assertEquals("交易被拒绝 (declined)", TestLogin.Dialog());
		TestLogin.Press(ums.findViewById(R.id.btCancel));
		PosTest.Back(edit, ums);
		// A declined payment leaves the receipt unposted, both on screen and in buspay.
		assertEquals("未记账", edit.B.GetPanel("STATUS").GetEditVal());
		assertEquals("1", FormBase.DB.ExecuteScalarStr("select status from buspay where id=1401"));
	}

	DataList List() {
		// The receipt list's fragment is tagged with its module id, "9140".
		return (DataList) main.getSupportFragmentManager().findFragmentByTag("9140");
	}

	@Test
	public void emptyPayCodeKeepsThePayButton() throws Exception {
		PosPay pay = Pay(Till("A00101S"));
		Choose(pay, "微信");
		PosEPay epay = PosTest.Child(pay, PosEPay.class);
		TestLogin.Press(epay.findViewById(R.id.btPay));
		// Paying without a code asks for one, and the pay button stays on screen.
		assertEquals("请输入支付码！", TestLogin.Dialog());
		assertTrue(epay.findViewById(R.id.btPay).isShown());
	}

	@Test
	public void returnOfTwoTicketsIsRefundedToBoth() throws Exception {
		PosMain pos = Till("A00102M");
		PosPay pay = Pay(pos);
		// The first ticket, A00102M at 99, is paid in cash in full.
		TestLogin.Press(pay.findViewById(R.id.btAdd));
		Submit(pos, pay);
		// Each return line is entered with the till switched to returns before the scan.
		shadowOf(pos).clickMenuItem(R.id.btS8);
		PosTest.Scan(pos, "A00101M");
		TestLogin.Await(() -> pos.DataTable.size() == 1);
		shadowOf(pos).clickMenuItem(R.id.btS8);
		PosTest.Scan(pos, "A00102M");
		TestLogin.Await(() -> pos.DataTable.size() == 2);
		int ticket = pos.ItemId;
		Submit(pos, Pay(pos));
		// Both tickets are refunded in payment id order: card 60 and cash 29 for the first sale,
		// cash 99 for the one just paid.
		assertEquals("2:储值卡 -60.00 C0001,现金 -29.00,现金 -99.00", Paid(ticket));
	}
}
