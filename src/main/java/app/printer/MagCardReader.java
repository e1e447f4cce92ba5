package app.printer;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <h1>MagCardReader</h1>
 * Used to perform MAGNETIC STRIP operations.
 * 
 **/
public class MagCardReader
{
	// ---------------------------------------------------------------------------------------------
	/**
	 * obj of the host class
	 */
	DeviceController host;

	/**
	 * Variable for the data track 1
	 */
	private String track1;

	/**
	 * Variable for the data track 2
	 */
	private String track2;

	/**
	 * Variable for the data track 3
	 */
	private String track3;

	/**
	 * variable for the message tobe shown
	 */
	private String message;

	/**
	 * integer variable holds the time to time status of the operation
	 */
	private int status;

	/**
	 * Input stream used to receive magnetic strip data
	 */
	private InputStream input;

	/**
	 * output stream used to send out command and data
	 */
	private OutputStream output;

	/**
	 * timer which is used to check for task time out
	 */
	private static Timer timeoutTimer;

	/**
	 * timeout task scheduled to the timer
	 */
	private TimerTask timeoutTask;

	/**
	 * timeout duration for the card swipe in milliseconds
	 */
	private long timeoutMillis;

	/**
	 * variable to indicate the time out occourence in mag data reading operation
	 */
	private volatile boolean timedOut;

	/**
	 * thread reference to tobe used in timeout handling
	 */
	private AvailabilityChecker checkerThread;

	/**
	 * variable to indicate when the inputstream is having new data to be read in
	 */
	private volatile boolean dataAvailable;

	// *** SHORTER TIMEOUT MECHOANISM *****
	/**
	 * timer which is used to check the availability of thw next track information
	 */
	private static Timer nextTrackTimer;

	/**
	 * timeout task scheduled to the timer
	 */
	private TimerTask nextTrackTask;

	/**
	 * timeoutduration for further track information in milliseconds
	 */
	private long nextTrackTimeout = 2000;

	/**
	 * variable to indicate the time out occourence in mag data reading operation
	 */
	private volatile boolean nextTrackUnavailable;

	/**
	 * Copied from DeviceController.debug when the class loads; later changes to that field are not
	 * seen here.
	 */
	private volatile static boolean debugEnabled = DeviceController.debug;
	private static String logTag = "ExampleSDK2.5.4MagCard";

	// ---------------------------------------------------------------------------------------------

	/**
	 * Constructor of the Mag Reader Class
	 * 
	 * @param parent
	 *          DeviceController obj
	 * @param outputStream
	 *          out put stream
	 * @param inputStream
	 *          in put stream
	 * @throws Exception
	 *           in case of exceptions
	 */
	public MagCardReader(DeviceController parent, OutputStream outputStream, InputStream inputStream) throws Exception
	{
		this.status = 0;
		this.track1 = "";
		this.track2 = "";
		this.track3 = "";
		this.message = "";
		// Default swipe timeout of one hour (3,600,000 ms); startReceive replaces it with the
		// caller's value.
		this.timeoutMillis = 60 * 60 * 1000;
		this.timedOut = false;
		this.dataAvailable = false;
		this.nextTrackUnavailable = false;

		if ((parent == null) || (outputStream == null) || (inputStream == null))
			throw new Exception("Null Parameters");

		this.input = inputStream;
		this.output = outputStream;
		host = parent;
	}

	/**
	 * This method is intended to receive incoming encoded data from magnetic strip card reading device and to decoded the data.
	 * 
	 * @param comingFrom
	 *          InputStream
	 * @return error code // -1(Error), -6 (Timeout), -5(Swipe Error), 0 (Success)
	 */
	private int readStripData(InputStream comingFrom)
	{
		track1 = "";
		track2 = "";
		track3 = "";
		
		int cardDataByte = -1;
		int lrcValue = -1;
		int trackNumber = 1;

		timedOut = false;
		dataAvailable = false;

		if (debugEnabled)
			Log.e(logTag, "iReceiveMagneticStripData ");

		nextTrackUnavailable = false;

		if (comingFrom == null)
		{
			status = -1;
			return status;
		}

		try
		{
			output.flush();
			
			SystemClock.sleep(50);

			startTimeoutTimer();

			do
			{
				if (debugEnabled)
					Log.d(logTag, "I am wating for input - Rcv : " + timedOut + ", Avi : " + dataAvailable);
				if (timedOut)// Timeout Occoured...
				{
					status = -6;
					if (debugEnabled)
						Log.e(logTag, "Time out Happened..1..");
					cancelTimeoutTimer();
					return status;
				}
				else
					SystemClock.sleep(200);
			}
			while (!dataAvailable);

			if (debugEnabled)
				Log.e(logTag, "Timer canceling");

			// Cancelled once data is seen, so the swipe timeout cannot interrupt the track reads
			// that follow.
			cancelTimeoutTimer();

			// The timeout task may have fired between the wait loop ending and the cancel above.
			if (timedOut)
			{
				status = -6;
				if (debugEnabled)
					Log.e(logTag, "Time out Happened..2..");
				// The call above already cleared timeoutTimer, so this call lands in the catch,
				// which keeps status -6.
				cancelTimeoutTimer();
				return status;
			}
			
			while (trackNumber <= 3)
			{
				int availableBytes = -1;
				StringBuffer sb = new StringBuffer();

				boolean trackMissing = false;
				boolean bail = false;
				
				// Ends when bytes are waiting (availableBytes > 0) or the per-track wait of
				// nextTrackTimeout (2000 ms) runs out.
				while (availableBytes < 0 && !trackMissing)
				{
					// Cleared before each new timer so an earlier expiry does not end this wait at
					// once.
					nextTrackUnavailable = false;
					
					startNextTrackTimer();
				
					while (true)
					{
						availableBytes = comingFrom.available();
						
						if(debugEnabled)
							Log.e(logTag, "I am wating for Track <"+trackNumber+"> data");
						
						if(nextTrackUnavailable)
						{
							if (debugEnabled)
								Log.d(logTag, "...Track <"+trackNumber+"> data NOT AVAILABLE");

							cancelNextTrackTimer();
							
							// No data for the last track ends the reading, otherwise the track is skipped
							if(trackNumber == 3){
								trackMissing = true;
								bail = true;
							}
							else{
								trackMissing = true;
							}
							
							break;
						}
						
						SystemClock.sleep(200);
						
						if(availableBytes > 0)
							break;
					}
					
				}
				
				cancelNextTrackTimer();
				
				if(bail)
				{
					if(debugEnabled)
						Log.e(logTag, "Break flag occoured");
					return 0;
				}
								
				if (!trackMissing)
				{
					do
					{
						cardDataByte = comingFrom.read();
						if (cardDataByte == -1) // End of stream
							return -1;
					}
					while (((byte) cardDataByte) != -118); // Find start marker

					// From here timedOut stays true until the next readStripData call clears it;
					// nothing later in this read checks it again.
					timedOut = true;

					// Read the Track Identity Byte
					cardDataByte = comingFrom.read();

					// The identity byte goes into sb first, so it is included in the LRC check,
					// and decodeTrack then skips it as the first character.
					sb.append((char) cardDataByte);

					if (cardDataByte == 208 || cardDataByte == 209 || cardDataByte == 211) // Track1, Track2 or Track3
					{
						do
						{
							cardDataByte = comingFrom.read();
							if (cardDataByte == -1) // End of stream
								return -1;

							// The end marker 4 is not stored in sb, yet calculateLrc still XORs in
							// 0x04, so the checksum covers identity byte, data and end marker.
							if (cardDataByte != 4) // Terminate
								sb.append((char) cardDataByte);
						}
						while (cardDataByte != 4); // Find end marker
						
						// The byte right after the end marker is the LRC sent by the device.
						lrcValue = comingFrom.read();

					}
					else if (cardDataByte == 210) // Swipe Error
					{
						// A swipe error ends the read before any track data is processed.
						return -5;
					}

					if (debugEnabled)
						Log.d(logTag, ">>> Response: " + sb.length() + " bytes");

					processTrackData(sb, lrcValue, trackNumber);

					// Track 3 is the last expected, so reading stops after it is processed.
					if (trackNumber == 3)
						return 0;
				}
				trackNumber++;
			}
			return 0;
		}
		catch (Exception e)
		{
			if (debugEnabled)
				Log.d(logTag, "Exc in receive: exc" + e);

			cancelNextTrackTimer();
			status = -1;
		}
		
		return status;
	}

	/**
	 * Used to calculate LRC value for a received/sending package
	 * param : the data (without any control/include marks)
	 */
	private int calculateLrc(String data)
	{
		int lrcValue = 0;
		for (int j = 0; j < data.length(); j++)
		{
			lrcValue ^= data.charAt(j);
		}
		// Example: sb holding 0xD0 and 0x41 gives 0xD0 ^ 0x41 = 0x91, then 0x91 ^ 0x04 = 0x95.
		lrcValue ^= 0x04;

		return lrcValue;
	}

	/**
	 * This method is intended to Process new track data
	 * 
	 * @param sb
	 *          StringBuffer
	 * @param lrcValue
	 *          LRC value
	 * @param trackNumber
	 *          track number
	 * @return Track Data
	 */
	private String processTrackData(StringBuffer sb, int lrcValue, int trackNumber)
	{
		String temp;

		if (debugEnabled)
			Log.e(logTag, "vProcessNewData Track input cnt " + trackNumber);

		try
		{
			int calculatedLRC = calculateLrc(new String(sb));

			if (calculatedLRC != lrcValue)
			{
				message = "LRC ERROR ";
				Log.e(logTag, " Processing Track " + trackNumber + " : LRC ERROR OCCOURED ");
				status = -4;
				return ""; // Bail Track Processing
			}
			else
			{

				if (sb.charAt(0) == 208) // Track1
				{
					temp = new String(sb);
					track1 = decodeTrack(temp);
					message = "Track1Data----- " + track1 + "\n";

					if (debugEnabled)
						Log.d(logTag, "Track1Data received");

					status = 0;
				}

				if (sb.charAt(0) == 209) // Track2
				{
					temp = new String(sb);
					track2 = decodeTrack(temp);
					message = "Track2Data----- " + track2 + "\n";

					if (debugEnabled)
						Log.d(logTag, "Track2Data received");

					status = 0;
				}

				if (sb.charAt(0) == 211) // Track3
				{
					temp = new String(sb);
					track3 = decodeTrack(temp);
					message = "Track3Data----- " + track3 + "\n";

					if (debugEnabled)
						Log.d(logTag, "Track3Data received");

					status = 0;
				}

				if (sb.charAt(0) == 210) // Swipe Error
				{
					message = "Swipe Error----- " + sb;
					status = -5;

					if (debugEnabled)
						Log.d(logTag, "" + message);
				}
				
			}
		}
		catch (Exception ex)
		{
			if (debugEnabled)
				Log.e(logTag, "Exception Occoured ...! ");

			status = -1;
		}
		
		return message;
	}

	/**
	 * Clears the track data and receives the magnetic strip data with the given timeout.
	 * 
	 * @param incomingstream
	 *          stream to read the card data from
	 * @param timeout
	 *          timeout in milliseconds
	 */
	private void startReceive(InputStream incomingstream, long timeout)
	{
		track1 = "";
		track2 = "";
		track3 = "";

		timeoutMillis = timeout;
		status = readStripData(incomingstream);
	}

	/**
	 * This method is intended for decoding purposes.
	 * 
	 * @param track
	 *          String
	 * @return decoded String
	 */
	private String decodeTrack(String track)
	{
		char result[] = new char[track.length() - 1];
		int values[] = new int[track.length()];

		String key = "IMPRESSIVE";
		String encoded = track.substring(1, track.length());

		int pos = 0;
		int rotation = 0;

		for (int ii = 0; ii < encoded.length(); ii++)
		{
			values[ii] = encoded.charAt(ii);
			// Only the low 3 bits of each key character are used, so the rotate count is 0 to 7.
			// The key repeats every 10 data bytes, e.g. 'I' (0x49) gives 1.
			rotation = key.charAt(pos % 10) & 7;

			pos++;

			// rotate the byte right by the key dependent count
			for (int jj = 0; jj < rotation; jj++)
			{
				if ((values[ii] & 1) > 0)
				{
					values[ii] >>= 1;
					values[ii] |= 0x80;
				}
				else
					values[ii] >>= 1;
			}

			// Example with count 1: 0x03 rotates to 0x81, then inverts to 0x7E. The rotation
			// assumes values of 0 to 255, as read() returns them.
			values[ii] ^= 255;

			result[ii] = (char) values[ii];
		}
		
		return new String(result);
	}

	/**
	 * To reinitialize the input and output streams
	 */
	private void reinitStreams()
	{
		input = host.getInputStream();
		output = host.getOutputStream();
		host.setValidated(false);
		
		if (debugEnabled)
			Log.d(logTag, "IO streams MagCard re initialized");
	}

	/**
	 * Used to stop the timer used for the next track availability checking...
	 */
	private void cancelNextTrackTimer()
	{
		try
		{
			if (debugEnabled)
				Log.d(logTag, "...Cancel Further Timer for NEXT TRACK.........");

			// Throws if no timer is running; the catch then sets status to -1.
			nextTrackTimer.cancel();
			nextTrackTask = null;
			nextTrackTimer = null;

			nextTrackUnavailable = false;
		}
		catch (Exception timeex)
		{
			status = -1;
		}
	}

	/**
	 * Used to stop the timer used for incoming data availability checking...
	 */
	private void cancelTimeoutTimer()
	{
		try
		{
			if (debugEnabled)
				Log.d(logTag, "Cancel Timer.........");

			timeoutTimer.cancel();
			timeoutTask = null;
			timeoutTimer = null;
			checkerThread = null;
			// Setting dataAvailable makes AvailabilityChecker leave its polling loop, so the
			// checker thread ends once the timer is cancelled.
			dataAvailable = true;
		}
		catch (Exception timeex)
		{
			// A second call after the timer was already cleared throws here. Keeping -6 stops that
			// from hiding a timeout.
			if (status != (-6)) // to keep time out status.
				status = -1;
		}
	}

	/**
	 * Checks that the device is enabled, ready and licensed.
	 * 
	 * @return int
	 */
	private int checkDevice()
	{
		synchronized (this)
		{
			if (!host.getPrinterEnabled())
				return (-52);

			if (!host.getReady())
				return (-50);

			if (host.getLicenseMode() == DeviceController.LicenseMode.DEVICE_LIST)
			{
				if (host.getDeviceVerified())
					return 0;

				// A result of 10 means the device passed verification; any other result yields
				// -53.
				int status = host.verifyDevice(null, output, input);

				if (status == 10)
					return 0;

				return (-53);
			}
			else if (host.getLicenseMode() == DeviceController.LicenseMode.FULL_VERSION)
				return 0;

			// A license mode other than DEVICE_LIST, FULL_VERSION or DEMO_MODE is reported as -50.
			return ((host.getLicenseMode() == DeviceController.LicenseMode.DEMO_MODE) ? 0 : (-50));
		}
	}

	/**
	 * Used to check the magnetic strip card reader readiness
	 * 
	 */
	public int readCard()
	{
		// Streams are refreshed before checkDevice because verification and mode change use input
		// and output. setValidated(false) limits this to once per stream replacement.
		if(host.getLegacyMode() && host.getValidated())
			reinitStreams();
		
		int checkStatus = checkDevice();
		if (checkStatus != 0)
		{
			status = checkStatus;
			return checkStatus;
		}
		
		// Mode 1 is required for card reading; changeMode reports success as 10.
		if (host.getModeCode() != 1)
		{
			int modeStatus = host.changeMode(1, output, input);
			if (modeStatus != 10)
			{
				status = (-52);
				return (-52);
			}
		}
		
		// This only prepares the device and returns the last status; no card data is read here.
		return status;
	}

	/**
	 * This method attempts to Start reading CARD details with a timeOut
	 * 
	 * @param timeout
	 */
	public void readCardWithTimeout(long timeout)
	{
		if(host.getLegacyMode() && host.getValidated())
			reinitStreams();
		
		if (input == null || output == null)
		{
			status = -1;
			return;
		}
		
		int checkStatus = checkDevice();
		if (checkStatus != 0)
		{
			status = checkStatus;
			return;
		}

		// A timeout below 1 ms is rejected with -3 before the mode change.
		if (timeout < 1)
		{
			status = -3;
			return;
		}

		if (host.getModeCode() != 1)
		{
			int modeStatus = host.changeMode(1, output, input);
			if (modeStatus != 10)
			{
				status = (-52);
				return;
			}
		}
		
		// status ends up as readStripData's result: 0, -1, -5 or -6.
		startReceive(input, timeout);
	}

	/**
	 * Return the track1 data.
	 * 
	 * @return track1 String
	 */
	public String getTrack1()
	{
		// An empty or null track returns null and sets status to -7 (track 1), -8 (track 2) or -9
		// (track 3).
		if (track1 == null || track1.length() == 0)
		{
			status = -7;
			return null;
		}
		return track1;
	}

	/**
	 * Return the track2 data.
	 * 
	 * @return track2 String
	 */
	public String getTrack2()
	{
		if (track2 == null || track2.length() == 0)
		{
			status = -8;
			return null;
		}
		return track2;
	}

	/**
	 * Return the track3 data.
	 * 
	 * @return track3 String
	 */
	public String getTrack3()
	{
		if (track3 == null || track3.length() == 0)
		{
			status = -9;
			return null;
		}
		return track3;
	}

	/**
	 * Used to Start a Timer for New Track Time Out
	 */
	private void startNextTrackTimer()
	{
		try
		{
			if (debugEnabled)
				Log.d(logTag, "...Start Further Timer for NEXT TRACK.........");

			nextTrackTimer = new Timer();

			nextTrackTask = createNextTrackTask();

			nextTrackTimer.schedule(nextTrackTask, this.nextTrackTimeout);
		}
		catch (Exception timex)
		{
			status = -1;
		}
	}

	/**
	 * Used to Start a Timer
	 */
	private void startTimeoutTimer()
	{
		try
		{
			if (debugEnabled)
				Log.d(logTag, "Start Timer.........");

			checkerThread = new AvailabilityChecker();
			checkerThread.start();

			timeoutTimer = new Timer();
			timeoutTask = createTimeoutTask();
			timeoutTimer.schedule(timeoutTask, timeoutMillis);
		}
		catch (Exception timex)
		{
			if (status != (-6))// to keep time out status.
				status = -1;
		}
	}

	/**
	 * Used to Create Timeout Task which will interrupt the Thread
	 */
	private TimerTask createTimeoutTask()
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				if (debugEnabled)
					Log.d(logTag, "Timer Task to interrupt thread.........");

				checkerThread.setUncaughtExceptionHandler(null);
				checkerThread.interrupt();
				checkerThread = null;

				// readStripData checks this flag every 200 ms and returns -6.
				timedOut = true;
				status = (-6);
			}
		};
	}

	/**
	 * Used to Create NEXT Track Timeout Task...
	 */
	private TimerTask createNextTrackTask()
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				if (debugEnabled)
					Log.d(logTag, "...Timer Task to NEXT Track NOT AVAILABLE ...!");

				nextTrackUnavailable = true;
			}
		};
	}

	/**
	 * Used to check the availability of the data in the inpu stream...
	 */
	class AvailabilityChecker extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				if (debugEnabled)
					Log.e(logTag, "Checking the availability.......!");
				
				int available = 0;

				do
				{
					// Locks on input while reading available(), and polls every 200 ms until bytes
					// arrive or cancelTimeoutTimer sets dataAvailable.
					synchronized (input)
					{
						if (debugEnabled)
							Log.d(logTag, "1 >>> ");

						try
						{
							if (dataAvailable)
							{
								if (debugEnabled)
									Log.e(logTag, "identify thread end ");
								break;
							}

							if (debugEnabled)
								Log.d(logTag, "2 >>> ");

							available = input.available();

							if (debugEnabled)
								Log.d(logTag, "3 >>> " + available);
						}
						catch (IOException ioex)
						{
							if (debugEnabled)
								Log.e(logTag, "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION " + ioex);
							ioex.printStackTrace();
						}
					}

					SystemClock.sleep(200);

				}
				while (available == 0);

				if (debugEnabled)
					Log.d(logTag, "4 >>> ");

				dataAvailable = true;
				if (debugEnabled)
					Log.d(logTag, "Something is Available.......: " + available);

			}
			catch (Exception exx)
			{
				if (debugEnabled)
					Log.e(logTag, "SUCCESSFULLY INTRODUCED ARTIFICIAL INTRUPT EXCEPTION");
				// Any exception ends the wait in readStripData, which then reports a timeout
				// through timedOut and -6.
				dataAvailable = true;
				timedOut = true;
				status = (-6);

				exx.printStackTrace();
			}

			super.run();
		}
	}
}
