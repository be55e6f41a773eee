/*
 * Drives AppsBuilderMain's startup chain against ServerTest's server, starting each test from an
 * app definition or a push intent. Covers the promo and device registration, a failing promo, a
 * definition that stops the chain early, and push text.
 */
package com.lanvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppsBuilderMainTest extends ServerTest {

	@Test
	public void releaseChainShowsThePromoAndRegistersTheDevice() throws Exception {
		answers.put("/api/42/device", "{\"id\":\"7\"}");
		answers.put("/api/42/promo", "{\"message\":\"<b>Sale</b>\"}");
		// Uses the definition bundled in assets, so the chain runs on the app's own data.
		final AppsBuilderMain activity = start(Utilities.getCacheJsonFile(RuntimeEnvironment.getApplication()));

		idleUntil(() -> activity.findViewById(R.id.promopopupContainer) != null);
		WebView webView = activity.findViewById(R.id.content);
		assertEquals("<b>Sale</b>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
		idleUntil(() -> AppsBuilderApplication.getAppsBuilderId(activity).equals("7"));
		// device-1 is the ANDROID_ID that ServerTest sets before each test.
		assertTrue(requested("/api/42/device device_id=device-1"));

		// Closing the promo lets the chain go on to beacons, which hides the progress view.
		activity.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
	}

	@Test
	public void failingPromoStillEndsTheChain() throws Exception {
		// No promo answer is registered, so that request gets a 500.
		final AppsBuilderMain activity = start("{\"categories\":[{\"id\":1}]}");
		idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
		assertEquals(null, activity.findViewById(R.id.promopopupContainer));
	}

	@Test
	public void definitionWithoutCategoriesStopsTheChain() throws Exception {
		AppsBuilderMain activity = start("{\"categories\":[]}");
		// Real time gives any background request a chance to start before the check that none
		// reached the promo path.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The app's definition can't be read.", text(activity, R.id.mbMessage));
		assertTrue(requests.toString(), requests.stream().noneMatch(r -> r.startsWith("/api/42/promo")));
		// The early stop leaves the progress view visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void pushShowsTheNotificationText() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsBuilderMain.class);
		intent.putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Hello from push");
		AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
		assertEquals("Hello from push", text(activity, R.id.mbMessage));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.messageBar).getVisibility());
	}
}
