/*
 * Downloads the package at the given url into officefour.apk in the app's external files
 * directory. On success it asks the system to open that file as an Android package, and on failure
 * it shows a short toast. startDownload returns at once, and the result arrives later through the
 * handler's callbacks.
 */
package com.talvalor.officefour.activity.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

import org.apache.http.Header;

/**
 * 下载新版本的安装包，交给系统安装
 */
public class UpdateManager {

	private Context context;
	private String url;

	public UpdateManager(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public void startDownload() {
		File apk = new File(context.getExternalFilesDir(null), "officefour.apk");
		new AsyncHttpClient().get(url, new FileAsyncHttpResponseHandler(apk) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				// Needed because the stored context need not be an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
