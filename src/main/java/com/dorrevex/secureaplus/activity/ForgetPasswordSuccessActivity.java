/*
 * Confirmation screen shown after a reset request. Its button handler opens the login screen and
 * finishes this one, while up only finishes. It reuses the forget-password title.
 */
package com.dorrevex.secureaplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

/**
 * A screen shown after a password reset request was sent.
 */
public class ForgetPasswordSuccessActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_forget_password_success);
        setTitle(R.string.title_activity_forget_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Go to login screen
     */
    public void verify(View view) {
        // Finishing here keeps back on the login screen from returning to this notice.
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }
}
