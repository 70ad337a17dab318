/*
 * An activity with no members; the tab tests expect it started.
 */
package com.talvalor.officefour.activity.start;

import android.app.Activity;

public class OrganizationalStructureActivity extends Activity {
}
