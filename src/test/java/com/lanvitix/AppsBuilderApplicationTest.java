/*
 * Exercises the application's shared services on a fresh Robolectric activity against ServerTest's
 * server: beacon syncing, the image loader's cache, the location client, the category tree,
 * one-shot feeds, stored settings, Facebook sign-in and sign-out, the media player and the message
 * bar. Asynchronous results are awaited with idleUntil.
 */
package com.lanvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.Session;
import com.lanvitix.AppsBuilderApplication.ABResult;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppsBuilderApplicationTest extends ServerTest {

	private Activity activity;
	private AppsBuilderApplication app;
	private final ABResult[] result = new ABResult[1];

	@Before
	public void startActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = (AppsBuilderApplication) activity.getApplication();
	}

	@Test
	public void beaconsAreAddedUpdatedAndDisabled() throws Exception {
		// The definition lists beacon 1 with a new uuid and a new beacon 2, while the table starts
		// with 1 and 3, so 3 is absent from the definition.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"beacons\":[{\"id\":1,\"enabled\":true,\"uuid\":\"u1-new\"},{\"id\":2,\"enabled\":true,\"uuid\":\"u2\"}]}"));
		DBBeaconsAdapter db = new DBBeaconsAdapter(activity);
		db.open();
		db.addBeacon(1, true, "u1", 1, 1, 0, 0, "", "", "", 0);
		db.addBeacon(3, true, "u3", 1, 1, 0, 0, "", "", "", 0);
		db.close();

		// SUCCESS is checked right after the call, so the job must report before returning; the
		// started ACTION_REQUEST_ENABLE shows that Bluetooth was found off.
		app.beacons(activity, res -> result[0] = res);
		assertEquals(ABResult.SUCCESS, result[0]);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT _id, enabled, uuid FROM beacons ORDER BY _id", null);
		StringBuilder rows = new StringBuilder();
		while(cursor.moveToNext()) {
			rows.append(cursor.getInt(0)).append(cursor.getInt(1)).append(cursor.getString(2)).append(' ');
		}
		db.close();
		// Each row prints its id, enabled flag and uuid: 1 is updated in place, 2 is added, and 3
		// is kept but disabled.
		assertEquals("11u1-new 21u2 30u3 ", rows.toString());
	}

	@Test
	public void imageLoaderFetchesThenServesFromItsCache() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		answers.put("/logo.png", png.toByteArray());
		final Bitmap[] bitmap = new Bitmap[1];
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				bitmap[0] = response.getBitmap();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
		// The first get has to go to the server, and idleUntil waits for its decoded bitmap.
		AppsBuilderApplication.getImageLoader(activity).get("http://localhost:8089/logo.png", listener);
		idleUntil(() -> bitmap[0] != null);

		bitmap[0] = null;
		// The second get must answer from memory before returning, and the server must have seen
		// "/logo.png" only once; the trailing space is the empty GET body in ServerTest's record
		// format.
		AppsBuilderApplication.getImageLoader(activity).get("http://localhost:8089/logo.png", listener);
		assertNotNull(bitmap[0]);
		assertEquals(1, Collections.frequency(requests, "/logo.png "));
	}

	@Test
	public void locationClientIsCreatedConnected() {
		AppsBuilderApplication.mLocationClient = null;
		// Clearing the static first forces a new client, which must come back already connected.
		assertTrue(AppsBuilderApplication.getGoogleServicesLocationClient(activity).isConnected());
	}

	@Test
	public void categoryTreeIsWalkedAndFilledByRowPositions() throws Exception {
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"categories\":[{\"title\":\"A\",\"child\":[{\"title\":\"A1\"}]}]}"));
		// Positions walk the tree by index: 0 picks category A and the next 0 its first child A1;
		// an index past the end gives null.
		assertEquals("A1", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 0))).getString("title"));
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(5))));

		// Adds the array as children of the category at [0, 0], so [0, 0, 0] now finds X.
		app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(0, 0)), new JSONArray("[{\"title\":\"X\"}]"));
		assertEquals("X", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 0, 0))).getString("title"));
	}

	@Test
	public void feedIsHandedOnOnce() throws Exception {
		String key = app.setNextFeed(activity, new JSONObject("{\"title\":\"News\"}"));
		assertEquals("News", app.getFeed(activity, key).getString("title"));
		// Reading the feed must also remove its key from shared preferences.
		assertFalse(activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
	}

	@Test
	public void settingsKeepTheirRules() {
		// Only the first call reports a first start.
		assertTrue(app.isFirstStart(activity));
		assertFalse(app.isFirstStart(activity));

		AppsBuilderApplication.setParseInfo(activity, "app", "key");
		assertEquals("key", app.getParseInfo(activity).optString("client_key"));
		// Null values clear the stored info, leaving an empty object.
		AppsBuilderApplication.setParseInfo(activity, null, null);
		assertEquals(0, app.getParseInfo(activity).length());

		app.setServer(activity, "http://elsewhere");
		// setServer must leave getServer at the baseurl resource.
		assertEquals(activity.getString(R.string.baseurl), app.getServer());
	}

	@Test
	public void facebookSignInRegistersTheTokenAndSignOutClosesIt() throws Exception {
		answers.put("/api/42/facebook", "{\"user_profile\":{\"name\":\"Ann\"}}");
		// SUCCESS is expected at once, while the profile arrives later from the server's answer;
		// the token must be POSTed as token=.
		app.facebookLoginClicked(activity, "fb-app", null, res -> result[0] = res);
		assertEquals(ABResult.SUCCESS, result[0]);
		assertTrue(app.getFacebookAuthenticate());
		idleUntil(() -> app.getUserProfile(activity).equals("{\"name\":\"Ann\"}"));
		assertTrue(requested("/api/42/facebook token=" + Session.getActiveSession().getAccessToken()));

		// Sign-out must clear the Facebook flag and close the active session.
		app.onClickLogout(activity);
		assertFalse(app.getFacebookAuthenticate());
		assertTrue(Session.getActiveSession().isClosed());
	}

	@Test
	public void mediaPlayerIsKeptPerApplication() {
		assertSame(app.getMediaPlayer(), app.getMediaPlayer());
	}

	@Test
	public void messageBarShowsAndHidesOnItsButton() {
		final boolean[] clicked = new boolean[1];
		app.getAbMessageBar(activity, false).show("Saved", "UNDO", -1, () -> clicked[0] = true);
		View bar = activity.findViewById(R.id.messageBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Saved", ((TextView) bar.findViewById(R.id.mbMessage)).getText().toString());
		TextView button = bar.findViewById(R.id.mbButton);
		assertEquals("UNDO", button.getText().toString());
		button.performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(clicked[0]);
	}
}
