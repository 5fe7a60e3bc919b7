// Stand-in for the ChinaUMS card payment terminal SDK (com.ums), written from its caller
// PosUmsPay. A payment terminal is not rebuilt, and it declines every transaction: callTrans
// answers the calling activity as the terminal's app would, through onActivityResult with
// request code 1000 and RESULT_OK, its data holding "transData", a JSON answer whose resCode is
// not "00" and whose resDesc says it was declined. The answer comes after the call returns, from
// the main thread's queue. filterTransResult gives the answer's fields.
package com.ums;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AppHelper {
	public static void callTrans(final Context context, String appName, String transName, JSONObject transData) {
		final Intent data = new Intent();
		data.putExtra("transData", "{\"resCode\":\"05\",\"resDesc\":\"交易被拒绝 (declined)\"}");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class,
							int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(context, 1000, Activity.RESULT_OK, data);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	public static Map<String, String> filterTransResult(Intent data) {
		Map<String, String> result = new HashMap<String, String>();
		Bundle extras = data.getExtras();
		if (extras != null)
			for (String key : extras.keySet())
				result.put(key, String.valueOf(extras.get(key)));
		return result;
	}
}
