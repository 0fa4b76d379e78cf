/*
 * Asks the user to confirm fingerprint login, then uses the fingerprint-bound cipher to decrypt
 * stored credentials and log in through LoginActivity. onAttach takes the host activity and
 * preferences, and onCreateView wires the views to a FingerprintHelper. onResume builds an AES/CBC
 * decrypting cipher from a keystore key and a stored IV and starts authentication with it; onPause
 * cancels that scan. On success the same cipher decrypts encrypted_credentials, and the user name
 * and password go to LoginActivity.authenticate.
 */
package app.home.ui;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.activity.LogDatabase;
import com.dorrevex.secureaplus.activity.LoginActivity;
import com.dorrevex.secureaplus.model.LogsInfo;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import timber.log.Timber;

public class FingerprintLoginDialog extends DialogFragment implements FingerprintHelper.FingerprintListener {
	private SharedPreferences prefs;
	private FingerprintHelper fingerprintHelper;
	/**
	 * onAttach casts the host to LoginActivity, so attaching this dialog to any other activity
	 * throws ClassCastException there.
	 */
	private LoginActivity loginActivity;
	/**
	 * Kept from createCipher so that onFingerprintSuccess decrypts with the same instance the
	 * authentication was run with.
	 */
	private Cipher cipher;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		loginActivity = (LoginActivity) getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@TargetApi(23)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_fingerprint_login_container, container, false);
		TextView description = (TextView) view.findViewById(R.id.fingerprint_login_description);
		Button button = (Button) view.findViewById(R.id.button_cancel);

		// A missing full_name preference appears in the prompt as the text null.
		description.setText(
				              getString(R.string.authorize_fingerprint_login_prompt) + " " +		prefs.getString("full_name",null) + "?"
		);

		button.setOnClickListener(new DismissClickListener(this));

		FingerprintManager fingerprintManager = loginActivity.getSystemService(FingerprintManager.class);
		fingerprintHelper = new FingerprintHelper(
				                                         fingerprintManager,
				                                         (ImageView) view.findViewById(R.id.fingerprint_icon),
				                                         (TextView) view.findViewById(R.id.fingerprint_status),
				                                         this);

		return view;
	}

	@TargetApi(23)
	@Override
	public void onResume() {
		super.onResume();
		// Each resume creates a new cipher and starts a new scan, pairing with the cancel in
		// onPause, so returning to the dialog restarts authentication.
		FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(createCipher());
		fingerprintHelper.authenticate(cryptoObject);
	}

	@TargetApi(23)
	@Override
	public void onPause() {
		super.onPause();
		fingerprintHelper.cancel();
	}

	/**
	 * Loads default_key from the Android keystore and sets up AES/CBC decryption with the IV
	 * stored Base64-encoded in the iv preference. That IV has to match the one used when
	 * encrypted_credentials was written. Any keystore or cipher setup failure is logged and
	 * rethrown unchecked, so onResume fails instead of starting authentication.
	 */
	@TargetApi(23)
	public Cipher createCipher() {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

			keyStore.load(null);
			SecretKey secretKey = (SecretKey) keyStore.getKey("default_key", null);
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

			byte[] byteIv = Base64.decode(prefs.getString("iv", null), Base64.DEFAULT);
			IvParameterSpec ivSpecs = new IvParameterSpec(byteIv);

			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpecs);

			return cipher;
		} catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException |
				 InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
			Timber.e(e);
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public void onFingerprintSuccess() {
		// The log entry is written before decryption, whether or not the login that follows
		// succeeds.
		LogDatabase logDatabase = new LogDatabase(getActivity());
		logDatabase.insertLog(new LogsInfo(HomeFragment.currentTimestamp(), String.valueOf(6), "0020",
		                                   new String[]{prefs.getString("full_name", "")}));

		try {
			byte[] byteDecrypt = Base64.decode(prefs.getString("encrypted_credentials", null), Base64.DEFAULT);
			byte[] unencryptedBytes = cipher.doFinal(byteDecrypt);

			// Stored credentials have the form "user:password"
			String unencryptedString = new String(unencryptedBytes, Charset.forName("UTF-8"));
			// A limit of 2 splits only at the first colon, so the password may contain colons; for
			// example, "user:p:w" gives "user" and "p:w".
			String[] credentials = unencryptedString.split(":", 2);

			loginActivity.authenticate(credentials[0], credentials[1]);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			Timber.e(e);
		}

		dismiss();
	}
}
