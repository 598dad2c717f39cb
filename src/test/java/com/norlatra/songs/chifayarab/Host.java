package com.norlatra.songs.chifayarab;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for tests and the start command: runs the services the app starts (one
 * instance a class; an IntentService is destroyed once its work is done), binds those named to bind(), and runs the
 * main looper. Each new test application starts as a fresh process would, with no static state.
 */
final class Host {
	private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private static final Set<String> bound = new HashSet<>();
	private static Application owner;
	private static int startId;

	private Host() {
	}

	private static Application app() {
		Application app = RuntimeEnvironment.getApplication();
		if (owner != app) {
			owner = app;
			running.clear();
			bound.clear();
			ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
			Audio505412_PlaylistManager.setCurrentPlaylist(null);
			AudioService.playlistLoaded(null);
			NetworkChecker.setContext(app);
		}
		return app;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Service> ServiceController<T> controller(Class<T> type, Intent intent) {
		ServiceController<T> controller = (ServiceController<T>) running.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type, intent).create();
			running.put(type, controller);
		}
		return controller;
	}

	/** Starts the service that the intent names, as startService would, and runs its work. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T start(Intent intent) {
		app();
		Class<T> type;
		try {
			type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		ServiceController<T> controller = controller(type, intent);
		controller.withIntent(intent).startCommand(0, ++startId);
		if (controller.get() instanceof IntentService) {
			Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
			shadowOf(worker).idle();
			controller.destroy();
			running.remove(type);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The running instance of the service, or null. */
	static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type);
		return controller == null ? null : type.cast(controller.get());
	}

	/** Stops the running instance of the service, as stopService would. */
	static void stop(Class<? extends Service> type) {
		running.remove(type).destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Has bindService hand out the binder of the running (or a new) instance of the service. */
	static <T extends Service> T bind(Class<T> type) {
		Intent intent = new Intent(app(), type);
		T service = controller(type, intent).get();
		bound.add(type.getName());
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), type), service.onBind(intent));
		return service;
	}

	/** Runs every service started so far, and those they start, then the main looper. */
	static void runServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// Robolectric lists bindService's intents among the started ones
			if (intent.getAction() != null || !bound.contains(intent.getComponent().getClassName())) {
				start(intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Long-presses the view as a user would: shows its context menu, picks the item with the title
	 * given (none for null) and returns the titles that the menu offered.
	 */
	static List<String> contextMenu(View view, String pick) {
		view.showContextMenu();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(String.valueOf(items.getItemAtPosition(i)));
		}
		if (pick != null) {
			shadowOf(items).performItemClick(titles.indexOf(pick));
		}
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return titles;
	}

	/** Runs services and the main looper until the condition holds, for five seconds at most. */
	static boolean await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			runServices();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
