/*
 * A test used as a launcher: it starts the app through FragmentMineTest.start, waits until the
 * profile name and the admin rows have arrived, then prints the text of each visible TextView,
 * depth first.
 */
package com.talvalor.officefour.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvalor.officefour.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 启动应用：mvn test -Dtest=StartApp。启动服务器的替身，以用户 1 登录，打印“我”的可见文字。
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity a = FragmentMineTest.start("1", "1");
		FragmentMineTest.await(() -> FragmentMineTest.text(a.findViewById(R.id.tv_name_pos)).length() > 0
				&& a.findViewById(R.id.ll_admin_setting).getVisibility() == View.VISIBLE);
		print(a.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// A view that is not visible hides its subtree, so its children are skipped as well.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
