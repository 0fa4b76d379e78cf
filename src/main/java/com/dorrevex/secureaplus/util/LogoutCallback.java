/*
 * When a Graph API request completes, logs the user out of the Facebook SDK, whatever the response
 * holds.
 */
package com.dorrevex.secureaplus.util;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;

final class LogoutCallback implements GraphRequest.Callback {
    @Override
    public void onCompleted(final GraphResponse response) {
        LoginManager.getInstance().logOut();
    }
}
