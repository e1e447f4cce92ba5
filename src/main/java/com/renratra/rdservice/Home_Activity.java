/*
 * Home screen for the fingerprint service. Its drawer menu fires capture, device-info and
 * post-auth intents and reads their results back in onActivityResult by request code. It also
 * holds two switches whose state is saved in a private preferences file, and a dialog that wipes
 * the app's data. setupNavigationDrawer wires the drawer and switches and runs both in onCreate
 * and on every onPostResume. Registration status is found by substring checks on the returned XML
 * and shown as a toast.
 */
package com.renratra.rdservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

public class Home_Activity extends Activity implements View.OnClickListener{

	DrawerLayout drawerLayout;
	NavigationView navigationView;
	CompoundButton bluetoothSwitch, muteSwitch;

	/**
	 * Private preferences shared by both switches. Key BTstatus holds "Y" or "N" for the
	 * connection switch, and key mute holds "Y" or "N" for the mute switch.
	 */
	public SharedPreferences prefs;
	/**
	 * otp, fingerCount, wadh and environment are only read, to fill the Opts element of
	 * PidOptions. With the values as set, the output is env="P", fCount="1", and empty otp and
	 * wadh.
	 */
	private String otp = "";
	private String fingerCount = "1";
	private String wadh = "";
	private String environment="P";

	/**
	 * Hands result code 345 to the caller and closes the activity.
	 */
	private void closeWithResult()
	{
		setResult(345);
		finish();
	}

	/**
	 * Builds the PidOptions XML for the capture intent by plain concatenation, so inserted values
	 * are not escaped. The CustOpts block is added only when the connection switch is on, so its
	 * Connection param is always "Y" when present. With the switch off, the Demo element is
	 * followed directly by the closing PidOptions tag.
	 */
	private String buildPidOptions() 
	{
		String custopts = "";
		Logger.debug("QFSHome_Activity", "startCaptureRegistered");

		if (bluetoothSwitch.isChecked())
		{
			custopts += "<CustOpts><Param name=\"\" value=\"\"/>";
			custopts	+= "<Param name=\"Connection\" value=\""+ (bluetoothSwitch.isChecked()? "Y" : "N") + "\"/>";
			custopts += "</CustOpts>";
		}
						
		// The whole string passes through String.format with no arguments, so a % in environment,
		// fingerCount, otp or wadh would be read as a format specifier.
		String pidOptions = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
				+ "<PidOptions ver =\"1.0\">"
				+ "<Opts env=\""+environment+"\" fCount=\"" +  fingerCount  + "\""
				+ " fType=\"0\" iCount=\"1\" iType=\"0\" pCount=\"0\" pType=\"0\" format=\"0\""
				+ " pidVer=\"2.0\" timeout=\"10000\" otp=\"" + otp + "\""
				+ " wadh=\"" + wadh + "\" posh=\"UNKNOWN\"/>"
				+ "<Demo lang=\"07\"></Demo>"			
				+ custopts
				+ "</PidOptions>");
		
		Logger.debug("QFSHome_Activity", "PidOptions: " + pidOptions);
		return pidOptions;
	}


	/**
	 * Fixed PostAuth XML with Connection "N" and Module "DISCONNECTED". The fourth drawer item
	 * sends it under the PrinterText extra.
	 */
	private String buildPostAuthXml() {
		return String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
				+ "<PostAuth txn=\"abc\" err=\"0\">"
				+ "<CustOpts><Param name=\"\" value=\"\"/><Param name=\"Connection\" value=\"N\"/><Param name=\"Module\" value=\"DISCONNECTED\"/></CustOpts>"
				+ "</PostAuth>");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Zero for both animation resources turns off the enter transition.
		overridePendingTransition(0, 0);
		setContentView(R.layout.home_activity);
		Logger.debug("QFSHome_Activity", "oncreate");

		// prefs must be assigned before setupNavigationDrawer, because that method reads BTstatus
		// to restore the connection switch.
		prefs = getSharedPreferences("MyPreferenceFileName", Context.MODE_PRIVATE);
		Logger.info("QFSHome_Activity","mPref value is : " + prefs.getString("BTstatus", ""));

		TextView email_textview = findViewById(R.id.tv_mail);
		email_textview.setOnClickListener(this);

		TextView cno_textview=findViewById(R.id.tv_contact_no1);
		cno_textview.setOnClickListener(this);

		TextView website_textview = findViewById(R.id.tv_website);
		website_textview.setOnClickListener(this);

		Button btn = findViewById(R.id.navbar);
		btn.setOnClickListener(this);

		setupNavigationDrawer();

		TextView powereby = findViewById(R.id.poweredBy);
		// Version label is a fixed string and is not read from the package.
		powereby.setText("APPVER : 01.01.15-04");

	}

	private void sendEmail() {
		Logger.debug("QFSHome_Activity","Send email");
		String[] TO = {"support@company.example"};
		String[] CC = {""};
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_CC, CC);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");

		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			Logger.debug("QFSHome_Activity","Finished sending email...");
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(Home_Activity.this,
					"There is no email client installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Request codes match the startActivityForResult calls in this class: 0 capture, 1 device
	 * info, 2 post-auth, and 24 for the battery-optimisation settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		String capturedata = "";
		Toast toast;
		switch (requestCode)
		{
			case 0: //capture
				if (resultCode == RESULT_OK)
				{
					// PID_DATA is used without a null check. Registration is decided only by
					// searching the returned text for the dc and errCode attributes.
					capturedata = data.getStringExtra("PID_DATA");
					Logger.debug("QFSHome_Activity","capturedata data:" + capturedata);

					// An empty or "null" dc means not registered. A non-empty dc counts as
					// registered only with errCode "0". For example, dc="x" with errCode="0" shows
					// "Device is registered", while dc="x" with errCode="720" only logs and
					// returns.
					if (capturedata.contains("dc=\"null\"") || capturedata.contains("dc=\"\"")) {//NOT Registered
						Logger.debug("QFSHome_Activity", "in dc null data");

						toast = Toast.makeText(getApplicationContext(), "Device is not registered", Toast.LENGTH_SHORT);
						toast.show();
					} else if (!(capturedata.contains("dc=\"null\"")) && !(capturedata.contains("dc=\"\"")) && capturedata.contains("errCode=\"0\"")) {// Registered
						Logger.debug("QFSHome_Activity", "in dc not null data");
						toast = Toast.makeText(getApplicationContext(), "Device is registered", Toast.LENGTH_SHORT);
						toast.show();
					}else
                    {
                        Logger.debug("QFSHome_Activity","in dc else data");
                        return;
                    }
				}
				break;
			case 1://device info
				if (resultCode == RESULT_OK) {
					try {
						if (!data.equals("")) {
							String deviceinfo = data.getStringExtra("DEVICE_INFO");
							Logger.debug("QFSHome_Activity", "Device Info data:" + deviceinfo);
							String rdinfo= data.getStringExtra("RD_SERVICE_INFO");
							Logger.debug("QFSHome_Activity","RD service Info data:"+rdinfo);
							// Not registered when dc is "null", or when dc is empty and the RD
							// service info lacks status="NOTREADY". Registered when dc is neither.
							// An empty dc alongside NOTREADY falls to the log-only branch.
							if (!deviceinfo.equals("")) {
								if (deviceinfo.contains("dc=\"null\"") || (deviceinfo.contains("dc=\"\"")&&!rdinfo.contains("status=\"NOTREADY\""))) {// NOT Registered
									Logger.debug("QFSHome_Activity", "in dc null data");
									toast = Toast.makeText(getApplicationContext(), "Device is not registered", Toast.LENGTH_SHORT);
									toast.show();
								} else if (!(deviceinfo.contains("dc=\"null\"")) && !(deviceinfo.contains("dc=\"\""))) {// Registered
									Logger.debug("QFSHome_Activity", "in dc not null data");
									toast = Toast.makeText(getApplicationContext(), "Device is registered", Toast.LENGTH_SHORT);
									toast.show();
								}
								else {
									Logger.debug("QFSHome_Activity", "in dc else data");
								}
							}
						}
						else
						{
							Logger.debug("QFSHome_Activity", "device info is null");

						}
					} catch (Exception e) {
						Logger.debug("QFSHome_Activity", "exception in device info" + e);
						e.printStackTrace();
					}
				}
				break;
			case 2:
				if (resultCode == RESULT_OK)
				{
					Logger.debug("QFSHome_Activity","postauthdata data:" + data.getStringExtra("PostAuth"));
				}
				// Runs for every post-auth return, whatever the result code. If the switch was on,
				// its listener then saves BTstatus "N".
				bluetoothSwitch.setChecked(false);

				break;
			case 24:
				Logger.debug("QFSHome_Activity", "onActivityResult: Returned from  IGNORE_BATTERY_OPTIMIZATIONS Permisssion request");
				break;
		default:
			break;
		}

	}

	/**
	 * Finds the drawer and takes the two switch widgets from the action views of menu items fifth
	 * and sixth. It restores the connection switch from BTstatus and installs fresh listeners.
	 * Because onPostResume calls it again, each run replaces the listeners set by the run before.
	 */
	@SuppressLint("BatteryLife")
	private void setupNavigationDrawer()
	{
		NavigationView.OnNavigationItemSelectedListener listener;
		Logger.debug("QFSHome_Activity", "In navigation drawer");
		drawerLayout = findViewById(R.id.drawer_layout);

		navigationView = findViewById(R.id.navigation);
		MenuItem menuItem = navigationView.getMenu().findItem(R.id.fifth);
		MenuItem muteItem = navigationView.getMenu().findItem(R.id.sixth);

		bluetoothSwitch = (CompoundButton) MenuItemCompat.getActionView(menuItem);
		muteSwitch = (CompoundButton) MenuItemCompat.getActionView(muteItem);

		// Any BTstatus other than Y or N, including the empty default on first launch, leaves the
		// switch as it is. The mute switch is not restored here.
		if (prefs.getString("BTstatus", "").equalsIgnoreCase("Y")) {
			Logger.debug("QFSHome_Activity", "In navigation drawer connection status is Y");

			bluetoothSwitch.setChecked(true);
		} else if (prefs.getString("BTstatus", "").equalsIgnoreCase("N")) {
			Logger.debug("QFSHome_Activity", "In navigation drawer connection status is N");

			bluetoothSwitch.setChecked(false);
		}

		// Each item closes the drawer before acting. Capture and info also sleep 200 ms on the UI
		// thread before launching. Returning false leaves the tapped item unhighlighted.
		listener = new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				int actionId = item.getItemId();
				if (actionId == R.id.first) {
					drawerLayout.closeDrawers();
					SystemClock.sleep(200);
					Logger.debug("QFSHome_Activity", "++++++++++++++++++++++++++++++++++++++++++++++++++++===================================");

					// The capture request carries the PidOptions XML and an extra set to 16. Its
					// result comes back with request code 0.
					Intent intent = new Intent("in.gov.uidai.rdservice.fp.CAPTURE");
					intent.putExtra("PID_OPTIONS", buildPidOptions());
					intent.putExtra("REQUEST_BY_HOMEACT_FOR_REGISTER", 16);
					startActivityForResult(intent, 0);
				} else if (actionId == R.id.second) {
					Logger.info("QFSHome_Activity", "info has selected");
					drawerLayout.closeDrawers();
					SystemClock.sleep(200);
					Intent intent = new Intent("in.gov.uidai.rdservice.fp.INFO");
					startActivityForResult(intent, 1);
				} else if (actionId == R.id.third) {
					drawerLayout.closeDrawers();
					showClearDataDialog();
				} else if (actionId == R.id.fourth) {
					drawerLayout.closeDrawers();
					Intent intent = new Intent("in.gov.uidai.rdservice.POSTAUTH");
					intent.putExtra("PrinterText", buildPostAuthXml());
					startActivityForResult(intent, 2);
				}
				return false;
			}
		};

		navigationView.setNavigationItemSelectedListener(listener);

		// Switching on, on API 23 or later, opens the battery-optimisation exemption request if
		// this package is not already exempt, and it returns with code 24. BTstatus is saved as
		// "Y" either way, or as "N" when switched off.
		bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (bluetoothSwitch.isChecked()) {
					Logger.debug("QFSHome_Activity", "Switch is on");

					if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Logger.debug("QFSHome_Activity", "inside powermanager check ");

						Intent intent = new Intent();
						String packageName = getPackageName();
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						if (!pm.isIgnoringBatteryOptimizations(packageName)) {
							Logger.debug("QFSHome_Activity", "onCheckedChanged: IGNORE_BATTERY_OPTIMIZATIONS Permission requested");
							intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
							intent.setData(Uri.parse("package:" + packageName));
							startActivityForResult(intent, 24);
						} else {
							Logger.debug("QFSHome_Activity", "onCheckedChanged: IGNORE_BATTERY_OPTIMIZATIONS Permission already available");
						}
					}
					Toast.makeText(getApplicationContext(), "Connection is retained", Toast.LENGTH_SHORT).show();
					SharedPreferences.Editor ed1 = prefs.edit();
					ed1.putString("BTstatus", "Y");
					ed1.apply();
					ed1.commit();
					Logger.debug("QFSHome_Activity", "glbconstatus value = " + prefs.getString("BTstatus", ""));
				} else {
					Logger.debug("QFSHome_Activity", "Switch is off");
					Toast.makeText(getApplicationContext(), "Connection is not retained", Toast.LENGTH_SHORT).show();
					SharedPreferences.Editor ed1 = prefs.edit();
					ed1.putString("BTstatus", "N");
					ed1.apply();
					ed1.commit();
					Logger.debug("QFSHome_Activity", "glbconstatus value = " + prefs.getString("BTstatus", ""));
				}

			}
		});

		// Only saves "Y" or "N" under the mute key and shows a toast. Nothing in this class reads
		// the key back.
		muteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					Logger.debug("QFSHome_Activity","isChecked :"+isChecked);
					if (muteSwitch.isChecked())
					{
						Logger.debug("QFSHome_Activity", "mute is enabled");
						Toast.makeText(getApplicationContext(), "mute", Toast.LENGTH_SHORT).show();
						SharedPreferences.Editor ed2 = prefs.edit();
						ed2.putString("mute", "Y");
						ed2.apply();
						ed2.commit();
						Logger.debug("QFSHome_Activity", "mute value = " + prefs.getString("mute", ""));
					}
					else
					{
						Logger.debug("QFSHome_Activity", "mute is disabled");
						Toast.makeText(getApplicationContext(), "unmute", Toast.LENGTH_SHORT).show();
						SharedPreferences.Editor ed2 = prefs.edit();
						ed2.putString("mute", "N");
						ed2.apply();
						ed2.commit();
						Logger.debug("QFSHome_Activity", "mute value = " + prefs.getString("mute", ""));
					}

			}
		});

	}

	/**
	 * Rebuilds the drawer wiring each time the activity resumes, so the connection switch again
	 * matches the stored BTstatus.
	 */
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		Logger.debug("QFSHome_Activity", "onpostresume");
		Logger.info("QFSHome_Activity","mPref value is : " + prefs.getString("BTstatus", ""));

		setupNavigationDrawer();
	}

	/**
	 * tv_contact_no1 gets this listener in onCreate but has no case here, so taps on it do
	 * nothing.
	 */
	public void onClick(View v) {

		switch(v.getId())
		{

			case R.id.navbar:
				drawerLayout.openDrawer(navigationView);
				break;

			case R.id.tv_mail:
				sendEmail();
				break;

			case R.id.tv_website:
				openWebsite();
				break;

		}
    }

	/**
	 * Opens the site through an ACTION_VIEW intent limited to browsable activities.
	 */
	private void openWebsite() {

		Logger.debug("QFSHome_Activity","website");
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		browserIntent.setData(Uri.parse("https://www.company.example"));
		startActivity(browserIntent);
	}

	/**
	 * Shows the clear_data layout in a dialog. OK calls clearApplicationUserData on API 19 or
	 * later, which erases this app's data, including the preferences, and stops its process.
	 * Cancel only dismisses. Any exception while building the dialog is printed, and no dialog
	 * appears.
	 */
	public void showClearDataDialog()
	{
		try {
			LayoutInflater factory = getLayoutInflater();
			View view = factory.inflate(R.layout.clear_data, null);
			final Dialog dialog = new Dialog(this, R.style.myDialog);
			dialog.setContentView(view);

			TextView dailogtext = view.findViewById(R.id.alertdailog_text);
			TextView dailog1text = view.findViewById(R.id.dailog1_text);

			Button alertdailog_ok = view.findViewById(R.id.alertbtn_ok);
			alertdailog_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
						ActivityManager am = (ActivityManager) getApplicationContext()
								.getSystemService(Context.ACTIVITY_SERVICE);
						am.clearApplicationUserData();
					}
					dialog.cancel();

				}
			});

			Button alertdailog_cancel = view.findViewById(R.id.alertbtn_cancel);
			alertdailog_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.cancel();
				}
			});

			// Back and outside taps cannot dismiss it, so only the two buttons close it.
			dialog.setCancelable(false);
			dialog.show();
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Result 345 is set before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		closeWithResult();
		super.onBackPressed();
	}
}
