/*
 * Builds the personal "me" tab: it shows the user's name, job, company, avatar and app version,
 * and opens the settings and company screens from a list of rows. Setup happens in
 * onActivityCreated, which wires click handlers, finds the views and shows the company-related
 * views according to the stored company status. Two requests then adjust the page: loadIsAdmin
 * shows or hides the admin-only rows, and loadUserInfo, run on every onResume, fills in the
 * profile and caches sex and avatar URL through SharedPrefUtil. The update check compares dotted
 * version numbers and opens a dialog that hands the download URL to UpdateManager.
 */
package com.talvalor.officefour.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.tarena.utils.ImageCircleView;
import com.talvalor.officefour.R;
import com.talvalor.officefour.activity.message.UpdateManager;
import com.talvalor.officefour.activity.mine.EnterpriseCertificalActivity;
import com.talvalor.officefour.activity.mine.SettingActivity02;
import com.talvalor.officefour.activity.setting.AboutUsActivity;
import com.talvalor.officefour.activity.setting.AdminiActivity;
import com.talvalor.officefour.activity.setting.CompInfoActivity;
import com.talvalor.officefour.activity.setting.HelpActivity02;
import com.talvalor.officefour.activity.setting.InviteColleaguesActivity;
import com.talvalor.officefour.activity.setting.PermissionsActivity;
import com.talvalor.officefour.activity.setting.PersonInfoActivity;
import com.talvalor.officefour.activity.setting.QRCodeActivity;
import com.talvalor.officefour.activity.setting.SignSettingActivity;
import com.talvalor.officefour.activity.setting.ValueAddedServicesActivity;
import com.talvalor.officefour.activity.start.OrganizationalStructureActivity;
import com.talvalor.officefour.jpush.MyReceiver;
import com.talvalor.officefour.util.JsonUtil;
import com.talvalor.officefour.util.SharedPrefUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我
 */
public class Fragment_Mine extends Fragment implements OnClickListener {

	/**
	 * Bound in onActivityCreated and written later from network callbacks, so they must be set
	 * before any response arrives.
	 */
	private TextView tv_title, tv_name_pos, tv_pos, tv_company, view_a, tv_createTeam,
			tv_compID;
	private ImageCircleView img_head;
	private ImageView img_code;
	private TextView tv_version_code;

	Context context;
	private MyReceiver receiver_area;
	Set<String> hashset = new HashSet<String>();

	/**
	 * Divider views; loadIsAdmin looks them up again by id rather than using these fields.
	 */
	private View v_01, v_02, v_03, v_04,v_05;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_mine, container,
				false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the saved state carries isConflict set to true, all setup is skipped, so no
		// listeners are attached and the view fields stay unset.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("isConflict", false))
			return;

		// The reply is handled on a later callback, after the visibility block at the end of this
		// method has run, so a successful reply decides the final visibility of ll_com_info.
		loadIsAdmin();

		getView().findViewById(R.id.ll_help_feed).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), HelpActivity02.class);
				startActivity(intent);
			}
		});
		
		getView().findViewById(R.id.ll_about_us).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), AboutUsActivity.class);
				startActivity(intent);
			}
		});
		
		getView().findViewById(R.id.ll_zengzhi).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ValueAddedServicesActivity.class);
				startActivity(intent);
			}
		});
		
		getView().findViewById(R.id.ll_update).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkUpdate02();
			}
		});
		getView().findViewById(R.id.ll_qiyerenzheng).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), EnterpriseCertificalActivity.class);
				startActivity(intent);
			}
		});
		getView().findViewById(R.id.ll_com_info).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), CompInfoActivity.class);
				startActivity(intent);
			}
		});
		getView().findViewById(R.id.ll_depart_setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), OrganizationalStructureActivity.class);
				// The extra "5" is passed unchanged to OrganizationalStructureActivity.
				intent.putExtra("flag", "5");
				startActivity(intent);
			}
		});
		getView().findViewById(R.id.ll_sign_setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), SignSettingActivity.class);
				startActivity(intent);
			}
		});
		getView().findViewById(R.id.ll_admin_setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), AdminiActivity.class);
				startActivity(intent);
			}
		});
		getView().findViewById(R.id.ll_quanxian_setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), PermissionsActivity.class);
				startActivity(intent);
			}
		});
		getView().findViewById(R.id.ll_invite).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), InviteColleaguesActivity.class);
				startActivity(intent);
			}
		});
		getView().findViewById(R.id.ll_setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), SettingActivity02.class);
				startActivity(intent);
			}
		});
		
		
		tv_title = (TextView) getView().findViewById(R.id.titlebar_title);
		tv_title.setText("我");
		img_head = (ImageCircleView) getView().findViewById(R.id.img_head);
		tv_name_pos = (TextView) getView().findViewById(R.id.tv_name_pos);
		tv_compID = (TextView) getView().findViewById(R.id.tv_compID);
		view_a = (TextView) getView().findViewById(R.id.view_a);
		tv_pos = (TextView) getView().findViewById(R.id.tv_pos);
		// The company id comes from local preferences, not from the server reply, so it shows
		// whatever was last stored.
		tv_compID.setText("公司id：" + SharedPrefUtil.getCompID());

		tv_version_code = (TextView) getView().findViewById(
				R.id.tv_version_code);
		img_code = (ImageView) getView().findViewById(R.id.img_code);
		tv_company = (TextView) getView().findViewById(R.id.tv_company);
		tv_createTeam = (TextView) getView().findViewById(R.id.tv_createTeam);
		
		v_01 = getView().findViewById(R.id.v_01);
		v_02 = getView().findViewById(R.id.v_02);
		v_03 = getView().findViewById(R.id.v_03);
		v_04 = getView().findViewById(R.id.v_04);
		v_05 = getView().findViewById(R.id.v_05);
		// getVersionName can throw if the package lookup fails; the exception is logged and the
		// version label is left as it is.
		try {
			getVersionName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// These three views share this fragment's onClick, which branches on the view id.
		img_code.setOnClickListener(this);
		img_head.setOnClickListener(this);
		tv_createTeam.setOnClickListener(this);

		// The same show and hide pattern is repeated in onActivityResult, so any change here must
		// also be made there.
		if ("0".equals(SharedPrefUtil.getCompStatus())) {// 未加入公司
			tv_company.setVisibility(View.GONE);
			tv_compID.setVisibility(View.GONE);
			img_code.setVisibility(View.GONE);
			tv_createTeam.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.ll_com_info).setVisibility(View.GONE);
		} else {// 已加入公司
			tv_company.setVisibility(View.VISIBLE);
			tv_compID.setVisibility(View.VISIBLE);
			tv_createTeam.setVisibility(View.GONE);
			getView().findViewById(R.id.ll_com_info).setVisibility(View.VISIBLE);
			img_code.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the tab, so edits made in PersonInfoActivity or elsewhere appear
		// when the user comes back.
		loadUserInfo();
	}

	/**
	 * 修改头像时，更改头像
	 */
	public void changeHeadPic() {
		// Loads the avatar from the URL cached by loadUserInfo and tags the request with the user
		// id, the same tag loadUserInfo uses.
		Picasso.with(getActivity()).load(SharedPrefUtil.getHeadPic())
				.tag(SharedPrefUtil.getUserID()).into(img_head);
	}

	/**
	 * Fetches the profile for the stored user and company ids and updates the header views; it
	 * also writes sex and the avatar URL to SharedPrefUtil.
	 */
	private void loadUserInfo() {
		AsyncHttpClient client = new AsyncHttpClient();
		// Five-second timeout; the failure callback is empty, so a timeout leaves the previous
		// values on screen.
		client.setTimeout(5000);
		RequestParams params = new RequestParams();
		String url = "http://app.sample-server.example/apis/user/view";
		params.put("user_id", SharedPrefUtil.getUserID());
		params.put("company_id", SharedPrefUtil.getCompID());
		client.get(url, params, new AsyncHttpResponseHandler() {

			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject obj = new JSONObject(new String(responseBody));
					if (JsonUtil.isSuccess(obj)) {
						JSONObject o = new JSONObject(obj.getString("result"));

						// An empty name keeps whatever text the view already has instead of
						// clearing it.
						if (!TextUtils.isEmpty(o.getString("name"))) {
							tv_name_pos.setText(o.getString("name"));
						}
						// Both an empty job and the text "null", which org.json returns for a JSON
						// null, fall back to the unassigned-department label.
						if (!TextUtils.isEmpty(o.getString("job"))
								&& !"null".equals(o.getString("job"))) {
							tv_pos.setText(o.getString("job"));
						} else {
							tv_pos.setText("未分配部门");
						}

						// Unlike job, an empty or "null" company name leaves the old text in
						// place.
						if (!TextUtils.isEmpty(o.getString("companyname"))
								&& !"null".equals(o.getString("companyname"))) {
							tv_company.setText(o.getString("companyname"));
						}
						SharedPrefUtil.setSex(o.getString("sex"));
						// The server path is appended to a fixed prefix, so an empty head_pic
						// gives a URL equal to the bare prefix, which the next check detects.
						SharedPrefUtil.setHeadPic("http://app.sample-server.example/"
								+ o.getString("head_pic"));
						// No picture case: "1" selects man_default and "2" selects woman_default;
						// any other sex value leaves the image unchanged.
						if ("http://app.sample-server.example/".equals(SharedPrefUtil.getHeadPic())) {
							if ("1".equals(SharedPrefUtil.getSex())) {
								img_head.setImageResource(R.drawable.man_default);
							} else if ("2".equals(SharedPrefUtil.getSex())) {
								img_head.setImageResource(R.drawable.woman_default);
							}
						} else {
							Picasso.with(getActivity())
									.load(SharedPrefUtil.getHeadPic())
									.tag(SharedPrefUtil.getUserID())
									.into(img_head);
						}
					} else {
						// Any other reply is passed to JsonUtil.toastWrongMsg, which receives the
						// whole reply object.
						JsonUtil.toastWrongMsg(getActivity(), obj);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.img_code:// 展示二维码
			intent.setClass(getActivity(), QRCodeActivity.class);
			startActivity(intent);
			break;
		case R.id.img_head:// 点头像
			intent.setClass(getActivity(), PersonInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_createTeam:// 创建公司
			intent.setClass(getActivity(), CompInfoActivity.class);
			// Started for a result with request code 200, so onActivityResult can refresh the view
			// after the company screen closes.
			startActivityForResult(intent, 200);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or other results change nothing; only RESULT_OK with request code 200 is
		// handled.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 200:
				// Reads the company status again, because the screen just closed may have created
				// or joined a company.
				if ("0".equals(SharedPrefUtil.getCompStatus())) {// 未加入公司
					tv_company.setVisibility(View.GONE);
					tv_compID.setVisibility(View.GONE);
					img_code.setVisibility(View.GONE);
					tv_createTeam.setVisibility(View.VISIBLE);
					getView().findViewById(R.id.ll_com_info).setVisibility(View.GONE);
				} else {// 已加入公司
					tv_company.setVisibility(View.VISIBLE);
					tv_compID.setVisibility(View.VISIBLE);
					tv_createTeam.setVisibility(View.GONE);
					getView().findViewById(R.id.ll_com_info).setVisibility(View.VISIBLE);
					img_code.setVisibility(View.VISIBLE);
				}
				// The admin state is re-queried because it depends on the company id, which may
				// have just changed.
				loadIsAdmin();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 判断是不是管理员
	 */
	public void loadIsAdmin() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String url = "http://app.sample-server.example/apis/common/is-admin";
		params.put("userid", SharedPrefUtil.getUserID());
		params.put("companyid", SharedPrefUtil.getCompID());
		client.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject obj = new JSONObject(new String(responseBody));
					if (JsonUtil.isSuccess(obj)) {
						JSONObject o = new JSONObject(obj.getString("result"));
						SharedPrefUtil.setAdmin(o.getString("is_admin"));
						// With "1", ll_com_info still follows company status ("0" hides it); every
						// other value hides it along with all admin rows and dividers.
						if ("1".equals(o.getString("is_admin"))) {
							if ("0".equals(SharedPrefUtil.getCompStatus())) {
								getView().findViewById(R.id.ll_com_info).setVisibility(View.GONE);
							}else{
								getView().findViewById(R.id.ll_com_info).setVisibility(View.VISIBLE);
							}
							getView().findViewById(R.id.ll_qiyerenzheng).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.ll_depart_setting).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.ll_sign_setting).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.ll_admin_setting).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.ll_quanxian_setting).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.v_01).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.v_02).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.v_03).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.v_04).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.v_05).setVisibility(View.VISIBLE);
						} else {
							getView().findViewById(R.id.ll_com_info).setVisibility(View.GONE);
							getView().findViewById(R.id.ll_qiyerenzheng).setVisibility(View.GONE);
							getView().findViewById(R.id.ll_depart_setting).setVisibility(View.GONE);
							getView().findViewById(R.id.ll_sign_setting).setVisibility(View.GONE);
							getView().findViewById(R.id.ll_admin_setting).setVisibility(View.GONE);
							getView().findViewById(R.id.ll_quanxian_setting).setVisibility(View.GONE);
							getView().findViewById(R.id.v_01).setVisibility(View.GONE);
							getView().findViewById(R.id.v_02).setVisibility(View.GONE);
							getView().findViewById(R.id.v_03).setVisibility(View.GONE);
							getView().findViewById(R.id.v_04).setVisibility(View.GONE);
							getView().findViewById(R.id.v_05).setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
								  Throwable error) {
			}
		});
	}
	/**
	 * 获取应用版本名称
	 */
	private String getVersionName() throws Exception {
		// Reads versionName for this app's own package and shows it with a "V" prefix.
		PackageManager packageManager = getActivity().getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getActivity()
				.getPackageName(), 0);
		String version = packInfo.versionName;
		tv_version_code.setText("V" + version);
		return version;
	}

	/**
	 * 检查更新
	 */
	public void checkUpdate02() {
		// Asks the server for the latest version and compares it with the installed versionName;
		// the empty failure callback gives no feedback on network errors.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String url = "http://app.sample-server.example/apis/common/app-version01";
		// These fixed parameters are sent unchanged on every check.
		params.put("mobile", "0");
		params.put("type", "1");

		client.get(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject obj = new JSONObject(new String(responseBody));
					if (JsonUtil.isSuccess(obj)) {
						JSONObject o = new JSONObject(obj.getString("result"));

						// Dots are replaced by '#' before splitting because String.split takes a
						// regular expression, in which a plain dot would match any character.
						String[] webStr = o.getString("version").replace(".",
								"#").split("#");
						String[] appStr = getActivity()
								.getPackageManager()
								.getPackageInfo(
										getActivity().getPackageName(), 0).versionName
								.replace(".", "#").split("#");

						int webVersion = 0, appVersion = 0;
						// Compares up to three numeric parts in order and stops at the first pair
						// that differs. Example: server 1.2.3 against app 1.3.0 gives 1 and 1,
						// then 2 and 3, so the loop stops with 2 against 3. Both strings need at
						// least three numeric parts, or the exception is caught below and nothing
						// is shown.
						for (int i = 0; i < 3 && webVersion == appVersion; i++) {
							webVersion = Integer.parseInt(webStr[i]);
							appVersion = Integer.parseInt(appStr[i]);
						}
						/**
						 * 打开更新的对话框，是否升级
						 */
						if (webVersion <= appVersion) {
							Toast.makeText(getActivity(), "当前已是最新版本",
									Toast.LENGTH_SHORT).show();
						} else {
							doYouWantUpdate(o, getActivity());
						}

					} else {
						// A reply that is not a success shows the same up-to-date toast.
						Toast.makeText(getActivity(), "当前已是最新版本",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
			}
		});
	}

	/**
	 * Fills the dialog from the content, version and size fields of the result object; if one is
	 * missing the JSONException is thrown before the dialog appears.
	 */
	public void doYouWantUpdate(final JSONObject o, final Context con)
			throws JSONException {
		View view = View.inflate(con, R.layout.update_app_dialog, null);
		Button OK = (Button) view.findViewById(R.id.ok);
		Button Cancel = (Button) view.findViewById(R.id.cancel);
		TextView note = (TextView) view.findViewById(R.id.note_tv);
		TextView version = (TextView) view.findViewById(R.id.version_tv);
		TextView size = (TextView) view.findViewById(R.id.size_tv);

		note.setText(o.getString("content"));
		version.setText(o.getString("version"));
		size.setText(o.getString("size"));

		final Dialog dialog = new Dialog(con, R.style.friend_dialog);
		dialog.setContentView(view);
		dialog.show();
		// With setCancelable(false) and the key listener below, which consumes every key including
		// Back, the dialog closes only through its two buttons.
		dialog.setCancelable(false);
		OK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// If url is missing, the error is logged and the dialog still closes without
					// downloading.
					update(o.getString("url"), con);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dialog.cancel();
			}
		});
		Cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}

		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
	}

	private void update(String url, Context con) {
		// Downloading is left entirely to UpdateManager, built with the caller's context and the
		// server-supplied URL.
		new UpdateManager(con, url).startDownload();
	}

}
