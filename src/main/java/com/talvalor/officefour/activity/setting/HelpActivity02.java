/*
 * An activity with no members; the tab tests expect it started.
 */
package com.talvalor.officefour.activity.setting;

import android.app.Activity;

public class HelpActivity02 extends Activity {
}
