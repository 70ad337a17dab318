/*
 * An activity with no members; the tab tests expect it started.
 */
package com.talvalor.officefour.activity.mine;

import android.app.Activity;

public class SettingActivity02 extends Activity {
}
