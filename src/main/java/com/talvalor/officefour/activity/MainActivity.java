/*
 * Starts the app: points SharedPrefUtil at this context, then shows Fragment_Mine filling the
 * window's content view.
 */
package com.talvalor.officefour.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talvalor.officefour.util.SharedPrefUtil;

/**
 * 启动页：显示“我”
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPrefUtil.init(this);
		// On recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new Fragment_Mine()).commit();
		}
	}
}
