/*
 * Sign-in form. On OK it checks that both fields are filled and posts them on a background thread.
 * Back on the UI thread it shows a toast with the outcome and, on success, finishes with RESULT_OK
 * so the calling activity can react.
 */
package com.drarorel.android.cnkireader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sign-in screen of the web bookstore: posts user name and password to the sign-in address.
 */
public class CnkiLoginActivity extends Activity {
	/** The sign-in address; read from R.string.login_url when not set before. */
	public static String mLoginUrl = null;

	private EditText mUserName;
	private EditText mPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cnki_login);
		// Static, so an address set before the first onCreate is kept, and the resource is read
		// only once per process.
		if (mLoginUrl == null)
			mLoginUrl = getString(R.string.login_url);
		mUserName = (EditText) findViewById(R.id.edit_user_name);
		mPassword = (EditText) findViewById(R.id.edit_password);
		Button btn = (Button) findViewById(R.id.btn_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user name is trimmed but the password is not, so spaces in a password are
				// sent as typed.
				final String user = mUserName.getText().toString().trim();
				final String pass = mPassword.getText().toString();
				if (user.length() == 0 || pass.length() == 0) {
					Toast.makeText(CnkiLoginActivity.this, R.string.text_login_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				// Android refuses network I/O on the UI thread, so the post runs on its own
				// thread.
				new Thread() {
					public void run() {
						final boolean ok = post(user, pass);
						// Toasts and finish() touch the UI, so the result is handed back to the UI
						// thread.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), ok ? R.string.text_login_ok
										: R.string.text_login_failed, Toast.LENGTH_SHORT).show();
								if (ok) {
									setResult(RESULT_OK);
									finish();
								}
							}
						});
					}
				}.start();
			}
		});
	}

	/** Posts the form; true when the server answers HTTP 200. */
	private static boolean post(String user, String pass) {
		// Any failure, such as no network or a malformed address, is printed and counts as a
		// failed sign-in.
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mLoginUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Both values are URL-encoded so that a '&' or '=' in them cannot split or add form
			// fields.
			String body = "username=" + URLEncoder.encode(user, "UTF-8")
					+ "&password=" + URLEncoder.encode(pass, "UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// getResponseCode sends the request and waits for the status line. Any status other
			// than 200 counts as failure.
			int code = conn.getResponseCode();
			conn.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
