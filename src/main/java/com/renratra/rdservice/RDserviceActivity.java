/*
 * Receives CAPTURE, INFO and POSTAUTH intents, relays each request to BindService over a Messenger
 * and returns the reply as the activity result. onCreate first checks for a cached Play Integrity
 * verdict. If none is cached it launches Play_integrity_check with request code 100, and only a
 * passing result lets startFlow check permissions and root and then dispatch on the action.
 * startFlow either sends at once through the static serviceMessenger or sets a request flag and
 * binds, so that onServiceConnected sends. MessageHandler takes the replies: result codes end in a
 * finishWith method, and other codes drive the OTP and pairing dialogs, progress and a daily
 * warning.
 */
package com.renratra.rdservice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.printer.HexUtil;

import com.scottyab.rootbeer.RootBeer;
import com.draravo.Play_integrity_check;

import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Besides being the entry activity, it is the TextToSpeech init listener, the permission result
 * callback and, once onResume registers it, the process-wide default uncaught exception handler.
 */
public class RDserviceActivity extends Activity implements TextToSpeech.OnInitListener,
        ActivityCompat.OnRequestPermissionsResultCallback, PermissionCallback, Thread.UncaughtExceptionHandler {
    private SharedPreferences preferences;
    /**
     * onInit calls setLanguage on this shared engine, so it must be assigned before the engine
     * reports its initialisation status.
     */
    public static TextToSpeech textToSpeech;
    ArrayList<String> permissions = new ArrayList<>();
    /**
     * Set in onServiceConnected and used by every sendMessage call. Because it is static, a value
     * from an earlier connection is still here when startFlow finds the service already running
     * and sends without binding. While it is null, send throws a NullPointerException, which
     * sendMessage catches and only logs.
     */
    static Messenger serviceMessenger;
    static TextView msgTextView;
    static TextView poweredByView;
    /**
     * Holds "YES" or "NO", chosen in startFlow from the REQUEST_BY_HOMEACT_FOR_REGISTER extra.
     * sendMessage copies it into the isForCheckRegister key of a pid_options request. Being
     * static, it keeps its last value across activity instances.
     */
    private static String registerCheckValue = "";
    UiHandler uiHandler;
    PermissionHelper permissionHelper;
    /**
     * The PID_OPTIONS extra of a CAPTURE intent. It is kept here so that onServiceConnected can
     * still send it after an asynchronous bind.
     */
    private String pidOptions = "";
    private String postAuthText = "";
    /**
     * These three flags tell onServiceConnected which request is waiting. It tests them in the
     * order pid options, device info, post auth, so only the first true flag is sent.
     */
    private boolean usePidOptions = false;
    private boolean deviceInfoRequest = false;
    private boolean postAuthRequest = false;
    /**
     * When either dialog flag is still true in onDestroy, the service is sent code 11, because the
     * user can no longer answer that dialog.
     */
    private boolean otpDialogShowing = false;
    private boolean pairDialogShowing = false;
    /**
     * True from onCreate until onDestroy. TOKEN_DESTROY (case 21) checks it to decide whether to
     * send code 11 itself.
     */
    private boolean isActive = false;
    /**
     * Non-null only while the pairing dialog is open. showPairDialog builds a new dialog when this
     * is null and otherwise only refreshes the list. It is reset on dismiss and on selection.
     */
    ArrayAdapter<String> deviceAdapter;
    /**
     * pairedDevices and pairedDeviceNames are parallel lists. The name at list position n belongs
     * to pairedDevices.get(n), which the item click handler relies on.
     */
    ArrayList<BluetoothDevice> pairedDevices;
    ArrayList<String> pairedDeviceNames;
    private CheckBox connectionCheckBox;
    private BluetoothDevice selectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 for both animations removes the transition animation. The same call recurs
        // before most sends and binds to keep switches between this activity and others instant.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_rdservice);

        isActive = true;

        uiHandler = new UiHandler(RDserviceActivity.this);

        msgTextView = findViewById(R.id.msg_tv);
        poweredByView = findViewById(R.id.poweredBy);
        // A fixed version label shown in the poweredBy view.
        poweredByView.setText("APPVER : 01.01.15-04");

        preferences = getSharedPreferences("RDServicePreferences", MODE_PRIVATE);
        // Only the stored value "VERIFIED" (case-insensitive) skips the integrity check. A missing
        // value or "FAILED" runs the check again on every launch.
        String value = preferences.getString("CHECK", "");
        if (value.equalsIgnoreCase("VERIFIED")) {
            Logger.debug("QFSRDserviceActivity", "Device Already verifyed Safetynet");
            startFlow();
        } else {

            // The integrity check needs connectivity. Without it the caller gets a PID_DATA error
            // (errCode 999) and the activity finishes.
            if (isNetworkAvailable()) {
                String str = "Play Integrity Check is Running";
                Logger.debug("QFSRDserviceActivity", "Going for Safetynet check");
                Toast.makeText(getApplicationContext(),
                        str, Toast.LENGTH_SHORT).show();

                overridePendingTransition(0, 0);
                Intent i = new Intent(this, Play_integrity_check.class);
                // Request code 100 routes the result to the first branch of onActivityResult,
                // which either caches the verdict and calls startFlow or finishes with an error.
                startActivityForResult(i, 100);
            } else {
                Toast.makeText(getApplicationContext()
                        , "Connect to the internet and try again", Toast.LENGTH_SHORT).show();
                finishWithPidError("999", "200 Internal error device is not connected to any network");
                // Returning here skips the final log line, since finishWithPidError has already
                // called finish().
                return;
            }
        }
        Logger.debug("QFSRDserviceActivity", "----------onCreate finished Moving Ahead-----------------");
    }

    @Override
    public void onInit(int status) {

        String logStr;

        if (status == TextToSpeech.SUCCESS) {
            // setLanguage reports missing data or an unsupported language through its return code
            // rather than an exception, so both codes are checked.
            int result = textToSpeech.setLanguage(Locale.US);

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                logStr = "This Language is not supported";
            } else {
                logStr = "This Language is supported";
            }
        } else {
            logStr = "TextToSpeech Initilization Failed!";
        }
        Logger.debug("QFSRDserviceActivity", logStr);
    }

    /**
     * Every outgoing message carries this in replyTo, so the service's answers reach
     * MessageHandler. The handler is created together with the activity and therefore binds to
     * that thread's Looper.
     */
    final Messenger replyMessenger = new Messenger(new MessageHandler());
    /**
     * Instance lock released by finishWithDeviceInfo, finishWithPidData and finishWithPostAuth
     * once a successful reply arrives.
     */
    Locker locker = new Locker();

    /**
     * Called after the startService/bindService pair in startFlow. It keeps the service's
     * Messenger and then sends whichever request startFlow flagged before binding.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            RDserviceActivity.this.overridePendingTransition(0, 0);
            serviceMessenger = new Messenger(service);

            Logger.debug("QFSRDserviceActivity", "onServiceConnected");

            if (usePidOptions) {
                Logger.debug("QFSRDserviceActivity", "blpidoption is true");
                // registerCheckValue was already set in startFlow before binding, so the
                // pid_options bundle carries the right isForCheckRegister value.
                sendMessage(pidOptions, 0, "pid_options");

            } else if (deviceInfoRequest) {
                sendMessage("deviceinfo", 2, "device_info");

            } else if (postAuthRequest) {
                sendMessage(postAuthText, 3, "post_auth");

            } else {
                // This branch is reached by the non-RD launch path in startFlow, which binds
                // without setting any flag and opens Home_Activity instead.
                Logger.debug("QFSRDserviceActivity", "missing mConnection send message");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug("QFSRDserviceActivity", "inside onServiceDisconnected");
            Logger.debug("QFSRDserviceActivity", "Service is disconnected");
        }
    };

    /**
     * A local mirror of the BluetoothDevice type constants. The pairing dialog compares their
     * names as strings, so renaming a constant changes which devices are accepted.
     */
    enum BtDeviceType {
        BT_unknown,
        BT_Dual,
        BT_BLE,
        BT_Classic
    }

    /**
     * Maps sDevice.getType() one-to-one onto BtDeviceType. DEVICE_TYPE_UNKNOWN and any other value
     * fall to BT_unknown, which the pairing dialog treats as unsupported.
     */
    private BtDeviceType getDeviceType(final BluetoothDevice sDevice) {

        final BtDeviceType devtype = BtDeviceType.BT_unknown;

        String logStr = "getDeviceType sDevice = " + sDevice.getName() + ", MAC = " + sDevice.getAddress();
        Logger.debug("QFSRDserviceActivity", logStr);

        switch (sDevice.getType()) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                logStr = "sGetBTDevType BluetoothDevice.DEVICE_TYPE_CLASSIC";
                Logger.debug("QFSRDserviceActivity", logStr);
                return BtDeviceType.BT_Classic;

            case BluetoothDevice.DEVICE_TYPE_DUAL:
                logStr = "sGetBTDevType BluetoothDevice.DEVICE_TYPE_DUAL";
                Logger.debug("QFSRDserviceActivity", logStr);
                return BtDeviceType.BT_Dual;

            case BluetoothDevice.DEVICE_TYPE_LE:
                logStr = "sGetBTDevType BluetoothDevice.DEVICE_TYPE_LE";
                Logger.debug("QFSRDserviceActivity", logStr);
                return BtDeviceType.BT_BLE;

            case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
            default:
                logStr = "sGetBTDevType BluetoothDevice.DEVICE_TYPE_UNKNOWN";
                Logger.debug("QFSRDserviceActivity", logStr);
                return BtDeviceType.BT_unknown;
        }
    }

    /**
     * The PrinterSupport value is always empty.
     */
    private String buildDeviceInfoXml(String dpid, String rdsId, String rdsVersion, String dc, String mi, String mc,
                                      String srno) {
        // Each argument is placed verbatim inside double quotes. For example,
        // buildDeviceInfoXml("a","b","c","","","","") gives <DeviceInfo dpId="a" rdsId="b"
        // rdsVer="c" dc="" mi="" mc=""> followed by additional_info with DeviceSerial value="".
        // finishWithRdServiceInfo passes empty strings for dc, mi, mc and srno.
        return "<DeviceInfo dpId=\"" + dpid + "\" rdsId=\"" + rdsId + "\" rdsVer=\"" + rdsVersion + "\" dc=\"" + dc + "\" mi=\"" + mi + "\" mc=\""
                + mc + "\"><additional_info><Param name=\"DeviceSerial\" " + "value=\"" + srno + "\"/><Param name=\"PrinterSupport\" value=\"" + "\"/></additional_info></DeviceInfo>";
    }

    /**
     * type only selects the bundle keys. The service tells requests apart by the what code, so the
     * two must be paired as the callers do, for example 0 with pid_options and 9 or 10 with token.
     * Unknown types, such as the "" used with codes 11 and 14, log an error but still send a
     * message with an empty bundle. Failures such as a null serviceMessenger or a RemoteException
     * are caught and only logged, so callers get no signal.
     */
    private void sendMessage(String data, int what, String type) {
        try {

            Bundle bundle = new Bundle();

            switch (type) {

                case "pid_options":
                    Logger.debug("QFSRDserviceActivity", "isRegisterCheckValue is : " + registerCheckValue);
                    Logger.debug("QFSRDserviceActivity", "data is : " + data);
                    // Both branches add the same pid_options and getCallingPackage entries and
                    // differ only in isForCheckRegister. getCallingPackage is non-null only when
                    // the caller used startActivityForResult.
                    if (registerCheckValue.equals("YES")) {
                        bundle.putCharSequence("pid_options", data);
                        bundle.putCharSequence("isForCheckRegister", "YES");
                        bundle.putCharSequence("getCallingPackage", getCallingPackage());

                    } else {
                        bundle.putCharSequence("pid_options", data);
                        bundle.putCharSequence("isForCheckRegister", "NO");
                        bundle.putCharSequence("getCallingPackage", getCallingPackage());
                    }
                    bundle.putCharSequence("pid_options", data);
                    break;

                // A device info request carries the fixed text "deviceinfo" plus the calling
                // package. The service answers with code 2, which finishWithDeviceInfo splits
                // apart.
                case "device_info":
                    bundle.putCharSequence("getCallingPackage", getCallingPackage());
                    bundle.putCharSequence("device_info", data);
                    break;

                case "post_auth":
                    bundle.putCharSequence("post_auth", data);
                    bundle.putCharSequence("getCallingPackage", getCallingPackage());
                    break;

                // Used by the OTP dialog: code 9 carries the entered token or an empty one, and
                // code 10 carries an empty token when the user cancels.
                case "token":
                    bundle.putCharSequence("token", data);
                    break;

                case "btmac":
                    bundle.putCharSequence("BTMac", data);
                    break;

                case "btmac_ble":
                    bundle.putCharSequence("BTMac_Ble", data);
                    break;

                case "Connection_Retaintion":
                    bundle.putCharSequence("Conn_Retain", data);
                    break;

                case "CbmWarningMsgCase":
                    bundle.putCharSequence("CbmCause", data);
                    break;

                default:
                    Logger.error("QFSRDserviceActivity", "missing mConnection send message");
                    break;
            }

            // obtain(null, what) leaves the target empty because Messenger.send delivers to the
            // service's handler. replyTo is set so that handler can answer.
            Message message = Message.obtain(null, what);
            message.setData(bundle);
            message.replyTo = replyMessenger;
            serviceMessenger.send(message);

        } catch (Exception e) {
            Logger.debug("QFSRDserviceActivity", "Exception in sendMessage = " + e);
            e.printStackTrace();
        }
    }

    /**
     * Returns a PidData document whose Resp element carries only the error. The caller still
     * receives RESULT_OK and must read errCode from the XML.
     */
    private void finishWithPidError(String errCode, String errInfo) {

        // The toast is posted to the main looper and uses the application context, so it
        // still appears after finish() below has closed the activity.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "errorCode = " + errCode + " errorInfo = " + errInfo, Toast.LENGTH_LONG).show();
            }
        });

        // Concatenating the null literals prints "null". For errCode "999" and errInfo "x" the
        // result is <PidData><Resp errCode="999" errInfo="x" fCount="null" fType="null"
        // nmPoints="null"/><Skey ci="null">null</Skey><Hmac>null</Hmac><Data
        // type="null">null</Data></PidData>.
        String capturedata = "<PidData><Resp errCode=\"" + errCode + "\" errInfo=\"" + errInfo + "\" fCount=\"" + null + "\" fType=\""
                + null + "\" nmPoints=\"" + "null" + "\"/><Skey ci=\"" + "null" + "\">" + null + "</Skey><Hmac>" + null
                + "</Hmac><Data type=\"" + "null" + "\">" + null + "</Data></PidData>";

        Logger.debug("QFSRDserviceActivity", "Capturedata = " + capturedata);

        Intent intent = new Intent();
        intent.putExtra("PID_DATA", capturedata);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored, so the activity ends only through finish(), which is always
        // preceded by setResult in the result paths.
        return;
    }

    /**
     * Matches by fully qualified class name. From Android 8.0, getRunningServices returns only the
     * caller's own services, which is enough here because only BindService is looked up.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers an INFO request without the service, as startFlow does with "USED" when the lock is
     * held. DEVICE_INFO carries only dpId, rdsId and rdsVer from DeviceConfig, and RD_SERVICE_INFO
     * carries the given status.
     */
    private void finishWithRdServiceInfo(String rdServiceStatus) {

        // The toast is posted rather than shown inline, so it runs after this method has set the
        // result and called finish().
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                String errorJson = " errorInfo = " + rdServiceStatus;
                Toast.makeText(getApplicationContext(), errorJson, Toast.LENGTH_LONG).show();
            }
        });

        String rdDeviceInfo = buildDeviceInfoXml(DeviceConfig.dpId, DeviceConfig.rdsId,
                DeviceConfig.rdsVer, "", "", "", "");
        String dataRdDeviceInfo = "Result : " + "\n" + rdDeviceInfo;
        Logger.debug("QFSRDserviceActivity", dataRdDeviceInfo);

        Intent intent = new Intent();
        intent.putExtra("DEVICE_INFO", rdDeviceInfo.trim());

        // The status attribute carries rdServiceStatus, and the two Interface paths repeat the
        // CAPTURE and INFO intent actions that startFlow dispatches on.
        String rdServiceInfo = "<RDService status=\"" + rdServiceStatus + "\" info=\"RD service by Acme\"><Interface id=\"CAPTURE\" "
                + "path=\"in.gov.uidai.rdservice.fp.CAPTURE\"></Interface><Interface id=\"" + "DEVICEINFO\" path=\"in.gov.uidai.rdservice.fp.INFO\"></Interface></RDService>";
        String rdeviceinfo = "rdseviceinfo : " + "\n" + rdServiceInfo;
        Logger.debug("QFSRDserviceActivity", rdeviceinfo);

        intent.putExtra("RD_SERVICE_INFO", rdServiceInfo.trim());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The error counterpart of finishWithPostAuth, used when the lock is held for a POSTAUTH
     * request. It writes the PostAuth extra instead of PID_DATA, so callers of that action always
     * read the same key.
     */
    private void finishWithPostAuthError(String errCode, String errInfo) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "errorCode = " + errCode + " errorInfo = " + errInfo, Toast.LENGTH_LONG).show();
            }
        });

        Logger.debug("QFSRDserviceActivity", "blpostauth in errordisplayforPrinter  :" + postAuthRequest);

        // txn and err are printed as "null". The error goes into CustOpts, so code "710" yields
        // <Param name="resultValue" value="710" /> and errInfo becomes the resultData value.
        String printerResultdata = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + "<PostAuth txn=\"" + null
                + "\"  err=\"" + null + "\" >" + "<CustOpts><Param name=\"resultValue\"" + " value=\"" + errCode + "\" />"
                + "<Param name=\"resultData\" " + "value=\"" + errInfo + "\" /></CustOpts></PostAuth>");
        Logger.debug("QFSRDserviceActivity", "printerResultdata = " + printerResultdata);

        Intent intent = new Intent();
        intent.putExtra("PostAuth", printerResultdata);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the default engine's enabled protocols in Arrays.toString form, for example "[TLSv1,
     * TLSv1.1, TLSv1.2]". startFlow then only does a substring search for "TLSv1.2".
     */
    private String getTlsProtocols() throws NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getDefault();
        SSLEngine engine = sslContext.createSSLEngine();
        Logger.debug("QFSRDserviceActivity", "Enabled protocols :" + Arrays.toString(engine.getEnabledProtocols()));
        return Arrays.toString(engine.getEnabledProtocols());
    }


    /**
     * Builds a non-cancelable dialog with four entry fields separated by three TextViews. Purpose
     * "P", "PP" or "S" (any case) picks the hint text, and anything else gets the "P" text. OK
     * answers the service with code 9 and Cancel with code 10, and both clear otpDialogShowing.
     */
    private void showOtpDialog(String purpose) {

        try {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.custom_dailog, null);
            Dialog builder = new Dialog(RDserviceActivity.this, R.style.myDialog);

            builder.setContentView(layout);

            TextView otpHintTextView = layout.findViewById(R.id.dailog_text);


            if (purpose.equalsIgnoreCase("P")) {
                Logger.debug("QFSRDserviceActivity", purpose);
                otpHintTextView.setText(R.string.dailog_text_p);
            } else if (purpose.equalsIgnoreCase("PP")) {
                Logger.debug("QFSRDserviceActivity", purpose);
                otpHintTextView.setText(R.string.dailog_text_pp);
            } else if (purpose.equalsIgnoreCase("S")) {
                Logger.debug("QFSRDserviceActivity", purpose);
                otpHintTextView.setText(R.string.dailog_text_s);
            } else {
                otpHintTextView.setText(R.string.dailog_text_p);
            }

            // These fields are shared with the four TextWatchers and hideKeyboard, so none of them
            // may run before this method has assigned the views.
            otpDigit1 = layout.findViewById(R.id.number1);
            otpDigit2 = layout.findViewById(R.id.number2);
            otpDigit3 = layout.findViewById(R.id.number3);
            otpDigit4 = layout.findViewById(R.id.number4);
            otpDigit1.addTextChangedListener(firstDigitWatcher);
            otpDigit2.addTextChangedListener(secondDigitWatcher);
            otpDigit3.addTextChangedListener(thirdDigitWatcher);
            otpDigit4.addTextChangedListener(fourthDigitWatcher);


            space1 = layout.findViewById(R.id.space_1);
            space2 = layout.findViewById(R.id.space_2);
            space3 = layout.findViewById(R.id.space_3);
            okButton = layout.findViewById(R.id.btn_ok);
            okButton.getVisibility();
            // OK starts enabled while all fields are empty, so pressing it at once sends an empty
            // token with code 9.
            okButton.setEnabled(true);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                    String signOtp1 = otpDigit1.getText().toString();
                    String signOtp2 = otpDigit2.getText().toString();
                    String signOtp3 = otpDigit3.getText().toString();
                    String signOtp4 = otpDigit4.getText().toString();
                    String space1 = RDserviceActivity.this.space1.getText().toString();
                    String space2 = RDserviceActivity.this.space2.getText().toString();
                    String space3 = RDserviceActivity.this.space3.getText().toString();

                    // Joins the trimmed fields and separators in screen order. Full fields give
                    // 3+4+4+4 = 15 characters, so reaching 18 also needs text from the three
                    // separator views. A shorter result is sent as an empty token.
                    String otp = String.format(Locale.getDefault(), "%s%s%s%s%s%s%s",
                            signOtp1.trim(), space1.trim(), signOtp2.trim(), space2.trim(), signOtp3.trim(),
                            space3.trim(),signOtp4.trim());

                    Logger.debug("QFSRDserviceActivity", "Entered otp length = " + otp.length());
                    if (otp != null &&
                            otp.length() != 0 && otp.length() >= 18) {
                        builder.cancel();
                        sendMessage(otp, 9, "token");
                        otpDialogShowing = false;
                        Logger.debug("QFSRDserviceActivity", "going for registering");
                    } else {
                        builder.cancel();
                        sendMessage("", 9, "token");
                        otpDialogShowing = false;
                    }
                }
            });

            cancelButton = layout.findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                    builder.cancel();
                    sendMessage("", 10, "token");
                    otpDialogShowing = false;

                }
            });

            // With cancelling disabled, back and outside touches cannot close the dialog. Only the
            // two buttons close it, each of which answers the service.
            builder.setCancelable(false);
            builder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    EditText otpDigit1;
    EditText otpDigit2;
    EditText otpDigit3;
    EditText otpDigit4;
    TextView space1;
    TextView space2;
    TextView space3;
    Button okButton;
    Button cancelButton;

    /**
     * Moves focus to the second field once the first holds three non-blank characters. OK is
     * enabled only when the fields hold exactly 3, 4, 4 and 4 characters, or, in this watcher
     * only, when all four are empty.
     */
    TextWatcher firstDigitWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Logger.debug("QFSRDserviceActivity", "CharSequence s " + s + "\nstart " + start + "\ncount " + count + "\nafter " + after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            Logger.debug("QFSRDserviceActivity", "CharSequence s " + s + "\nstart " + start + "\nbefore " + before + "\ncount " + count);

            if (otpDigit1.getText().toString().trim().length() == 3) {
                otpDigit2.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            okButton.getVisibility();
            okButton.setEnabled(false);
            if (otpDigit4.length() == 4 && otpDigit1.length() == 3 && otpDigit2.length() == 4 &&
                    otpDigit3.length() == 4) {
                okButton.setEnabled(true);
            }
            // Only this watcher re-enables OK for all-empty fields. If the last edit that empties
            // them is in fields two to four, OK stays disabled until the first field changes.
            if (otpDigit4.length() == 0 && otpDigit1.length() == 0  && otpDigit2.length() == 0 &&
                    otpDigit3.length() == 0) {
                okButton.setEnabled(true);
            }
        }
    };


    /**
     * Moves focus forward at four characters and back to the first field on a backspace at the
     * start. It uses the same 3-4-4-4 rule for OK.
     */
    TextWatcher secondDigitWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Logger.debug("QFSRDserviceActivity", "CharSequence s " + s + "\nstart " + start + "\ncount " + count + "\nafter " + after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            Logger.debug("QFSRDserviceActivity", "CharSequence s " + s + "\nstart " + start + "\nbefore " + before + "\ncount " + count);

            if (otpDigit2.getText().toString().trim().length() == 4) {
                otpDigit3.requestFocus();
            }
            // Went from 1 to zero - or - unCount = 0 and  for Backspace start always is 0
            if (before - 1 == count && start == 0) {
                // For example, backspacing the only character gives start 0, before 1 and count 0.
                // Since 1 - 1 == 0, focus returns to otpDigit1. Deleting the first of several
                // characters matches as well.
                otpDigit1.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            okButton.getVisibility();
            okButton.setEnabled(false);
            if (otpDigit4.length() == 4 && otpDigit1.length() == 3 && otpDigit2.length() == 4 &&
                    otpDigit3.length() == 4) {
                okButton.setEnabled(true);
            }
        }
    };

    /**
     * Same as the second watcher, one field later: it moves forward to otpDigit4 at four
     * characters and back to otpDigit2 on a backspace at position 0.
     */
    TextWatcher thirdDigitWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Logger.debug("QFSRDserviceActivity", "CharSequence s " + s + "\nstart " + start + "\ncount " + count + "\nafter " + after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            Logger.debug("QFSRDserviceActivity", " Inside Textwatcher Three CharSequence s " +
                    s + "\nstart " + start + "\nbefore " + before + "\ncount " + count);

            if (otpDigit3.getText().toString().trim().length() == 4) {
                otpDigit4.requestFocus();
            }
            // Went from 1 to zero - or - unCount = 0 and  for Backspace start always is 0
            if (before - 1 == count && start == 0) {
                otpDigit2.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            okButton.getVisibility();
            okButton.setEnabled(false);
            if (otpDigit4.length() == 4 && otpDigit1.length() == 3 && otpDigit2.length() == 4 &&
                    otpDigit3.length() == 4) {
                okButton.setEnabled(true);
            }
        }
    };

    /**
     * As the last field, it only moves focus back to otpDigit3 on a backspace at the start. It
     * never moves forward.
     */
    TextWatcher fourthDigitWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Logger.debug("QFSRDserviceActivity", "CharSequence s " + s + "\nstart " + start + "\ncount " + count + "\nafter " + after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            Logger.debug("QFSRDserviceActivity", "CharSequence s " + s + "\nstart " + start + "\nbefore " + before + "\ncount " + count);

            // Went from 1 to zero - or - unCount = 0 and  for Backspace start always is 0
            if (before - 1 == count && start == 0) {
                otpDigit3.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            okButton.getVisibility();
            okButton.setEnabled(false);
            if (otpDigit4.length() == 4 && otpDigit1.length() == 3 && otpDigit2.length() == 4 &&
                    otpDigit3.length() == 4) {
                okButton.setEnabled(true);
            }
        }
    };

    /**
     * Refills pairedDevices in place with bonded devices whose name starts with "E", then opens
     * the pairing list. If there are no bonded devices or none match, it posts a message to
     * uiHandler and sends code 14 with an empty bundle, so the service is told no selection will
     * come.
     */
    private void loadPairedDevices() {

        if (pairedDevices == null) {
            pairedDevices = new ArrayList<>();
        } else {
            pairedDevices.clear();
        }

        String logStr;
        Set<BluetoothDevice> deviceList = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        if (deviceList.size() > 0) {
            for (BluetoothDevice device : deviceList) {
                if (device.getName() != null && device.getName().startsWith("E")) {
                    pairedDevices.add(device);
                }
            }

            logStr = "devices are : " + pairedDevices;
            Logger.debug("QFSRDserviceActivity", logStr);
            if (!pairedDevices.isEmpty()) {
                // Both log lines report the count of all bonded devices, not of the matching ones
                // kept in pairedDevices.
                logStr = "Paired Number of Devices : " + deviceList.size();
                Logger.debug("QFSRDserviceActivity", logStr);
                logStr = "Paired Number of Devices > 1 devices =  " + deviceList.size();
                Logger.debug("QFSRDserviceActivity", logStr);
                showPairedDevices();
            } else {
                logStr = new StringBuilder().append("Paired Number of Devices : ").append(deviceList.size()).toString();
                Logger.debug("QFSRDserviceActivity", logStr);

                uiHandler.obtainMessage(1, "No devices in paired list").sendToTarget();

                sendMessage("", 14, "");
                pairDialogShowing = false;
            }

        } else {
            logStr = new StringBuilder().append("Paired Number of Devices : ").append(deviceList.size()).toString();
            Logger.debug("QFSRDserviceActivity", logStr);

            uiHandler.obtainMessage(1, "No devices in paired list").sendToTarget();

            sendMessage("", 14, "");
            pairDialogShowing = false;
        }
    }

    /**
     * Expects the service text as the device info, then the literal marker "rdinfo", then the RD
     * service info. Text after a second marker is dropped. Without the marker, array[1] throws
     * ArrayIndexOutOfBoundsException on the main thread, which reaches the handler set in
     * onResume.
     */
    private void finishWithDeviceInfo(String fullResult) {

        locker.releaseLock();

        String[] array = fullResult.split("rdinfo");

        Logger.debug("QFSRDserviceActivity", "dev info" + array[0]);

        Logger.debug("QFSRDserviceActivity", "rd info" + array[1]);

        Intent intent = new Intent();


        intent.putExtra("DEVICE_INFO", array[0]);

        intent.putExtra("RD_SERVICE_INFO", array[1]);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Both buttons belong to the OTP dialog window, so their tokens address the keyboard opened
     * for its fields. The buttons must already be assigned.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(okButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        imm.hideSoftInputFromWindow(cancelButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Removes every CR and LF before returning the reply. For example, "<PidData>\r\n<Resp/>\n"
     * becomes "<PidData><Resp/>".
     */
    private void finishWithPidData(String pidDataResponse) {

        locker.releaseLock();

        Intent intent = new Intent();
        intent.putExtra("PID_DATA", pidDataResponse.replaceAll("\r", "").replaceAll("\n", "").trim());

        setResult(RESULT_OK, intent);
        finish();
    }

    private void finishWithPostAuth(String postAuthResult) {

        locker.releaseLock();

        Intent intent = new Intent();
        intent.putExtra("PostAuth", postAuthResult);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which is treated as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Runs once the integrity check has passed, either from onCreate or from onActivityResult. It
     * requests permissions, warns when TLS 1.2 is missing on old systems, rejects rooted devices,
     * then dispatches on the intent action. CAPTURE, INFO and POSTAUTH take the lock and reach the
     * service. Any other action only makes sure the service runs and opens Home_Activity.
     */
    @SuppressLint("WrongConstant")
    private void startFlow() {

        permissionHelper = new PermissionHelper(this);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.BLUETOOTH);
        permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        // checkSelfPermission returns PERMISSION_DENIED until BLUETOOTH_CONNECT is granted.
        // The loop re-requests it at most 20 times with a 200 ms sleep, so it blocks this thread
        // for up to about 4 s.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // Android 12 and above
            int limit = 20;
            while (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED) {
                // Permission is not granted
                Logger.debug("QFSRDserviceActivity", "inside while loop");
                limit = limit - 1;
                ActivityCompat.requestPermissions(RDserviceActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
                // Each pass also asks the PermissionHelper for the full list again, with request
                // code 1.
                permissionHelper.requestPermissions(permissions, "Explain here why the app needs permissions", 1);
                SystemClock.sleep(200);
                if (limit <= 0) {
                    Logger.debug("QFSRDserviceActivity", "breaking up");
                    break;
                }
            }

        } else {
            // Below Android 12, BLUETOOTH_CONNECT does not exist, so a single request for the list
            // is made without waiting.
            permissionHelper.requestPermissions(permissions, "Explain here why the app needs permissions", 1);
        }
        Logger.debug("QFSRDserviceActivity", "Android SDK version : " + android.os.Build.VERSION.SDK_INT);
        // LOLLIPOP is API level 21, so only 5.0 and older reach this check. The message therefore
        // names 5.1.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            try {
                if (getTlsProtocols().contains("TLSv1.2")) {
                    Logger.debug("QFSRDserviceActivity", "TLSv1.2 is present");
                } else {
                    String str = "Your Device OS doesn't " +
                            "support latest security updates, upgrade to Android 5.1 or above.\n Operations may be inconsistent.";
                    // The root check below passes the literal 0 (LENGTH_SHORT), which is why the
                    // method suppresses WrongConstant.
                    Toast.makeText(RDserviceActivity.this, str, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        RootBeer rootbeer = new RootBeer(this);
        boolean root = rootbeer.isRooted();
        Logger.debug("QFSRDserviceActivity", "blrootcheck bool = " + root);
        // A rooted device gets errCode 999 with "247 Device is rooted" as errInfo, and nothing is
        // sent to the service.
        if (root) {
            String str = "Device is rooted";
            Toast.makeText(RDserviceActivity.this, str, 0).show();
            finishWithPidError("999", "247 " + str);
            return;
        } else {

            Intent intent = getIntent();
            RDserviceActivity.this.overridePendingTransition(0, 0);
            Logger.debug("QFSRDserviceActivity", "Incoming Package : " + getCallingPackage());

            Locker locker = new Locker();

            if (intent.getAction().equals("in.gov.uidai.rdservice.fp.CAPTURE")) {

                Logger.debug("QFSRDserviceActivity", "in.gov.uidai.rdservice.fp.CAPTURE");
                this.pidOptions = intent.getStringExtra("PID_OPTIONS");
                // The value 16 marks a register check and sets registerCheckValue to "YES". A
                // missing extra defaults to 0 and gives "NO".
                int getRequestfor = intent.getIntExtra("REQUEST_BY_HOMEACT_FOR_REGISTER", 0);
                String logStr = "pidOptions = " + pidOptions;
                Logger.debug("QFSRDserviceActivity", logStr);

                if (isNetworkAvailable()) {

                    try {
                        // When the lock is already held, the caller gets errCode 710 and no
                        // request reaches the service.
                        if (locker.isSemaphoreLocked()) {
                            finishWithPidError("710", "Being used by another application");
                            finish();
                            return;
                        } else {

                            locker.acquireLock();

                            // If the service already runs, the request goes out at once through
                            // the static serviceMessenger. Otherwise startService keeps the
                            // service alive beyond this binding, and onServiceConnected sends once
                            // the bind completes.
                            if (isServiceRunning(BindService.class)) {
                                RDserviceActivity.this.overridePendingTransition(0, 0);

                                Logger.debug("QFSRDserviceActivity", "Service is already connected");
                                usePidOptions = true;

                                // registerCheckValue must be assigned before sendMessage, because
                                // the pid_options case reads it while building the bundle.
                                if (getRequestfor == 16) {
                                    registerCheckValue = "YES";
                                    sendMessage(pidOptions, 0, "pid_options");

                                } else {
                                    registerCheckValue = "NO";
                                    sendMessage(pidOptions, 0, "pid_options");
                                }
                            } else {
                                RDserviceActivity.this.overridePendingTransition(0, 0);
                                Logger.debug("QFSRDserviceActivity", "Connecting to a service");
                                usePidOptions = true;
                                Logger.debug("QFSRDserviceActivity", "NotRequested from home activity");
                                if (getRequestfor == 16) {
                                    registerCheckValue = "YES";
                                } else {
                                    registerCheckValue = "NO";
                                }
                                Intent bindService = new Intent(RDserviceActivity.this, BindService.class);
                                startService(bindService);
                                bindService(bindService, serviceConnection, BIND_AUTO_CREATE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Device is not connected to any network", Toast.LENGTH_SHORT).show();

                    finishWithPidError("999", "200 Internal error device is not connected to any network");
                    return;
                }

            } else if (intent.getAction().equals("in.gov.uidai.rdservice.fp.INFO")) {

                Logger.debug("QFSRDserviceActivity", "in.gov.uidai.rdservice.fp.INFO");

                try {
                    // A held lock turns an INFO request into an immediate answer with status
                    // "USED", built without the service.
                    if (locker.isSemaphoreLocked()) {
                        finishWithRdServiceInfo("USED");
                        finish();
                        return;
                    } else {

                        locker.acquireLock();

                        // Set before both branches, so a later onServiceConnected on this instance
                        // still picks the device info request.
                        deviceInfoRequest = true;

                        if (isServiceRunning(BindService.class)) {
                            RDserviceActivity.this.overridePendingTransition(0, 0);

                            Logger.debug("QFSRDserviceActivity", "Service is already connected");
                            sendMessage("deviceinfo", 2, "device_info");
                        } else {
                            RDserviceActivity.this.overridePendingTransition(0, 0);
                            Logger.debug("QFSRDserviceActivity", "Connecting to a service");
                            Intent bindService = new Intent(RDserviceActivity.this, BindService.class);

                            startService(bindService);
                            bindService(bindService, serviceConnection, BIND_AUTO_CREATE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (intent.getAction().equals("in.gov.uidai.rdservice.POSTAUTH")) {

                Logger.debug("QFSRDserviceActivity", "in.gov.uidai.rdservice.fp.POSTAUTH");

                // PrinterText is forwarded unchanged as the post_auth payload with code 3. The
                // service's code 3 reply returns through finishWithPostAuth.
                this.postAuthText = intent.getStringExtra("PrinterText");

                String logStr = "postauth = " + postAuthText;
                Logger.debug("QFSRDserviceActivity", logStr);

                try {
                    if (locker.isSemaphoreLocked()) {

                        finishWithPostAuthError("710", "Being used by another application");
                        finish();
                        return;
                    } else {

                        locker.acquireLock();

                        if (isServiceRunning(BindService.class)) {
                            RDserviceActivity.this.overridePendingTransition(0, 0);

                            Logger.debug("QFSRDserviceActivity", "Service is already connected");
                            sendMessage(postAuthText, 3, "post_auth");
                        } else {
                            RDserviceActivity.this.overridePendingTransition(0, 0);
                            Logger.debug("QFSRDserviceActivity", "Connecting to a service");
                            // Only the bind path needs the flag, because the direct path has
                            // already sent.
                            postAuthRequest = true;
                            Intent bindService = new Intent(RDserviceActivity.this, BindService.class);

                            startService(bindService);
                            bindService(bindService, serviceConnection, BIND_AUTO_CREATE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                // Any other action, including a normal launch, only makes sure BindService runs
                // and opens Home_Activity. Request code 345 then closes this activity when
                // Home_Activity returns.
                boolean serviceRunning = isServiceRunning(BindService.class);
                RDserviceActivity.this.overridePendingTransition(0, 0);

                if (serviceRunning) {
                    Logger.debug("QFSRDserviceActivity", "Service is already connected");
                } else {
                    Logger.debug("QFSRDserviceActivity", "Connecting to a service");
                    Intent bindService = new Intent(RDserviceActivity.this, BindService.class);

                    startService(bindService);
                    bindService(bindService, serviceConnection, BIND_AUTO_CREATE);
                }
                startActivityForResult(new Intent(RDserviceActivity.this, Home_Activity.class),345);
                Logger.debug("QFSRDserviceActivity", "not an rdservice call");
            }
        }
    }

    /**
     * Code 100 handles the integrity result, 345 finishes after Home_Activity, and 24 only logs
     * the battery optimisation request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("QFSRDserviceActivity", "inside onActivityResult of RDServiceActivity");

        String str = "onActivityResult data is null ";
        if (requestCode == 100) {
            Logger.debug("QFSRDserviceActivity", "----------onActivityResult requestCode==100-----------------");
            // A check that ends without a result, e.g. cancelled, sets no flag.
            if (data == null) {
                data = new Intent();
            }
            // Each missing extra reads as false. The chain below tests the flags in a fixed order
            // and the first true one wins.
            boolean responseValidationFailed = data.getBooleanExtra("RESPONSE_VALIDATION_FAILED", false);
            boolean apiNotAvailable = data.getBooleanExtra("API_NOT_AVAILABLE", false);
            boolean internalCheck = data.getBooleanExtra("INTERNAL_CHECK", false);
            boolean integrityCheckFailed = data.getBooleanExtra("INTEGRITY_CHECK_FAILED", false);
            boolean appNotInstalled = data.getBooleanExtra("APP_NOT_INSTALLED", false);
            boolean googleServerUnavailable = data.getBooleanExtra("GOOGLE_SERVER_UNAVAILABLE", false);
            boolean playServicesNotFound = data.getBooleanExtra("PLAY_SERVICES_NOT_FOUND", false);
            boolean TOO_MANY_REQUESTS = data.getBooleanExtra("TOO_MANY_REQUESTS", false);
            boolean deviceRecognitionVerdict = data.getBooleanExtra("deviceRecognitionVerdict", false);
            boolean appUidMismatch = data.getBooleanExtra("APP_UID_MISMATCH", false);
            boolean internalError = data.getBooleanExtra("INTERNAL_ERROR", false);
            boolean networkError = data.getBooleanExtra("NETWORK_ERROR", false);
            boolean DeviceRecognitionFailed = data.getBooleanExtra("Device_Recognition_Failed", false);

            // Branches that don't return fall through to the single finishWithPidError at the end
            // with their own str. For example, networkError finishes with errInfo "Please check
            // your network connection" even when deviceRecognitionVerdict is also true.
            if (networkError) {
                str = "Please check your network";
                Toast.makeText(RDserviceActivity.this, str, 0).show();
                str = "Please check your network connection";
            } else if (DeviceRecognitionFailed) {
                Toast.makeText(RDserviceActivity.this, "Device Recognition Failed", 0).show();
                str = "Device recognition Failed";
            } else if (apiNotAvailable) {
                str = "263 Internal error Play Integrity error request is in OnFailureListener";
                Toast.makeText(RDserviceActivity.this, "PlayIntegrity error request is in OnFailureListener", 0).show();
            } else if (responseValidationFailed) {
                str = "204 Internal error Play Integrity error response validation failed";
                Toast.makeText(RDserviceActivity.this, "Play Integrity error response validation failed", 0).show();
            } else if (internalCheck) {
                str = " Internal error Play Integrity error";
                Toast.makeText(RDserviceActivity.this, "Internal error", 0).show();
            } else if (integrityCheckFailed) {
                str = " Internal error upgrade your Tablet/phone to above android " + "5";
                Toast.makeText(RDserviceActivity.this, "Internal error upgrade your Tablet/phone to above android " + "5", 0).show();
            } else if (appNotInstalled) {
                str = "The calling app is not installed.";
                Toast.makeText(RDserviceActivity.this, str, 0).show();
                finishWithPidError("999", str);
                return;
            } else if (googleServerUnavailable) {
                str = "Unknown internal Google server error.";
                Toast.makeText(RDserviceActivity.this, str, 0).show();
                finishWithPidError("999", str);
                return;
            } else if (playServicesNotFound) {
                str = "Play services is unavailable or needs to be updated.";
                Toast.makeText(RDserviceActivity.this, str, 0).show();
                finishWithPidError("999", str);
                return;
            } else if (TOO_MANY_REQUESTS) {
                str = "203 The calling app is making too many requests to the API and has been throttled";
                Toast.makeText(RDserviceActivity.this, "The calling app is making too many requests to the API and has been throttled", 0).show();
            } else if (appUidMismatch) {
                str = "The calling app UID (user ID) does not match the one from Package Manager";
                Toast.makeText(RDserviceActivity.this, str, 0).show();
                finishWithPidError("999", str);
                return;
            } else if (internalError) {
                str = "Unknown internal error";
                Toast.makeText(RDserviceActivity.this, str, 0).show();
                finishWithPidError("999", str);
                return;
            } else if (deviceRecognitionVerdict) {
                // Only a verdict with every earlier flag false reaches here. It posts code 3 to
                // uiHandler, caches VERIFIED so later launches skip the check, and continues into
                // startFlow.
                uiHandler.obtainMessage(3, "").sendToTarget();
                Toast.makeText(RDserviceActivity.this, "Play Integrity is Verified", 0).show();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CHECK", "VERIFIED");
                // commit writes synchronously, so VERIFIED is stored before startFlow starts the
                // request.
                editor.commit();
                startFlow();
                return;
            } else if (deviceRecognitionVerdict) {
                str = "----------onActivityResult safetynet not working-----------------";
                Logger.debug("QFSRDserviceActivity", str);
                return;
            } else {
                str = "This mobile/Tablet is not safe to use (as per google test) Application will not Capture!/Info!";
                Toast.makeText(RDserviceActivity.this, str, 0).show();
                // When no flag is set at all, FAILED is stored. onCreate only skips the check for
                // VERIFIED, so the next launch checks again.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("CHECK", "FAILED");
                editor.commit();
                str = "205 Internal error Play Integrity fail device is rooted acme RDservice will not work for rooted devices";
            }
            finishWithPidError("999", str);
            return;
        }
        if(requestCode == 345){
            finish();
            return;
        }

        if (requestCode == 24) {
            str = "onActivityResult: Returned from  IGNORE_BATTERY_OPTIMIZATIONS Permisssion request";
        }
        Logger.debug("QFSRDserviceActivity", str);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        try {
            Logger.debug("QFSRDserviceActivity", "onDestroy");
            // super.onDestroy() runs first, but the service is still bound, so the code 11 notice
            // below can still be sent.
            super.onDestroy();

            isActive = false;
            if (otpDialogShowing || pairDialogShowing) {
                Logger.debug("QFSRDserviceActivity", "Dialog was showing");
                sendMessage("", 11, "");
            }
            // If this instance never bound, unbindService throws IllegalArgumentException, which
            // the surrounding catch absorbs.
            if (serviceConnection != null) unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces the default handler for every thread in the process with this instance on each
        // resume. Any later uncaught exception ends this request with a 999 error.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Entry point for the service's GET_TOKEN message. The purpose text it passes selects the
     * dialog hint.
     */
    public void requestToken(String token) {
        Logger.debug("QFSRDserviceActivity", "getToken");

        try {
            showOtpDialog(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call builds and shows the dialog over pairedDeviceNames. The adapter wraps that
     * same list object, so a later call while the dialog is open only needs notifyDataSetChanged
     * after showPairedDevices has refilled the list in place.
     */
    public void showPairDialog() {
        try {
            if (deviceAdapter == null) {

                View layout = getLayoutInflater().inflate(R.layout.pairlistdialog, null);

                final Dialog builder = new Dialog(RDserviceActivity.this, R.style.myDialog);

                builder.setContentView(layout);
                Button cancelButton = layout.findViewById(R.id.btn_cancel1);
                TextView pairHintTextView = layout.findViewById(R.id.pairdailog_text);

                connectionCheckBox = layout.findViewById(R.id.cb_btcon);
                connectionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                        // Ticking the box on Android 6.0 or later asks the user to exempt the app
                        // from battery optimisation unless it already is. The result arrives in
                        // onActivityResult as code 24.
                        if (isChecked && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            Logger.debug("QFSRDserviceActivity", "inside powermanager check ");

                            Intent intent = new Intent();
                            String packageName = getPackageName();
                            PowerManager pm = (PowerManager) RDserviceActivity.this.getSystemService(POWER_SERVICE);
                            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                                Logger.debug("QFSRDserviceActivity", "onCheckedChanged: IGNORE_BATTERY_OPTIMIZATIONS Permission requested");
                                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivityForResult(intent, 24);
                            } else {
                                Logger.debug("QFSRDserviceActivity", "onCheckedChanged: IGNORE_BATTERY_OPTIMIZATIONS Permission already available");
                            }
                        }
                    }
                });

                ListView listViewBtDevices;
                listViewBtDevices = layout.findViewById(R.id.pairlist);
                deviceAdapter = new ArrayAdapter<>(RDserviceActivity.this, R.layout.list_view_item_devices, R.id.device_item_ble_name, pairedDeviceNames);
                listViewBtDevices.setAdapter(deviceAdapter);

                listViewBtDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        overridePendingTransition(0, 0);

                        // The box's state is sent first as code 15 ("Y" or "N"). The chosen
                        // address follows in a separate message.
                        if (connectionCheckBox.isChecked()) {
                            Logger.debug("QFSRDserviceActivity", "checkbox has selected");
                            sendMessage("Y", 15, "Connection_Retaintion");
                        } else {
                            Logger.debug("QFSRDserviceActivity", "checkbox has not selected");
                            sendMessage("N", 15, "Connection_Retaintion");
                        }

                        // The position indexes pairedDevices directly, which works because
                        // showPairedDevices built the names from it in the same order.
                        selectedDevice = pairedDevices.get(position);
                        deviceAdapter = null;
                        builder.dismiss();

                        String logStr = "Connecting to device :" + selectedDevice.getName();
                        Logger.debug("QFSRDserviceActivity", logStr);
                        logStr = "Connecting to device :" + selectedDevice.getAddress();
                        Logger.debug("QFSRDserviceActivity", logStr);
                        // Classic devices send their MAC with code 13 and BLE devices with code
                        // 24. Dual-mode and unknown types end the request with a 999 error. That
                        // path returns with pairDialogShowing still true, so onDestroy sends code
                        // 11.
                        String devtype = RDserviceActivity.this.getDeviceType(RDserviceActivity.this.selectedDevice).toString();
                        Logger.debug("QFSRDserviceActivity", "sGetBTDevType devtype line 1022 " + devtype);
                        if (devtype.equalsIgnoreCase("BT_Classic")) {
                            RDserviceActivity.this.overridePendingTransition(0, 0);
                            RDserviceActivity.this.sendMessage(RDserviceActivity.this.selectedDevice.getAddress(), 13, "btmac");
                        } else if (devtype.equalsIgnoreCase("BT_BLE")) {
                            RDserviceActivity.this.overridePendingTransition(0, 0);
                            RDserviceActivity.this.sendMessage(RDserviceActivity.this.selectedDevice.getAddress(), 24, "btmac_ble");
                        } else {
                            Logger.debug("QFSRDserviceActivity", "Some other type of device is present");
                            finishWithPidError("999", "is not classic/BLE");
                            return;
                        }

                        pairDialogShowing = false;
                    }
                });

                // Resetting the adapter on every dismiss makes the next showPairDialog call build
                // a fresh dialog.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        deviceAdapter = null;
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder.dismiss();
                        // Cancelling sends code 14 with an empty bundle, the same signal
                        // loadPairedDevices sends when there is no device to offer.
                        sendMessage("", 14, "");
                        pairDialogShowing = false;
                    }
                });
                builder.setCancelable(false);

                builder.onBackPressed();
                builder.show();

            } else {
                deviceAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionResult(int requestCode) {
        Logger.debug("PERMISSION", "GRANTED");
    }

    /**
     * When display is true, it shows a non-cancelable dialog for 7000 ms. It then cancels the
     * dialog and sends code 23 with "IgnoreCBME2" under the CbmCause key. If the parse throws, the
     * dialog stays open and nothing is sent.
     */
    public void showWarningDialog(boolean display) {
        try {
            String logStr = "inside warningdialog";
            Logger.debug("QFSRDserviceActivity", logStr);

            if (display) {
                View layout = getLayoutInflater().inflate(R.layout.warning_dialog, null);
                final Dialog builder = new Dialog(RDserviceActivity.this, R.style.myDialog);
                builder.setContentView(layout);
                builder.setCancelable(false);
                builder.onBackPressed();
                builder.show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String currentDateandTime;
                        long epoch_current_time;
                        try {
                            currentDateandTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
                            Logger.debug("QFSRDserviceActivity", "Current date and time is " + currentDateandTime);
                            // Formatting the current time and parsing it back drops the
                            // milliseconds, so dividing by 1000 gives whole epoch seconds for the
                            // log, for example 1700000000123 ms becomes 1700000000.
                            epoch_current_time = (new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(currentDateandTime)).getTime() / 1000;
                            String str = "epoch_current_time " + epoch_current_time;
                            Logger.debug("QFSRDserviceActivity", str);
                            builder.cancel();
                            sendMessage("IgnoreCBME2", 23, "CbmWarningMsgCase");
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, 7000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies device names in pairedDevices order into pairedDeviceNames in place, keeping the list
     * object the adapter wraps. It posts codes 3 and 4 ("pairlist") to uiHandler and then opens or
     * refreshes the pairing dialog.
     */
    public void showPairedDevices() {
        List<String> alist = new ArrayList<>();
        for (BluetoothDevice bluetoothDevice : pairedDevices) {
            alist.add(bluetoothDevice.getName());
        }

        if (pairedDeviceNames == null) {
            pairedDeviceNames = new ArrayList<>();
        } else {
            pairedDeviceNames.clear();
        }
        pairedDeviceNames.addAll(alist);

        String logStr = "Paired Devices arraylist = : " + pairedDeviceNames;
        Logger.debug("QFSRDserviceActivity", logStr);
        uiHandler.obtainMessage(3, "").sendToTarget();
        uiHandler.obtainMessage(4, "pairlist").sendToTarget();

        showPairDialog();
    }

    /**
     * Ends the request with errCode 999 and "262 Internal error Unknown Exception Occur" followed
     * by the exception text, then stops the process with System.exit(0).
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String str1 = "Inside  Main  uncauth Exception : " + ex;
        Logger.debug("QFSRDserviceActivity", str1);
        str1 = "262 Internal error Unknown Exception Occur" + ex;
        finishWithPidError("999", str1);
        System.exit(0);
    }

    //MessageHandler Class
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            String logStr;
            Bundle data = msg.getData();
            // Codes whose case calls toString need a "data" entry. Without one, charSequence is
            // null and toString throws.
            CharSequence charSequence = data.getCharSequence("data");

            Logger.debug("QFSRDserviceActivity", "message is :" + charSequence);

            switch (msg.what) {

                case 1: // PID_DATA

                    RDserviceActivity.this.finishWithPidData(charSequence.toString());
                    logStr = "handler piddata = " + charSequence.toString();
                    Logger.debug("QFSRDserviceActivity", logStr);
                    break;

                case 2: // DEVICE_INFO

                    RDserviceActivity.this.finishWithDeviceInfo(charSequence.toString());
                    logStr = "handler deviceinfo = " + charSequence.toString();
                    Logger.debug("QFSRDserviceActivity", logStr);

                    break;

                case 3: // POST_AUTH

                    RDserviceActivity.this.finishWithPostAuth(charSequence.toString());
                    logStr = "handler postauth = " + charSequence.toString();
                    Logger.debug("QFSRDserviceActivity", logStr);

                    break;

                case 20: // IMAGE
                    byte[] qrc = HexUtil.fromHex(charSequence.toString());
                    BitmapFactory.decodeByteArray(qrc, 0, qrc.length);
                    break;

                case 5: // UPDATE_PROGRESS

                    Logger.debug("QFSRDserviceActivity", "UPDATE_PROGRESS");
                    uiHandler.obtainMessage(2, charSequence.toString()).sendToTarget();
                    break;

                case 6: // CLOSE_PROGRESS

                    Logger.debug("QFSRDserviceActivity", "CLOSE_PROGRESS");
                    uiHandler.obtainMessage(3, charSequence.toString()).sendToTarget();
                    break;

                case 7: // START_PROGRESS

                    Logger.debug("QFSRDserviceActivity", "START_PROGRESS");
                    uiHandler.obtainMessage(1, charSequence.toString()).sendToTarget();
                    break;

                case 8: // GET_TOKEN

                    Logger.debug("QFSRDserviceActivity", "GET_TOKEN");
                    // Set before the dialog opens, so a destroy while it is showing still sends
                    // code 11.
                    otpDialogShowing = true;
                    requestToken(charSequence.toString());
                    break;

                case 12: // GET_BT_PAIRED_LIST

                    Logger.debug("QFSRDserviceActivity", "GET_BT_PAIRED_LIST");
                    pairDialogShowing = true;
                    loadPairedDevices();
                    break;

                case 21: // TOKEN_DESTROY

                    Logger.debug("QFSRDserviceActivity", "TOKEN_DESTROY");
                    // Sends code 11 itself only after onDestroy has run. While the activity is
                    // alive, nothing is sent here.
                    if (!isActive) {
                        RDserviceActivity.this.sendMessage("", 11, "");
                    }
                    break;

                case 22:   // checking for warning message

                    Logger.debug("QFSRDserviceActivity", "Inside Warning");
                    // Calendar.DATE is the day of the month (1-31). The default of 0 never
                    // matches, so the first warning request always shows the dialog. After that, a
                    // request on the same day of the month as the stored one shows nothing.
                    int day = Calendar.getInstance().get(Calendar.DATE);
                    int savedDay = preferences.getInt("day", 0);
                    if (savedDay != day) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("day", day);
                        editor.apply();
                        showWarningDialog(true);
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
