/*
 * Handles the result of the Facebook login button during account creation. On success it shows a
 * progress dialog and asks the Graph API for the user's profile, handing the access token to
 * FacebookProfileCallback, which continues the sign-up.
 */
package com.dorrevex.secureaplus.activity;

import android.os.Bundle;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AppUtils;

import app.log.Logger;

/**
 * Facebook login callback for facebook login button
 */
class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    // calling create account activity
    final CreateAccountActivity activity;

    FacebookLoginCallback(CreateAccountActivity createAccountActivity) {
        this.activity =  createAccountActivity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // login was a success
        Logger.debug("onSuccess");

        // Stored on the activity so that later callbacks in the chain can dismiss it.
        activity.progressDialog = AppUtils.createProgressDialog(activity);
        activity.progressDialog.setIndeterminate(true);
        activity.progressDialog.setMessage(activity.getText(R.string.authenticating));
        activity.progressDialog.show();

        final String accessToken = loginResult.getAccessToken().getToken();

        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new FacebookProfileCallback(this, accessToken));
        Bundle params = new Bundle();
        // Requests exactly the three fields that FacebookProfileCallback reads.
        params.putString("fields", "email,first_name,last_name");
        request.setParameters(params);
        // Returns at once; the profile arrives later in FacebookProfileCallback.onCompleted.
        request.executeAsync();
    }

    /**
     * Cancelling only logs; no dialog is shown and no request is started.
     */
    @Override
    public void onCancel() {
        // login was cancelled
        Logger.debug("onCancel");
    }

    @Override
    public void onError(FacebookException exception) {
        // error authenticating
        Logger.debug("onError");
        // No progress dialog has been shown on this path, so only the error is reported.
        activity.showRequestError();
    }
}
