package veltefen.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import veltefen.common.util.DataRow;
import veltefen.common.util.JsonIn;

@RunWith(RobolectricTestRunner.class)
public class HttpProviderTest {
	HttpServer server;
	HttpProvider db = new HttpProvider();

	/** The back end's side of the agreement: Base64 of the UTF-8 bytes XOR those of MYLOVER. */
	static String Password(String wire) {
		byte[] b = Base64.getDecoder().decode(wire);
		byte[] key = Const.MYLOVER.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++)
			b[i] ^= key[i % key.length];
		return new String(b, StandardCharsets.UTF_8);
	}

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/velteFen_YUN/appapi.ashx", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			new GZIPInputStream(ex.getRequestBody()).transferTo(body);
			JsonIn in = new Gson().fromJson(body.toString("UTF-8"), JsonIn.class);
			String reply = "CheckLogin".equals(in.query) && "密码 pass1".equals(Password((String) in.args[2]))
					? "{\"success\":true,\"data\":{\"Table\":[{\"ID\":5,\"USERNAME\":\"" + in.args[1] + "\"}]}}"
					: "{\"success\":false,\"error\":\"密码错误\"}";
			ByteArrayOutputStream gz = new ByteArrayOutputStream();
			try (OutputStream out = new GZIPOutputStream(gz)) {
				out.write(reply.getBytes(StandardCharsets.UTF_8));
			}
			ex.sendResponseHeaders(200, gz.size());
			ex.getResponseBody().write(gz.toByteArray());
			ex.close();
		});
		server.start();
		db.SetPostUrl(server.getAddress().getHostString() + ":" + server.getAddress().getPort());
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void loginSendsTheEncryptedPasswordInAGzipBody() throws Exception {
		DataRow dr = db.ExecuteDataRow("CheckLogin", "100001", "用户", Func.Encrypt("密码 pass1"), "", "APP");
		assertEquals(5, dr.getInt("Id"));
		assertEquals("用户", dr.get("UserName"));
		try {
			db.ExecuteDataRow("CheckLogin", "100001", "用户", Func.Encrypt("密码 pass2"), "", "APP");
			fail("a wrong password must fail");
		} catch (Exception ex) {
			assertEquals("密码错误", ex.getMessage());
		}
		// Decrypt reads back what Encrypt wrote (ChangePswd shows the old password), on one line
		String pin = "卡密码-0123456789-abcdefghijklmnopqrstuvwxyz-ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		assertFalse(Func.Encrypt(pin).contains("\n"));
		assertEquals(pin, Func.Decrypt(Func.Encrypt(pin)));
		assertEquals("", Func.Decrypt(Func.Encrypt(null)));
	}
}
