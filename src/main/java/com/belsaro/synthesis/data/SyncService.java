package com.belsaro.synthesis.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A Service that manages a SynthesisSyncAdapter instance for Android.
 */
public class SyncService extends Service {
	
	/** Object used for synchronizing singleton creation */
	private static final Object lock = new Object();
	
	/**
	 * The sync adapter instance.
	 */
	private static SynthesisSyncAdapter syncAdapter;

	/**
	 * Called when a client binds to the service.
	 * 
	 * @param intent the intent the service was called with.
	 * @return the binder for use by Android.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// syncAdapter is set in onCreate, which Android calls before any bind.
		return syncAdapter.getSyncAdapterBinder();
	}

	/**
	 * The first time the service is created, create a sync adapter instance.
	 */
	@Override
	public void onCreate() {
		// The adapter is static and guarded by the lock, so one instance is shared across every
		// creation of this service in the process.
		synchronized (lock) {
			if (syncAdapter == null) {
				syncAdapter = new SynthesisSyncAdapter(getApplicationContext(), true);
			}
		}
	}
}
