/*
 * Loads summary counts for the account and shows them in text views. onCreateView shows a blocking
 * progress dialog, reads the machine id and auth token from the default shared preferences, and
 * starts a ScanRequestTask that reports back to onScanResult through ServerReplyCallback. The
 * reply is either an expired-session marker, which invalidates the token and opens LoginActivity,
 * or a payload decrypted with the stored machine id and parsed as JSON whose fields fill the
 * views. Any failure while decrypting or parsing also invalidates the token, but opens
 * MainActivity instead.
 */
package app.home.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.LoginActivity;
import com.dorrevex.secureaplus.activity.MainActivity;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;

import app.log.Logger;

import org.json.JSONObject;

public class SummaryFragment extends Fragment implements ServerReplyCallback
{
    /**
     * Shown in onCreateView and dismissed at the start of every reply, including a null one.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept as a field because it is needed twice: to build the request and later as the key
     * argument when decrypting the reply.
     */
    private String machineId;

    private TextView infectedCountView;
    private TextView cleanCountView;
    private TextView deviceCountView;
    private TextView mobileCountView;
    private TextView cleanMobileCountView;
    private TextView infectedMobileCountView;
    private TextView proCountView;
    private TextView essentialsCountView;
    private TextView liteCountView;

    /**
     * Wrap the per-status mobile counts; they are made visible only when the pro and essentials
     * counts add up to more than zero.
     */
    private RelativeLayout cleanMobileLayout;
    private RelativeLayout infectedMobileLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_summary, container, false);

        progressDialog = AppUtils.createProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getText(R.string.loading));
        progressDialog.show();

        // getString returns null for a key that was never stored, and that null is passed on
        // unchanged into the request.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        machineId = sharedPreferences.getString("machine_id", null);
        String authToken = sharedPreferences.getString("auth_token", null);

        infectedCountView = (TextView) rootView.findViewById(R.id.infected_count);
        cleanCountView = (TextView) rootView.findViewById(R.id.clean_count);
        deviceCountView = (TextView) rootView.findViewById(R.id.device_count);
        mobileCountView = (TextView) rootView.findViewById(R.id.mobile_count);
        cleanMobileCountView = (TextView) rootView.findViewById(R.id.clean_mobile_count);
        infectedMobileCountView = (TextView) rootView.findViewById(R.id.infected_mobile_count);
        cleanMobileLayout = (RelativeLayout) rootView.findViewById(R.id.clean_mobile_layout);
        infectedMobileLayout = (RelativeLayout) rootView.findViewById(R.id.infected_mobile_layout);
        proCountView = (TextView) rootView.findViewById(R.id.pro_count);
        essentialsCountView = (TextView) rootView.findViewById(R.id.essentials_count);
        liteCountView = (TextView) rootView.findViewById(R.id.lite_count);

        // The dark theme recolors both dividers and paints a subtle color over the background
        // drawables of four count badges using SRC_OVER.
        if (AppUtils.isDarkTheme(getActivity()))
        {
            rootView.findViewById(R.id.line_divider_1).setBackgroundColor(getResources().getColor(R.color.colorDarkThemeLine));
            rootView.findViewById(R.id.line_divider_2).setBackgroundColor(getResources().getColor(R.color.colorDarkThemeLine));
            proCountView.getBackground().setColorFilter(getResources().getColor(R.color.colorDarkThemeSubtle), PorterDuff.Mode.SRC_OVER);
            essentialsCountView.getBackground().setColorFilter(getResources().getColor(R.color.colorDarkThemeSubtle), PorterDuff.Mode.SRC_OVER);
            liteCountView.getBackground().setColorFilter(getResources().getColor(R.color.colorDarkThemeSubtle), PorterDuff.Mode.SRC_OVER);
            mobileCountView.getBackground().setColorFilter(getResources().getColor(R.color.colorDarkThemeSubtle), PorterDuff.Mode.SRC_OVER);
        }

        String url = "https://portal.example/portal/api/getSummary";

        // The fragment passes itself as the callback, so the server's reply arrives in
        // onScanResult.
        ScanRequestTask scanRequestTask = new ScanRequestTask(this, url, ApiRequests.buildTokenRequest(authToken, machineId));
        scanRequestTask.execute();

        return rootView;
    }

    @Override
    public void onScanResult(String result)
    {
        // Dismissed before the null check, so a null reply still clears the dialog but leaves the
        // views unchanged and starts no activity.
        progressDialog.dismiss();

        if (result != null)
        {
            // Assigned in both the expired and the failure branches, so that the single
            // startActivity call at the end serves both of them.
            Intent intent;

            // A "###" prefix marks an expired session
            if (result.startsWith("###"))
            {
                AppUtils.showAlert(getContext(), R.string.alert_session_timeout);
                AppUtils.invalidateToken(getContext());
                intent = new Intent(getActivity(), LoginActivity.class);
            } else
            {
                try
                {
                    String decryptedResult = AesCrypt.decrypt(result, machineId);
                    JSONObject jsonObject = new JSONObject(decryptedResult);
                    String deviceCount = jsonObject.getString("device");
                    String infectedCount = jsonObject.getString("infected");
                    String cleanCount = jsonObject.getString("clean");
                    String mobileCount = jsonObject.getString("mobile");
                    String proCount = jsonObject.getString("pro");
                    String essentialsCount = jsonObject.getString("essentials");
                    String liteCount = jsonObject.getString("lite");

                    infectedCountView.setText(infectedCount);
                    cleanCountView.setText(cleanCount);
                    deviceCountView.setText(deviceCount);
                    mobileCountView.setText(mobileCount);
                    proCountView.setText(proCount);
                    essentialsCountView.setText(essentialsCount);
                    liteCountView.setText(liteCount);

                    // Integer.valueOf throws on text that is not a number, which is handled by the
                    // catch below like any other error. For example, pro "2" and essentials "0"
                    // give 2 > 0, so the mobile breakdown is shown. With "0" and "0" it is hidden,
                    // and only in the shown case are the cleanMobile and infectedMobile keys read.
                    if (Integer.valueOf(proCount) + Integer.valueOf(essentialsCount) > 0)
                    {
                        String cleanMobileCount = jsonObject.getString("cleanMobile");
                        String infectedMobileCount = jsonObject.getString("infectedMobile");

                        cleanMobileCountView.setText(cleanMobileCount);
                        infectedMobileCountView.setText(infectedMobileCount);

                        mobileCountView.setVisibility(View.VISIBLE);
                        cleanMobileLayout.setVisibility(View.VISIBLE);
                        infectedMobileLayout.setVisibility(View.VISIBLE);
                    } else
                    {
                        // The mobile count stays visible either way. INVISIBLE, unlike GONE, keeps
                        // the space the hidden layouts take up.
                        mobileCountView.setVisibility(View.VISIBLE);
                        cleanMobileLayout.setVisibility(View.INVISIBLE);
                        infectedMobileLayout.setVisibility(View.INVISIBLE);
                    }

                    // A successful parse returns here so that no activity is started.
                    return;
                } catch (Exception e)
                {
                    // Catches a failed decrypt, a missing JSON key or a non-numeric count. All of
                    // these log the error, alert the user, invalidate the token and go to
                    // MainActivity.
                    Logger.error(e.getMessage());
                    AppUtils.showAlert(getContext(), R.string.alert_login_request_error);
                    AppUtils.invalidateToken(getContext());
                    intent = new Intent(getActivity(), MainActivity.class);
                }
            }

            // Reached only after the expired-session or failure branch has picked the target
            // activity.
            startActivity(intent);
        }
    }
}
