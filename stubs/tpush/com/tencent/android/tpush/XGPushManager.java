// Stand-in for the Tencent push SDK (com.tencent.android.tpush), written from its callers in
// FormMain and CheckLogin. A push service is not rebuilt and no push ever arrives here:
// registration only records the account, and an activity was opened by a notification click only
// when its intent hands one in, as the string extra "custom_content" (the notification's JSON).
// A click is reported once: the extra is taken from the intent.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class XGPushManager {
	/** The account the app registered for pushes, null before it registers. */
	public static String Account;

	public static void registerPush(Context context, String account) {
		Account = account;
	}

	public static XGPushClickedResult onActivityStarted(Activity activity) {
		Intent intent = activity.getIntent();
		String customContent = intent == null ? null : intent.getStringExtra("custom_content");
		if (customContent == null)
			return null;
		intent.removeExtra("custom_content");
		return new XGPushClickedResult(customContent);
	}

	/** Nothing to do: no push service runs here. */
	public static void onActivityStoped(Activity activity) {
	}
}
