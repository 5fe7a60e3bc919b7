package veltefen.winui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubserver.StubServer;

/**
 * The program's start under Robolectric (the host): starts the back-end stand-in on 127.0.0.1
 * (port: -Dstubserver.port, default 8089) and opens CheckLogin, on a phone and on a pad; prints
 * the text of the visible views and saves a PNG of each screen (-Dscreens.dir, default
 * target/screens). The settings MobilUrl and DownHost point the mobile lookup and the scan menu's
 * downloads at the stand-in. With -Dmobile=number it types the number in the server field,
 * presses 登录 and shows the server and company the lookup fills; with
 * -Dlogin=company,user,password it types the stand-in's address and those into the login screen,
 * presses 登录 and shows what the app answers.
 * Not a test (surefire skips the name); {@link Launcher} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostTabs.Host.class, HostTabs.Spec.class })
public class LauncherScreen {

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void phone() throws Exception {
		Start("phone");
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
	public void pad() throws Exception {
		Start("pad");
	}

	void Start(String name) throws Exception {
		StubServer server = new StubServer();
		String address = "127.0.0.1:" + server.start(Integer.getInteger("stubserver.port", 8089));
		try {
			System.out.println("== " + name + ": back-end stand-in on " + address);
			CheckLogin form = Robolectric.buildActivity(CheckLogin.class).setup().get();
			// The settings that point the mobile lookup's directory and the scan menu's downloads at this machine.
			form.SetAppSet("MobilUrl", address);
			form.SetAppSet("DownHost", "http://" + address);
			Show(form, name);
			String login = System.getProperty("login"), mobile = System.getProperty("mobile");
			if (mobile != null && !mobile.isEmpty()) {
				((TextView) form.findViewById(R.id.txUrl)).setText(mobile);
				TestLogin.Press(form.findViewById(R.id.btLogin));
				System.out.println("== " + name + ": the lookup of " + mobile + " fills server "
						+ ((TextView) form.findViewById(R.id.txUrl)).getText() + ", company " + ((TextView) form.findViewById(R.id.txCid)).getText());
			} else if (login != null && !login.isEmpty()) {
				String[] v = login.split(",", -1);
				((TextView) form.findViewById(R.id.txUrl)).setText(address);
				((TextView) form.findViewById(R.id.txCid)).setText(v[0]);
				((TextView) form.findViewById(R.id.txUser)).setText(v.length > 1 ? v[1] : "");
				((TextView) form.findViewById(R.id.txPass)).setText(v.length > 2 ? v[2] : "");
				TestLogin.Press(form.findViewById(R.id.btLogin));
				System.out.println("== " + name + ": the app answers: " + TestLogin.Dialog());
			}
		} finally {
			server.stop();
		}
	}

	static void Show(FormBase form, String name) throws Exception {
		View root = form.getWindow().getDecorView();
		Print(root);
		File png = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
		png.getAbsoluteFile().getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + name + ": screen saved to " + png.getAbsolutePath());
	}

	static void Print(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			TextView tx = (TextView) v;
			String text = tx.getText().length() > 0 ? tx.getText().toString() : tx.getHint() == null ? "" : "(" + tx.getHint() + ")";
			if (!text.isEmpty())
				System.out.println("  " + v.getClass().getSimpleName() + ": " + text.replace("\r", " ").replace("\n", " "));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				Print(((ViewGroup) v).getChildAt(i));
	}
}
