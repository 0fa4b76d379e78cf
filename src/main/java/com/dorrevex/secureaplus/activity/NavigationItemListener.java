/*
 * Handles navigation drawer picks for MainActivity. Every named screen except home starts its
 * activity, closes the drawer and returns at once without checking the item. About us passes the
 * activity's machineId as the "machine_id" extra. Contact us is started for a result with request
 * code 4, so MainActivity can get ContactUsActivity's RESULT_OK and its message id.
 */
package com.dorrevex.secureaplus.activity;

import com.dorrevex.secureaplus.R;

class NavigationItemListener implements android.support.design.widget.NavigationView.OnNavigationItemSelectedListener
{
  final MainActivity activity;

  NavigationItemListener(final MainActivity mainActivity)
  {
    activity = mainActivity;
  }

  @SuppressWarnings("StatementWithEmptyBody")
  @Override
  public boolean onNavigationItemSelected(android.view.MenuItem item)
  {
    // Logs the raw menu id for every pick, before any branching.
    timber.log.Timber.d("Selected menu: " + item.getItemId());

    final int id = item.getItemId();

    if (id == R.id.nav_home)
    {
      // selectedPosition and selectedTag are static, so the value is shared by every MainActivity instance.
      MainActivity.selectedPosition = 0;
      // selectedTag is set only in this branch; unknown ids change selectedPosition alone.
      MainActivity.selectedTag = "home";
    }
    else if (id == R.id.nav_my_acc)
    {
      // My account and settings leave selectedPosition unchanged, while the other screens set it to -1.
      activity.startActivity(new android.content.Intent(activity, com.dorrevex.secureaplus.activity.MyAccountActivity.class));
      activity.drawerLayout.closeDrawers();
      return true;
    }
    else if (id == R.id.nav_settings)
    {
      activity.startActivity(new android.content.Intent(activity, com.dorrevex.secureaplus.activity.SettingsActivity.class));
      activity.drawerLayout.closeDrawers();
      return true;
    }
    else if (id == R.id.nav_activity_log)
    {
      MainActivity.selectedPosition = -1;
      activity.startActivity(new android.content.Intent(activity, com.dorrevex.secureaplus.activity.HistoryActivity.class));
      activity.drawerLayout.closeDrawers();
      return true;
    }
    else if (id == R.id.nav_login)
    {
      MainActivity.selectedPosition = -1;
      activity.startActivity(new android.content.Intent(activity, com.dorrevex.secureaplus.activity.LoginActivity.class));
      activity.drawerLayout.closeDrawers();
      return true;
    }
    else if (id == R.id.nav_about_us)
    {
      MainActivity.selectedPosition = -1;
      final android.content.Intent aboutIntent = new android.content.Intent(activity, com.dorrevex.secureaplus.activity.AboutActivity.class);
      // May be null if MainActivity has no machine id yet.
      aboutIntent.putExtra("machine_id", activity.machineId);
      activity.startActivity(aboutIntent);
      activity.drawerLayout.closeDrawers();
      return true;
    }
    else if (id == R.id.nav_support)
    {
      MainActivity.selectedPosition = -1;
      activity.startActivity(new android.content.Intent(activity, com.dorrevex.secureaplus.activity.SupportActivity.class));
      activity.drawerLayout.closeDrawers();
      return true;
    }
    else if (id == R.id.nav_contact_us)
    {
      MainActivity.selectedPosition = -1;
      final android.content.Intent contactUsIntent = new android.content.Intent(activity, com.dorrevex.secureaplus.activity.ContactUsActivity.class);
      // ContactUsActivity answers with RESULT_OK and a "message" extra holding a string resource
      // id.
      activity.startActivityForResult(contactUsIntent, 4);
      activity.drawerLayout.closeDrawers();
      return true;
    }
    else if (id == R.id.nav_device_info)
    {
      MainActivity.selectedPosition = -1;
      activity.startActivity(new android.content.Intent(activity, com.dorrevex.secureaplus.activity.DeviceInfoActivity.class));
      activity.drawerLayout.closeDrawers();
      return true;
    }
    else if (id == R.id.nav_junk_files)
    {
      MainActivity.selectedPosition = -1;
      activity.startActivity(new android.content.Intent(activity, com.dorrevex.secureaplus.activity.JunkFilesActivity.class));
      activity.drawerLayout.closeDrawers();
      return true;
    }
    else
    {
      // Unknown ids are treated like home, setting selectedPosition to 0.
      MainActivity.selectedPosition = 0;
    }

    // Whichever way this toggle goes, the next statement sets checked to true, so the item always
    // ends up checked.
    if (item.isChecked())
    {
      item.setChecked(false);
    }
    else
    {
      item.setChecked(true);
    }
    item.setChecked(true);

    // Reached only for nav_home and unknown ids, both with selectedPosition 0.
    activity.showFragment();

    // Returning true, as every branch does, tells NavigationView to show the item as selected.
    return true;
  }
}
