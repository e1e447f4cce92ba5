/*
 * Polls the fingerprint device's asynchronous capture status on a background thread and turns each
 * status code into a finger-placement prompt that it passes to the bound service. It switches the
 * device to async mode first and clears the shared static BindService.captureEnded flag. It then
 * samples every 300 ms and stops only once captureEnded is true and the device no longer reports
 * async data ready.
 */
package com.renratra.rdservice;

import android.os.SystemClock;

class FingerFeedbackThread extends Thread
{
	final BindService bindService;
	
	FingerFeedbackThread( BindService bindservice )
	{
		this.bindService = bindservice;
	}
	
	public void run()
	{
		String prompt = "";
		try
		{
			bindService.fingerprintDevice.setAsyncReady();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			Logger.debug( "QFSBindService","Exception in : mode change vSetAsyncInstance = " + e1);
		}
		
		
		BindService.captureEnded = false;
		do
		{
			try
			{
				switch (bindService.fingerprintDevice.getAsyncStatus())
				{
					case 0 :
						prompt = " KEEP FINGER";
						break;
					case 1 :
						prompt = " MOVE FINGER UP";
						break;
					case 2 :
						prompt = " MOVE FINGER DOWN";
						break;
					case 3 :
						prompt = " MOVE FINGER LEFT";
						break;
					case 4 :
						prompt = " MOVE FINGER RIGHT";
						break;
					case 5 :
						prompt = " PRESS FINGER HARDER";
						break;
					case 6 :
						prompt = " LATENT";
						break;
					case 7 :
						prompt = " REMOVE FINGER";
						break;
					case 8 :
						prompt = " FINGER OK";
						break;
					default :
						prompt = "";
						break;
				}

				// Codes outside 0 to 8 give an empty prompt and are skipped. Once captureEnded is
				// set, prompts are suppressed even while the loop keeps polling for ready data.
				if ( prompt.equals( "" ) == false && BindService.captureEnded == false )
				{
					bindService.sendToActivity( prompt, 5 );
				}
				SystemClock.sleep( 300 );
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}
		}
		while ( bindService.fingerprintDevice.isAsyncDataReady() || !BindService.captureEnded ); // loop while capturing or until the flag is set
	}
}
