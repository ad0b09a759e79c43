/*
 * Shows the settings screen built from the preferences XML resource and relabels the version
 * category with the installed package's version name.
 */
package com.garnemex.peakscanner;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

// Displays and allows modification of app settings
public class PreferencesActivity extends PreferenceActivity
{
    private String getVersionString()
    {
        String versionName = "";
        // get the app version
        try
        {
            // The title reads "Version V" plus the version name; if the lookup fails, the empty
            // string is returned and the title is just "Version ".
            versionName = "V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return versionName;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // findPreference returns null for an absent key, so the resource must define a category
        // with this key.
        PreferenceCategory category = (PreferenceCategory) findPreference("version_category");
        // update preference to render app version
        category.setTitle("Version " + getVersionString());
    }
}
