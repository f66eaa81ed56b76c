/*
 * Prepares Robolectric to run the whole app in a test. One station server is shared by every Host
 * while the class stays loaded. Each launcher-listed screen's stream gets a media entry the
 * MediaPlayer shadow will accept, and AsyncTask work runs on the thread that starts it. Tests
 * build a Host before any activity, call pump after each action that may start services, and call
 * close in teardown. Because service keeps one controller per class, the AudioService a screen
 * binds to is the same instance that later receives its start intents.
 */
package com.fenvetor.alabama;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric, which starts no service by itself: it runs the
 * stand-in station server, hands each service that the app starts or binds the intent, and
 * registers the station streams that MediaPlayer will play.
 */
public class Host
{
	public static final int STATION_PORT = 51322;

	private static StationServer server;
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();

	/**
	 * Sets the host up for one run: station server on, streams known to the player, background
	 * tasks run where they are started, bound services ready.
	 */
	public Host() throws IOException
	{
		// Created only on the first Host, so later tests reuse the running server and its request
		// counts and listeners.
		if(server == null) {
			server = new StationServer(STATION_PORT);
			server.start();
		}
		// Background work runs inline. Results posted back through the main looper still wait
		// until the looper idles, which pump does.
		ShadowPausedAsyncTask.overrideExecutor(new Executor()
		{
			@Override
			public void execute(Runnable command)
			{
				command.run();
			}
		});
		// The MediaPlayer shadow only plays data sources registered beforehand. For example,
		// "com.fenvetor.alabama.Radio132236" gives station "Radio132236", registered with a 600000
		// ms duration and no preparation delay.
		for(String className : app().getResources().getStringArray(R.array.activity_000_classes)) {
			String station = className.substring(className.lastIndexOf('.') + 1);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl(station)), new ShadowMediaPlayer.MediaInfo(600000, 0));
		}
		bindable(AudioService.class);
	}

	public static StationServer server()
	{
		return server;
	}

	public static String streamUrl(String station)
	{
		return "http://127.0.0.1:" + STATION_PORT + "/" + station + "/stream";
	}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Robolectric binds every bindService call to one service; the screens bind AudioService.
	 */
	private void bindable(Class<? extends Service> serviceClass)
	{
		// onBind is called on the instance from service, so binding and pump talk to the same
		// object.
		IBinder binder = service(serviceClass).onBind(new Intent(app(), serviceClass));
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), serviceClass), binder);
	}

	/**
	 * The running instance of a (non-intent) service, created on first use.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass)
	{
		// The service is only created here. It receives onStartCommand later, in pump.
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if(controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return (T)controller.get();
	}

	/**
	 * Runs what is due on the main thread and hands each started service its intent, until
	 * nothing is left to do.
	 */
	@SuppressWarnings("unchecked")
	public void pump()
	{
		// Each round first idles the main looper so that startService calls made by queued work
		// are recorded. After 100 rounds it throws instead of looping forever.
		for(int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app()).getNextStartedService();
			if(intent == null) {
				return;
			}
			Class<?> serviceClass;
			try {
				serviceClass = Class.forName(intent.getComponent().getClassName());
			}
			catch(ClassNotFoundException ex) {
				throw new IllegalStateException(ex);
			}
			// An IntentService gets a fresh instance per intent, which is handled and destroyed.
			// Other services reuse their long-lived instance, with the round number passed as
			// startId.
			if(IntentService.class.isAssignableFrom(serviceClass)) {
				Robolectric.buildIntentService((Class<IntentService>)serviceClass, intent).create().handleIntent().destroy();
			}
			else {
				service((Class<Service>)serviceClass).onStartCommand(intent, 0, round);
			}
		}
		throw new IllegalStateException("the app keeps starting services");
	}

	/**
	 * Stops the services of this run; the station server stays up for the next one.
	 */
	public void close()
	{
		// Screens should be destroyed first, while the services they bind still exist.
		for(ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		// Undoes the inline executor set in the constructor.
		ShadowPausedAsyncTask.reset();
	}
}
