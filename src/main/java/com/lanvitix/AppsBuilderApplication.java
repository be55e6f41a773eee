/*
 * Holds the application-wide state of a generated app and the start-up jobs that run against it.
 * Settings are kept in one private SharedPreferences file named by AB_SHARED_PREFERENCES. The app
 * definition JSON, the demo flag, the app id and the Volley image queue and loader live in static
 * fields that are filled lazily on first access. init must run from the launching activity before
 * the other jobs, because it sets the demo flag, the server and the app id that later lookups
 * read. The mailing-list, promo popup, auth and beacon jobs take listeners to report completion,
 * and Facebook login sends its session callbacks through call into facebookView.
 */
package com.lanvitix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.lanvitix.Other.MessageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaPlayer;

/**
 * Implements Session.StatusCallback so the application instance itself receives the session state
 * changes started in facebookLoginClicked.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	private static final String TAG = "AppsBuilderApplication";
	public static final int MENU_LOGOUT = 0x00fffff1;
	public static final int MENU_PROFILE = 0x00fffff2;

	/**
	 * Base URL for server requests; set by setServer and, in demo mode, restored lazily by
	 * getServer from the 'server' preference.
	 */
	private String server;
	/**
	 * Static so isDemoApp can be read from anywhere without the Application instance; it is false
	 * until init sets it.
	 */
	private static boolean demo;
	/**
	 * In-memory copy of the app definition, mirrored in preferences under 'json' by setJsonApp and
	 * loaded once per process by getJsonApp.
	 */
	private static JSONObject jsonApp;

	public static final String AB_SHARED_PREFERENCES = "com.lanvitix.AB_SHARED_PREFERENCES";
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.lanvitix.PUSH_INTENT";
	public static final String AB_BROADCAST = "com.lanvitix.intent.action.broadcast";
	public static final String AB_BEACONS_SERVICES = "com.lanvitix.intent.action.beacons_services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_SERVICES = "com.lanvitix.intent.action.services";

	/**
	 * Zero means not set yet; getAppId then parses it from the app_id string resource.
	 */
	private static int APP_ID;
	private static WebView advWebView;

	/**
	 * Built on the first getRequestImgQueue call and shared by every image request and by the
	 * ImageLoader.
	 */
	private static RequestQueue requestImgQueue;
	private static ImageLoader.ImageCache mImageCache;
	private static ImageLoader mImageLoader;
	/**
	 * 1024 * 1024 * 4 = 4,194,304, passed to BitmapLruImageCache as its size limit.
	 */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;  // 4mb

	/**
	 * Created lazily by getMediaPlayer and reused afterwards, so all callers share one player.
	 */
	private FFmpegMediaPlayer player;


	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;

	/**
	 * This class never assigns this field; getGoogleServicesLocationClient triggers
	 * setUserLocationRetrieve when it is null and then returns whatever the field holds.
	 */
	public static LocationClient mLocationClient;

	/**
	 * Set to true once facebookLoginClicked asks for a session to open; facebookView checks it
	 * when the session reports closed.
	 */
	public boolean facebookSessionStarted = false;

	private boolean noLandscape;
	/**
	 * Kept from the last facebookLoginClicked call because the asynchronous session callback
	 * carries no activity or listener; facebookView uses both.
	 */
	private OnABAuthListener authCallback;
	private Activity activity;
	private boolean gpsEnabled;

	public static final int AB_NOTIFICATION_AUDIO = 0;
	/**
	 * Derived from AUDIO so the two notification ids stay distinct, giving 0 and 1.
	 */
	public static final int AB_NOTIFICATION_PUSH = AB_NOTIFICATION_AUDIO + 1;

	@Override
	public void onCreate(){
		super.onCreate();
		// Runs at process start, before any activity exists, so it only reads the stored push
		// settings; the returned object is discarded here.
		registerToExternalPushService(this.getApplicationContext());
	}
	/**
	 * Reads the stored push notification credentials.
	 */
	public void registerToExternalPushService(Context ctx) {
		getParseInfo(ctx);
	}

	/**
	 * Main entry point for intentactivity.
	 */
	public void init(final Activity activity, AppsBuilderMain.OnABModeListener callback) {
		// A push launch is recognised by the presence of the AB_NOTIFICATION_PUSH_INTENT extra,
		// whatever its value; in that case none of the setup below runs.
		Intent notificationIntent = activity.getIntent();
		String extra = notificationIntent.getStringExtra(AB_NOTIFICATION_PUSH_INTENT);

		if(extra != null) {
			callback.callback(ABMode.PUSH);
		}
		else {

			// Layout and orientation flags are reset to false on each non-push start.
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			// Demo mode and GPS are on only when the resource string is exactly "1"; any other
			// value, such as "true", counts as off.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to the baseurl resource and store it.
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			
			AppsBuilderExtra appsBuilderExtra = new AppsBuilderExtra();
			appsBuilderExtra.initUserLocationRetrieve(activity, this);
			Utilities.registerDevice(activity);
			
			// Bluetooth notifications are switched on in preferences on every normal start,
			// overwriting any earlier value.
			enableBluetoothNotification(getApplicationContext(), true);
			
			if(isDemoApp()){
				callback.callback(ABMode.DEMO);
			}
			else {
				// parseInt throws NumberFormatException if the app_id resource is not a whole
				// number. In demo mode the id is not set here, so getAppId later falls back to the
				// resource.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				callback.callback(ABMode.RELEASE);
			}
		}
	}

	/**
	 * Check if the application has beacons.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean hasBeacons = false;
		// A 'beacons' array that exists but is empty counts as no beacons.
		if(getJsonApp(activity).has("beacons")) {
			JSONArray beacons = getJsonApp(activity).optJSONArray("beacons");
			hasBeacons = beacons.length() > 0;
		}
		return hasBeacons;
	}

	public MessageBar getAbMessageBar(Activity activity, boolean inputType) {
		// init runs on every call, so the returned bar is set up for the given activity and
		// inputType before it is used.
		MessageBar mMessageBar = MessageBar.getInstance(activity);
		mMessageBar.init(activity, inputType);
		return mMessageBar;
	}

	/**
	 * Get the location client
	 */
	public static LocationClient getGoogleServicesLocationClient(Context context)
	{
		// Only asks AppsBuilderExtra to set up location retrieval when no client is held yet; the
		// result depends on that call assigning mLocationClient.
		if(mLocationClient == null){
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}

		return mLocationClient;
	}

	/**
	 * Set if an app is in DEMO or FULL mode.
	 * @param demo
	 */
	private void setAppDemo(boolean demo){
		AppsBuilderApplication.demo = demo;
	}

	/**
	 * Tells the caller of init which start path was taken: PUSH for notification launches,
	 * otherwise DEMO or RELEASE according to the demo resource.
	 */
	public enum ABMode {
		DEMO, RELEASE, PUSH;
	}

	public static boolean isDemoApp(){
		return demo;
	}

	public static RequestQueue getRequestImgQueue(Activity activity) {
        if (requestImgQueue == null) {
        	// The path_cache resource is formatted with the app id string and '/images' is
        	// appended, all under the activity's cache directory; a format "app_%s" with id 42
        	// gives cacheDir/app_42/images.
        	String path =  String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id))+"/images";
        	requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), path)), new BasicNetwork(new HurlStack()));
        	// Built once with a disk cache and an HttpURLConnection-based stack; start must be
        	// called before the queue dispatches any request.
        	requestImgQueue.start();
        }

        return requestImgQueue;
    }

	public static void addImageRequest(Activity activity, ImageRequest request) {
        // Goes through getRequestImgQueue so the shared queue is created on first use.
        getRequestImgQueue(activity).add(request);
    }

	public static ImageLoader getImageLoader(Activity activity) {
		if(mImageLoader == null) {
			// The memory cache and the loader are created together on the first call; the loader
			// sits on the shared disk-cached queue, so bitmaps are looked up in memory before the
			// disk cache.
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}

		return mImageLoader;
	}

	/**
	 * Enable/Disable landscape.
	 */
	public boolean noLandscape() {
		return noLandscape;
	}

	public void setNoLandscape(boolean noLandscape) {
		this.noLandscape = noLandscape;
	}

	private void setGpsEnabled(Boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	public boolean getGpsEnabled(){
		return this.gpsEnabled;
	}

	public void setButtonLogout(Context ctx, boolean enabled, boolean home) {
		// All settings in this class share this one preferences file.
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// Each put is committed on its own, giving two synchronous writes; both keys read false
		// when never written.
		edit.putBoolean("auth_buttonMenuLogout", enabled).commit();
		edit.putBoolean("auth_buttonMenuLogoutHome", home).commit();
	}

	public boolean getButtonLogoutEnabled(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}

	public boolean isButtonMenuLogoutHome(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}

	public void enableBluetoothNotification(Context ctx, boolean enabled) {
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("enabled_bluetooth_notification", enabled).commit();
	}

	public boolean isEnabledBluetoothNotification(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Reads false only before the first init, since init enables it on each normal start.
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}

	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean isLayoutFixedMenu) {
		this.isLayoutFixedMenu = isLayoutFixedMenu;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(Boolean isLayoutTab) {
		this.isLayoutTab = isLayoutTab;
	}

	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean isLayoutTabSlide) {
		this.isLayoutTabSlide = isLayoutTabSlide;
	}

	public static void setUrbanairshipInfo(Context ctx, String gcmSender, String appKey, String appMasterSecret) {
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		
		if(gcmSender == null && appKey == null && appMasterSecret == null) {
			edit.remove("urbanairship").commit();
		}
		
		JSONObject jsonUrbanairship = new JSONObject();
		
		try {
			// Values are stored together as one JSON string under 'urbanairship'; org.json's put
			// with a null value removes the key, so a null argument leaves that field out.
			jsonUrbanairship.put("gcm_sender", gcmSender);
			jsonUrbanairship.put("app_key", appKey);
			jsonUrbanairship.put("app_secret", appMasterSecret);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		edit.putString("urbanairship", jsonUrbanairship.toString()).commit();
	}

	public JSONObject getUrbanairshipInfo(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject jsonUrbanairship = null;

		try {
			// A missing entry yields an empty object through the "{}" default; a stored string
			// that fails to parse makes the method return null.
			jsonUrbanairship = new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonUrbanairship;
	}

	public static void setParseInfo(Context ctx, String applicationId, String clientKey) {
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();

		// Both values null clears the entry; otherwise it is rewritten as JSON, and a single null
		// value is left out by put.
		if(applicationId == null && clientKey == null) {
			edit.remove("parse").commit();
		}
		else {
			JSONObject jsonParse = new JSONObject();
			try {
				jsonParse.put("application_id", applicationId);
				jsonParse.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			edit.putString("parse", jsonParse.toString()).commit();
		}
	}

	public JSONObject getParseInfo(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject jsonParse  = new JSONObject();

		try {
			// Unlike getUrbanairshipInfo, a parse failure returns the empty object created above
			// rather than null.
			jsonParse = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonParse;
	}

	public void setTimeoutAuthentication(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// Stores the current time in milliseconds since the epoch; getTimeoutAuthentication
		// returns -1 until this has run once.
		edit.putLong("auth_timeout", (new Date()).getTime()).commit();
	}

	public long getTimeoutAuthentication(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}

	public boolean isFirstStart(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// The flag is read and cleared in one call, so only the first call after install or a data
		// clear returns true and every later call returns false.
		Boolean isFirst = settings.getBoolean("first_start", true);

		if(isFirst) {
			settings.edit().putBoolean("first_start", false).commit();
		}

		return isFirst;
	}

	public static void setAppsBuilderId(Context ctx, String appsBuilderId) {
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("appsbuilderid", appsBuilderId).commit();
	}

	public static String getAppsBuilderId(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}

	public void setAppId(Activity activity, int appId) {
		APP_ID = appId;
	}

	public void setServer(Activity activity, String server){
		// A null or empty server falls back to the baseurl resource. The chosen value is also
		// stored under 'server' so getServer can restore it in demo mode after a restart.
		if(server == null || TextUtils.isEmpty(server)){
			this.server = activity.getString(R.string.baseurl);
		}
		else
			this.server = server;

		// Written through the application context, which opens the same named preferences file
		// that the activity would.
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("server", this.server).commit();
	}


	public String getServer(){
		// Release builds replace the field with the baseurl resource on every call. Demo builds
		// keep the in-memory value and read the stored one only when it is null, with baseurl as
		// the default.
		if(!isDemoApp())
			server = getString(R.string.baseurl);
		else if(server == null){
			SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			server = settings.getString("server", getString(R.string.baseurl));
		}  

		return server;
	}

	public static int getAppId(Context ctx){
		// Lazy fallback for when init has not set the id, for example in demo mode, by parsing the
		// app_id resource.
		if(APP_ID == 0){
			APP_ID = Integer.parseInt(ctx.getString(R.string.app_id));
		}
		return APP_ID;
	}

	/**
	 * Feed most recently read by getFeed.
	 */
	private JSONObject feeds;

	public String setNextFeed(Activity activity, JSONObject feeds){
		// The feed is parked in preferences under a millisecond timestamp key, and the caller
		// passes that key to getFeed, which reads and deletes the entry.
		String key = String.valueOf(System.currentTimeMillis());

		try{
			SharedPreferences sPrefs = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			// A null feeds argument throws here; the broad catch then leaves nothing stored, but
			// the key is still returned.
			sPrefs.edit().putString(key, feeds.toString()).commit();
		}catch(Exception e){
			e.printStackTrace();
		}

		return key;
	}

	public JSONObject getFeed(Activity activity, String key){
		SharedPreferences sPrefs = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String sFeeds = sPrefs.getString(key, "");
		// The entry is removed before parsing, so each key can be read only once and a second
		// getFeed with it finds nothing stored.
		sPrefs.edit().remove(key).commit();

		try {
			// If parsing fails the feeds field is not replaced, so the object from the last
			// successful call is returned, or null if there was none.
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return feeds;
	}


	public static void setJsonApp(Context ctx, JSONObject jsonApp){
		// A null argument is ignored, leaving both the cached and the stored definition unchanged.
		if(jsonApp != null){
			AppsBuilderApplication.jsonApp = jsonApp;
			SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putString("json", jsonApp.toString()).commit();
		}
	}

	public static JSONObject getJsonApp(Context ctx){
		// Loads once per process: first from the 'json' preference, and when that is empty from
		// Utilities.getCacheJsonFile.
		if(jsonApp == null){
			SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			String sJsonApp = settings.getString("json", "");

			if(TextUtils.isEmpty(sJsonApp)){
				sJsonApp = Utilities.getCacheJsonFile(ctx);
			}

			try {
				// On a parse failure jsonApp stays null, so the method returns null and the next
				// call tries loading again.
				jsonApp = new JSONObject(sJsonApp);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// getAppId parses the resource when the id is unset, so this holds whenever app_id is
			// a non-zero number; the loaded definition is then written back to the 'json'
			// preference.
			if(getAppId(ctx) != 0){
				setJsonApp(ctx, jsonApp);
			}
		}
		return jsonApp;
	}

	public void setFacebookPreferences(boolean auth){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", auth).commit();
	}

	public boolean getFacebookAuthenticate(){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}


	public void setMailingListRegistered(boolean register){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", register).commit();
	}

	public boolean getMailingListRegistered(){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}


	public FFmpegMediaPlayer getMediaPlayer(){
		if(player == null)
			player = new FFmpegMediaPlayer();

		return player;
	}

	/**
	 * JOB -----------------------------------------------------------------------------------------
	 */


	/**
	 * Check the structure of app.json.
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject json) {
		// Integrity here means only that a non-empty 'categories' array is present; a null json or
		// an empty array gives FAILED.
		if(json != null){
			if(json.has("categories")){
				if(json.optJSONArray("categories").length() > 0){
					return ABResult.SUCCESS;
				}
			}
		}

		return ABResult.FAILED;
	}

	/**
	 * Logout action.
	 */
	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback){
		Utilities.logout(activity, callback);
	}

	/**
	 * Job to check the auth mode.
	 */
	public void checkAuthApp(final Activity activity, View progressSearch, JSONObject json, final OnABAuthListener listener, final boolean onCreate) {
		boolean enabled = false;
		JSONObject auth = null;

		try {
			// Auth counts as enabled when pageoption.auth exists and its 'enable' flag is true or
			// missing. The NullPointerException catch covers a 'pageoption' value that is not an
			// object, because optJSONObject then returns null.
			if(json != null && json.has("pageoption")){
				auth = json.optJSONObject("pageoption").optJSONObject("auth");
			}

			if(auth != null){
				enabled = auth.optBoolean("enable", true);
			}
		}catch(NullPointerException e){
			e.printStackTrace();
		}

		// The auth check is posted to the UI thread. With a null activity
		// prepareRunnableMainThread drops it, and the listener is not called on that path.
		if(auth != null && enabled){
			prepareRunnableMainThread(activity, new Runnable() {

				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, progressSearch, listener, onCreate);

				}
			});

		}else
			listener.onAuthListener(ABResult.SUCCESS);
	}

	public static void prepareRunnableMainThread(final Activity parent, Runnable runnable) {
		// Does nothing when parent is null; otherwise runOnUiThread runs the task at once when
		// already on the UI thread and posts it otherwise.
		if (parent != null) {
			parent.runOnUiThread(runnable);
		}
	}

	public interface OnABAuthListener {
		public void onAuthListener(ABResult res);
	}


	public interface OnJobCompleteListener {
		public void callback(ABResult res);
	}

	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}

	/**
	 * Plain holder for a download result; callers such as promoPopup and facebookView read the
	 * response body from _result.
	 */
	static final class DownloadData {
		public String _result;
		public Bundle _args;
	}

	public enum ABResult {
		SUCCESS, FAILED;
	}

	/**
	 *
	 * App Main Session -  CHECK ---------------------------------------------------------------------------
	 *
	 */

	public void checkForAuth(Activity activity){
		// When the definition has pageoption but no auth key, both logout button flags are
		// cleared; without pageoption nothing changes.
		JSONObject json = getJsonApp(activity);
		try{
			JSONObject jsonPageOption = json.optJSONObject("pageoption");
			if(jsonPageOption != null){
				if(!jsonPageOption.has("auth")){
					setButtonLogout(activity, false, false);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
	}


	/**
	 *
	 * App Main Session -  Mailing List -------------------------------------------------------------------------
	 *
	 */

	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject jsonMailingList = Utilities.getMailingListEnabled(activity);
		boolean mailingListEnabled = false;

		if(jsonMailingList != null)
			mailingListEnabled = jsonMailingList.optBoolean("enable", false);

		// The prompt appears only when the mailing-list config has enable true and the user has
		// not registered or declined before; otherwise the listener gets SUCCESS at once.
		if(mailingListEnabled && !getMailingListRegistered()){
			final String mailingListMessageThanks = jsonMailingList.optString("message_thx", "");
			final String mailingListMessage = jsonMailingList.optString("message", "");

			Runnable yesClick = new Runnable() {

				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					//validate email
					EditText etEmail = activity.findViewById(R.id.email);
					String email = etEmail.getText().toString();                   
					EmailValidator ev = EmailValidator.getInstance();

					// An empty address, or one that the Commons Validator EmailValidator rejects,
					// shows a retry message and returns without calling the listener.
					if (TextUtils.isEmpty(email) || !ev.isValid(email) ) {                      
						cancel = true;
					}

					MessageBar mMessageBar = getAbMessageBar(activity, false);


					if(cancel){
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {

							@Override
							public void onMessageClick() {
							}
						});

						return;
					}else{
						// Registration is recorded and the login view hidden before the request is
						// sent; no callback is passed, so the result of the request is not
						// awaited.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> params = new HashMap<String, String>();
						String server = getServer();
						String sUrl = server + activity.getString(R.string.mailing_list_register);
						params.put("email", email);

						Utilities.getRemoteFile(activity,sUrl, params, null, false);

						// The listener gets SUCCESS only when the user taps OK on the thank-you
						// message.
						mMessageBar.show(mailingListMessageThanks,
								"OK",
								-1,
								new MessageBar.OnMessageClickListener() {

							@Override
							public void onMessageClick() {
								callback.callback(ABResult.SUCCESS);		
							}
						});
					}
				}
			};

			Runnable noClick = new Runnable() {

				@Override
				public void run() {
					// Declining also sets the registered flag, so the prompt is not offered again
					// on later starts.
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);                   
				}
			};

			prepareRunnableMainThread(activity, new Runnable() {

				@Override
				public void run() {
					// Builds the prompt on the UI thread from the shared login layout, reusing its
					// email field, then hands yesClick and noClick to prepareRunnableAuth.
					View v = Utilities.inflateLoginView(activity);

					Utilities.prepareDialogStyle(activity, v); 

					TextView tvMessage = v.findViewById(R.id.message);
					EditText etEmail = v.findViewById(R.id.email);
					tvMessage.setText(mailingListMessage);

					etEmail.setHint("email@");
					etEmail.setText("");
					etEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					etEmail.setVisibility(View.VISIBLE);

					Utilities.prepareRunnableAuth(activity, v, yesClick, noClick, false);
				}
			});
		}else
			callback.callback(ABResult.SUCCESS);

	}
	/**
	 * 
	 * Promo Popup
	 * 
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String server = app.getServer();
		// URL is the server plus the get_promo_popup resource formatted with the app id; a format
		// "/promo/%d" with id 42 appends "/promo/42".
		String url = server + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));

		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {

			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try{
					// An empty or missing 'message' means no popup and SUCCESS is reported right
					// away. A body that is not JSON lands in the catch, which also reports SUCCESS
					// so the start-up chain continues.
					final String content = new JSONObject(response._result).optString("message");
					if(TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					}
					else {
						final ViewGroup container = activity.findViewById(android.R.id.content);
						// Posting to the content view runs the inflation through the UI thread's
						// message queue.
						container.post(new Runnable() {

							@Override
							public void run() {
								// inflate with a root attaches the layout to that root and returns
								// the root, hence the findViewById for the popup container.
								final View mContainer  = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = mContainer.findViewById(R.id.content);
								TextView mButton = mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// The listener is called only once the user dismisses the
										// popup.
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});

								// The server is the base URL, so relative links and images in the
								// HTML resolve against it.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				}catch(Exception e){
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);      
	}


	public void addContentToTree(Activity activity, ArrayList<Integer> rowPositionList, JSONArray jsonArray) {
		if(rowPositionList == null || rowPositionList.size() == 0){

		}else{
			try {
				// Walks the category tree along the index path: every index but the last picks a
				// node whose 'child' array becomes the next level, and the last picks the node
				// whose 'child' is replaced. For the path [2, 0] the new array becomes
				// categories[2].child[0].child. Only the cached definition is changed; nothing is
				// written to preferences.
				JSONArray categories = getJsonApp(activity).getJSONArray("categories");
				int i;
				for(i = 0; i < rowPositionList.size()-1; i++){
					categories = categories.getJSONObject(rowPositionList.get(i)).getJSONArray("child");
				}
				categories.getJSONObject(rowPositionList.get(i)).put("child", jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same walk as addContentToTree but returns the node itself; for [1] it gives categories[1]. A
	 * null or empty path returns the whole definition, and a bad index, a missing key or a null
	 * definition returns null.
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> rowPositionList) {
		JSONObject jsonObject = getJsonApp(activity);

		if(rowPositionList == null || rowPositionList.size() == 0){
			return jsonObject;
		}else{
			try {
				int i;

				try {
					JSONArray jsonArray = jsonObject.getJSONArray("categories");

					for(i = 0; i < rowPositionList.size()-1; i++){
						jsonArray = jsonArray.getJSONObject(rowPositionList.get(i)).getJSONArray("child");
					}
					jsonObject = jsonArray.getJSONObject(rowPositionList.get(i));
				}catch(NullPointerException e1){
					e1.printStackTrace();
					jsonObject =  null;
				}

			} catch (JSONException e) {
				jsonObject = null;
				e.printStackTrace();
			}
		}

		return jsonObject;
	}


	/*
	 * FACEBOOK - Session
	 * 
	 */

	/**
	 * 
	 *  FACEBOOK ---------------------------------------------------------------------------------
	 * 
	 */
	public void facebookLoginClicked(Activity activity, String facebookAppId, Bundle savedInstanceState, OnABAuthListener listener) {
		this.activity = activity;
		authCallback = listener;
		Session session = null;
		// A session is restored from savedInstanceState when one is given, otherwise built for
		// facebookAppId, and then made the active session.
		if (null == session) {
			if(savedInstanceState != null){
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}

			if (session == null) {  
				session = new Session.Builder(activity).setApplicationId(facebookAppId).build();
			}		    	    
			Session.setActiveSession(session);
	
			// A session created with a cached token is opened for read straight away.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}

		// Login is started only from CREATED or a closed state and only with a network connection;
		// without one a message bar is shown and the listener is not called.
		if(session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)){
			if(Utilities.isNetworkAvailable(activity)){
				// A freshly created session is opened directly; a closed session cannot be
				// reopened, so openActiveSession creates and opens a new active session with login
				// UI allowed.
				if(!session.isOpened() && !session.isClosed()){
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
					
				}
				else{
					Session.openActiveSession(activity, true, this);
                    this.facebookSessionStarted = true;
				}
			}
			else{
				AppsBuilderApplication application = (AppsBuilderApplication) activity.getApplication();
				MessageBar mMessageBar = application.getAbMessageBar(activity, true);
				mMessageBar.show("Check your internet connection",
						"OK",
						-1,
						null);
			}
		}
	}

	/**
	 * Facebook session state callback.
	 */

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Every state change, including failures, goes to facebookView; the exception argument is
		// not examined.
		facebookView(session);        
	}

	/**
	 * Prepare facebook view depending on authentication status.
	 * @param session
	 */
	private void facebookView(final Session session) {
		// On an open session the flag is stored, the token is sent to the facebook_register
		// endpoint on a background thread, and the listener is told SUCCESS without waiting for
		// the server.
		if (session.isOpened()) {
			// Register the access token on the server

			setFacebookPreferences(true);


			new Thread( new Runnable(){
				@Override
				public void run() {
					// Uses the activity saved by facebookLoginClicked, so login has to go through
					// that method before this callback fires.
					AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					HashMap<String, String> params = new HashMap<String, String>();
					String server = app.getServer();
					String url = server + String.format(getString(R.string.facebook_register), getAppId(activity));
					params.put("token", session.getAccessToken());

					Utilities.getRemoteFile(getApplicationContext(),url, params, new OnAsyncDownloadCompleteListener() {

						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							try{
								JSONObject jResponse = new JSONObject(sResponse);
								// The returned user_profile value is stored as a string; any
								// failure, including a missing key, is swallowed and the stored
								// profile stays as it was.
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							}catch(Exception e){}

						}}, false);                    

				}

			}).start();                         


			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if(facebookSessionStarted && session.isClosed() ) {


		}
	}

	/**
	 * 
	 * LOGOUT - facebook
	 * 
	 */
	public void onClickLogout(final Activity activity) {

		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		final Session session = Session.getActiveSession();

		// Only a session that is not closed is closed; closeAndClearTokenInformation also removes
		// the cached token, so the next login starts without it.
		if (!session.isClosed()) {				

			session.closeAndClearTokenInformation();

			app.setFacebookPreferences(false);          		
		}
	}

	/**
	 * 
	 * Beacons
	 * 
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		// Copies the definition's beacons into the local database. After disableAllBeacons, each
		// listed beacon is updated when its id is already stored and added otherwise, with its
		// enabled flag taken from the JSON; beacons that are not listed are not touched by the
		// loop.
		if(hasBeacons(activity)){
			JSONObject jsonApp = getJsonApp(getApplicationContext());
			JSONArray beaconArray = jsonApp.optJSONArray("beacons");

			if(beaconArray != null && beaconArray.length() > 0){
				List<Integer> beaconsId = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				dbHelper.disableAllBeacons();
				Cursor cursor = dbHelper.getAllBeacons();
				while(cursor.moveToNext()){
					// Collects the stored ids so the loop below can choose between update and
					// insert; contains on a List scans it once per beacon.
					int beaconId = cursor.getInt(cursor.getColumnIndex("_id"));
					beaconsId.add(beaconId);
				}
				cursor.close();

				for(int x = 0; x < beaconArray.length(); x++){
					JSONObject beaconJson = beaconArray.optJSONObject(x);
					// optInt returns 0 for a missing id, so entries without an id are all matched
					// against id 0.
					if(beaconsId.contains(beaconJson.optInt("id")))
						dbHelper.updateBeacon(
								beaconJson.optInt("id"), 
								beaconJson.optBoolean("enabled"), 
								beaconJson.optString("uuid"), 
								beaconJson.optInt("major"), 
								beaconJson.optInt("minor"), 
								beaconJson.optDouble("longitude"), 
								beaconJson.optDouble("latitude"),
								beaconJson.optString("message"),
								beaconJson.optString("redirect_url"),
								beaconJson.optString("distance"),
								beaconJson.optInt("timeout"));
					else
						dbHelper.addBeacon(
								beaconJson.optInt("id"), 
								beaconJson.optBoolean("enabled"), 
								beaconJson.optString("uuid"), 
								beaconJson.optInt("major"), 
								beaconJson.optInt("minor"), 
								beaconJson.optDouble("longitude"), 
								beaconJson.optDouble("latitude"),
								beaconJson.optString("message"),
								beaconJson.optString("redirect_url"),
								beaconJson.optString("distance"),
								beaconJson.optInt("timeout"));
				}

				dbHelper.close();
				
				// SUCCESS is reported only after the Bluetooth check calls back, and its boolean
				// result is not used.
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {

					@Override
					public void callback(boolean res) {
						callback.callback(ABResult.SUCCESS);
					}
				});

			}
		} else
			callback.callback(ABResult.SUCCESS);
	}

	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject result);
	}


	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue);
	}

	public interface ABSwipeToRefreshListener {
		public void onRefresh();
	};

	/**
	 * Set/Get user profile.
	 */
	public void setUserProfile(Context ctx, String userProfile){
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", userProfile).commit();
	}

	public String getUserProfile(Context ctx){
		SharedPreferences settings = ctx.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}


	public boolean enabledUserProfile(Context ctx){
		String profile = getUserProfile(ctx);
		// A profile counts as present only when the stored string is longer than three characters;
		// "{}" (length 2) does not count, while "{\"a\":1}" (length 7) does.
		return profile.length() > 3;
	}

	public interface OnSuccessListener {
		public void callback(boolean res);
	}
}
