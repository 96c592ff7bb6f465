/*
 * Splash screen that decides where the app goes on start. On creation it applies the stored
 * orientation, shows the launcher layout with its progress bar hidden and passes the intent extras
 * to LaunchArguments. Each onResume closes any server connection, restarts the server and
 * discovery singletons, and then either connects to the last stored project or schedules the
 * projects list. Connection results come back as bus events, which arrive only between onResume
 * and onPause. Every outcome moves on to the next activity after the same splash delay, and the
 * launcher finishes itself on both delayed paths.
 */
package com.zalvalor.talisman.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.AlertDialogDismissedEvent;
import com.zalvalor.talisman.bus.event.ConnectionFailedEvent;
import com.zalvalor.talisman.bus.event.ConnectionLostEvent;
import com.zalvalor.talisman.bus.event.ConnectionReadyEvent;
import com.zalvalor.talisman.bus.event.ShowAlertEvent;
import com.zalvalor.talisman.fragment.TalismanAlertDialogFragment;
import com.zalvalor.talisman.model.Project;
import com.zalvalor.talisman.network.ProjectServersBrowser;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.util.LaunchArguments;
import com.zalvalor.talisman.util.TalismanSharedPreferences;
import com.squareup.otto.Subscribe;

public class TalismanLauncherActivity extends AppCompatActivity {

	/**
	 * Minimum splash time in milliseconds, used for both the projects-list and the navigation
	 * transitions.
	 */
	private static final int SPLASH_SCREEN_DISPLAY_MIN_TIME_MS = 2000;
	/**
	 * Created while the activity is constructed on the main thread, so the delayed transitions run
	 * on the main looper.
	 */
	private final Handler connectionHandler = new Handler();
	private TalismanSharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = new TalismanSharedPreferences(this);
		sharedPreferences.validatePreferences();
		setRequestedOrientation(sharedPreferences.getPreferredOrientation());

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.launcher, null);
		// Stays hidden until reconnectToLastProject starts a connection attempt.
		v.findViewById(R.id.progressBar).setVisibility(View.GONE);
		hideNavigationBar(v);
		setContentView(v);

		handleLaunchArguments();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Registering here and unregistering in onPause means the @Subscribe handlers below only
		// fire while the activity is resumed.
		TalismanBusProvider.INSTANCE.BUS.register(this);
		// Must run before reconnectToLastProject, because it closes the server connection; opening
		// the connection first would have it closed straight away.
		initializeSingletons();
		reconnectToLastProject();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		TalismanBusProvider.INSTANCE.BUS.unregister(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		LayoutInflater factory = LayoutInflater.from(this);
		ViewGroup mainLayout = findViewById(R.id.mainLayout);

		populateViewForOrientation(factory, mainLayout);
	}

	/**
	 * Rebuilds the launcher layout inside mainLayout for the new configuration and carries the
	 * progress bar's visibility over, so an attempt in progress keeps its spinner. Inflating with
	 * a root returns that root, so the lookup below searches the new children.
	 */
	private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
		int visibilityPreviousViews = viewGroup.findViewById(R.id.progressBar).getVisibility();

		viewGroup.removeAllViewsInLayout();
		View view = inflater.inflate(R.layout.launcher, viewGroup);

		view.findViewById(R.id.progressBar).setVisibility(visibilityPreviousViews);
	}

	/**
	 * Closes any open connection first, so each resume starts with no connection before
	 * reconnectToLastProject opens one.
	 */
	private void initializeSingletons() {
		stopSingletons();
		startSingletons();
	}

	private void startSingletons() {
		TalismanServer.INSTANCE.init(getApplicationContext());

		// Discovery is set up only once; later resumes leave a browse that is already running
		// untouched.
		if (!ProjectServersBrowser.INSTANCE.isBrowsing()) {
			ProjectServersBrowser.INSTANCE.init(getApplicationContext());
			ProjectServersBrowser.INSTANCE.startBrowsing();
		}
	}

	private void stopSingletons() {
		TalismanServer.INSTANCE.closeConnection();
	}

	private void handleLaunchArguments() {
		new LaunchArguments(this).processArguments(getIntent().getExtras());
	}

	private void hideNavigationBar(View v) {
		v.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
	}

	/**
	 * With a stored project, the method shows the spinner and waits for a ready, failed or lost
	 * event. Without one, it goes to the projects list after the splash delay.
	 */
	private void reconnectToLastProject() {
		Project p = sharedPreferences.getLastConnectedProject();

		if (p != null) {
			String host = p.getIp();
			// The stored port is a string; Integer.parseInt throws NumberFormatException if it is
			// not numeric.
			int port = Integer.parseInt(p.getPort());
			TalismanServer.INSTANCE.openConnection(host, port);
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		} else {
			showProjectsList();
		}
	}

	/**
	 * finish removes the launcher from the back stack, so Back from the next screen does not
	 * return to the splash.
	 */
	private void showProjectsList() {
		connectionHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(ProjectsListActivity.getIntent(TalismanLauncherActivity.this));
				finish();
			}
		}, SPLASH_SCREEN_DISPLAY_MIN_TIME_MS);
	}

	@Subscribe
	public void handleConnectionFailedEvent(ConnectionFailedEvent e) {
		showProjectsList();
	}

	/**
	 * A disconnection the user asked for does not send them to the projects list.
	 */
	@Subscribe
	public void handleConnectionLostEvent(ConnectionLostEvent e) {
		if (!e.isManualDisconnection()) {
			showProjectsList();
		}
	}

	@Subscribe
	public void handleConnectionReadyEvent(ConnectionReadyEvent event) {
		connectionHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(NavigationActivity.getIntent(TalismanLauncherActivity.this));
				finish();
			}
		}, SPLASH_SCREEN_DISPLAY_MIN_TIME_MS);
	}

	@Subscribe
	public void handleShowAlertEvent(ShowAlertEvent event) {
		TalismanAlertDialogFragment.newInstance(event.getAlert()).show(getFragmentManager(), "alertDialog");
	}

	/**
	 * Unlike the connection handlers, this opens the projects list at once and leaves the launcher
	 * running.
	 */
	@Subscribe
	public void handleAlertDialogDismissedEvent(AlertDialogDismissedEvent event) {
		startActivity(ProjectsListActivity.getIntent(TalismanLauncherActivity.this));
	}
}
