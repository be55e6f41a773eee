/*
 * Runs the app's server calls and its sign-in screen. getRemoteFile does each request on its own
 * thread and hands the answer body to a listener on that thread. registerDevice, checkForAppAuth
 * and logout build their URLs through serverPath and react to those answers. Sign-in inflates a
 * login view over the content, wires its two buttons through prepareRunnableAuth and reports
 * SUCCESS or FAILED to an OnABAuthListener; the rest are small helpers for the keyboard, network
 * state, Bluetooth and the bundled app definition.
 */
package com.lanvitix;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvitix.AppsBuilderApplication.ABResult;
import com.lanvitix.AppsBuilderApplication.DownloadData;
import com.lanvitix.AppsBuilderApplication.OnABAuthListener;
import com.lanvitix.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.lanvitix.AppsBuilderApplication.OnSuccessListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Server calls, sign-in and the views that the jobs share.
 */
public class Utilities {

	/**
	 * Only named as a type by OnAsyncDownloadQueueCompleteListener.
	 */
	public static class FileRequestQueue {
	}

	/**
	 * Fetches url on a background thread: params are POSTed form-encoded, a null params is a GET.
	 * The listener, when given, gets the answer's body on that thread, or null on failure.
	 */
	public static void getRemoteFile(Context ctx, final String url, final HashMap<String, String> params, final OnAsyncDownloadCompleteListener listener, boolean useCache) {
		// Each call starts its own thread, so the listener always runs off the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				DownloadData data = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if(params != null) {
						StringBuilder body = new StringBuilder();
						// Pairs are joined as key=value with '&', each side URL-encoded as UTF-8,
						// so {"username":"a b"} gives username=a+b; the pair order follows HashMap
						// iteration.
						for(Map.Entry<String, String> param : params.entrySet()) {
							if(body.length() > 0) {
								body.append('&');
							}
							body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
						}
						// Enabling output turns the request into a POST; without params it stays a
						// GET.
						connection.setDoOutput(true);
						connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
					}
					// A status of 400 or above makes getInputStream throw, so a server error lands
					// in the catch like a network failure and _result is not set here.
					data._result = read(connection.getInputStream());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The listener is also called after a failure, so callers must cope with a missing
				// body.
				if(listener != null) {
					listener.onAsyncDownloadComplete(data);
				}
			}
		}).start();
	}

	private static String read(InputStream in) {
		// The \A delimiter matches only at the start of input, so the first token is the whole
		// stream; an empty stream yields "".
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}

	private static String serverPath(Activity activity, int path) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The base comes from the application's server, and the path resource is a format that
		// receives the app id.
		return app.getServer() + String.format(activity.getString(path), AppsBuilderApplication.getAppId(activity));
	}

	/**
	 * Tells the server this device's id and keeps the id that the server gives it.
	 */
	public static void registerDevice(final Activity activity) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("device_id", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		getRemoteFile(activity, serverPath(activity, R.string.register_device), params, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					// A failed download or an answer without "id" throws here; the exception is
					// printed and the stored id keeps its old value.
					AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("id"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false);
	}

	/**
	 * The app's definition shipped in assets/app.json, or "" when it can't be read.
	 */
	public static String getCacheJsonFile(Context ctx) {
		try {
			return read(ctx.getAssets().open("app.json"));
		} catch (IOException e) {
			return "";
		}
	}

	public static JSONObject getMailingListEnabled(Activity activity) {
		JSONObject pageOption = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption");
		// Null when either pageoption or its mailing-list object is absent.
		return pageOption == null ? null : pageOption.optJSONObject("mailing-list");
	}

	/**
	 * A user already signed in passes at once; otherwise the login view asks the server.
	 */
	public static void checkForAppAuth(final Activity activity, final View progressSearch, final OnABAuthListener listener, boolean onCreate) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Any value other than -1 counts as signed in, so the listener gets SUCCESS synchronously
		// and no view is shown.
		if(app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}

		final View v = inflateLoginView(activity);
		prepareDialogStyle(activity, v);
		JSONObject auth = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption").optJSONObject("auth");
		((TextView) v.findViewById(R.id.message)).setText(auth.optString("message"));
		final EditText etUsername = v.findViewById(R.id.email);
		final EditText etPassword = v.findViewById(R.id.password);
		etUsername.setVisibility(View.VISIBLE);

		Runnable yesClick = new Runnable() {

			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				String username = etUsername.getText().toString();
				String password = etPassword.getText().toString();
				// Both fields must be non-empty before any request is sent; otherwise only the
				// message bar answers and the login view stays.
				if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
					app.getAbMessageBar(activity, false).show("Please insert username and password.", "OK", -1, null);
					return;
				}

				progressSearch.setVisibility(View.VISIBLE);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				params.put("password", password);
				getRemoteFile(activity, serverPath(activity, R.string.auth_login), params, new OnAsyncDownloadCompleteListener() {

					@Override
					public void onAsyncDownloadComplete(final DownloadData response) {
						// The download listener runs on the worker thread, so the view changes are
						// posted to the main thread.
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progressSearch.setVisibility(View.GONE);
								JSONObject json = new JSONObject();
								// An unreadable or missing body leaves json empty, which falls to
								// the failure branch with its default message.
								try {
									json = new JSONObject(response._result);
								} catch (Exception e) {
									e.printStackTrace();
								}

								// Only a "user_profile" key counts as success; the profile,
								// timeout and logout button are set before the view hides and
								// SUCCESS is reported.
								if(json.has("user_profile")) {
									app.setUserProfile(activity, json.opt("user_profile").toString());
									app.setTimeoutAuthentication(activity);
									app.setButtonLogout(activity, true, false);
									v.setVisibility(View.GONE);
									listener.onAuthListener(ABResult.SUCCESS);
								}
								else {
									app.getAbMessageBar(activity, false).show(json.optString("message", "Sign-in failed."), "OK", -1, null);
								}
							}
						});
					}
				}, false);
			}
		};

		Runnable noClick = new Runnable() {

			@Override
			public void run() {
				// By the time this runs, prepareRunnableAuth has already hidden the login view.
				listener.onAuthListener(ABResult.FAILED);
			}
		};

		prepareRunnableAuth(activity, v, yesClick, noClick, true);
	}

	/**
	 * Tells the server and clears the local sign-in; the callback gets the server's answer.
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// The local sign-in is cleared before the server is told, so it is gone even when the
		// logout request fails; the callback runs on the download thread.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").remove("user_profile").commit();
		app.setButtonLogout(activity, false, false);
		getRemoteFile(activity, serverPath(activity, R.string.auth_logout), null, callback, false);
	}

	/**
	 * Inflates the login view over the activity's content, in place of an earlier one.
	 */
	public static View inflateLoginView(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Drops any earlier login view so that repeated calls never stack two.
		content.removeView(content.findViewById(R.id.login));
		// Inflating with a root attaches the layout and returns the root, hence the lookup for the
		// login view itself.
		return activity.getLayoutInflater().inflate(R.layout.login, content).findViewById(R.id.login);
	}

	public static void prepareDialogStyle(Activity activity, View v) {
		v.setBackgroundColor(0xFFEEEEEE);
		// Clickable so touches stop at this view instead of reaching the content under it;
		// bringToFront draws it above its siblings.
		v.setClickable(true);
		v.bringToFront();
	}

	/**
	 * The view's first button runs yes; the second hides the view and runs no.
	 */
	public static void prepareRunnableAuth(Activity activity, final View v, final Runnable yes, final Runnable no, boolean showPassword) {
		v.findViewById(R.id.password).setVisibility(showPassword ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View button) {
				// The yes button leaves the view visible; the yes runnable decides when to hide
				// it.
				yes.run();
			}
		});
		v.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View button) {
				v.setVisibility(View.GONE);
				no.run();
			}
		});
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// With no focused view there is no window token, so nothing is hidden.
		if(focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static boolean isNetworkAvailable(Context ctx) {
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Calls back whether Bluetooth is on; when it is off, asks the user to turn it on.
	 */
	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without an adapter counts as off.
		boolean enabled = adapter != null && adapter.isEnabled();
		if(!enabled) {
			// The request is fired without waiting, so the listener gets the state from before the
			// user answers.
			activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		}
		listener.callback(enabled);
	}
}
