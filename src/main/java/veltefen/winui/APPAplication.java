package veltefen.winui;

import android.app.Application;
import android.content.Context;

/**
 * The application object. initX5 stands in for starting X5, an outside web engine that is not
 * available here: web pages open in the system WebView, so there is nothing to start.
 */
public class APPAplication extends Application {

	public static void initX5(Context context) {
	}
}
