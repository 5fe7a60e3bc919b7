package veltefen.winui;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs {@link LauncherScreen} (the app under Robolectric, the back-end stand-in
 * in-process) through JUnitCore, outside surefire:
 *
 * <pre>mvn -q test-compile exec:java</pre>
 *
 * It ends with System.exit: Robolectric leaves a non-daemon main thread running.
 */
public final class Launcher {
	private Launcher() {}

	public static void main(String[] args) throws Exception {
		Result result = new JUnitCore().run(LauncherScreen.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTestHeader() + ": " + failure.getTrace());
		System.out.flush();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
