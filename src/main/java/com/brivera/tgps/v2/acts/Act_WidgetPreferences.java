/*
 * A preference screen with no members of its own beyond PreferenceActivity.
 */
package com.brivera.tgps.v2.acts;

import android.preference.PreferenceActivity;

public class Act_WidgetPreferences extends PreferenceActivity
{
}
