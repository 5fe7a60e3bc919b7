package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * A job's test that starts where a licensed login leaves the user: the main window (its unread
 * message prompt and permission request answered), against a freshly seeded back-end stand-in on
 * a free loopback port, stopped after the test. Native graphics measure text as a device does, and
 * the host's TabHost runs its own code (HostTabs).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostTabs.Host.class, HostTabs.Spec.class })
public abstract class MainWindowTest {
	protected final StubServer server = new StubServer();
	/** The stand-in's address, as the login screen's server field takes it. */
	protected String address;
	protected FormMain main;

	@Before
	public void start() throws Exception {
		address = TestLogin.Server(server);
		TestLogin.Licensed(address);
		main = Robolectric.buildActivity(FormMain.class).setup().get();
		assertEquals("您有1条未读消息，是否查看？", TestLogin.Dialog());
		shadowOf(main).getNextStartedActivity(); // the permission request
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}
}
