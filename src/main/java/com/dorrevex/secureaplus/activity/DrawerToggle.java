/*
 * Drawer toggle for MainActivity's toolbar. The superclass gets the activity argument, and the
 * field keeps the separate mainActivity argument. Both overrides only call super.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

class DrawerToggle extends ActionBarDrawerToggle
{
  final MainActivity activity;

  DrawerToggle(final MainActivity mainActivity, final Activity activity, final android.support.v4.widget.DrawerLayout drawer, final Toolbar toolbar, final int resOpenDrawer,
               final int resCloseDrawer)
  {
    // The two res ids are the accessibility strings for opening and closing the drawer.
    super(activity, drawer, toolbar, resOpenDrawer, resCloseDrawer);

    this.activity = mainActivity;
  }

  @Override
  public void onDrawerOpened(View drawerView)
  {
    super.onDrawerOpened(drawerView);
  }

  @Override
  public void onDrawerClosed(View drawerView)
  {
    super.onDrawerClosed(drawerView);
  }
}
