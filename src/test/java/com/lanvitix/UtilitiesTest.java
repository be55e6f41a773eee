/*
 * Drives the sign-in, logout and mailing-list flows of AppsBuilderMain and AppsBuilderApplication
 * against canned server answers, which each test puts in the answers map before the flow starts. A
 * test starts the activity from page-option JSON, types into the form and clicks, then waits with
 * idleUntil for the asynchronous server round trip. Only then does it check the requests list, the
 * visible views and what the application stored.
 */
package com.lanvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UtilitiesTest extends ServerTest {

	/**
	 * Page options with one category and an auth block; signIn checks that the form shows the auth
	 * block's message.
	 */
	private static final String AUTH = "{\"categories\":[{\"id\":1}],\"pageoption\":{\"auth\":{\"message\":\"Members only\"}}}";

	private static AppsBuilderApplication app(Activity activity) {
		return (AppsBuilderApplication) activity.getApplication();
	}

	/**
	 * Fills both fields and presses yes but returns without waiting, so callers must idle until
	 * the server's result shows.
	 */
	private AppsBuilderMain signIn(String username, String password) throws Exception {
		AppsBuilderMain activity = start(AUTH);
		assertEquals("Members only", text(activity, R.id.message));
		((EditText) activity.findViewById(R.id.email)).setText(username);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.yes).performClick();
		return activity;
	}

	@Test
	public void signInAcceptedStoresTheProfileAndGoesOn() throws Exception {
		answers.put("/api/42/login", "{\"user_profile\":{\"username\":\"ann\"}}");
		final AppsBuilderMain activity = signIn("ann", "pw");
		// The wait ends only when both the progress view and the login form are gone, the sign of
		// an accepted sign-in.
		idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE && activity.findViewById(R.id.login).getVisibility() == View.GONE);
		// Each request is recorded as path, a space, then the form body; the trailing space keeps
		// the prefix from matching a longer path.
		assertTrue(requests.stream().anyMatch(r -> r.startsWith("/api/42/login ") && r.contains("username=ann") && r.contains("password=pw")));
		// Only the inner user_profile object is stored, not the whole answer.
		assertEquals("{\"username\":\"ann\"}", app(activity).getUserProfile(activity));
		// -1 stands for no sign-in timeout, as the refused and logout tests show.
		assertTrue(app(activity).getTimeoutAuthentication(activity) != -1);
		assertTrue(app(activity).getButtonLogoutEnabled(activity));
	}

	@Test
	public void signInRefusedShowsTheServersMessage() throws Exception {
		answers.put("/api/42/login", "{\"message\":\"Wrong username or password.\"}");
		final AppsBuilderMain activity = signIn("ann", "bad");
		// mbMessage exists only once the message bar is shown, so its appearance is the cue that
		// the refusal was handled.
		idleUntil(() -> activity.findViewById(R.id.mbMessage) != null);
		assertEquals("Wrong username or password.", text(activity, R.id.mbMessage));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
		assertEquals(-1, app(activity).getTimeoutAuthentication(activity));
	}

	@Test
	public void emptyFieldAsksForBothAndCancelFinishes() throws Exception {
		// An empty password is refused on the device: the message is checked with no wait, and no
		// login request may appear.
		AppsBuilderMain activity = signIn("ann", "");
		assertEquals("Please insert username and password.", text(activity, R.id.mbMessage));
		assertFalse(requests.stream().anyMatch(r -> r.startsWith("/api/42/login")));
		activity.findViewById(R.id.no).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void logoutTellsTheServerAndClearsTheSignIn() throws Exception {
		answers.put("/api/42/logout", "{\"message\":\"Logged out.\"}");
		// Logout is driven straight on the application with a plain Activity as context, so the
		// signed-in state is set by hand first.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppsBuilderApplication app = app(activity);
		app.setTimeoutAuthentication(activity);
		app.setUserProfile(activity, "{\"username\":\"ann\"}");
		app.setButtonLogout(activity, true, true);
		// A one-element array lets the lambda hand the server's raw answer back to the test.
		final String[] answer = new String[1];
		app.logout(activity, response -> answer[0] = response._result);
		idleUntil(() -> answer[0] != null);
		assertEquals("{\"message\":\"Logged out.\"}", answer[0]);
		assertEquals(-1, app.getTimeoutAuthentication(activity));
		assertFalse(app.enabledUserProfile(activity));
		assertFalse(app.getButtonLogoutEnabled(activity));
	}

	@Test
	public void mailingListRefusesABadEmailThenRegistersAGoodOne() throws Exception {
		// With mailing-list enabled the same form asks only for an email, so the password field is
		// hidden.
		final AppsBuilderMain activity = start("{\"categories\":[{\"id\":1}],\"pageoption\":{\"mailing-list\":{\"enable\":true,\"message\":\"Join us\",\"message_thx\":\"Thanks!\"}}}");
		assertEquals("Join us", text(activity, R.id.message));
		assertEquals(View.GONE, activity.findViewById(R.id.password).getVisibility());
		((EditText) activity.findViewById(R.id.email)).setText("ann@");
		activity.findViewById(R.id.yes).performClick();
		assertEquals("Please insert a valid email.", text(activity, R.id.mbMessage));

		((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
		// A valid address shows the thank-you text at once, before the request arrives; its @ is
		// sent percent-encoded.
		activity.findViewById(R.id.yes).performClick();
		assertEquals("Thanks!", text(activity, R.id.mbMessage));
		idleUntil(() -> requested("/api/mailing_list email=ann%40example.com"));
		assertTrue(app(activity).getMailingListRegistered());
		activity.findViewById(R.id.messageBar).findViewById(R.id.mbButton).performClick();
		idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
	}
}
