/*
 * Opens records through FormMain's module lists and exercises actions carried by their columns: an
 * image upload with picker results fed back, uploads the server refuses, share and screenshot
 * export, submit with an outgoing SMS, a selector filling fields, a receiving confirmation and a
 * registration key prompt. Open selects the module, waits for the list's data, double taps a row
 * and builds the DataEdit that FormMain started; Edit waits for the edit panels, which every Field
 * lookup needs. Attach drives the IMAGE1 field's popup, checks the picker intent's action and
 * answers it with a file Uri; Upload and the image test build on it. Outcomes are read from field
 * values, toasts, dialogs and direct queries on FormBase.DB.
 */
package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Random;

import veltefen.common.util.DataRow;
import veltefen.control.ImageViewEx;
import veltefen.control.PanelEx;
import veltefen.winfrag.DataList;

/**
 * The actions a record's columns carry, each from the record as the program opens it
 * (the module from FormMain, the record from its list), against the stand-in. The host's
 * pickers are answered here with a file.
 */
public class RecordActionsTest extends MainWindowTest {

	/** The record at that position of the module's list, opened by a double tap. */
	DataEdit Open(int module, int position) throws Exception {
		main.OpenModule(module);
		// The list fragment, its Builder and its table appear one after another, so each is tested
		// for null before the next is read.
		TestLogin.Await(() -> List(module) != null && List(module).B != null && List(module).B.DataTable() != null);
		DataList list = List(module);
		// The last argument is the tap count; 2 opens the record, whereas a single tap only
		// selects it.
		TestLogin.PressRow((ListView) list.getView().findViewById(R.id.listViewEx), position, 2);
		// Started gives the intent main started for DataEdit; Robolectric does not launch it, so
		// Edit builds it.
		return Edit(GenericScreensTest.Started(main, DataEdit.class));
	}

	DataList List(int module) {
		// The tag is the module number as text; null until that module's fragment has been added.
		return (DataList) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(module));
	}

	static DataEdit Edit(Intent intent) throws Exception {
		DataEdit edit = Robolectric.buildActivity(DataEdit.class, intent).setup().get();
		// Field and every assertion read panels through B, so both B and its panels must exist
		// before the editor is returned.
		TestLogin.Await(() -> edit.B != null && edit.B._editPanels != null);
		return edit;
	}

	public static PanelEx Field(DataEdit edit, String column) {
		return edit.B.GetPanel(column);
	}

	/** Chooses the field's upload item (1 file, 2 gallery) and answers the picker with the file. */
	static void Attach(DataEdit edit, int item, File file) throws Exception {
		// The last ImageViewEx inside the IMAGE1 panel is the one whose press opens the upload
		// menu.
		TestLogin.Press(GenericScreensTest.Last(Field(edit, "IMAGE1"), ImageViewEx.class));
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
		ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
		// For the gallery (2) the started intent itself is the ACTION_PICK request; for a file (1)
		// the started intent wraps the ACTION_GET_CONTENT request under EXTRA_INTENT, as a chooser
		// does, so it is unwrapped before its action is checked.
		Intent asked = item == 2 ? picker.intent : picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(item == 2 ? Intent.ACTION_PICK : Intent.ACTION_GET_CONTENT, asked.getAction());
		// The result is delivered against the outer intent that was actually started, carrying the
		// file's Uri as data.
		shadowOf(edit).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	static void Save(DataEdit edit) throws Exception {
		TestLogin.Press(edit.findViewById(R.drawable.bt_save));
		TestLogin.Await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		// After the save toast the record is reloaded by the refresh button, so assertions after
		// Save read what came back from the server, not what was typed.
		GenericScreensTest.Reload(edit, () -> TestLogin.Press(edit.findViewById(R.drawable.bt_refresh)));
	}

	@Test
	public void pictureFromTheGalleryIsUploadedScaledAndTurnedAndListedAfterReload() throws Exception {
		DataEdit edit = Open(9190, 1);
		Bitmap noise = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
		// A fixed seed makes the noise, and thus the JPEG's size, the same on every run.
		Random random = new Random(19);
		for (int x = 0; x < 240; x++)
			for (int y = 0; y < 160; y++) noise.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
		File photo = new File(edit.getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			noise.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// Random noise at quality 100 compresses poorly; this checks the premise that the upload
		// starts above 20 KB, so the later size check shows the server shrank it.
		assertTrue(photo.length() > 20 * 1024);
		Attach(edit, 2, photo);
		TestLogin.Await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		Save(edit);
		// The stored path uses backslashes and prefixes the record id, 1-, to the file name.
		assertEquals("\\100001\\QDRETAIL\\1-photo.jpg", Field(edit, "IMAGE1").GetEditTag());
		String url = GenericScreensTest.Last(Field(edit, "IMAGE1"), NetworkImageView.class).getImageURL();
		assertEquals(FormBase.DB.POSTURLServer + "/100001/QDRETAIL/1-photo.jpg", url);
		byte[] kept = new URL(url).openStream().readAllBytes();
		// The kept file fits in 20 KB, and a 240×160 landscape picture comes back taller than
		// wide, so it was scaled and turned a quarter.
		assertTrue(kept.length <= 20 * 1024);
		Bitmap stored = BitmapFactory.decodeByteArray(kept, 0, kept.length);
		assertTrue(stored.getHeight() > stored.getWidth());
		// A thumbnail path under mini is written to IMGMINI of record 1.
		assertEquals("\\100001\\QDRETAIL\\mini\\1-photo.jpg", FormBase.DB.ExecuteScalarStr("select IMGMINI from QDRETAIL where id=1"));
	}

	/** Writes a two-byte file of that name and uploads it as a file; the message the app shows. */
	static String Upload(DataEdit edit, String name) throws Exception {
		File file = new File(edit.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Two bytes are enough, since the refusal comes from the name sent, not the content.
			out.write(new byte[] { 'M', 'Z' });
		}
		Attach(edit, 1, file);
		// Dialog returns the message of the dialog the app shows after the upload.
		return TestLogin.Dialog();
	}

	@Test
	public void uploadTheServerRefusesShowsItsMessage() throws Exception {
		DataEdit edit = Open(9190, 1);
		// The server's refusal names the file as 1-setup.exe, with the record id prefixed.
		assertEquals("不能上传该类型的文件：1-setup.exe", Upload(edit, "setup.exe"));
		// After the refusal IMAGE1 keeps no path.
		assertEquals("", Field(edit, "IMAGE1").GetEditTag());
	}

	@Test
	public void documentShareMeetsNoWeChatAndTheScreenshotIsOffered() throws Exception {
		DataEdit edit = Open(9190, 1);
		TestLogin.Press(edit.findViewById(R.drawable.bt_others));
		// Item -14 of the record's 更多 menu is the share that needs WeChat.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(-14, 0);
		assertEquals("没有安装微信 (WeChat is not installed)", TestLogin.Dialog());
		shadowOf(edit).clickMenuItem(R.drawable.bt_export_en);
		Intent chooser = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the share intent under EXTRA_INTENT, whose EXTRA_STREAM is the
		// screenshot's Uri.
		Uri shot = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		// Decoding the stream through the content resolver proves the Uri serves a real image.
		assertTrue(BitmapFactory.decodeStream(edit.getContentResolver().openInputStream(shot)).getWidth() > 0);
	}

	@Test
	public void submitSendsTheTriggeredSmsThroughTheRelay() throws Exception {
		DataEdit edit = Open(9190, 1);
		TestLogin.Press(edit.findViewById(R.drawable.bt_submit));
		assertEquals("确认要提交吗?", TestLogin.Yes());
		// Submitting closes the editor; the SMS row is queried only after that.
		TestLogin.Await(edit::isFinishing);
		// The outbox is read as a single row, the message triggered by the submit, with its phone
		// number and text filled in from the record.
		DataRow sms = FormBase.DB.ExecuteDataRowStr("select MOBIL, MSG from SMSOUTBOX");
		assertEquals("13900000001", sms.get("MOBIL"));
		assertEquals("张三您好，您的订单QD24020101已发货，物流单号SF1000000001。", sms.get("MSG"));
	}

	@Test
	public void memberAddressPickedFillsTheRecord() throws Exception {
		// Row 0 this time, the record whose address is picked.
		DataEdit edit = Open(9190, 0);
		TestLogin.Press(Field(edit, "ADDRPICK").Control());
		Intent request = GenericScreensTest.Started(edit, Selector.class);
		Selector selector = Robolectric.buildActivity(Selector.class, request).setup().get();
		TestLogin.Await(() -> selector.B != null && selector.B.DataTable() != null);
		TestLogin.PressRow((ListView) selector.findViewById(R.id.listViewEx), 0, 2);
		// The selector's own result code and intent are handed back against the request the editor
		// started, as the platform would on return.
		shadowOf(edit).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		assertEquals("李四", Field(edit, "CONSIGNEE").GetEditVal());
		assertEquals("13900000002", Field(edit, "MOBIL").GetEditVal());
		Save(edit);
		// ADDRESS is checked only after Save's reload, from what the server stored.
		assertEquals("上海市浦东新区世纪大道200号", Field(edit, "ADDRESS").GetEditVal());
	}

	@Test
	public void wmsHandOffMarksTheReceipt() throws Exception {
		DataEdit edit = Open(9192, 1);
		// The DO4 press and its confirmation are wrapped in Reload so the fields below are read
		// after the record refreshes.
		GenericScreensTest.Reload(edit, () -> {
			TestLogin.Press(Field(edit, "DO4").Control());
			assertEquals("确定要收货完成吗？", TestLogin.Yes());
		});
		assertEquals("已完成", Field(edit, "STATUS").GetEditVal());
		assertEquals("已回传", Field(edit, "WBACK").GetEditVal());
		// The receipt CG24020101 is bound to :1; the hand-off leaves two WMSAPI rows for it.
		assertEquals("2", FormBase.DB.ExecuteScalarStr("select count(1) from WMSAPI where MASTERID=:1", "CG24020101"));
	}

	@Test
	public void registrationKeyIsRefused() throws Exception {
		DataEdit edit = Open(9196, 0);
		TestLogin.Press(Field(edit, "REGCODE").Control());
		TestLogin.Await(() -> TestLogin.Shown() != null);
		// Shown gives the dialog after the wait saw it appear.
		AlertDialog input = TestLogin.Shown();
		((EditText) input.findViewById(1)).setText("ABCD-1234");
		TestLogin.Press(input.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("密钥无效，示例服饰有限公司未能注册", TestLogin.Dialog());
	}

	@Test
	public void fileWithoutExtensionIsJudgedByTheServer() throws Exception {
		// A name with no extension is refused by the server just as setup.exe is, named 1-notes.
		assertEquals("不能上传该类型的文件：1-notes", Upload(Open(9190, 1), "notes"));
	}
}
