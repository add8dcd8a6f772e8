// Stand-in for the SIP engine: there is no SIP network here. It only marks the stored accounts registered or
// unregistered in the provider and broadcasts REGISTRATION_CHANGED; call events come only from a test playing the engine.
package com.normetix.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.normetix.api.SipProfile;

public class SipService extends Service {

	private static final String RESTART = "com.normetix.service.ACTION_SIP_REQUEST_RESTART";
	private static final String UNREGISTER = "com.normetix.service.ACTION_OUTGOING_UNREGISTER";

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (RESTART.equals(intent.getAction()))
				register();
			else
				for (SipProfile p : SipProfile.getAllProfiles(SipService.this, false))
					setStatus(p.id, p.active, 0);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter f = new IntentFilter(RESTART);
		f.addAction(UNREGISTER);
		registerReceiver(receiver, f);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		register();
		return START_STICKY;
	}

	// active accounts become registered (200), the others inactive
	private void register() {
		for (SipProfile p : SipProfile.getAllProfiles(this, false)) {
			setStatus(p.id, p.active, p.active ? 200 : 0);
			if (p.active)
				sendBroadcast(new Intent("com.normetix.service.REGISTRATION_CHANGED").putExtra("id", p.id));
		}
	}

	private void setStatus(long id, boolean active, int statusCode) {
		ContentValues v = new ContentValues();
		v.put("active", active ? 1 : 0);
		v.put("added_status", 0);
		v.put("status_code", statusCode);
		getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, id), v, null, null);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
