// The host's part of a device: it puts the media store and video decoder stand-ins in place, as the device's
// system would before an app runs, and starts the activities and services the app asks for.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

public final class Device {
	private Device() {
	}

	public static void boot() {
		VideoDecoder.install();
		Robolectric.setupContentProvider(DeviceMediaStore.class, DeviceMediaStore.AUTHORITY);
	}

	/** Starts the activity that the app asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> startAskedActivity(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			controller.windowFocusChanged(true);
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates and starts the service that the app asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T startAskedService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedService();
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			ShadowLooper.idleMainLooper();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
