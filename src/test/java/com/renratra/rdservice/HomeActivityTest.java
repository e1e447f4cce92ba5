/*
 * Drives Home_Activity under Robolectric through its navigation drawer. Each menu item is fired
 * directly on the NavigationView menu, and the main looper is idled so posted work runs. The
 * activity's next for-result start is then read back. Results are fed in through the shadow, and
 * the toast they raise is read. The drawer switches are action views of menu items and write "Y"
 * or "N" into the preferences file that prefs() opens. XML handed out in extras is run through the
 * JDK DOM parser, which throws if it is not well formed.
 */
package com.renratra.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.CompoundButton;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The home screen's drawer items, switches, links and the toasts of the two checks. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private Home_Activity activity;
	private ShadowActivity shadow;
	/**
	 * The drawer's NavigationView; its menu holds both the plain items and the switch items.
	 */
	private NavigationView navigation;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Home_Activity.class).setup().get();
		shadow = shadowOf(activity);
		navigation = activity.findViewById(R.id.navigation);
	}

	/**
	 * Returns and consumes the next for-result start, or null when the item started nothing, as
	 * with the clear-data item that only opens a dialog.
	 */
	private ShadowActivity.IntentForResult select(int itemId) {
		// The listener returns false (item left unselected), so the result is not checked.
		navigation.getMenu().performIdentifierAction(itemId, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return shadow.getNextStartedActivityForResult();
	}

	/**
	 * The switch is the menu item's action view, so performClick runs the activity's listener as a
	 * tap would.
	 */
	private CompoundButton switchOf(int itemId) {
		return (CompoundButton) navigation.getMenu().findItem(itemId).getActionView();
	}

	private SharedPreferences prefs() {
		// The file where the switches are expected to store BTstatus and mute.
		return activity.getSharedPreferences("MyPreferenceFileName", Context.MODE_PRIVATE);
	}

	private String toastAfterResult(ShadowActivity.IntentForResult request, String key, String value, String key2, String value2) {
		// Resetting first means a null return proves this result raised no toast, rather than
		// returning one left over from an earlier call.
		ShadowToast.reset();
		// The second key and value let one helper serve both checks: PID_DATA alone, or
		// DEVICE_INFO together with RD_SERVICE_INFO.
		shadow.receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().putExtra(key, value).putExtra(key2, value2));
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void registrationCheckStartsCaptureWithParsablePidOptions() throws Exception {
		ShadowActivity.IntentForResult request = select(R.id.first);
		assertEquals("in.gov.uidai.rdservice.fp.CAPTURE", request.intent.getAction());
		// Request codes tell the results apart: 0 for this check, 1 for device info, 2 for
		// post-auth and 24 for the battery request.
		assertEquals(0, request.requestCode);
		assertEquals(16, request.intent.getIntExtra("REQUEST_BY_HOMEACT_FOR_REGISTER", 0));
		Document doc = parse(request.intent.getStringExtra("PID_OPTIONS"));
		Element opts = (Element) doc.getElementsByTagName("Opts").item(0);
		assertEquals("1", opts.getAttribute("fCount"));
		assertEquals("0", opts.getAttribute("fType"));
		assertEquals("2.0", opts.getAttribute("pidVer"));
		// With the connection switch off, the options carry no CustOpts element.
		assertEquals(0, doc.getElementsByTagName("CustOpts").getLength());

		// With the connection switch on, the options ask to keep the connection.
		shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
				.setIgnoringBatteryOptimizations(activity.getPackageName(), true);
		// The app is marked exempt before the click, so no battery request is queued ahead of the
		// capture start that select reads next.
		switchOf(R.id.fifth).performClick();
		doc = parse(select(R.id.first).intent.getStringExtra("PID_OPTIONS"));
		// The second Param, at index 1, is expected to be the connection flag.
		Element param = (Element) doc.getElementsByTagName("Param").item(1);
		assertEquals("Connection", param.getAttribute("name"));
		assertEquals("Y", param.getAttribute("value"));
	}

	@Test
	public void registrationCheckResultGivesToast() {
		ShadowActivity.IntentForResult request = select(R.id.first);
		// With error code 0, an empty dc gives the unregistered toast and a non-empty dc the
		// registered one.
		assertEquals("Device is not registered", toastAfterResult(request, "PID_DATA",
				"<PidData><Resp errCode=\"0\"/><DeviceInfo dc=\"\"/></PidData>", "x", ""));
		assertEquals("Device is registered", toastAfterResult(request, "PID_DATA",
				"<PidData><Resp errCode=\"0\"/><DeviceInfo dc=\"a1b2\"/></PidData>", "x", ""));
		// Any other error code gives no toast.
		assertNull(toastAfterResult(request, "PID_DATA",
				"<PidData><Resp errCode=\"999\"/><DeviceInfo dc=\"a1b2\"/></PidData>", "x", ""));
	}

	@Test
	public void deviceInfoStartsInfoAndResultGivesToast() {
		ShadowActivity.IntentForResult request = select(R.id.second);
		assertEquals("in.gov.uidai.rdservice.fp.INFO", request.intent.getAction());
		assertEquals(1, request.requestCode);
		// With status READY, the literal text "null" in dc is read as not registered.
		assertEquals("Device is not registered", toastAfterResult(request,
				"DEVICE_INFO", "<DeviceInfo dc=\"null\"/>", "RD_SERVICE_INFO", "<RDService status=\"READY\"/>"));
		assertEquals("Device is registered", toastAfterResult(request,
				"DEVICE_INFO", "<DeviceInfo dc=\"a1b2\"/>", "RD_SERVICE_INFO", "<RDService status=\"READY\"/>"));
		// An empty dc with NOTREADY is only logged.
		assertNull(toastAfterResult(request,
				"DEVICE_INFO", "<DeviceInfo dc=\"\"/>", "RD_SERVICE_INFO", "<RDService status=\"NOTREADY\"/>"));
	}

	@Test
	public void postAuthSendsDisconnectAndTurnsConnectionSwitchOff() throws Exception {
		shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
				.setIgnoringBatteryOptimizations(activity.getPackageName(), true);
		// Turning the switch on first lets the test see the post-auth result turn it back off.
		switchOf(R.id.fifth).performClick();
		assertEquals("Y", prefs().getString("BTstatus", ""));

		ShadowActivity.IntentForResult request = select(R.id.fourth);
		assertEquals("in.gov.uidai.rdservice.POSTAUTH", request.intent.getAction());
		assertEquals(2, request.requestCode);
		String doc = request.intent.getStringExtra("PrinterText");
		// The PrinterText extra must parse as XML before the string check looks for the
		// module-disconnect parameter.
		parse(doc);
		assertTrue(doc.contains("<Param name=\"Module\" value=\"DISCONNECTED\"/>"));

		// A RESULT_OK carrying only a PostAuth extra is enough to uncheck the switch and store
		// "N".
		shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("PostAuth", "<PostAuth/>"));
		assertFalse(switchOf(R.id.fifth).isChecked());
		assertEquals("N", prefs().getString("BTstatus", ""));
	}

	@Test
	public void clearDataDialogOkClearsAppDataAndCancelCloses() {
		// The clear-data item opens a dialog instead of starting an activity, read back as the
		// latest dialog.
		select(R.id.third);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.alertbtn_cancel).performClick();
		assertFalse(dialog.isShowing());

		select(R.id.third);
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.alertbtn_ok).performClick();
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// OK is expected to ask the platform to clear the app's user data, which the
		// ActivityManager shadow records, and to close the dialog.
		assertTrue(shadowOf(am).isApplicationUserDataCleared());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void connectionSwitchAsksBatteryExemptionAndWritesPref() {
		CompoundButton connection = switchOf(R.id.fifth);
		connection.performClick();
		assertEquals("Y", prefs().getString("BTstatus", ""));
		assertEquals("Connection is retained", ShadowToast.getTextOfLatestToast());
		// Without the exemption, the first click also asks for it through the standard settings
		// action for this package.
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.getAction());
		assertEquals("package:" + activity.getPackageName(), request.intent.getDataString());
		assertEquals(24, request.requestCode);

		// Switching off writes "N" and shows the second toast, with no request started.
		connection.performClick();
		assertEquals("N", prefs().getString("BTstatus", ""));
		assertEquals("Connection is not retained", ShadowToast.getTextOfLatestToast());

		// Already exempt: no request, the preference is still written.
		shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
				.setIgnoringBatteryOptimizations(activity.getPackageName(), true);
		// Even when already exempt, the click still writes "Y".
		connection.performClick();
		assertEquals("Y", prefs().getString("BTstatus", ""));
		// A null here shows that the exempt click started no activity.
		assertNull(shadow.getNextStartedActivityForResult());
	}

	@Test
	public void muteSwitchWritesPref() {
		CompoundButton mute = switchOf(R.id.sixth);
		mute.performClick();
		assertEquals("Y", prefs().getString("mute", ""));
		mute.performClick();
		assertEquals("N", prefs().getString("mute", ""));
	}

	@Test
	public void menuButtonMailAndWebsiteLinks() {
		// The menu button is expected to open the drawer on the start side; idling for one second
		// lets the open animation's posted steps run.
		activity.findViewById(R.id.navbar).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		drawer.computeScroll(); // nothing draws under Robolectric: run the slide to its end
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(drawer.isDrawerOpen(Gravity.START));

		activity.findViewById(R.id.tv_mail).performClick();
		// The mail link starts a chooser, so the send intent and its recipient are read from the
		// intent it wraps.
		Intent chooser = shadow.getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		activity.findViewById(R.id.tv_website).performClick();
		// The website link starts a plain ACTION_VIEW with the site address as its data.
		Intent web = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.company.example", web.getDataString());
	}
}
