package com.dorrevex.secureaplus.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.scan.ScanRequestTask;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.dorrevex.secureaplus.util.ApiRequests;

import app.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for getting facebook profile - sends the profile details to the server
 */
class FacebookProfileCallback implements GraphRequest.GraphJSONObjectCallback {

    final FacebookLoginCallback parent;
    final String accessToken;

    FacebookProfileCallback(FacebookLoginCallback facebookLoginCallback, String token) {

        parent = facebookLoginCallback;
        accessToken = token;
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        // read the profile fields from the response
        try {
            // Each getString throws JSONException when its field is missing, which sends control
            // to the error branch below. A failed request has no object at all and goes there too.
            JSONObject profile = response.getJSONObject();
            if (profile == null) {
                throw new JSONException("No profile: " + response.getError());
            }
            String userEmail = profile.getString("email");
            String userFirst = profile.getString("first_name");
            String userLast = profile.getString("last_name");

            // Promo opt-in is sent as 1 when the box is checked, otherwise 0.
            int promoOpted = parent.activity.promoCheckBox.isChecked() ? 1 : 0;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(parent.activity.getApplicationContext());
            // machine_id is null when it was never stored, and it is passed into the request as
            // is.
            parent.activity.machineId = preferences.getString("machine_id", null);

            String url = "https://portal.example/portal/api/createAccountFb";
            String reqPayload = ApiRequests.buildFacebookRegisterRequest(userEmail, accessToken, userFirst, userLast, promoOpted, parent.activity.machineId);
            ScanRequestTask requestTask = new ScanRequestTask(new AccountCreateCallback(this), url, reqPayload);
            // The server reply is handled through AccountCreateCallback.
            requestTask.execute();

        } catch (JSONException error) {
            Logger.error(error.getMessage());
            // Closes the progress dialog opened when login succeeded, then reports the error.
            parent.activity.progressDialog.dismiss();
            parent.activity.showRequestError();
        }
    }
}
