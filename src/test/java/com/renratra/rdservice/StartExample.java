/*
 * Runs the app's first start under Robolectric and prints each screen rather than asserting
 * anything. The bonded reader, the permissions and a bound BindService are set up before
 * RDserviceActivity is launched through the launcher intent. The test then plays Android's part
 * for every activity the app starts for a result. show drains the main looper and prints the
 * visible texts and the latest toast, using collect to walk the view tree. Each child's result
 * must reach the parent through receiveResult and an idle before the loop looks for the next
 * started activity.
 */
package com.renratra.rdservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.printer.ReaderHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Start example (README "Start"): plays Android's part under Robolectric - grants the permissions,
 * lists the reader stand-in as the bonded reader, binds BindService - and starts the app with the
 * launcher intent, then prints what each screen shows and the result. It writes no CHECK=VERIFIED
 * and sets no licence, so the start runs into the Play Integrity gate as a first start does.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ReaderHost host = ReaderHost.install(app);
		shadowOf(host.device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		BindService service = Robolectric.setupService(BindService.class);
		// From here on, bindService calls for BindService connect to the binder of this already
		// created service instead of going unanswered.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BindService.class), service.onBind(null));

		Activity activity = Robolectric.buildActivity(RDserviceActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		show(activity);
		ShadowActivity.IntentForResult next;
		// Android starts each activity the app asks for and hands its result back.
		while (!activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			Activity started = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName())
					.asSubclass(Activity.class), next.intent).setup().get();
			// Gives the started activity up to 10 seconds of wall time, idling the main looper
			// every 10 ms, because it may finish from work that other threads post. If time runs
			// out, it is left unfinished and backed out below.
			for (long end = System.currentTimeMillis() + 10000; !started.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(10))
				shadowOf(Looper.getMainLooper()).idle();
			show(started);
			System.out.println("  its result: code " + shadowOf(started).getResultCode() + ", " + shadowOf(started).getResultIntent().getExtras());
			// An activity still open after the wait is backed out. With the default onBackPressed
			// that finishes it, leaving RESULT_CANCELED unless it set a result itself.
			if (!started.isFinishing())
				started.onBackPressed();
			// Delivers the child's code and data to the parent's onActivityResult, matched by the
			// intent it was started with. The idle that follows lets the parent act on it,
			// possibly by starting the next screen.
			shadowOf(activity).receiveResult(next.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
			shadowOf(Looper.getMainLooper()).idle();
		}
		show(activity);
		Intent result = shadowOf(activity).getResultIntent();
		System.out.println("Result of " + activity.getClass().getSimpleName() + ": code " + shadowOf(activity).getResultCode()
				+ (result == null || result.getExtras() == null ? "" : ", " + result.getExtras()));
		// Resets the JVM-wide default uncaught-exception handler, so that no handler set during
		// the run stays for later tests in the same JVM.
		Thread.setDefaultUncaughtExceptionHandler(null);
		service.onDestroy();
	}

	/**
	 * The toast line shows the latest toast of the whole run, so it may come from an earlier
	 * screen.
	 */
	private static void show(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder texts = new StringBuilder();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println("Screen " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + ":" + texts
				+ (ShadowToast.getTextOfLatestToast() == null ? "" : "\n  toast: " + ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Depth-first walk from the decor view. Only TextViews that are shown and non-empty
	 * contribute, each as an indented line in view-tree order. Buttons count too, since they are
	 * TextViews.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			texts.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
