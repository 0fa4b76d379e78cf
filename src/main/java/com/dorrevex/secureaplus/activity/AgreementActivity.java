/*
 * Shows the terms agreement with clickable links, using the beta wording when
 * AppUtils.hasLongVersionName reports a beta build, and hands the accept button to
 * AgreementAcceptClickListener.
 */
package com.dorrevex.secureaplus.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

public class AgreementActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		setContentView(R.layout.activity_agreement);
		
		TextView agreement = (TextView) findViewById(R.id.textview_privacy_policy);
		boolean betaBuild = AppUtils.hasLongVersionName(this);
		agreement.setText(getText(betaBuild ? R.string.agree_tnc_beta : R.string.agree_tnc));
		// Without LinkMovementMethod, the links in the text would be drawn but would not respond
		// to taps.
		agreement.setMovementMethod(LinkMovementMethod.getInstance());
		
		Button acceptButton = (Button) findViewById(R.id.start_button);
		acceptButton.setOnClickListener(new AgreementAcceptClickListener(this));
	}
}
