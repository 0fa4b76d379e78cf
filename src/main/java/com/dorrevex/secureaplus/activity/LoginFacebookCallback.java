package com.dorrevex.secureaplus.activity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import app.log.Logger;

/**
 * Callback for facebook login in login activity
 */
class LoginFacebookCallback implements FacebookCallback<LoginResult> {

    // calling activity
    final LoginActivity activity;

    LoginFacebookCallback(LoginActivity loginActivity) {
        activity = loginActivity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // login was a success
        Logger.debug("onSuccess");
        // The login result is handed to the activity unchanged.
        activity.loginWithFacebook(loginResult);
    }

    /**
     * Cancelling only logs, and no error is shown to the user.
     */
    @Override
    public void onCancel() {
        // cancel
        Logger.debug("onCancel");
    }

    @Override
    public void onError(FacebookException exception) {
        // error with login
        Logger.debug("onError");
        activity.showRequestError();
    }
}
