package com.dorrevex.secureaplus.activity;

import com.dorrevex.secureaplus.R;

/**
 * Drawer menu handler. Items that open another screen close the drawer and return early; nav_home
 * and unknown ids fall through and show the selected tab.
 */
class NavigationItemListener implements android.support.design.widget.NavigationView.a_2
{
  final MainActivity activity;

  NavigationItemListener(final MainActivity mainActivity)
  {
    activity = mainActivity;
  }

  @SuppressWarnings("StatementWithEmptyBody")
  @Override
  public boolean a(android.view.MenuItem item)
  {
    h.a.b_2.a("Selected menu: " + item.getItemId());

    final int id = item.getItemId();

    if (id == R.id.nav_home)
    {
      // tabIndex and currentTab are static, so the value is shared by every MainActivity instance.
      MainActivity.tabIndex = 0;
      MainActivity.currentTab = "home";
    }
    else if (id == R.id.nav_my_acc)
    {
      // My account and settings leave tabIndex unchanged, while the other screens set it to -1.
      activity.startActivity(new android.content.Intent(activity, com.dorrevex.secureaplus.activity.MyAccountActivity.class));
      activity.drawer.b();
      return true;
    }
    else if (id == R.id.nav_settings)
    {
      activity.startActivity(new android.content.Intent(activity, com.dorrevex.secureaplus.activity.SettingsActivity.class));
      activity.drawer.b();
      return true;
    }
    else if (id == R.id.nav_activity_log)
    {
      MainActivity.tabIndex = -1;
      activity.startActivity(new android.content.Intent(activity, com.dorrevex.secureaplus.activity.HistoryActivity.class));
      activity.drawer.b();
      return true;
    }
    else if (id == R.id.nav_login)
    {
      MainActivity.tabIndex = -1;
      activity.startActivity(new android.content.Intent(activity, com.dorrevex.secureaplus.activity.LoginActivity.class));
      activity.drawer.b();
      return true;
    }
    else if (id == R.id.nav_about_us)
    {
      MainActivity.tabIndex = -1;
      final android.content.Intent aboutActivity = new android.content.Intent(activity, com.dorrevex.secureaplus.activity.AboutActivity.class);
      aboutActivity.putExtra("machine_id", activity.machineId);
      activity.startActivity(aboutActivity);
      activity.drawer.b();
      return true;
    }
    else if (id == R.id.nav_support)
    {
      MainActivity.tabIndex = -1;
      activity.startActivity(new android.content.Intent(activity, com.dorrevex.secureaplus.activity.SupportActivity.class));
      activity.drawer.b();
      return true;
    }
    else if (id == R.id.nav_contact_us)
    {
      MainActivity.tabIndex = -1;
      final android.content.Intent contactUsActivity = new android.content.Intent(activity, com.dorrevex.secureaplus.activity.ContactUsActivity.class);
      // The request code 4 must match the check in MainActivity's onActivityResult to receive
      // ContactUsActivity's result.
      activity.startActivityForResult(contactUsActivity, 4);
      activity.drawer.b();
      return true;
    }
    else if (id == R.id.nav_device_info)
    {
      MainActivity.tabIndex = -1;
      activity.startActivity(new android.content.Intent(activity, com.dorrevex.secureaplus.activity.DeviceInfoActivity.class));
      activity.drawer.b();
      return true;
    }
    else
    {
      MainActivity.tabIndex = 0;
    }

    if (item.isChecked())
    {
      item.setChecked(false);
    }
    else
    {
      item.setChecked(true);
    }
    // Whatever the toggle above did, this leaves the item checked in every case.
    item.setChecked(true);

    // Reached only for nav_home and unknown ids, both with tabIndex 0.
    activity.showSelectedTab();

    return true;
  }
}
