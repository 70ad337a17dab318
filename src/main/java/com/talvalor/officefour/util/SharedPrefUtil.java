/*
 * Keeps the signed-in user's fields as strings in the private preferences file officefour. init
 * must run before any getter or setter, because sp stays null until then. A missing key reads as
 * an empty string, and each setter writes to disk through commit before it returns.
 */
package com.talvalor.officefour.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录用户的信息，存于 SharedPreferences 文件 officefour
 */
public class SharedPrefUtil {

	private static SharedPreferences sp;

	public static void init(Context context) {
		sp = context.getSharedPreferences("officefour", Context.MODE_PRIVATE);
	}

	private static String get(String key) {
		return sp.getString(key, "");
	}

	private static void set(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public static String getUserID() {
		return get("user_id");
	}

	public static String getCompID() {
		return get("company_id");
	}

	/**
	 * "0" 未加入公司
	 */
	public static String getCompStatus() {
		return get("company_status");
	}

	public static String getHeadPic() {
		return get("head_pic");
	}

	public static void setHeadPic(String headPic) {
		set("head_pic", headPic);
	}

	public static String getSex() {
		return get("sex");
	}

	public static void setSex(String sex) {
		set("sex", sex);
	}

	public static void setAdmin(String isAdmin) {
		set("is_admin", isAdmin);
	}
}
