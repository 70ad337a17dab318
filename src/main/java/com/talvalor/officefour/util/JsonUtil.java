/*
 * Reads server answers: only a status equal to the string "1" is success, so a missing status
 * fails; msg is toasted.
 */
package com.talvalor.officefour.util;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 服务器的回答：{"status":"1","msg":"...","result":{...}}
 */
public class JsonUtil {

	public static boolean isSuccess(JSONObject obj) {
		return "1".equals(obj.optString("status"));
	}

	public static void toastWrongMsg(Context context, JSONObject obj) {
		Toast.makeText(context, obj.optString("msg"), Toast.LENGTH_SHORT).show();
	}
}
