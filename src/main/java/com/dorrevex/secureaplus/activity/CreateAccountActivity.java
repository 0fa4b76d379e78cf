/*
 * Registers a new account in one of two ways. createAccount validates the form and sends a
 * register request with this activity as callback, so the reply enters handleResponse with
 * fromFacebook false and leads to CreateAccountSuccessActivity. signupFb checks only the terms box
 * and clicks the Facebook LoginButton. Facebook results reach FacebookLoginCallback through
 * callbackManager, fed by onActivityResult. The fromFacebook true branch expects name, token,
 * photoId and email, stores them and opens MainActivity. Failures show an alert and sign out of
 * Facebook if a Facebook token exists.
 */
package com.dorrevex.secureaplus.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.util.AesCrypt;
import com.dorrevex.secureaplus.util.ApiRequests;
import com.dorrevex.secureaplus.util.AppUtils;

import app.scan.ServerReplyCallback;
import app.scan.ScanRequestTask;

import java.util.Arrays;

import org.json.JSONObject;

import timber.log.Timber;

public class CreateAccountActivity extends AppCompatActivity implements ServerReplyCallback
{
  /**
   * Must receive every onActivityResult call, or the Facebook login result never reaches the
   * registered callback.
   */
  private CallbackManager callbackManager;
  /**
   * Read once in onCreate and may be null; it is sent with the register request and used as the
   * key to decrypt replies.
   */
  String machineId;
  private TextView firstName;
  private TextView lastName;
  private TextView email;
  private TextView emailConfirm;
  private TextView password;
  private TextView passwordConfirm;
  private CheckBox agreeTermCheckBox;
  private TextView agreeTermText;
  CheckBox promoCheckBox;
  ProgressDialog progressDialog;

  private LoginButton fbLoginButton;

  @Override
  public void onScanResult(String jsonResponse)
  {
    handleResponse(jsonResponse, false);
  }

  public void handleResponse(String response, boolean fromFacebook)
  {
    progressDialog.dismiss();
    // A null reply or one starting with "###" counts as a failed request.
    if (response == null || response.startsWith("###"))
    {
      showRequestError();
    }
    else
    {
      try
      {
        String decryptedResponse = AesCrypt.decrypt(response, machineId);
        JSONObject jsonObject = new JSONObject(decryptedResponse);

        int result = jsonObject.getInt("result");
        // Any non-zero result shows the same email_na alert, whatever its value.
        if (result == 0)
        {
          android.content.Intent emailVerificationIntent;
          // Only the Facebook path stores a session. The email path saves nothing and moves on to
          // the success screen.
          if (fromFacebook)
          {
            String fullName = jsonObject.getString("name");
            String authToken = jsonObject.getString("token");
            String photoId = jsonObject.getString("photoId");
            String emailUsername = jsonObject.getString("email");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("full_name", fullName);
            editor.putString("auth_token", authToken);
            editor.putString("photo_id", photoId);
            editor.putString("username", emailUsername);
            editor.commit();

            emailVerificationIntent = new android.content.Intent(this, MainActivity.class);
            // If a MainActivity is already in the task, the activities above it are cleared and it
            // receives this intent with tag_account true.
            emailVerificationIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
            emailVerificationIntent.putExtra("tag_account", true);
          }
          else
          {
            emailVerificationIntent = new android.content.Intent(this, CreateAccountSuccessActivity.class);
          }
          startActivity(emailVerificationIntent);
          // Finishing after the start takes this screen out of the back stack.
          finish();
        }
        else
        {
          AppUtils.showAlert(this, R.string.email_na);

          //if create account with facebook credentials fail, logout of facebook
          if (AccessToken.getCurrentAccessToken() != null)
          {
            LoginManager.getInstance().logOut();
          }
        }
      }
      catch (Exception e)
      {
        Timber.e(e.getMessage());
        showRequestError();
      }
    }
  }

  public void createAccount(View view)
  {
    if (!validateInputs())
    {
      return;
    }

    progressDialog = AppUtils.createProgressDialog(this);
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(getText(R.string.loading));
    progressDialog.show();

    String firstNameText = firstName.getText().toString();
    String lastNameText = lastName.getText().toString();
    String emailText = email.getText().toString();
    String passwordText = password.getText().toString();
    // The promo checkbox is sent as 1 when checked and 0 otherwise.
    int subscribeFlag = promoCheckBox.isChecked() ? 1 : 0;

    // This activity is the callback, so the reply arrives through onScanResult with fromFacebook
    // false.
    new ScanRequestTask(this, "https://portal.example/api/createAccount",
            ApiRequests.buildRegisterRequest(emailText, passwordText, firstNameText, lastNameText, subscribeFlag, machineId)).execute();
  }

  public void showRequestError()
  {
    AppUtils.showAlert(this, R.string.alert_request_error);

    //if create account with facebook credentials fail, logout of facebook
    if (AccessToken.getCurrentAccessToken() != null)
    {
      LoginManager.getInstance().logOut();
    }
  }

  /**
   * Runs every check rather than stopping at the first failure, so all field errors appear
   * together.
   */
  public boolean validateInputs()
  {
    String firstNameText = firstName.getText().toString();
    String emailText = email.getText().toString();
    String emailConfirmText = emailConfirm.getText().toString();
    String passwordText = password.getText().toString();
    String passwordConfirmText = passwordConfirm.getText().toString();

    boolean validate = true;

    if (firstNameText.isEmpty())
    {
      firstName.setError(getText(R.string.required));
      validate = false;
    }
    else
    {
      firstName.setError(null);
    }

    if (emailText.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(emailText).matches())
    {
      email.setError(getText(R.string.email_invalid));
      validate = false;
    }
    else
    {
      email.setError(null);
    }

    if (emailConfirmText.isEmpty())
    {
      emailConfirm.setError(getText(R.string.email_invalid));
      validate = false;
    }
    else if (!emailText.equals(emailConfirmText))
    {
      emailConfirm.setError(getText(R.string.email_confirm_different));
      validate = false;
    }
    else
    {
      emailConfirm.setError(null);
    }

    // Requires at least 5 characters; "abcd" is rejected and "abcde" accepted.
    if (passwordText.isEmpty() || passwordText.length() < 5)
    {
      password.setError(getText(R.string.password_invalid));
      validate = false;
    }
    else
    {
      password.setError(null);
    }

    if (passwordConfirmText.isEmpty())
    {
      passwordConfirm.setError(getText(R.string.password_invalid));
      validate = false;
    }
    else if (!passwordText.equals(passwordConfirmText))
    {
      passwordConfirm.setError(getText(R.string.password_confirm_different));
      validate = false;
    }
    else
    {
      passwordConfirm.setError(null);
    }

    // The terms box is checked only when every other field is valid. When any other field fails,
    // the terms error is cleared even if the box is unchecked.
    if (validate && !agreeTermCheckBox.isChecked())
    {
      agreeTermText.setError(getText(R.string.checkbox_agree_term_invalid));
      AppUtils.showAlert(this, R.string.checkbox_agree_term_invalid);
      validate = false;
    }
    else
    {
      agreeTermText.setError(null);
    }

    return validate;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
  {
    // Forwarded to callbackManager first so the Facebook SDK can finish its login flow.
    callbackManager.onActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    AppUtils.applyTheme(this);
    setContentView(R.layout.activity_create_account);
    setTitle(R.string.title_activity_create_account);

    final android.support.v7.widget.Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null)
    {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    firstName = findViewById(R.id.input_first_name);
    lastName = findViewById(R.id.input_last_name);
    email = findViewById(R.id.input_email);
    emailConfirm = findViewById(R.id.input_email_confirm);
    password = findViewById(R.id.input_password);
    passwordConfirm = findViewById(R.id.input_password_confirm);
    agreeTermText = findViewById(R.id.textview_agree_term);
    agreeTermCheckBox = findViewById(R.id.checkbox_agree_term);
    promoCheckBox = findViewById(R.id.checkbox_promo_term);

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    machineId = preferences.getString("machine_id", null);

    agreeTermText.setText(getText(R.string.checkbox_agree_term));
    // LinkMovementMethod makes the links inside the terms text clickable.
    agreeTermText.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

    fbLoginButton = findViewById(R.id.fb_login_button);
    callbackManager = CallbackManager.Factory.create();
    // Asks Facebook for the public_profile and email permissions.
    fbLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
    fbLoginButton.registerCallback(callbackManager,
            new FacebookLoginCallback(this));
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    final int id = item.getItemId();

    if (id == android.R.id.home)
    {
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Checks only the terms box, not the form fields, before clicking the LoginButton to start
   * Facebook login.
   */
  public void signupFb(View view)
  {
    if (!agreeTermCheckBox.isChecked())
    {
      agreeTermText.setError(getText(R.string.checkbox_agree_term_invalid));
      AppUtils.showAlert(this, R.string.checkbox_agree_term_invalid);
    }
    else
    {
      agreeTermText.setError(null);
      fbLoginButton.performClick();
    }
  }
}
