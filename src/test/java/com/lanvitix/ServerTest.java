/*
 * Base for tests that need the app's server. Before each test it sets ANDROID_ID to device-1 and
 * starts MockWebServer on port 8089 with a dispatcher that records and answers requests, and it
 * shuts the server down after the test. Subclasses fill answers, start AppsBuilderMain on a
 * definition, wait with idleUntil and check requests.
 */
package com.lanvitix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app against a server at baseurl's port: answers maps a path to its body (a String or
 * bytes), any other
 * path fails with 500, and requests records each request as "path body".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected final Map<String, Object> answers = new HashMap<String, Object>();
	/**
	 * Synchronized because the dispatcher adds entries from the server's threads while tests read
	 * the list.
	 */
	protected final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final MockWebServer server = new MockWebServer();

	@Before
	public void startServer() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		server.setDispatcher(new Dispatcher() {

			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Reading the body consumes it, so it is read once here; a GET records "path "
				// with an empty body.
				requests.add(request.getPath() + " " + request.getBody().readUtf8());
				Object body = answers.get(request.getPath());
				if(body instanceof byte[]) {
					return new MockResponse().setBody(new Buffer().write((byte[]) body));
				}
				// Any other answer value is cast to String, so only String and byte[] values work.
				return body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody((String) body);
			}
		});
		server.start(8089);
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	/**
	 * Starts the launcher activity on the given app definition.
	 */
	protected AppsBuilderMain start(String definition) throws Exception {
		// The definition is set on the application before the activity is built, so onCreate
		// already sees it.
		AppsBuilderApplication.setJsonApp(RuntimeEnvironment.getApplication(), new JSONObject(definition));
		return Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
	}

	protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Runs up to 250 rounds, each advancing the main looper 20 ms and sleeping 20 ms, about
		// five seconds in all, before the final assert fails.
		for(int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected boolean requested(String request) {
		// contains iterates the list, so it holds the list's own lock while the dispatcher may be
		// adding.
		synchronized(requests) {
			return requests.contains(request);
		}
	}
}
