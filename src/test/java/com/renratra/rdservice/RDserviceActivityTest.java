/*
 * Runs RDserviceActivity end to end under Robolectric against a BindService created in the test
 * and bound in-process. Requests travel from the activity through the service and the Bluetooth
 * drivers to the installed reader, and come back as a result intent. Worker threads do the device
 * work, so tests call until() to pump the main looper until a dialog appears or the activity
 * finishes, recording every message the progress view shows. Each test covers one request type or
 * one refusal. Activity and service share static fields and a Locker semaphore, which every test
 * must leave released.
 */
package com.renratra.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.crypto.error.CryptoException;
import app.crypto.service.DeviceRegistrationService;
import app.printer.DeviceController;
import app.printer.ReaderHost;

import com.google.android.material.navigation.NavigationView;

import com.soldevia.rdm.security.models.DeviceRegistrationRequestParams;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * RDserviceActivity and BindService joined as the app joins them, the reader stand-in bonded as
 * the only "E..." device. The tests set the licence and CHECK=VERIFIED.
 */
@RunWith(RobolectricTestRunner.class)
public class RDserviceActivityTest {

	/**
	 * A minimal capture request: one finger, env "P", PID version 2.0 and an empty Demo element.
	 * The token test edits env by string replacement, so the text env="P" must keep exactly this
	 * form.
	 */
	static final String PID_OPTIONS = "<PidOptions ver=\"1.0\"><Opts env=\"P\" fCount=\"1\" fType=\"0\" format=\"1\" pidVer=\"2.0\""
			+ " timeout=\"10000\" posh=\"UNKNOWN\"/><Demo/></PidOptions>";

	private Application app;
	private BindService service;
	private ReaderHost host;
	/**
	 * Every distinct text the progress view showed, in first-seen order; as a set it keeps repeats
	 * only once.
	 */
	private final Set<String> screen = new LinkedHashSet<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = ReaderHost.install(app);
		// Marked as a classic device; the info test switches it to LE.
		shadowOf(host.device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		service = Robolectric.setupService(BindService.class);
		service.deviceController.setLicenseMode(DeviceController.LicenseMode.FULL_VERSION);
		// Maps the service's component to the binder it returns, so the activity's bindService
		// reaches this instance and its deviceController.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BindService.class), service.onBind(null));
		// CHECK=VERIFIED lets requests go ahead without starting the integrity check first; the
		// tests that clear it see that activity start.
		prefs().edit().putString("CHECK", "VERIFIED").commit();
	}

	@After
	public void tearDown() {
		// onResume installs the activity as every thread's handler, which ends the process.
		Thread.setDefaultUncaughtExceptionHandler(null);
		service.onDestroy();
		// A test that ends with the lock still held fails here, so every path it takes must
		// release the lock.
		assertFalse("busy lock left taken", new Locker().isSemaphoreLocked());
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("RDServicePreferences", Context.MODE_PRIVATE);
	}

	private RDserviceActivity launch(Intent intent) {
		// setup() runs create, start and resume, so the request in the intent is taken up during
		// launch.
		return Robolectric.buildActivity(RDserviceActivity.class, intent).setup().get();
	}

	static Intent capture(String pidOptions) {
		return new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", pidOptions);
	}

	/** Runs the main looper until the condition holds, recording what the progress view shows. */
	private void until(BooleanSupplier condition) throws InterruptedException {
		// A 30-second limit. The 5 ms sleep between rounds gives worker threads time to post their
		// next step.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			while (!shadowOf(Looper.getMainLooper()).isIdle()) {
				// Tasks run one at a time and the progress text is recorded after each, which
				// catches messages that a later task overwrites.
				shadowOf(Looper.getMainLooper()).runOneTask();
				if (RDserviceActivity.msgTextView != null)
					screen.add(RDserviceActivity.msgTextView.getText().toString());
			}
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(5);
		}
	}

	/**
	 * Waits for finish(), then requires RESULT_OK and returns the named extra; refusals too come
	 * back as OK with the error inside the extra.
	 */
	private String result(Activity activity, String extra) throws InterruptedException {
		until(activity::isFinishing);
		Intent data = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return data.getStringExtra(extra);
	}

	/** Waits for the pair dialog and picks the reader, ticking "keep connection" when asked. */
	private void pickReader(boolean retain) throws InterruptedException {
		// The pair dialog is recognised by its pairlist view, because other dialogs can be the
		// latest one.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pairlist) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.cb_btcon)).setChecked(retain);
		ListView list = dialog.findViewById(R.id.pairlist);
		// The first entry must carry the installed reader's name.
		assertEquals("E-READER STANDIN", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(0);
	}

	/** Under Robolectric the SDK stops at its native library (later calls: at the class it left uninitialised). */
	private static void assertSdkError(String reply) {
		assertTrue(reply, reply.contains("java.lang.UnsatisfiedLinkError") || reply.contains("Could not initialize class com.soldevia"));
	}

	@Test
	public void captureGoesThroughPairDialogLinkAndFingerPromptsToTheSdkError() throws Exception {
		RDserviceActivity activity = launch(capture(PID_OPTIONS));
		pickReader(false);
		String pid = result(activity, "PID_DATA");
		// Both prompts must have shown at some point before the result; only the per-task
		// recording in until() can see such passing texts.
		assertTrue(screen.toString(), screen.contains(" PRESS FINGER HARDER") && screen.contains(" FINGER 1 CAPTURED"));
		// Once the result is in, no FingerFeedbackThread may still be alive.
		assertTrue("prompts go on", Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof FingerFeedbackThread));
		assertSdkError(pid);
	}

	@Test
	public void captureAsksForTheTokenWhenTheDeviceIsNotRegistered() throws Exception {
		String[] token = new String[1];
		// Replaces the registration service with a proxy. Both checks say registration and an OTP
		// are needed, registerDevice records the token it was given and then refuses, and every
		// other method returns null.
		service.registration = (DeviceRegistrationService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {DeviceRegistrationService.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "isRegistrationRequired":
						case "isOtpRequired":
							return true;
						case "registerDevice":
							token[0] = ((DeviceRegistrationRequestParams) args[0]).getOtp();
							throw new CryptoException("Registration refused");
						default:
							return null;
					}
				});
		// env "PP" is expected to bring up the token dialog with the dailog_text_pp wording.
		RDserviceActivity activity = launch(capture(PID_OPTIONS.replace("env=\"P\"", "env=\"PP\"")));
		pickReader(false);
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.number1) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.dailog_text_pp), ((TextView) dialog.findViewById(R.id.dailog_text)).getText().toString());
		((EditText) dialog.findViewById(R.id.number1)).setText("123");
		((EditText) dialog.findViewById(R.id.number2)).setText("4567");
		((EditText) dialog.findViewById(R.id.number3)).setText("8901");
		((EditText) dialog.findViewById(R.id.number4)).setText("2345");
		// The four fields are joined with dashes, so "123", "4567", "8901" and "2345" reach
		// registerDevice as 123-4567-8901-2345.
		dialog.findViewById(R.id.btn_ok).performClick();
		String pid = result(activity, "PID_DATA");
		assertEquals("123-4567-8901-2345", token[0]);
		// The refusal comes back as error 999 carrying the exception's message.
		assertTrue(pid, pid.contains("errCode=\"999\"") && pid.contains("Registration refused"));
	}

	@Test
	public void cancelInThePairDialogEndsTheRequest() throws Exception {
		RDserviceActivity activity = launch(capture(PID_OPTIONS));
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel1).performClick();
		// Cancel in the pair dialog ends the request with error 720 and the "Device not selected"
		// message.
		assertTrue(result(activity, "PID_DATA").contains("errCode=\"720\" errInfo=\"Device not selected\""));

		// The activity goes away with the dialog open: it tells the service (11), whose reply frees the lock.
		ActivityController<RDserviceActivity> gone = Robolectric.buildActivity(RDserviceActivity.class, capture(PID_OPTIONS)).setup();
		// The lock is taken while the pair dialog is open, so waiting for both makes sure the
		// request is in flight when the activity is destroyed.
		until(() -> new Locker().isSemaphoreLocked() && ShadowDialog.getLatestDialog().isShowing());
		gone.pause().stop().destroy();
		until(() -> !new Locker().isSemaphoreLocked());
	}

	@Test
	public void infoGivesTheReaderSerialAndTheServiceStatus() throws Exception {
		// Over BLE. Without a licence the drivers answer -50; the kept link then serves the second request.
		shadowOf(host.device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		service.deviceController.setLicenseMode(DeviceController.LicenseMode.NONE);
		Intent info = new Intent("in.gov.uidai.rdservice.fp.INFO");
		RDserviceActivity activity = launch(info);
		// Ticking keep-connection lets the second launch reuse the link without a pair dialog.
		pickReader(true);
		assertTrue(result(activity, "RD_SERVICE_INFO").startsWith("<RDService status=\"NOTREADY\" info=\"720 Device not ready (-50)\""));
		// BluetoothComm reports no connection, so the kept link is not the RFCOMM one.
		assertFalse("RFCOMM link", new BluetoothComm(null).isConnected());

		service.deviceController.setLicenseMode(DeviceController.LicenseMode.FULL_VERSION);
		// Clearing the recorded dialogs lets the null check below prove that the second request
		// opened no pair dialog.
		ShadowDialog.reset();
		activity = launch(info);
		String deviceInfo = result(activity, "DEVICE_INFO");
		assertEquals(null, ShadowDialog.getLatestDialog());
		// The device info carries an empty dc, the Impress model and the reader's serial number,
		// while the service status reports 999 with the SDK error.
		assertTrue(deviceInfo, deviceInfo.contains("dc=\"\" mi=\"Impress\"") && deviceInfo.contains("value=\"IMP26000123\""));
		String rdService = shadowOf(activity).getResultIntent().getStringExtra("RD_SERVICE_INFO");
		assertTrue(rdService, rdService.startsWith("<RDService status=\"NOTREADY\" info=\"999 "));
		assertSdkError(rdService);
	}

	@Test
	public void postAuthWithTheHomeScreenDocumentGivesAPostAuthReply() throws Exception {
		Home_Activity home = Robolectric.buildActivity(Home_Activity.class).setup().get();
		// The drawer's fourth item: module disconnect.
		((NavigationView) home.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.fourth, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult sent = shadowOf(home).getNextStartedActivityForResult();
		// The intent the home screen built is replayed unchanged, so this checks that the two
		// screens agree on the post-auth document.
		RDserviceActivity activity = launch(sent.intent);
		String postAuth = result(activity, "PostAuth");
		assertTrue(postAuth, postAuth.contains("<PostAuth txn=\"abc\" err=\"0\">") && postAuth.contains("name=\"resultValue\" value=\"0\""));
	}

	@Test
	public void launcherOpensTheHomeScreen() throws Exception {
		RDserviceActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		ShadowActivity.IntentForResult home = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Home_Activity.class.getName(), home.intent.getComponent().getClassName());
		// A result with an arbitrary code, 345, and no data still finishes the launcher activity.
		shadowOf(activity).receiveResult(home.intent, 345, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void offlineAndBusyRequestsAreRefused() throws Exception {
		Locker locker = new Locker();
		// While the lock is held, each request type gets its own refusal: 710 for capture and
		// post-auth, and status USED for info.
		locker.acquireLock();
		assertTrue(result(launch(capture(PID_OPTIONS)), "PID_DATA").contains("errCode=\"710\""));
		assertTrue(result(launch(new Intent("in.gov.uidai.rdservice.fp.INFO")), "RD_SERVICE_INFO").contains("status=\"USED\""));
		assertTrue(result(launch(new Intent("in.gov.uidai.rdservice.POSTAUTH")), "PostAuth").contains("value=\"710\""));
		locker.releaseLock();

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, capture ends with error 999 and info 200.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertTrue(result(launch(capture(PID_OPTIONS)), "PID_DATA").contains("errCode=\"999\" errInfo=\"200 "));
		prefs().edit().clear().commit();
		// With CHECK cleared as well, the reply is still the network error 200 rather than the
		// integrity error 205.
		assertTrue(result(launch(capture(PID_OPTIONS)), "PID_DATA").contains("errCode=\"999\" errInfo=\"200 "));
	}

	@Test
	public void integrityResultStoresVerifiedOrFailed() throws Exception {
		prefs().edit().clear().commit();
		// A plain MAIN launch with CHECK missing starts the integrity check activity before
		// anything else.
		RDserviceActivity activity = launch(new Intent(Intent.ACTION_MAIN));
		ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(com.draravo.Play_integrity_check.class.getName(), check.intent.getComponent().getClassName());
		// A true deviceRecognitionVerdict stores VERIFIED and moves on to the home screen.
		shadowOf(activity).receiveResult(check.intent, Activity.RESULT_OK, new Intent().putExtra("deviceRecognitionVerdict", true));
		assertEquals("VERIFIED", prefs().getString("CHECK", ""));
		assertEquals(Home_Activity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

		prefs().edit().clear().commit();
		activity = launch(capture(PID_OPTIONS));
		check = shadowOf(activity).getNextStartedActivityForResult();
		// A result without the verdict extra stores FAILED, and the capture ends with error 205.
		shadowOf(activity).receiveResult(check.intent, Activity.RESULT_OK, new Intent());
		assertEquals("FAILED", prefs().getString("CHECK", ""));
		assertTrue(result(activity, "PID_DATA").contains("errCode=\"999\" errInfo=\"205 "));

		// The check ends without a result, e.g. cancelled.
		activity = launch(capture(PID_OPTIONS));
		check = shadowOf(activity).getNextStartedActivityForResult();
		// RESULT_CANCELED with no data also ends the capture with 205.
		shadowOf(activity).receiveResult(check.intent, Activity.RESULT_CANCELED, null);
		assertTrue(result(activity, "PID_DATA").contains("errCode=\"999\" errInfo=\"205 "));
	}

	@Test
	public void cbmWarningShowsOnceADay() throws Exception {
		// With the product named "CBM-E2", a warning dialog follows once the pair list closes.
		host.reader.productName = "CBM-E2";
		RDserviceActivity activity = launch(capture(PID_OPTIONS));
		pickReader(true);
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pairlist) == null);
		Dialog warning = ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		// The warning closes by itself within seven seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertFalse(warning.isShowing());
		result(activity, "PID_DATA");

		ShadowDialog.reset();
		// An immediate second request shows no dialog at all: no warning, and no pair list because
		// the link was kept.
		result(launch(capture(PID_OPTIONS)), "PID_DATA");
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
