/*
 * Serves biometric requests from a bound client over Messenger. The main-thread handler passes
 * requests 0, 2 and 3 to a single worker thread and puts every other message into the answers
 * queue, where await picks out the ones a step is waiting for. Each request reuses a kept classic
 * Bluetooth or BLE link or connects a new one, checks the reader, and then builds device info,
 * captures fingers into an encrypted PidData block, or handles a PostAuth document. Before a
 * capture reply the device is registered through the SDK, which may need a token from the client.
 * serve turns every result or Throwable into one reply and closes the link unless retainLink is
 * set.
 */
package com.renratra.rdservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;

import app.crypto.service.DeviceRegistrationService;
import app.printer.DeviceController;
import app.printer.FingerprintDevice;
import app.printer.HexUtil;
import app.printer.IndexedByte;
import app.printer.Printer;
import app.util.buffer.Connector;
import auth.pid.Demographics;
import auth.pid.PidBuilder;

import com.soldevia.rdm.security.impl.DeviceRegistrationManagerImpl;
import com.soldevia.rdm.security.impl.PidDataCipher;
import com.soldevia.rdm.security.impl.SecurityServiceImpl;
import com.soldevia.rdm.security.impl.UidaiEnvironment;
import com.soldevia.rdm.security.models.DeviceRegistrationRequestParams;
import com.soldevia.rdm.security.models.OtpRequiredRequestParams;
import com.soldevia.rdm.security.models.PidEncryptedData;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Started and bound service behind RDserviceActivity. Requests arrive by Messenger as what 0
 * (CAPTURE), 2 (INFO) and 3 (POSTAUTH) and are served one at a time on a worker thread, which asks
 * the activity for a device (12), the CBM warning (22) and a registration token (8) and waits for
 * the answers (15, 13, 24, 14, 11, 23, 9, 10). Every request ends with exactly one reply of its
 * kind (1, 2 or 3), errors included; the activity releases its busy lock on that reply.
 */
public class BindService extends Service
{
	private static final String TAG = "QFSBindService";
	/** How long the user may take in the pair and token dialogs. */
	private static final int USER_WAIT_S = 120;
	/** The activity shows the CBM warning for 7 s, and only once a day; then answers 23. */
	private static final int CBM_WAIT_S = 8;

	/** Written by FingerFeedbackThread and here: true once the capture has ended. */
	static volatile boolean captureEnded = true;

	/** Holds the link's streams, the device mode and the licence mode that gates the drivers. */
	final DeviceController deviceController = new DeviceController(null, null);
	/** The reader on the current link; FingerFeedbackThread polls it during a capture. */
	FingerprintDevice fingerprintDevice;
	private Printer printer;
	/** The RDM SDK; made on first use. */
	DeviceRegistrationService registration;

	private BluetoothComm classicLink;
	private Connector bleLink;
	/**
	 * Starts false, so each request closes its link at the end. A 15 answer's Conn_Retain or the
	 * capture Connection param sets it, and PostAuth Connection N clears it.
	 */
	private boolean retainLink = false;
	/**
	 * Volatile because the main-thread handler writes it and the worker reads it in
	 * sendToActivity. Each new request replaces it, so replies go to the latest requester.
	 */
	private volatile Messenger replyTo;
	/**
	 * Filled on the main thread and drained only by await on the worker. It is cleared when a
	 * request arrives, so answers left over from an earlier request cannot satisfy the new one.
	 */
	private final LinkedBlockingQueue<Message> answers = new LinkedBlockingQueue<>();
	/**
	 * A single thread runs requests one after another in arrival order; a request that arrives
	 * while another runs waits in the executor's queue.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			Logger.debug(TAG, "message " + msg.what);
			if (msg.what == 0 || msg.what == 2 || msg.what == 3)
			{
				final int what = msg.what;
				final Bundle data = msg.getData();
				// replyTo and the cleared queue are in place before the request is queued, so the
				// worker's first message to the client goes to this sender.
				replyTo = msg.replyTo;
				answers.clear();
				worker.execute(new Runnable()
				{
					@Override
					public void run()
					{
						serve(what, data);
					}
				});
			}
			else
			{
				// Copied because the Looper recycles msg once handleMessage returns, while the
				// copy may wait in the queue until the worker reads it.
				answers.offer(Message.obtain(msg));
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent)
	{
		return messenger.getBinder();
	}

	@Override
	public void onDestroy()
	{
		// shutdownNow interrupts the worker, so a request blocked in await or Thread.sleep ends
		// with InterruptedException, which serve catches like any Throwable.
		worker.shutdownNow();
		closeLink();
		super.onDestroy();
	}

	/** Sends one message to the requesting activity, with its text under "data". */
	boolean sendToActivity(String text, int what)
	{
		// Read once into a local, so a new request replacing replyTo cannot change the target
		// between the null check and the send.
		Messenger to = replyTo;
		if (to == null)
			return false;
		Message message = Message.obtain(null, what);
		Bundle bundle = new Bundle();
		bundle.putCharSequence("data", text);
		message.setData(bundle);
		try
		{
			to.send(message);
			return true;
		}
		catch (RemoteException e)
		{
			Logger.debug(TAG, "sendToActivity " + e);
			return false;
		}
	}

	/** A failure with the error code and text that the reply carries. */
	private static class Failure extends Exception
	{
		/**
		 * The errCode placed in the reply: 720 for link, reader and cancel problems, 700 for a
		 * capture timeout, 730 for a failed capture and 999 for the rest.
		 */
		final String code;

		Failure(String code, String info)
		{
			super(info);
			this.code = code;
		}
	}

	private void serve(int what, Bundle data)
	{
		String reply;
		try
		{
			if (what == 0)
				reply = capture(text(data, "pid_options"), "YES".equals(text(data, "isForCheckRegister")));
			else if (what == 2)
				reply = deviceInfo();
			else
				reply = postAuth(text(data, "post_auth"));
		}
		catch (Failure f)
		{
			// errorReply formats the code and message for the request kind, so the client always
			// gets a document of the kind it asked for.
			reply = errorReply(what, f.code, f.getMessage());
		}
		catch (Throwable t)
		{
			// SDK errors, the missing native library and driver faults alike.
			Logger.error(TAG, "request " + what + " failed: " + t);
			reply = errorReply(what, "999", "Internal error " + t);
		}
		// The link is closed before the reply is sent, so a client that gets the reply finds the
		// link already released unless retainLink kept it.
		if (!retainLink)
			closeLink();
		// A CAPTURE (0) is answered with 1, while INFO (2) and POSTAUTH (3) are answered with
		// their own numbers.
		sendToActivity(reply, what == 0 ? 1 : what);
	}

	private static String text(Bundle bundle, String key)
	{
		// Returns null both for a missing bundle and for a missing key.
		CharSequence value = bundle == null ? null : bundle.getCharSequence(key);
		return value == null ? null : value.toString();
	}

	/** Waits for one of the given answers; null when the time is up. */
	private Message await(int seconds, int... whats) throws InterruptedException
	{
		// The deadline is fixed once, so messages that don't match do not lengthen the wait. Once
		// the deadline passes, poll returns only a message already queued, then null.
		long end = System.currentTimeMillis() + seconds * 1000L;
		Message message;
		while ((message = answers.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
		{
			// A 15 answer updates retainLink whenever it passes through, even when the step is not
			// waiting for 15. Any message that doesn't match is dropped, so await(120, 13, 24, 14,
			// 11) receiving 15 and then 13 updates retainLink and returns the 13.
			if (message.what == 15)
				retainLink = "Y".equals(text(message.getData(), "Conn_Retain"));
			for (int what : whats)
				if (message.what == what)
					return message;
		}
		return null;
	}

	// ---- link -------------------------------------------------------------------------------

	/** Reuses a kept link, else asks the activity for a device and connects to it. */
	private void connectLink() throws Exception
	{
		// A link that is still connected is reused, so a request after a retained one skips the
		// device prompt.
		if ((classicLink != null && classicLink.isConnected()) || (bleLink != null && bleLink.connected))
			return;
		sendToActivity("", 12);
		Message answer = await(USER_WAIT_S, 13, 24, 14, 11);
		// Cancel (11), 14 and a timeout with no answer all count as no device chosen.
		if (answer == null || answer.what == 14 || answer.what == 11)
			throw new Failure("720", "Device not selected");
		if (answer.what == 13)
		{
			String mac = text(answer.getData(), "BTMac");
			BluetoothComm comm = new BluetoothComm(mac);
			// Only -26 counts as connected; any other result is put into the error text.
			int result = comm.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
			if (result != -26)
				throw new Failure("720", "Device not connected (" + result + ")");
			classicLink = comm;
			// The classic link's streams come from static fields of BluetoothComm, which connect
			// has just filled.
			attach(BluetoothComm.outStream, BluetoothComm.inputStream);
		}
		else
		{
			Connector connector = new Connector(this);
			// The 15 s deadline is taken before connect, so the time connect itself takes counts
			// against it.
			long end = System.currentTimeMillis() + 15000;
			boolean started = connector.connect(text(answer.getData(), "BTMac_Ble"));
			// connect returns before the link is up; the GATT callbacks set the three states.
			while (started && Connector.notifyState != Connector.ConnectionState.sTrue
					&& Connector.connectionState != Connector.ConnectionState.sFalse
					&& Connector.txState != Connector.ConnectionState.sFalse
					&& Connector.notifyState != Connector.ConnectionState.sFalse
					&& System.currentTimeMillis() < end)
				Thread.sleep(50);
			// The link counts as up only when notifications reached sTrue. After a failure or the
			// timeout the connector is disconnected and closed before the error is thrown.
			if (Connector.notifyState != Connector.ConnectionState.sTrue)
			{
				connector.disconnect();
				connector.close();
				throw new Failure("720", "Device not connected (BLE)");
			}
			bleLink = connector;
			attach(connector.getOutputStream(), connector.getInputStream());
		}
	}

	private void attach(OutputStream out, InputStream in) throws Exception
	{
		deviceController.setStreams(out, in);
		// New drivers are made on every attach so that they hold the new streams; setStreams has
		// already raised their flags on the shared controller.
		fingerprintDevice = new FingerprintDevice(deviceController, out, in);
		printer = new Printer(deviceController, out, in);
	}

	private void closeLink()
	{
		// Does nothing when there is no link. Nulling both fields makes the next connectLink ask
		// the client for a device again.
		if (classicLink != null)
			classicLink.disconnect();
		if (bleLink != null)
		{
			bleLink.disconnect();
			bleLink.close();
		}
		classicLink = null;
		bleLink = null;
	}

	/** Link, reader status, CBM warning, serial. Returns the serial number. */
	private String prepareReader() throws Exception
	{
		connectLink();
		int status = fingerprintDevice.checkDeviceStatus();
		// Only -5 counts as a ready reader.
		if (status != -5)
			throw new Failure("720", "Device not ready (" + status + ")");
		byte[] details = fingerprintDevice.getDeviceDetails((byte) 0xB8);
		// A null details read is passed on as null, not as a hex string. Only a -14 result shows
		// the warning and waits.
		if (ProductParser.parseProductName(details == null ? null : HexUtil.toHex(details)) == -14)
		{
			// CBM-E / CBM-E2: the activity may show its warning and answer 23, or stay silent.
			sendToActivity("", 22);
			// The wait ends after 8 s whether or not the client answers. Only 11 cancels; a 23
			// answer or silence goes on to the serial read.
			Message answer = await(CBM_WAIT_S, 23, 11);
			if (answer != null && answer.what == 11)
				throw new Failure("720", "Request cancelled");
		}
		// The serial is read through the printer driver on the same link and becomes the key for
		// the model, registration and identity steps.
		String serial = printer.getSerialNumber();
		if (serial == null)
			throw new Failure("720", "Device serial number not read");
		return serial;
	}

	// ---- replies ----------------------------------------------------------------------------

	private String errorReply(int what, String code, String info)
	{
		// String.valueOf turns a null message into "null" before escaping, and the escaping is
		// needed because the text goes into attribute values.
		info = escape(String.valueOf(info));
		if (what == 2)
			return deviceInfoXml("", "", "", "") + "rdinfo" + rdServiceXml("NOTREADY", code + " " + info);
		if (what == 3)
			return postAuthXml("null", "null", code, info);
		return "<PidData><Resp errCode=\"" + code + "\" errInfo=\"" + info + "\" fCount=\"null\" fType=\"null\" nmPoints=\"null\"/>"
				+ "<Skey ci=\"null\">null</Skey><Hmac>null</Hmac><Data type=\"null\">null</Data></PidData>";
	}

	private static String escape(String text)
	{
		// & is replaced first, so the entities added afterwards are not escaped again: a<"b
		// becomes a&lt;&quot;b.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static String deviceInfoXml(String dc, String mi, String mc, String serial)
	{
		return "<DeviceInfo dpId=\"" + DeviceConfig.dpId + "\" rdsId=\"" + DeviceConfig.rdsId + "\" rdsVer=\""
				+ DeviceConfig.rdsVer + "\" dc=\"" + dc + "\" mi=\"" + mi + "\" mc=\"" + mc + "\"><additional_info>"
				+ "<Param name=\"DeviceSerial\" value=\"" + serial + "\"/><Param name=\"PrinterSupport\" value=\"\"/></additional_info></DeviceInfo>";
	}

	private static String rdServiceXml(String status, String info)
	{
		return "<RDService status=\"" + status + "\" info=\"" + info + "\"><Interface id=\"CAPTURE\" path=\"in.gov.uidai.rdservice.fp.CAPTURE\">"
				+ "</Interface><Interface id=\"DEVICEINFO\" path=\"in.gov.uidai.rdservice.fp.INFO\"></Interface></RDService>";
	}

	private static String postAuthXml(String txn, String err, String value, String data)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><PostAuth txn=\"" + txn + "\" err=\"" + err + "\">"
				+ "<CustOpts><Param name=\"resultValue\" value=\"" + value + "\"/><Param name=\"resultData\" value=\"" + data
				+ "\"/></CustOpts></PostAuth>";
	}

	// ---- documents --------------------------------------------------------------------------

	private static Element parse(String xml) throws Failure
	{
		try
		{
			// A null document also fails here, because StringReader throws on null, and every
			// failure becomes a 999 Failure carrying the parser's message.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getDocumentElement();
		}
		catch (Exception e)
		{
			throw new Failure("999", "Invalid document: " + e.getMessage());
		}
	}

	/** The attribute of the first element with that tag, or the default when absent or empty. */
	private static String attr(Element root, String tag, String name, String fallback)
	{
		NodeList list = root.getElementsByTagName(tag);
		// DOM getAttribute returns "" for a missing attribute, so a missing element, a missing
		// attribute and an empty one all give the fallback: <Opts fCount=""/> with fallback "1"
		// yields "1".
		String value = list.getLength() == 0 ? "" : ((Element) list.item(0)).getAttribute(name);
		return value.isEmpty() ? fallback : value;
	}

	/** The value of the CustOpts Param with that name, or null. */
	private static String param(Element root, String name)
	{
		// Searches every Param in the whole document, not only those under CustOpts, and the first
		// match wins. A matching Param without a value attribute gives "".
		NodeList list = root.getElementsByTagName("Param");
		for (int i = 0; i < list.getLength(); i++)
			if (name.equals(((Element) list.item(i)).getAttribute("name")))
				return ((Element) list.item(i)).getAttribute("value");
		return null;
	}

	// ---- requests ---------------------------------------------------------------------------

	private String postAuth(String document) throws Exception
	{
		Element root = parse(document);
		// txn and err are echoed back in the reply, as "" when absent.
		String txn = root.getAttribute("txn");
		String err = root.getAttribute("err");
		// N clears retainLink; here Y does not set it.
		if ("N".equals(param(root, "Connection")))
			retainLink = false;
		if ("DISCONNECTED".equalsIgnoreCase(param(root, "Module")))
		{
			// Closes the link at once; the closeLink that serve runs afterwards then finds nothing
			// to close.
			closeLink();
			return postAuthXml(txn, err, "0", "Module disconnected");
		}
		// Any other PostAuth document gets a 999 result, but it still goes through serve's normal
		// path, so the Connection param above still takes effect.
		return postAuthXml(txn, err, "999", "Unsupported PostAuth document");
	}

	private String deviceInfo() throws Exception
	{
		// Failures in prepareReader go up to serve as an INFO error reply; failures in identity
		// are caught here so the reply still carries serial and model.
		String serial = prepareReader();
		String model = String.valueOf(DeviceModelResolver.getModel(serial));
		String[] ids;
		try
		{
			ids = identity(serial);
		}
		catch (Throwable t)
		{
			Logger.error(TAG, "INFO: " + t);
			return deviceInfoXml("", model, "", serial) + "rdinfo" + rdServiceXml("NOTREADY", "999 " + escape(String.valueOf(t)));
		}
		// The status is READY only when identity returned a device code, that is, when the device
		// is registered.
		return deviceInfoXml(ids[0], model, ids[1], serial) + "rdinfo" + rdServiceXml(ids[0].isEmpty() ? "NOTREADY" : "READY", "RD service by Acme");
	}

	private String capture(String pidOptions, boolean registrationCheck) throws Exception
	{
		if (pidOptions == null)
			throw new Failure("999", "PID options missing");
		Element options = parse(pidOptions);
		// Defaults when Opts or an attribute is missing: env P, one finger, fType 0, a 10000 ms
		// timeout and position UNKNOWN.
		String env = attr(options, "Opts", "env", "P");
		int fCount = Integer.parseInt(attr(options, "Opts", "fCount", "1"));
		int fType = Integer.parseInt(attr(options, "Opts", "fType", "0"));
		// Milliseconds become whole seconds capped at 120: 10000 gives 10, 250000 gives 120 and
		// 500 gives 0. A value that is not a number throws NumberFormatException, which serve
		// reports as 999.
		int timeout = Math.min(120, Integer.parseInt(attr(options, "Opts", "timeout", "10000")) / 1000);
		String[] positions = attr(options, "Opts", "posh", "UNKNOWN").split(",");
		String connection = param(options, "Connection");
		// Y sets retainLink, any other value clears it, and an absent param leaves it as it was.
		if (connection != null)
			retainLink = "Y".equals(connection);

		String serial = prepareReader();
		String model = String.valueOf(DeviceModelResolver.getModel(serial));
		// A registration check registers the device and returns device info without capturing.
		if (registrationCheck)
		{
			register(serial, model, env);
			String[] ids = identity(serial);
			return "<PidData><Resp errCode=\"0\" errInfo=\"Success\"/>" + deviceInfoXml(ids[0], model, ids[1], serial) + "</PidData>";
		}

		// An fCount of 0 skips the capture loop, and a negative one throws
		// NegativeArraySizeException, which serve reports as 999.
		byte[][] fmr = new byte[fCount][];
		byte[][] fir = fType == 0 ? null : new byte[fCount][];
		String[] posh = new String[fCount];
		StringBuilder points = new StringBuilder();
		StringBuilder quality = new StringBuilder();
		for (int i = 0; i < fCount; i++)
		{
			// Positions are matched to fingers by index, so "LEFT_INDEX" with fCount 2 gives
			// LEFT_INDEX and UNKNOWN.
			posh[i] = i < positions.length ? positions[i].trim() : "UNKNOWN";
			sendToActivity(" PLACE FINGER " + (i + 1), 7);
			captureFinger(timeout, fmr, fir, i);
			sendToActivity(" FINGER " + (i + 1) + " CAPTURED", 6);
			// Byte 27 goes into nmPoints and byte 26 into qScore, each read unsigned, so a byte of
			// 0xC8 becomes 200; a template too short for the byte gives 0.
			points.append(i == 0 ? "" : ",").append(fmr[i].length > 27 ? fmr[i][27] & 0xFF : 0);
			quality.append(i == 0 ? "" : ",").append(fmr[i].length > 26 ? fmr[i][26] & 0xFF : 0);
		}

		// Registration happens after capture and before pidData, which needs the device code and
		// certificate of a registered device.
		register(serial, model, env);
		return pidData(options, serial, model, env, fmr, fir, posh, fType, points, quality);
	}

	/** Captures finger i (FMR, and the WSQ image as FIR unless fType is 0) with finger prompts. */
	private void captureFinger(int timeout, byte[][] fmr, byte[][] fir, int i) throws Exception
	{
		// The 120 s cap keeps the seconds within the signed byte that the request carries.
		IndexedByte request = new IndexedByte(0, (byte) timeout);
		// Cleared before the thread starts so that the thread's loop runs; the finally block below
		// sets it again.
		captureEnded = false;
		FingerFeedbackThread feedback = new FingerFeedbackThread(this);
		feedback.start();
		// The thread marks the reader ready for finger states; the capture must start after it, as
		// the capture's end clears that mark, which ends the thread.
		for (int n = 0; n < 200 && !fingerprintDevice.isAsyncDataReady(); n++)
			Thread.sleep(5);
		int result;
		try
		{
			if (fir == null)
			{
				fmr[i] = fingerprintDevice.captureTemplate(request, false, 0);
				// For a template capture, a null template is reported through the driver's last
				// error and a template counts as -5.
				result = fmr[i] == null ? fingerprintDevice.getLastError() : -5;
			}
			else
			{
				// The WSQ capture writes into a fresh 400000-byte buffer, and the image and the
				// minutiae are then read back from the driver.
				result = fingerprintDevice.captureWsqImage(new byte[400000], request, 0);
				fir[i] = fingerprintDevice.getImageData();
				fmr[i] = fingerprintDevice.getMinutiaeData();
			}
		}
		finally
		{
			// Set in finally so that the feedback thread ends even when the capture throws; join
			// waits up to 2 s for it.
			captureEnded = true;
			feedback.join(2000);
		}
		if (result == -2)
			throw new Failure("700", "Capture timed out");
		// && binds tighter than ||, so this fails on any negative result other than -5, or on any
		// missing template or image; -2 has already been turned into a 700 error above.
		if (result < 0 && result != -5 || fmr[i] == null || (fir != null && fir[i] == null))
			throw new Failure("730", "Capture failed (" + result + ")");
	}

	// ---- RDM SDK ----------------------------------------------------------------------------

	/** The RDM SDK, made on first use. */
	private DeviceRegistrationService registration() throws Exception
	{
		// Made lazily on the worker thread, the only thread that calls it.
		if (registration == null)
			registration = new DeviceRegistrationManagerImpl(getFilesDir().getAbsolutePath());
		return registration;
	}

	private static UidaiEnvironment environment(String env)
	{
		// PP and S are matched without regard to case; anything else, null included, selects
		// production.
		if ("PP".equalsIgnoreCase(env))
			return UidaiEnvironment.PRE_PROD;
		if ("S".equalsIgnoreCase(env))
			return UidaiEnvironment.STAGING;
		return UidaiEnvironment.PRODUCTION;
	}

	/** Registers the device when the SDK says it is not, asking for a token when one is required. */
	private void register(String serial, String model, String env) throws Exception
	{
		DeviceRegistrationService registration = registration();
		// The environment is set on every call because the one SDK instance serves requests that
		// may name different environments.
		registration.setEnvironment(environment(env));
		// true means the device has no registration yet.
		if (!registration.isRegistrationRequired(serial, null, null))
			return;
		String token = "";
		// Only when the SDK requires a token does the client get the env text with 8. A 9 answer
		// carries the token, while 10, 11 or the timeout fail the request.
		if (registration.isOtpRequired(new OtpRequiredRequestParams()))
		{
			sendToActivity(env, 8);
			Message answer = await(USER_WAIT_S, 9, 10, 11);
			if (answer == null || answer.what != 9)
				throw new Failure("999", "Registration token not given");
			token = text(answer.getData(), "token");
		}
		DeviceRegistrationRequestParams params = new DeviceRegistrationRequestParams();
		params.setSerialNo(serial);
		params.setModelId(model);
		params.setOtp(token);
		// The host id is the device's ANDROID_ID from secure settings.
		params.setHostId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		params.setRdServiceId(DeviceConfig.rdsId);
		params.setRdServiceVersion(DeviceConfig.rdsVer);
		registration.registerDevice(params);
	}

	/** Signs the biometrics, builds the PID block, encrypts it and returns the PidData reply. */
	private String pidData(Element options, String serial, String model, String env, byte[][] fmr, byte[][] fir, String[] posh, int fType,
			CharSequence points, CharSequence quality) throws Exception
	{
		int fCount = fmr.length;
		String[] ids = identity(serial);
		String deviceInfo = deviceInfoXml(ids[0], model, ids[1], serial);
		// Local time with no zone; the same ts goes into both the PID block and the encryption.
		String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		PidDataCipher cipher = new PidDataCipher(getFilesDir().getAbsolutePath(), serial);
		String[] bs = new String[fCount];
		String[] bs2 = fir == null ? null : new String[fCount];
		for (int i = 0; i < fCount; i++)
		{
			// Each template, and each image when there are images, is signed and Base64-encoded
			// without line breaks, at the same index as its finger.
			bs[i] = Base64.encodeToString(cipher.sign(fmr[i]), Base64.NO_WRAP);
			if (fir != null)
				bs2[i] = Base64.encodeToString(cipher.sign(fir[i]), Base64.NO_WRAP);
		}
		// dih is the SHA-256 of exactly the DeviceInfo string that also goes into the reply, so
		// the PID block and the reply refer to the same text.
		String dih = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(deviceInfo.getBytes("UTF-8")), Base64.NO_WRAP);
		Demographics demo = new Demographics();
		demo.setLanguage(attr(options, "Demo", "lang", null));
		demo.setOtp(attr(options, "Opts", "otp", null));
		// fType 1 passes the images and their signatures as the main biometric data; any other
		// fType passes the templates.
		byte[] pid = PidBuilder.createPid(demo, attr(options, "Opts", "wadh", ""), dih, fType == 1 ? fir : fmr, fir, fType == 1 ? bs2 : bs, bs2,
				ts, posh, null, null, fType).toByteArray();
		PidEncryptedData data = cipher.encryptPayload(pid, ts, environment(env));
		return "<PidData><Resp errCode=\"0\" errInfo=\"Success\" fCount=\"" + fCount + "\" fType=\"" + fType + "\" nmPoints=\"" + points
				+ "\" qScore=\"" + quality + "\"/>" + deviceInfo + "<Skey ci=\"" + data.getUidaiCertIdentifier() + "\">"
				+ data.getEncryptedSessionKey() + "</Skey><Hmac>" + data.getEncryptedPidHash() + "</Hmac><Data type=\"P\">"
				+ data.getEncryptedPidData() + "</Data></PidData>";
	}

	/** Device code and device certificate of a registered device; both empty when it is not. */
	private String[] identity(String serial) throws Exception
	{
		// An unregistered device gets two empty strings, which the callers turn into NOTREADY or
		// empty dc and mc attributes.
		if (registration().isRegistrationRequired(serial, null, null))
			return new String[] {"", ""};
		SecurityServiceImpl keys = new SecurityServiceImpl(getFilesDir().getAbsolutePath());
		return new String[] {keys.getDeviceCode(serial), keys.getDeviceCertificate(serial)};
	}
}
