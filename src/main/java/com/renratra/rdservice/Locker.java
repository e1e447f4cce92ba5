/*
 * An Application subclass that installs MultiDex when the base context attaches, then initialises
 * AppContext and turns logging off in onCreate. It also offers a lock backed by one static
 * single-permit semaphore. acquireLock waits for the permit, releaseLock returns it, and
 * isSemaphoreLocked reports true while no permit is free.
 */
package com.renratra.rdservice;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import app.security.android.core.AppContext;

import java.util.concurrent.Semaphore;

public class Locker extends Application
{
	/**
	 * Static, so the single permit is shared by the whole process whichever Locker instance is
	 * used.
	 */
	private static Semaphore semaphore = new Semaphore(1);
	private String tag = "QFSLocker";

    public boolean isSemaphoreLocked()
	{
		Logger.debug(tag, "inside isSemaphorelocked");
		if(semaphore.availablePermits() > 0)
		{
			Logger.debug(tag, "inside if semaphore available permit is : " + semaphore.availablePermits());
			return false;
		}
		else
		{
			Logger.debug(tag, "inside else semaphore available permit is : " + semaphore.availablePermits());
			return true;
		}
	}
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
	public boolean acquireLock()
	{
		Logger.debug(tag, "inside putlock ");
		try
		{
			// Blocks the caller. An interrupt while waiting lands in the catch and returns false
			// without the permit.
			semaphore.acquire();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
    public boolean releaseLock()
	{
		Logger.debug(tag, "inside released ");
		try
		{
			semaphore.release();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppContext.init(this);
		Logger.info(tag, "inside Locker onCreate");
		// Runs after the start-up info line, so that line is logged before logging stops.
		Logger.setEnabled(false);
	}
}
