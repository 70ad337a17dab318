package com.talvalor.officefour.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talvalor.officefour.R;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FragmentMineTest {

	static void signIn(String userId, String compId, String compStatus) {
		RuntimeEnvironment.getApplication().getSharedPreferences("officefour", 0).edit()
				.putString("user_id", userId).putString("company_id", compId)
				.putString("company_status", compStatus).commit();
	}

	private Activity start(String compStatus) {
		signIn("1", "10", compStatus);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void assertShown(Activity a, int shown, int... ids) {
		for (int id : ids) {
			assertEquals(a.getResources().getResourceEntryName(id), shown, a.findViewById(id).getVisibility());
		}
	}

	private static void assertInCompany(Activity a, boolean in) {
		assertShown(a, in ? View.VISIBLE : View.GONE, R.id.tv_company, R.id.tv_compID, R.id.img_code, R.id.ll_com_info);
		assertShown(a, in ? View.GONE : View.VISIBLE, R.id.tv_createTeam);
	}

	@Test
	public void opensTabForEachCompanyStatus() {
		Activity a = start("1");
		assertEquals("我", ((TextView) a.findViewById(R.id.titlebar_title)).getText().toString());
		assertEquals("公司id：10", ((TextView) a.findViewById(R.id.tv_compID)).getText().toString());
		assertEquals("V1.0.0", ((TextView) a.findViewById(R.id.tv_version_code)).getText().toString());
		assertInCompany(a, true);
		assertInCompany(start("0"), false);
	}

	@Test
	public void rowsAndIconsStartTheirScreens() {
		Activity a = start("1");
		int[] ids = { R.id.ll_help_feed, R.id.ll_about_us, R.id.ll_zengzhi, R.id.ll_qiyerenzheng,
				R.id.ll_com_info, R.id.ll_depart_setting, R.id.ll_sign_setting, R.id.ll_admin_setting,
				R.id.ll_quanxian_setting, R.id.ll_invite, R.id.ll_setting, R.id.img_code, R.id.img_head };
		Class<?>[] screens = { HelpActivity02.class, AboutUsActivity.class, ValueAddedServicesActivity.class,
				EnterpriseCertificalActivity.class, CompInfoActivity.class, OrganizationalStructureActivity.class,
				SignSettingActivity.class, AdminiActivity.class, PermissionsActivity.class,
				InviteColleaguesActivity.class, SettingActivity02.class, QRCodeActivity.class, PersonInfoActivity.class };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (ids[i] == R.id.ll_depart_setting) {
				assertEquals("5", started.getStringExtra("flag"));
			}
		}
	}

	@Test
	public void createdCompanyShowsCompanyViews() {
		Activity a = start("0");
		a.findViewById(R.id.tv_createTeam).performClick();
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CompInfoActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(200, started.requestCode & 0xffff);
		signIn("1", "10", "1");
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertInCompany(a, true);
	}
}
