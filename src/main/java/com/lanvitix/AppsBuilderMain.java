/*
 * Launcher activity that lets the application pick a start mode, then either shows a pushed
 * notification's text or runs the startup jobs as one callback chain: integrity check, sign-in,
 * mailing list, promo popup and beacons. Each job starts from the previous job's callback, and the
 * progress view stays visible until the last one reports.
 */
package com.lanvitix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lanvitix.AppsBuilderApplication.ABMode;
import com.lanvitix.AppsBuilderApplication.ABResult;
import com.lanvitix.AppsBuilderApplication.OnABAuthListener;
import com.lanvitix.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * The launcher activity: starts the app and runs its startup jobs one after another.
 */
public class AppsBuilderMain extends Activity {

	private AppsBuilderApplication app;
	/**
	 * Shown from launch and hidden only when the beacons job calls back, so a stop earlier in the
	 * chain leaves it on screen.
	 */
	private View progress;

	public interface OnABModeListener {
		public void callback(ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		progress = findViewById(R.id.progress);
		app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {

			@Override
			public void callback(ABMode mode) {
				// For PUSH the jobs never run; the message bar shows the intent's notification
				// text instead.
				if(mode == ABMode.PUSH) {
					String message = getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
					app.getAbMessageBar(AppsBuilderMain.this, false).show(message, "OK", -1, null);
				}
				else {
					startJobs();
				}
			}
		});
	}

	/**
	 * The startup chain: each job starts on the previous one's SUCCESS.
	 */
	private void startJobs() {
		final Activity activity = this;
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		if(app.checkForIntegrity(activity, json) == ABResult.FAILED) {
			app.getAbMessageBar(activity, false).show("The app's definition can't be read.", "OK", -1, null);
			return;
		}

		app.checkForAuth(activity);
		app.checkAuthApp(activity, progress, json, new OnABAuthListener() {

			@Override
			public void onAuthListener(ABResult res) {
				// Only the sign-in result is checked, and a failure closes the activity. The later
				// callbacks ignore res, so a failing mailing list or promo still moves on to the
				// next job.
				if(res == ABResult.FAILED) {
					finish();
					return;
				}
				app.mailingList(activity, new OnJobCompleteListener() {

					@Override
					public void callback(ABResult res) {
						app.promoPopup(activity, new OnJobCompleteListener() {

							@Override
							public void callback(ABResult res) {
								// Puts the beacons job and the progress change on the main thread,
								// whatever thread promoPopup called back on.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										app.beacons(activity, new OnJobCompleteListener() {

											@Override
											public void callback(ABResult res) {
												progress.setVisibility(View.GONE);
											}
										});
									}
								});
							}
						});
					}
				});
			}
		}, true);
	}
}
