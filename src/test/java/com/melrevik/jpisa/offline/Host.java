/*
 * Each Host stands for one process. Its constructor clears the shared LocalBroadcastManager, makes
 * AsyncTasks synchronous and registers binders for the intents that screens bind with. services
 * keeps one instance per class, created lazily by service(). settle() pulls intents from
 * Robolectric's started-service queue, skips bind intents and feeds the rest to onStartCommand,
 * idling the main looper and each IntentService looper between steps. Tests call launch or settle
 * after each action so all follow-on work has run before they assert.
 */
package com.melrevik.jpisa.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the Android host's part under Robolectric, and no more: starts a screen from its launcher
 * entry in the manifest, creates the services that the app binds or starts, hands the bound ones
 * their binder, delivers each started intent to its service, and runs the main thread and the
 * services' worker threads until nothing is left to do.
 */
final class Host {
	static final String ACTION_START_PLAYER = "com.melrevik.jpisa.offline.audio.action.START";
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private final List<Intent> bindIntents = new ArrayList<>();
	/**
	 * Shared by all services and pre-incremented, so start ids run 1, 2, 3 across the whole Host.
	 */
	private int startId;

	Host() {
		// A new process: no receiver of an earlier test's screens or services is listening.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// AsyncTasks run at once on the calling thread, so that settle() sees them finished.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Each bindable call creates the service through service() and registers its onBind
		// result, so a bindService with this intent connects at once.
		bindable(new Intent(ACTION_START_PLAYER).setClass(app, AudioService.class), AudioService.class);
		bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
		// A screen that plays before its binding is up binds with the play intent.
		Intent playIntent = new Intent(AudioService.getPlayAction()).setClass(app, AudioService.class);
		bindable(playIntent, AudioService.class);
		// The play intent keeps AudioService's binder but leaves bindIntents, so when it also
		// arrives as a started intent, settle delivers it to onStartCommand instead of skipping
		// it.
		bindIntents.remove(bindIntents.size() - 1);
	}

	/**
	 * Robolectric lists a bind intent among the started ones; the host only binds with it.
	 */
	private void bindable(Intent intent, Class<? extends Service> serviceClass) {
		bindIntents.add(intent);
		Service service = service(serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), service.onBind(intent));
	}

	/**
	 * The activities that the manifest lists under MAIN / LAUNCHER, in manifest order.
	 */
	List<String> launcherActivities() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<String> names = new ArrayList<>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
			names.add(info.activityInfo.name);
		}
		return names;
	}

	/**
	 * Starts the screen through its launcher intent, as the host does when the user taps its icon.
	 */
	@SuppressWarnings("unchecked")
	<T extends Activity> ActivityController<T> launch(String className) throws ClassNotFoundException {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, className);
		// setup() takes the activity through create, start, postCreate, resume and visible; settle
		// then runs whatever those steps posted or started.
		ActivityController<T> controller = Robolectric.buildActivity(
				(Class<T>) Class.forName(className), intent).setup();
		settle();
		return controller;
	}

	/**
	 * The running instance of a service, created on first use as the host creates it.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		// Keyed by class name, so binding and starting reach the same instance within one Host.
		Service service = services.get(serviceClass.getName());
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass.getName(), service);
		}
		return (T) service;
	}

	/**
	 * Runs the main thread, delivers started intents and waits for the services' workers until
	 * everything is idle.
	 */
	void settle() {
		// Capped at 200 rounds, so intents that keep starting further intents end the loop instead
		// of hanging; settle then returns silently.
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedService removes the intent from the queue, whereas
			// peekNextStartedService below only looks at it.
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				// Workers and the main thread may each start more intents, so both run again, and
				// settle returns only when the queue is still empty afterwards.
				idleWorkers();
				shadowOf(Looper.getMainLooper()).idle();
				if (shadowOf(app).peekNextStartedService() == null) {
					return;
				}
				continue;
			}
			if (isBindIntent(intent)) {
				// The service already received this intent through onBind, so it is dropped rather
				// than started.
				continue;
			}
			try {
				Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				// An IntentService's onStartCommand only queues the intent on its own looper;
				// idleWorkers then runs it.
				service(serviceClass).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			idleWorkers();
		}
	}

	private boolean isBindIntent(Intent intent) {
		for (Intent bindIntent : bindIntents) {
			// filterEquals ignores extras, so a started intent matching a bind intent in action,
			// data, type, class and categories is skipped even if its extras differ.
			if (bindIntent.filterEquals(intent)) {
				return true;
			}
		}
		return false;
	}

	private void idleWorkers() {
		for (Service service : services.values()) {
			if (service instanceof IntentService) {
				// The field holds an IntentService's worker looper and is null until onCreate has
				// run; idling it runs the queued work.
				Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
				if (looper != null) {
					shadowOf(looper).idle();
				}
			}
		}
	}
}
