/*
 * Robolectric tests of the "我" tab that MainActivity shows, run against the local HTTP server in
 * stubs. Each test writes a signed-in user into the officefour preferences, builds MainActivity,
 * then clicks views and checks visibility, texts, started intents, dialogs and toasts. Server
 * answers come asynchronously, so await polls a condition while advancing the main looper, and
 * checks made after await hold only if the condition came true within its limit.
 */
package com.talvalor.officefour.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvalor.officefour.R;
import com.talvalor.officefour.activity.setting.CompInfoActivity;
import com.talvalor.officefour.util.SharedPrefUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Server;

@RunWith(RobolectricTestRunner.class)
public class FragmentMineTest {

	/**
	 * Writes into the same file and keys that SharedPrefUtil reads, so the tab sees this user
	 * without signing in; commit makes the values readable before the activity is built.
	 */
	private static void signIn(String userId, String compId, String compStatus) {
		RuntimeEnvironment.getApplication().getSharedPreferences("officefour", 0).edit()
				.putString("user_id", userId).putString("company_id", compId)
				.putString("company_status", compStatus).commit();
	}

	/**
	 * 以用户 userId 登录公司 10，启动应用
	 */
	static Activity start(String userId, String compStatus) throws Exception {
		// Calling it in every test is harmless, since Server.start creates the server only once.
		Server.start();
		signIn(userId, "10", compStatus);
		// setup drives the activity through create, start and resume, so the fragment's views
		// exist when this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * 等待服务器的回答
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms real sleep plus 10 ms of looper time, about 5 seconds at most;
		// on timeout it returns silently and the next assertion fails instead.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			// The sleep gives other threads time, and idling runs what they posted to the main
			// looper.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static int headWidth(Activity a) {
		Object head = ((ImageView) a.findViewById(R.id.img_head)).getDrawable();
		// The bitmap's pixel width tells downloaded pictures apart, 40 for user 1's and 24 for
		// head2.png; anything other than a bitmap gives 0.
		return head instanceof BitmapDrawable ? ((BitmapDrawable) head).getBitmap().getWidth() : 0;
	}

	private static void assertShown(Activity a, int shown, int... ids) {
		for (int id : ids) {
			// The resource entry name, such as tv_company, labels a failure with the view's id.
			assertEquals(a.getResources().getResourceEntryName(id), shown, a.findViewById(id).getVisibility());
		}
	}

	private static void assertInCompany(Activity a, boolean in) {
		assertShown(a, in ? View.VISIBLE : View.GONE, R.id.tv_company, R.id.tv_compID, R.id.img_code, R.id.ll_com_info);
		assertShown(a, in ? View.GONE : View.VISIBLE, R.id.tv_createTeam);
	}

	@Test
	public void opensTabForEachCompanyStatus() throws Exception {
		Activity a = start("1", "1");
		assertEquals("我", text(a.findViewById(R.id.titlebar_title)));
		assertEquals("公司id：10", text(a.findViewById(R.id.tv_compID)));
		assertEquals("V1.0.0", text(a.findViewById(R.id.tv_version_code)));
		assertInCompany(a, true);
		// Company status "0" means no company, so create-team shows instead of the company views.
		assertInCompany(start("1", "0"), false);
	}

	@Test
	public void rowsAndIconsStartTheirScreens() throws Exception {
		Activity a = start("1", "1");
		// ids and screens are parallel: the i-th click must start the i-th class, named relative
		// to the activity package.
		int[] ids = { R.id.ll_help_feed, R.id.ll_about_us, R.id.ll_zengzhi, R.id.ll_qiyerenzheng,
				R.id.ll_com_info, R.id.ll_depart_setting, R.id.ll_sign_setting, R.id.ll_admin_setting,
				R.id.ll_quanxian_setting, R.id.ll_invite, R.id.ll_setting, R.id.img_code, R.id.img_head };
		String[] screens = { "setting.HelpActivity02", "setting.AboutUsActivity", "setting.ValueAddedServicesActivity",
				"mine.EnterpriseCertificalActivity", "setting.CompInfoActivity", "start.OrganizationalStructureActivity",
				"setting.SignSettingActivity", "setting.AdminiActivity", "setting.PermissionsActivity",
				"setting.InviteColleaguesActivity", "mine.SettingActivity02", "setting.QRCodeActivity",
				"setting.PersonInfoActivity" };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			// getNextStartedActivity also removes the intent, so each click is checked against its
			// own start.
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals("com.talvalor.officefour.activity." + screens[i], started.getComponent().getClassName());
			if (ids[i] == R.id.ll_depart_setting) {
				assertEquals("5", started.getStringExtra("flag"));
			}
		}
	}

	@Test
	public void createdCompanyShowsCompanyViews() throws Exception {
		Activity a = start("1", "0");
		a.findViewById(R.id.tv_createTeam).performClick();
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CompInfoActivity.class.getName(), started.intent.getComponent().getClassName());
		// Only the low 16 bits are compared, because a support fragment's request goes through its
		// activity with the fragment's index in the upper bits.
		assertEquals(200, started.requestCode & 0xffff);
		signIn("1", "10", "1");
		// Preferences already say status "1", so the tab is expected to reread them when the
		// result arrives.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertInCompany(a, true);
	}

	@Test
	public void profileFillsTheTab() throws Exception {
		Activity a = start("2", "1");
		// A non-empty name shows the profile answer has been applied.
		await(() -> text(a.findViewById(R.id.tv_name_pos)).length() > 0);
		assertEquals("李芳", text(a.findViewById(R.id.tv_name_pos)));
		assertEquals("未分配部门", text(a.findViewById(R.id.tv_pos)));
		assertEquals("塔瓦科技", text(a.findViewById(R.id.tv_company)));
		assertEquals(R.drawable.woman_default,
				shadowOf(((ImageView) a.findViewById(R.id.img_head)).getDrawable()).getCreatedFromResId());

		Activity b = start("1", "1");
		// Waiting on the width covers the picture, which may show later than the texts.
		await(() -> headWidth(b) == 40);
		assertEquals("技术部", text(b.findViewById(R.id.tv_pos)));
		assertEquals(40, headWidth(b));

		start("9", "1");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// The text the server sends when user_id has no entry in its users.
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyAdminSeesAdminRows() throws Exception {
		int[] adminViews = { R.id.ll_com_info, R.id.ll_qiyerenzheng, R.id.ll_depart_setting, R.id.ll_sign_setting,
				R.id.ll_admin_setting, R.id.ll_quanxian_setting, R.id.v_01, R.id.v_02, R.id.v_03, R.id.v_04, R.id.v_05 };
		Activity a = start("1", "1");
		// Waits until the is-admin answer shows in the views before checking every row.
		await(() -> a.findViewById(R.id.v_05).getVisibility() == View.VISIBLE);
		assertShown(a, View.VISIBLE, adminViews);

		Activity b = start("2", "1");
		await(() -> b.findViewById(R.id.ll_com_info).getVisibility() == View.GONE);
		assertShown(b, View.GONE, adminViews);
	}

	@Test
	public void updateOffersNewerVersionAndInstallsIt() throws Exception {
		Activity a = start("1", "1");
		a.findViewById(R.id.ll_update).performClick();
		// The offered 1.0.1 is newer than the app's V1.0.0, so a dialog with note, version and
		// size is expected.
		await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog cancelled = ShadowDialog.getLatestDialog();
		assertEquals("修复已知问题", text(cancelled.findViewById(R.id.note_tv)));
		assertEquals("1.0.1", text(cancelled.findViewById(R.id.version_tv)));
		assertEquals("2KB", text(cancelled.findViewById(R.id.size_tv)));
		cancelled.findViewById(R.id.cancel).performClick();
		assertFalse(cancelled.isShowing());

		a.findViewById(R.id.ll_update).performClick();
		// getLatestDialog keeps returning the cancelled dialog until another is shown, so the wait
		// needs a different one.
		await(() -> ShadowDialog.getLatestDialog() != cancelled);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// peek leaves the intent queued, so getNextStartedActivity below still gets it.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must match stubs/officefour-1.0.1.apk byte for byte; both paths are
		// relative to the working directory.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/officefour-1.0.1.apk")),
				Files.readAllBytes(Paths.get(install.getData().getPath())));

		// With the installed version equal to the offered one, only the up-to-date toast is
		// expected.
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "1.0.1";
		a.findViewById(R.id.ll_update).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

		Dialog installed = ShadowDialog.getLatestDialog();
		// A lower installed version must offer the update again, shown by a dialog other than the
		// one captured.
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "0.9.15";
		a.findViewById(R.id.ll_update).performClick();
		await(() -> ShadowDialog.getLatestDialog() != installed);
		assertNotSame(installed, ShadowDialog.getLatestDialog());
	}

	@Test
	public void changeHeadPicLoadsTheSavedPicture() throws Exception {
		Activity a = start("1", "1");
		await(() -> headWidth(a) == 40);
		// The tab must take the new picture from preferences; the width changing from 40 to 24
		// shows it did. The fragment sits in android.R.id.content because MainActivity added it
		// there.
		SharedPrefUtil.setHeadPic("http://app.sample-server.example/head2.png");
		((Fragment_Mine) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(android.R.id.content))
				.changeHeadPic();
		await(() -> headWidth(a) == 24);
		assertEquals(24, headWidth(a));
	}
}
