/*
 * Runs a SIP client on one activity. setView switches between screens according to a NanyState
 * value, and each button handler either changes the screen or sends a command to the remote server
 * through BeginCommand. The server's JSON replies arrive in DownloadWebPageTask.onPostExecute,
 * which stores login state in shared preferences, fills the static conn_* fields and picks the
 * next screen. For a call, onBeginSendHaveFunds rewrites the SIP profile and its filters from
 * conn_* and then starts or restarts the SIP service, while callStateReceiver places the outgoing
 * call once registration succeeds and keeps the status text current. disconnect deactivates every
 * profile and broadcasts restart and unregister requests to the service.
 */
package com.normetix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipConfigManager;
import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;
import com.normetix.api.SipProfileState;
import com.normetix.api.SipUri;
import com.normetix.models.Filter;
import com.normetix.ui.account.AccountsEditList;
import com.normetix.ui.help.Help;
import com.normetix.ui.prefs.hc.MainPrefs;
import com.normetix.utils.Compatibility;
import com.normetix.utils.CustomDistribution;
import com.normetix.utils.DialingFeedback;
import com.normetix.utils.PreferencesProviderWrapper;
import com.normetix.utils.PreferencesWrapper;
import com.normetix.wizards.BasePrefsWizard;
import com.normetix.wizards.WizardUtils;
import com.selsarex.inapppay.Element;
import com.selsarex.inapppay.ItemAdapter;
import com.lornenia.enanny.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends SherlockFragmentActivity {
	
	/**
	 * Gates nearly all logging in this class, and also the debug panel and the forced SMS failure
	 * in the products list.
	 */
	public static Boolean TEST = false;
	private static final String THIS_FILE = "MAIN";
	/**
	 * Name of the private SharedPreferences file used for login state, the auto-answer number and
	 * the last per-mode audio levels; the keys below are stored in it.
	 */
	public static String PREFS = "ustawienia";
	public static String PREFS_REGISTRED = "czyZarejestrowany";
	public static String PREFS_USER = "user";
	public static String PREFS_PASS = "pass";
	public static String PREFS_AUTO_ANSWER_NUMBER = "auto_answer_number";

	
	/**
	 * Static handles to the progress bar and message view of whichever login or register layout
	 * setView last inflated; they are rebound on every layout switch, so they are only valid while
	 * that layout is shown.
	 */
	public static ProgressBar progressBar;
	public static TextView txt;

	/**
	 * Connection parameters copied from the data object of a successful relogin_b4_connection*
	 * reply; onBeginSendHaveFunds and makeCall read them to build the profile, filter and call
	 * URI.
	 */
	public static String conn_tel_nr;
	public static String conn_domain;
	public static String conn_pass;
	public static String conn_userid;
	/**
	 * Starts at -1, which matches neither direction constant, so before the first connection
	 * command both the send and the receive buttons are allowed.
	 */
	public static Integer conn_direction = -1;
	/**
	 * Holds the server's connection string; onBeginSendHaveFunds compares it with "on" and "off"
	 * to decide whether to ask for confirmation, and its dialogs overwrite it before retrying.
	 */
	public static String conn_connection = "";
	public static Integer CONN_DIR_IN = 1;
	public static Integer CONN_DIR_OUT = 2;
	
	private DialingFeedback dialFeed;
	private PreferencesProviderWrapper prefProviderWrapper;
	/**
	 * Set by a click in the products list; BuyFundsRedirect reads its id, so a product must be
	 * selected before a get_ticket reply is handled.
	 */
	public Element nanyProductLastSelected =  null;

	private boolean showDebug = false;
	private boolean onForeground = false;
	private boolean hasTriedOnceActivateAcc = false;
	
	private static final int CHANGE_PREFS = 1;
	
	/**
	 * Activity reference used inside anonymous listeners, where this would refer to the listener.
	 */
	final Activity that = this;
	
	/**
	 * The alert currently shown by showAllert, kept so a new alert can dismiss the previous one
	 * first.
	 */
	private AlertDialog ad = null;
	
	
	/**
	 * Account id of the profile configured for an outgoing call; makeCall passes it as the profile
	 * extra.
	 */
	private static int LastAccountId;
	/**
	 * Set when an outgoing connection is prepared and cleared by the receiver once the account is
	 * valid for calls, so the call is placed only after registration succeeds.
	 */
	private static boolean WaitForMakeCall;
	/**
	 * Credentials typed on the login or register screen, held until the server replies; on success
	 * they are persisted with setLoginState.
	 */
	private static String LastSendedUser;
	private static String LastSendedPass;
	
	/**
	 * Filled from the android_product_list reply and shown by the ProductsList screen's adapter;
	 * item clicks index into it by position.
	 */
	public ArrayList<Element> nany_products_list = new ArrayList<Element>();
	
	
	
	/**
	 * One value per screen; setView switches on it to pick the layout, and onPostExecute reads the
	 * current value to choose a failure variant. NotSetYet has no case in setView.
	 */
	public enum NanyState {
	    NotSetYet,ConnectedStart, LogedIn, RegisterWindow, LoginRegisterWindow,   LoginWindow,LoginWindowFailure, NoMoneyWindow, ReloginWindowStart, ReloginWindowFailure, ProductsList
	}
	public NanyState  nannyCurrentState = NanyState.NotSetYet;
	
	/**
	 * Ensures zmienLaczenieNaOczekiwanie shows its alert only once per waiting period; cancelling
	 * a connection or starting a new receive resets it.
	 */
	private boolean zmienLaczenieNaOczekiwanieWas = false;
	/**
	 * False until the SIP service is first started; afterwards a new connection sends a restart
	 * broadcast instead, and onResume begins checking for non-consumed goods.
	 */
	private Boolean ifWasStartedSipService = false;

	
	/**
	 * Initialises preferences, applies fixed SIP settings, picks the first screen from the stored
	 * registered flag, hooks the SIP broadcasts and initialises the payment module.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		// Created before super.onCreate so the first-run check below can use it straight away.
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		
		super.onCreate(savedInstanceState);
		
		boolean doFirstParams = true;

		// The has_already_setup flag is read before it is set, so resetAllDefaultValues runs only
		// on the very first launch; later launches keep user changes.
		if (prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false)) 
		{
			doFirstParams = false;
		}
		prefProviderWrapper.setPreferenceBooleanValue("has_already_setup", true);
		if (doFirstParams) 
		{
			prefProviderWrapper.resetAllDefaultValues();
		}
		
		
		// Runs on every launch, so the values written there override whatever the user changed in
		// the preference screens.
		settingsDefault();
 
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);  
		Boolean registred = settings.getBoolean(PREFS_REGISTRED, false);
		
		// A user who logged in or registered successfully earlier goes straight to the relogin
		// screen with an automatic relogin request using the stored credentials; otherwise the
		// login/register choice is shown.
		if(registred)
		{
			setView(NanyState.ReloginWindowStart);
			BeginCommand(R.string.serv_comm_relogin);
		} else
			setView(NanyState.LoginRegisterWindow);
		
			
		// Unregistering first removes any earlier registration of this receiver; when none exists
		// the call throws, which is caught and only logged in TEST mode.
		try { 
		     unregisterReceiver(callStateReceiver);
		 } catch (Exception ex)
		 {
			 if(TEST) Log.e("BR:",ex.getMessage()); 
		 } 
		 
	
		// Three registrations of the same receiver, one per broadcast action; onReceive tells them
		// apart by intent action.
		registerReceiver(callStateReceiver, new IntentFilter("com.normetix.service.CALL_CHANGED"));
		registerReceiver(callStateReceiver, new IntentFilter("com.normetix.service.MEDIA_CHANGED"));
		registerReceiver(callStateReceiver, new IntentFilter("com.normetix.service.REGISTRATION_CHANGED"));
		dialFeed = new DialingFeedback(this, false);
        
        
        //init pay Modue !!!!
        com.selsarex.inapppay.Main.init(getApplicationContext());
         
        
	}
	
	
	
	/**
	 * Writes a fixed SIP configuration: native dialer and call log integration off, every network
	 * type allowed both ways, Wi-Fi lock on, codec priorities, bandwidth-based codec choice, an
	 * 8000 Hz clock, VAD, and keep-alive intervals of 1 for UDP, TCP and TLS on mobile and Wi-Fi.
	 */
	public void settingsDefault() {

		
		// This first block catches only Error, so a RuntimeException thrown by these setters would
		// reach onCreate; the later blocks catch Exception one setting at a time, so one failure
		// does not skip the rest.
		try
		{
	 		SipConfigManager.setPreferenceBooleanValue(this, "integrate_with_native_dialer", false);
			     
	        SipConfigManager.setPreferenceBooleanValue(this, "integrate_with_native_calllogs", false);
	        
	        SipConfigManager.setPreferenceBooleanValue(this, "use_3g_in", true);
	        SipConfigManager.setPreferenceBooleanValue(this, "use_3g_out", true);

	        SipConfigManager.setPreferenceBooleanValue(this, "use_gprs_in", true);
	        SipConfigManager.setPreferenceBooleanValue(this, "use_gprs_out", true);

	        SipConfigManager.setPreferenceBooleanValue(this, "use_edge_in", true);
	        SipConfigManager.setPreferenceBooleanValue(this, "use_edge_out", true);
	        	        
	        SipConfigManager.setPreferenceBooleanValue(this, "use_wifi_in", true);
	        SipConfigManager.setPreferenceBooleanValue(this, "use_wifi_out", true);
	        
	        SipConfigManager.setPreferenceBooleanValue(this, "use_other_in", true);
	        SipConfigManager.setPreferenceBooleanValue(this, "use_other_out", true);
	        
	        SipConfigManager.setPreferenceBooleanValue(this, "lock_wifi", true);
	        
		} catch (Error ex)
		{ 
			if(TEST) Log.e("settingsDefault err",ex.getMessage()); 
		}

		PreferencesWrapper prefsWrapper = new PreferencesWrapper(this);
		// Every codec reported by the wrapper gets both a narrowband and a wideband priority, and
		// the nb value is always one above the wb value.
		String[] codecs = prefsWrapper.getCodecList();
		for (String codec : codecs) {
			
			// Codecs not matched below keep "0" for both, as do SILK, speex and AMR. For example
			// GSM/8000/1 gets nb "8" and wb "7", so on narrowband it ranks below ILBC (10) and
			// above PCMU (6) and PCMA (4).
			String c_nb ="0"; String c_wb="0";
			if(codec.equals("SILK/8000/1") ||codec.equals("speex/8000/1" ))		
			{c_nb="0"; c_wb="0";} else
			if(codec.equals("ILBC/8000/1"))		
			{c_nb="10"; c_wb="9";} else
			if(codec.equals("AMR/8000/1"))		 
				{c_nb="0"; c_wb="0";} else 
			if(codec.equals("GSM/8000/1"))		
			{c_nb="8"; c_wb="7";} else
			if(codec.equals("PCMU/8000/1")) 
			{c_nb="6"; c_wb="5";} else
			if(codec.equals("PCMA/8000/1"))   
			{c_nb="4"; c_wb="3";}
			
			
			if(TEST) Log.e("settingsDefault "+codec, c_nb+"|"+c_wb);
			
			try
			{
				// Each codec is wrapped separately, so an Error on one codec does not stop the
				// loop.
				prefsWrapper.setCodecPriority(codec, "nb", c_nb);
				prefsWrapper.setCodecPriority(codec, "wb", c_wb);
			} catch (Error ex)
			{
				if(TEST) Log.e("settingsDefault err",ex.getMessage()); 
			}

		}
		
		  try
		  {
			  
		        // Turns on per-bandwidth codec ordering, so the separate nb and wb priorities set
		        // above both take effect.
		        SipConfigManager.setPreferenceBooleanValue(this, "codecs_per_bandwidth", true);
		  } catch(Exception ex)
	      {  
	        if(TEST)  Log.e("auto settings CODECS_PER_BANDWIDTH",ex.getMessage());  
	      }
		  
		  try
		  {
		      SipConfigManager.setPreferenceBooleanValue(this, "auto_detect_speaker", true);
		  } catch(Exception ex)
	      { 
			  
	        if(TEST)   Log.e("auto settings AUTO_DETECT_SPEAKER",ex.getMessage()); 
	      }
	

		  try
		  { 
		        SipConfigManager.setPreferenceStringValue(this,"snd_clock_rate", "8000"); 
			  
		  } catch(Exception ex)
	      { 
		        if(TEST) 	Log.e("auto settings SND_CLOCK_RATE",ex.getMessage()); 
	      }
		  
		  try
		  {
		        SipConfigManager.setPreferenceBooleanValue(this, "enable_vad", true); 
	        
			  
		  } catch(Exception ex)
	      {
			  if(TEST) 	Log.e("auto settings ENABLE_VAD",ex.getMessage()); 
	      }
		  
		  
		  // Keep-alive interval shared by all six transport and network settings below.
		  int czas = 1;
		  
		  try
		  {
			  SipConfigManager.setPreferenceIntegerValue(this, "keep_alive_interval_mobile", czas);
		  } catch(Exception ex)
	      {
			  if(TEST) 	Log.e("auto settings KEEP_ALIVE_INTERVAL_MOBILE",ex.getMessage());  
	      }
		  
		  try
		  {
	        SipConfigManager.setPreferenceIntegerValue(this, "keep_alive_interval_wifi", czas);
		  } catch(Exception ex)
	      {  
			  if(TEST) 	Log.e("auto settings KEEP_ALIVE_INTERVAL_WIFI",ex.getMessage());  	
	      }
		  

		  try
		  {
	        SipConfigManager.setPreferenceBooleanValue(this, "keep_awake_incall", false);
		  } catch(Exception ex)
	      {  
			  if(TEST) 	Log.e("auto settings KEEP_AWAKE_IN_CALL",ex.getMessage());   
	      }
		  
		  try
		  {
	        SipConfigManager.setPreferenceIntegerValue(this, "tcp_keep_alive_interval_mobile", czas);
		  } catch(Exception ex)
	      {
			  if(TEST) 	Log.e("auto settings TCP_KEEP_ALIVE_INTERVAL_MOBILE",ex.getMessage());
 	      }
		  
		  try
		  {
	        SipConfigManager.setPreferenceIntegerValue(this, "tcp_keep_alive_interval_wifi", czas);
		  } catch(Exception ex)
	      {
			  if(TEST) 	Log.e("auto settings TCP_KEEP_ALIVE_INTERVAL_WIFI",ex.getMessage());
 	      }
  

		  try
		  {
        SipConfigManager.setPreferenceIntegerValue(this, "tls_keep_alive_interval_mobile", czas);
		  } catch(Exception ex)
	      {
			  if(TEST) 	Log.e("auto settings TLS_KEEP_ALIVE_INTERVAL_MOBILE",ex.getMessage());
 	      }
		  
		  try
		  {
        SipConfigManager.setPreferenceIntegerValue(this, "tls_keep_alive_interval_wifi", czas);
		  } catch(Exception ex)
	      {
			  if(TEST) 	Log.e("auto settings TLS_KEEP_ALIVE_INTERVAL_WIFI",ex.getMessage());
 	      }
		
		// Reads back two of the values just written, for logging in TEST mode.
		if(TEST)
		{
			Log.e("SND_CLOCK_RATE", SipConfigManager.getPreferenceStringValue(this, "snd_clock_rate"));
			Log.e("SND_CLOCK_RATE", SipConfigManager.getPreferenceBooleanValue(this, "enable_vad").toString());
		}
		
	}
	/**
	 * Applies one microphone level to both the normal and the Bluetooth microphone, and one
	 * speaker level to both speakers, in the SIP configuration before a connection starts.
	 */
	public void settingsBeforeConn(float volMic, float volSpeak) {
		
		
		Log.e("settingsBeforeConn", volMic+"|"+volSpeak);
		SipConfigManager.setPreferenceFloatValue(getApplicationContext(), "snd_mic_level", volMic);
		SipConfigManager.setPreferenceFloatValue(getApplicationContext(), "snd_bt_mic_level", volMic);
		SipConfigManager.setPreferenceFloatValue(getApplicationContext(), "snd_speaker_level", volSpeak);
		SipConfigManager.setPreferenceFloatValue(getApplicationContext(), "snd_bt_speaker_level", volSpeak);
		
	}
	
	/**
	 * Prepares audio for the outgoing (send) side: the microphone falls back to 0 and the speaker
	 * to 10 when no level for that mode has been stored.
	 */
	public void settingsBeforeConnOut() {
		
		
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		float volMic, volSpeak;
		
		volMic = volSpeak = 0;
		
		volSpeak = 10; 
		
		Log.e("settingsBeforeConnOut","start");
		
		Log.e("settingsBeforeConnOut",settings.getFloat("snd_mic_level_last_parent_mode", 0)+" ");
		Log.e("settingsBeforeConnOut",settings.getFloat("snd_speaker_level_last_parent_mode", 0)+" ");
		
		// The assignments to 0 and 10 above are replaced here; only these reads and their defaults
		// decide the levels passed on.
		volMic = settings.getFloat("snd_mic_level_last_parent_mode", 0);
		volSpeak = settings.getFloat("snd_speaker_level_last_parent_mode", 10); 
		
		Log.e("settingsBeforeConnOut", volMic+"|"+volSpeak); 
		settingsBeforeConn(volMic, volSpeak);
		
	}
	
	/**
	 * Prepares audio for the incoming (receive) side, starting from 10 for both levels.
	 */
	public void settingsBeforeConnIn() {
		
		
		//ustaw domyslne
		float volMic =  10, volSpeak = 10;
		
		
		
		//potem ewentualnie zaladuj z ostatniej konfiguracji
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Stored child-mode levels replace the defaults only when both keys exist; if just one
		// exists, both stay at 10.
		if(settings.contains("snd_mic_level_last_child_mode") && settings.contains("snd_speaker_level_last_child_mode"))
		{
			volMic = settings.getFloat("snd_mic_level_last_child_mode", volMic);
			volSpeak = settings.getFloat("snd_speaker_level_last_child_mode", volMic);
		}
		
		Log.e("settingsBeforeConnIn", volMic+"|"+volSpeak);
		
		
		settingsBeforeConn(volMic, volSpeak);;
		
		
	}

 	
	/**
	 * Listens to the SIP service's call and registration broadcasts: it updates the status line,
	 * places the pending outgoing call once the account can call, and resets the screen when an
	 * outgoing call ends. Any exception is caught and only logged in TEST mode.
	 */
	private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			 
			 try
			 { 
				String action = intent.getAction();
				if(TEST) Log.e("BR:",action);
			
				//*********************************************************
				//CALL HANDLE
				//*********************************************************
				if (action.equals("com.normetix.service.CALL_CHANGED")) 
				{
					// The call state arrives as the call_info extra; if the extras lack it the
					// cast gives null and the outer catch ends handling.
					SipCallSession scs = (SipCallSession)intent.getExtras().get("call_info");
					if(TEST)  Log.e("BR:","isIncoming:"+scs.isIncoming()+
												" isAfterEnded:"+scs.isAfterEnded()+
												" isBeforeConfirmed:"+scs.isBeforeConfirmed()+
												" isLocalHeld:"+scs.isLocalHeld()+
												" isOngoing:"+scs.isOngoing()+
												" isRemoteHeld:"+scs.isRemoteHeld()+
												" isSecure:"+scs.isSecure() 
							 			);

					scs.getRemoteContact();
					
					//przychodzace
					if(conn_direction==CONN_DIR_IN)
					{
						
						if(TEST)  Log.e("BR:","połaczenie przychodzące");
						
						// On the receiving side a call counts as connected when it is incoming and
						// its last status code is 200; an ended call puts the text back to
						// waiting, since the receiving side stays ready for the next call.
						if(scs.isIncoming()&&scs.getLastStatusCode()==200) 
						{
							TextView tv  = (TextView) findViewById(R.id.textViewStatusDesc);
							tv.setText(getString(R.string.n05_status_connected));
						}
						
						if(scs.isAfterEnded())
						{ 
							TextView tv  = (TextView) findViewById(R.id.textViewStatusDesc);
							tv.setText(getString(R.string.n05_waiting_for_connection));
						}
					}else
					{
						if(TEST)  Log.e("BR:","połaczenie wychodzące");
						
						// On the sending side the call counts as connected when it is ongoing with
						// last status 200.
						if(scs.isOngoing()&&  scs.getLastStatusCode()==200) 
						{
							TextView tv  = (TextView) findViewById(R.id.textViewStatusDesc);
							tv.setText(getString(R.string.n05_status_connected));
						}
						
						// An ended outgoing call plays a sound, falling back from the default
						// alarm to the notification sound and then to the ringtone URI.
						if(scs.isAfterEnded()) //dla wychodzących
						{
							if(TEST)  Log.e("BR:","play allert");
							Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
					        if(alert == null){
					            // alert is null, using notification sound
					            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					            if(alert == null){
					                // notification sound is null too, using ringtone
					                alert =RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					            }
					        }
					        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), alert);
					        r.play();
					         
					        // An ended call whose last status was 200 returns to the main
					        // send/receive screen; any other code leaves the connecting screen up
					        // with an error text. Either way disconnect(false) then deactivates
					        // the profiles.
					        if(scs.getLastStatusCode()==200)
							{ 
						        setView(NanyState.LogedIn);
					        
							} else 
							{
								TextView tv  = (TextView) findViewById(R.id.textViewStatusDesc);
								tv.setText(getString(R.string.n05_status_connection_error));
							}
							
							disconnect(false);
							
						}
					}
					
				}
				
				//*********************************************************
				//REGISTRATION_CHANGED
				//*********************************************************
				
				if (action.equals("com.normetix.service.REGISTRATION_CHANGED")) 
				{
					
					// Id of the profile whose registration changed; -1 when the extra is missing,
					// which matches no profile in the loop below.
					final long profileId = intent.getLongExtra("id", -1);
					
					if(TEST) Log.e("BR:",Long.toString(profileId));
					
					// Walks the profiles and acts only on the one whose id matches the broadcast.
					ArrayList<SipProfile> all = SipProfile.getAllProfiles(getApplicationContext(),true);
					
					if(TEST) Log.e("BR:","Liczba profili "+Long.toString(all.size()));
					for(SipProfile profile: all)
					{
						if(profile.id == profileId) 
						{
							if(TEST) Log.e("BR:","aktywny profil!!!");
							
							SipProfileState accountInfo = null;
							// Reads the account's live status row; accountInfo stays null when the
							// cursor is null, empty or throws.
							Cursor c = context.getContentResolver().query(
									ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, profileId), 
									null, null, null, null);
							if (c != null) {
								try {
									if (c.getCount() > 0) {
										c.moveToFirst();
										accountInfo = new SipProfileState(c);
									}
								} catch (Exception e) {
									if(TEST) Log.e(THIS_FILE, "Error on looping over sip profiles states", e);
								} finally {
									c.close();
								}
							}
							
							if(TEST) Log.e("BR:","nowy sposób");
		  					if(TEST) Log.e("BR:",accountInfo.toString());
							
							// Acts only for an active account whose added status is at least 0 and
							// which reports it can place calls.
							if (accountInfo != null && accountInfo.isActive()) {
								if(TEST) Log.e("BR:","accountInfo != null && accountInfo.isActive()");
								if (accountInfo.getAddedStatus() >= 0) {
									
									if(TEST) Log.e("BR:","accountInfo.getAddedStatus() >= SipManager.SUCCESS");
									
									if(accountInfo.isValidForCall())
									{
		  								if(TEST) Log.e("BR:","accountInfo.isValidForCall()");
		  								// An outgoing connection prepared by onBeginSendHaveFunds
		  								// is dialled now that registration is usable;
		  								// WaitForMakeCall is cleared below so later registration
		  								// broadcasts do not dial again.
		  								if(WaitForMakeCall) 
		  								{
		  			  						if(TEST) Log.e("BR:","WaitForMakeCall");
		  									makeCall();
		  								}
		  								
										// On the receiving side a usable registration switches the
										// status to waiting and shows the confirmation alert once.
										if(conn_direction==CONN_DIR_IN)
										{ 
											zmienLaczenieNaOczekiwanie();
										}
										
										WaitForMakeCall = false;
									}
								}
							}
							
						}//if(profile.id == profileId) 
						
					}
					
					
					
					// Returning here skips nothing else, since the registration branch is the last
					// one in the handler.
					return;
					
				}
			 
			} catch (Exception general)
			{ 
 			  if(TEST) Log.e("Main.onReceive", general.getMessage());
			}
		}

	};
	
		
	/**
	 * Unregisters the receiver and deactivates the SIP profiles, then ends the whole process after
	 * super.onDestroy, so no state in this process outlives the activity.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(callStateReceiver);
		disconnect(false);
		
        super.onDestroy();
        if(TEST) Log.d(THIS_FILE, "---DESTROY SIP HOME END---");
        android.os.Process.killProcess(android.os.Process.myPid());
    }
 
	/**
	 * Builds a fresh profile with the given credentials; see the overload below for the fields it
	 * fills.
	 */
	private SipProfile getSipProfile(String user,String pass,String domain) {
		SipProfile account = new SipProfile();
		
		return getSipProfile(account, user, pass, domain);
		
}
	/**
	 * Fills the account with the app name as display name, digest authentication with realm "*",
	 * and the password as plain data. For user U and domain D it gives acc_id <sip:U@D>, and
	 * reg_uri and the only proxy both become sip:D.
	 */
	private SipProfile getSipProfile(SipProfile account,String user,String pass,String domain) {
     
		if(TEST) Log.e("BR:","user:"+user+" domain:"+domain);
		
	 
        account.display_name = getString(R.string.app_name); 
        // Only the user part goes through SipUri.encodeUser; the domain is inserted as given.
        account.acc_id = "<sip:" + SipUri.encodeUser(user) + "@" + domain + ">";
        
        String regUri = "sip:" + domain;
        account.reg_uri = regUri;
		account.proxies = new String[] { regUri };
		
		
		account.realm = "*";
		account.username = user;
 		account.data = pass;
		account.scheme = "Digest";
		account.datatype = 0;
		
		account.reg_timeout = 1;
		account.transport = 1;
		// Marks the profile active, so saving it makes the SIP service register it.
		account.active = true;
  
		 
		return account;
		
}

	/**
	 * Button handler that opens the login form.
	 */
	public void on_n01_Login(View Obj)  {
			
		setView(NanyState.LoginWindow);			
			
	}
	/**
	 * Button handler that opens the registration form.
	 */
	public void on_n01_Register(View Obj)  {
		
		setView(NanyState.RegisterWindow);		
	}
	
	/**
	 * Opens the server's register page in an external browser; the URL is the protocol and server
	 * strings followed by /register?user.
	 */
	public void RegisterRedirect()  {
		
	    String url = getString(R.string.protocol)+getString(R.string.server) + "/register?user";
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(url));
	    startActivity(i);
		
	}
	
	/**
	 * Opens the top-up page in a browser, passing the ticket key from the get_ticket reply and the
	 * id of the product last clicked in the list.
	 */
	public void BuyFundsRedirect(String key)  {
		
	    String url = getString(R.string.protocol)+getString(R.string.server) + "/doladowania?key="+key+
	    					"&idProcuct="+nanyProductLastSelected.id;
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(url));
	    startActivity(i);
		
	}
 	
	
/**
 * Sends the login command with the typed credentials, remembering them so a successful reply can
 * persist them, and shows the progress bar with a placeholder message.
 */
public void on_n02_LoginSend(View Obj)  {
		

    	EditText user =  (EditText) findViewById(R.id.editTextUser);
    	EditText pass =  (EditText) findViewById(R.id.editTextPass ); 
    	
    	LastSendedUser = user.getText().toString();
    	LastSendedPass = pass.getText().toString();
    	
    	BeginCommand(R.string.serv_comm_login,user.getText().toString(),pass.getText().toString());
    	
    	// progressBar and txt were bound by setView(LoginWindow), so this handler relies on the
    	// login layout being the current one.
    	progressBar.setVisibility(View.VISIBLE);
    	txt.setText("...");
		
	}

	public void on_n02_LoginCancel(View Obj)  {
	 	setView(NanyState.LoginRegisterWindow);
	}
	
	/**
	 * Aborts the current connection and returns to the main screen. On the receiving side it first
	 * sends the end-receive command with the stored credentials through beforeConnection, which
	 * briefly shows the connecting screen before LogedIn replaces it.
	 */
	public void on_n05_CancelConnection(View Obj)  {
		
		if(conn_direction==CONN_DIR_IN)
		{
			beforeConnection(R.string.serv_comm_relogin_b4connectionEndRecive);
		}
		
		disconnect(false);
	 	setView(NanyState.LogedIn);
	 	
	 	// Reset so the next receive shows the waiting confirmation alert again.
	 	zmienLaczenieNaOczekiwanieWas = false;
	}
	
	/**
	 * Starts a send connection unless the last connection was a receive, in which case only an
	 * error alert is shown.
	 */
	public void on_n04_BeginSend(View Obj)  {
		 
		
		if(conn_direction==CONN_DIR_IN) 
		{
			showAllert(getString(R.string.n04_change_direction_out_error));			
		} else
		{
			beforeConnection(R.string.serv_comm_relogin_b4connectionSend);
		}
		
	}
	
	/**
	 * Starts a receive connection unless the last connection was a send; the waiting alert flag is
	 * cleared so it can show again.
	 */
	public void on_n04_BeginRecieve(View Obj)  {
		 	
		if(conn_direction==CONN_DIR_OUT)  
		{
			showAllert(getString(R.string.n04_change_direction_in_error));
		} else
		{ 
				beforeConnection(R.string.serv_comm_relogin_b4connectionRecive);
				zmienLaczenieNaOczekiwanieWas = false;
		}
	}
	
	
	/**
	 * Shows a cancellable alert with one OK button, first dismissing any alert this method showed
	 * before, so at most one of them is visible.
	 */
	public void showAllert(String message) {
		
		if(ad!=null) ad.dismiss();
		
		 ad = new AlertDialog.Builder(this).create();
			ad.setCancelable(true);
			ad.setMessage(message);
			
			ad.setButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			      dialog.dismiss();                       
			    }
			});
			  ad.show();
		
	}
	
	//===============re==========
	public void on_n03_change_login_data(View Obj)  {

		// From the relogin screen, lets the user enter different credentials on the login form.
		setView(NanyState.LoginWindow);			

		
	}
//===============re==========	
public void on_n03_cancel(View Obj)   {
		
		// Switches the relogin screen to its failure look (back and refresh shown, spinner and
		// cancel hidden). It does not stop a request already sent; its reply is still handled in
		// onPostExecute.
		findViewById( R.id.n03_buttonBack).setVisibility( View.VISIBLE );
		findViewById( R.id.n03_buttonRefresh).setVisibility( View.VISIBLE );
		findViewById( R.id.n03_progressBar1).setVisibility( View.GONE );
		findViewById( R.id.n03_buttonCancel).setVisibility( View.GONE );
				
	}
/**
 * Shows the relogin screen in its busy state and resends relogin with the stored credentials;
 * exceptions are swallowed.
 */
public void on_n03_refresh(View Obj)  {

		try
		{	
			setView(NanyState.ReloginWindowStart);
			BeginCommand(R.string.serv_comm_relogin);
			
		}catch(Exception ex)
		{
			 			
		}
	
}
	//===============re==========
	public void on_n04_Logout(View Obj)  {
		
		// Logout from the main screen goes through onLogout, which clears the stored login.
		onLogout(Obj);

	}
	
/**
 * The Quit buttons on screens n04, n01, n02 and n03 all end in onQuit, which disconnects and
 * finishes the activity.
 */
public void on_n04_Quit(View Obj)  {
		
		onQuit(Obj);

	}
			
public void on_n01_Quit(View Obj)  {
	
	onQuit(Obj);

}

public void on_n02_Quit(View Obj)  {

	onQuit(Obj);

}


public void on_n03_Quit(View Obj)  {

	onQuit(Obj);

}
			


/**
 * Registers a new account only when both password fields match; otherwise it shows the mismatch
 * hint and hides the soft keyboard.
 */
public void on_n06_RegisterSend(View Obj)  {
		
	
		TextView msg =	(TextView) findViewById(R.id.n06_textViewLoginMsg);
    	EditText user =  (EditText) findViewById(R.id.n06_editTextUser);
    	EditText pass =  (EditText) findViewById(R.id.n06_editTextPass ); 
    	EditText pass2 =  (EditText) findViewById(R.id.n06_editTextPass2 ); 
    	
    	if(pass.getText().toString().equals(pass2.getText().toString()))
    	{
	    	LastSendedUser = user.getText().toString();
	    	LastSendedPass = pass.getText().toString();
	    	
	    	msg.setText("...");
	    	
	    	// The typed values are remembered above so the register reply can persist them as the
	    	// logged-in user.
	    	BeginCommand(R.string.serv_comm_register,user.getText().toString(),pass.getText().toString());
	    	
    	}  else
    	{ 
			msg.setText(getString(R.string.n06_pass_hint_error));
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
    	}
    	
	}


public void on_n06_RegisterCancel(View Obj)  {
		
		 
	
		setView(NanyState.LoginRegisterWindow);			
		
}
//========================
//no money
//========================

public void on_n07_BuyFunds(View Obj)
{
	// Requests the product list; the reply fills nany_products_list and opens the ProductsList
	// screen.
	try {
		BeginCommand(R.string.serv_comm_android_product_list);			
	 	} catch (Exception ex) {
		if(TEST)   Log.e("MAIN", ex.getMessage());
	
	}
	
}
/**
 * Leaves the no-funds screen: shows the login/register choice, clears stored credentials and
 * deactivates the SIP profiles.
 */
public void on_n07_Logout(View Obj)
{
	setView(NanyState.LoginRegisterWindow);		
	resetLoginState();
	disconnect(false);	
}
/**
 * Retries relogin with the stored credentials without changing the screen; the reply decides the
 * next screen.
 */
public void on_n07_relogin(View Obj)
{
	 	
			
			BeginCommand(R.string.serv_comm_relogin);
 	
}



//========================
//no money end
//========================

//========================
//Anuluj
//========================
public void on_n08_Back(View Obj)
{
		// Back from the products list behaves like refresh on the relogin screen: a new relogin
		// decides whether LogedIn or NoMoneyWindow follows.
		on_n03_refresh(Obj);
}

	/**
	 * Shows the login/register choice, blanks the stored user and password, clears the registered
	 * flag and deactivates the profiles; failures are logged only in TEST mode.
	 */
	private void onLogout(View Obj) {
			
		try
		{ 
			setView(NanyState.LoginRegisterWindow);		
			resetLoginState();
			disconnect(false);		
		 	
		} catch (Exception ex)
		{
			
		  if(TEST)   Log.e("MAIN", ex.getMessage());
		}
		
	}
	
	/**
	 * Deactivates the profiles and finishes the activity; onDestroy then ends the process.
	 */
	private void onQuit(View Obj) {
			
		try
		{ 
			disconnect(true);		
		 	
		} catch (Exception ex)
		{
			
		  if(TEST)   Log.e("MAIN", ex.getMessage());
		}
		
	}

/**
 * Blank credentials and false mean the next onCreate shows the login/register choice instead of
 * relogging in.
 */
private void resetLoginState()
{
	setLoginState("","", false);
}



/**
 * Records the new state and inflates the matching layout. Each case swallows its own exceptions,
 * so a missing view leaves the screen partly set up rather than crashing. Cases that rebind txt or
 * progressBar must run before the handlers that use them.
 */
public void setView(  NanyState state )    {
	
	nannyCurrentState = state;
	
	
	switch(state)
	{
		// Connecting screen: the status starts as connecting and the single button reads cancel.
		// callStateReceiver and zmienLaczenieNaOczekiwanie later change the same status view.
		case ConnectedStart:
			
		  	try
		  	{
				setContentView(R.layout.n05_conected);
				  TextView t = (TextView) findViewById(R.id.textViewStatusDesc);
		  		  t.setText(getString(R.string.n05_conecting));	
		  		  Button b = (Button)findViewById(R.id.n05_buttonCancelConnection);
		  		  b.setText(getString(R.string.n05_cancel));
 		  	} catch(Exception ex)
		  	{}
			
			break;
	case LogedIn:
			
		  	try
		  	{
				setContentView(R.layout.n04_sendandrecive);
				
		  		// The debug panel is visible only when the server reply set debug to 1 and TEST is
		  		// on.
		  		if(!showDebug || !TEST)
		  		findViewById(R.id.n04_debug).setVisibility(View.GONE); 
		  		  
		  	} catch(Exception ex)
		  	{}
			
			break;
	case RegisterWindow:
		 
			try
		  	{
				setContentView(R.layout.n06_register);
				
				
				// Rebinds txt to the register screen's message view; the register reply writes
				// error messages there.
				txt = (TextView) findViewById( R.id.n06_textViewLoginMsg); 
				    
			} catch(Exception ex)
		  	{}
			 
			break;
	case LoginRegisterWindow:
			
		  	try
		  	{
		  		
				setContentView(R.layout.n01_login_register);
		  		  
		  	} catch(Exception ex)
		  	{}
			
			break;
	// The failure state reuses the plain login layout; the toast already shown in onPostExecute is
	// the only difference.
	case LoginWindow:
		case LoginWindowFailure:
			
		  	try
		  	{
				setContentView(R.layout.n02_login);
				
		  		// Progress starts hidden; on_n02_LoginSend shows it and the login reply hides it
		  		// again.
		  		progressBar = (ProgressBar) findViewById( R.id.n02_progressBar);
		  		progressBar.setVisibility(View.INVISIBLE);
		  		  
		  		txt = (TextView) findViewById( R.id.textViewLoginMsg); 
		  		    
		  	} catch(Exception ex)
		  	{
		  		
		  	}
			
			break;
	
		case NoMoneyWindow:
			
		  	try
		  	{
				setContentView(R.layout.n07_nofunds);
				
				// On the no-funds screen only the buy button is offered; the relogin button is
				// hidden.
				findViewById(R.id.n07_relogin).setVisibility(View.GONE);
		  		findViewById(R.id.n07_BuyFunds).setVisibility(View.VISIBLE);

		  	} catch(Exception ex)
		  	{}
			
			break;
			
		// Busy look of the relogin screen while the request runs; ReloginWindowFailure below shows
		// the same layout with the opposite visibilities.
		case ReloginWindowStart:
			try
		  	{	
				
				setContentView(R.layout.n03_relogin);
				
				findViewById( R.id.n03_progressBar1).setVisibility( View.VISIBLE );
				findViewById( R.id.n03_buttonCancel).setVisibility( View.VISIBLE );
				
		  		findViewById( R.id.n03_buttonBack).setVisibility( View.GONE );
				findViewById( R.id.n03_buttonRefresh).setVisibility( View.GONE );
		  		
		  	} catch(Exception ex)
		  	{}
			
			break;
		case ReloginWindowFailure:
			try
		  	{	
				
				setContentView(R.layout.n03_relogin);
				
				findViewById( R.id.n03_progressBar1).setVisibility( View.GONE );
				findViewById( R.id.n03_buttonCancel).setVisibility( View.GONE ); 
				
		  		findViewById( R.id.n03_buttonBack).setVisibility( View.VISIBLE);
				findViewById( R.id.n03_buttonRefresh).setVisibility( View.VISIBLE );
		  		
		  	} catch(Exception ex)
		  	{
		  		
		  	}
			
			break;
			
		case ProductsList:
			try
		  	{	
				
				setContentView(R.layout.n08_inapppay);  
			 
						 
				ListView listView = (ListView)findViewById(R.id.n08_productsList);  
				// Each call builds a new adapter over the current nany_products_list, so the list
				// is expected to be filled before this state is set.
				listView.setAdapter(new ItemAdapter(this, R.layout.n08_listitem, nany_products_list));
				 

			     // A click remembers the product, then acts on its type: "sms" opens an SMS
			     // composer to the product number with its message as body, and "store" starts an
			     // in-app purchase of the product id. Other types only record the selection.
			     listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				    {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view,
		                int position, long id) {
		            	
		            	//ITEM
		            	nanyProductLastSelected = nany_products_list.get(position);

		            	if(TEST) Log.e("MAIN", nanyProductLastSelected.type);
		            	
		            	
		            	if(nanyProductLastSelected.type.equals("sms"))
		            	{ 
		            		
							try 
							{
								 
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+nanyProductLastSelected.number));
								intent.putExtra("sms_body", nanyProductLastSelected.msg);
								
								// With TEST set, this throw sends control straight to the toast
								// below, the same path taken when no SMS app can open the intent.
								if(TEST) throw new RuntimeException(new Exception());
								
								startActivity(intent);
							} catch (Exception ex) {
								
								
								Context context = getApplicationContext();
								CharSequence text = getString(R.string.niania_cant_send_sms);
								int duration = Toast.LENGTH_LONG;

								Toast toast = Toast.makeText(context, text, duration);
								toast.show();

							}
									
		            	}
		            	
		            	
		            	// The purchase call gets the activity through that, because this inside
		            	// the listener is the listener itself.
		            	if(nanyProductLastSelected.type.equals("store"))
		            	{
		            		  
		            		com.selsarex.inapppay.Main.buyNewGood(nanyProductLastSelected.id,that);
		            		
		            	}
		            	
		            }
				    });
				
						  		
		  	} catch(Exception ex)
		  	{
		  		
		  	}
			
			break;
	}
	
}
 
    

	
	/**
	 * Persists the login triple used by BeginCommand(int) and onCreate; each setPreference call
	 * commits on its own.
	 */
	private void setLoginState(String user,String pass,Boolean state) {

		setPreference(PREFS_USER,user);
		setPreference(PREFS_PASS,pass);
		setPreference(PREFS_REGISTRED,state);
		 
	}
	
	/**
	 * Static helpers writing a single value to a caller-supplied preferences object; commit is
	 * synchronous, so the value is on disk when the call returns.
	 */
	public static void setPreference(SharedPreferences settings,String name,Float value)   {
		
	    SharedPreferences.Editor prefEditor = settings.edit(); 
		prefEditor.putFloat(name, value);	  
	 	prefEditor.commit();  
		
	}

	public static void setPreference(SharedPreferences settings,String name,String value)   {
		
	    SharedPreferences.Editor prefEditor = settings.edit(); 
		prefEditor.putString(name, value);	  
	 	prefEditor.commit();  
		
	}
	
	/**
	 * Instance helpers writing a single value to the PREFS file, committing right away.
	 */
	private void setPreference(String name,String value)   {
		
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	    SharedPreferences.Editor prefEditor = settings.edit(); 
		prefEditor.putString(name, value);	  
	 	prefEditor.commit();  
		
	}
	
	private void setPreference(String name,Boolean value)   {
		
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	    SharedPreferences.Editor prefEditor = settings.edit();  
	    prefEditor.putBoolean(name, value);
		
	    prefEditor.commit();  
		  
	}
	
	/**
	 * Prepares and starts a connection from the conn_* fields of the last relogin_b4_connection*
	 * reply. A confirmation dialog may stop it first, and its positive button flips
	 * conn_connection and calls this method again.
	 */
	public void onBeginSendHaveFunds() {
		
		
		Boolean connect = true;
        
		// A receive while the connection is "on" asks first; yes sets it to "off" and recurses,
		// which skips this dialog on the second pass. No returns to the main screen.
		if(conn_direction==CONN_DIR_IN && conn_connection.equals("on") )
		{
			connect = false;
		    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		            	 
		            	//wymuszamy połączenie!
		            	conn_connection="off";
		            	onBeginSendHaveFunds();
		                
		                break;

		            case DialogInterface.BUTTON_NEGATIVE:
		            	
		            	setView(NanyState.LogedIn);
		            	break;
		            }
		        }
		    };

		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(getString(R.string.n04_Recieve_OpenedQuestion))
		    		.setPositiveButton(getString(R.string.n04_Recieve_OpenedYes), dialogClickListener)
		    		.setNegativeButton(getString(R.string.n04_Recieve_OpenedNo), dialogClickListener).show();
			
		}
		
		 
		
		// A send while the connection is "off" asks first; yes sets it to "on" and recurses. A
		// send that is already "on" shows an alert but connect stays true, so setup continues
		// below.
		if(conn_direction==CONN_DIR_OUT)
		{
			
			
			if(conn_connection.equals("off"))
			{ 
				connect = false;
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            switch (which){
				            case DialogInterface.BUTTON_POSITIVE:
				            	 
				            	//wymuszamy połączenie!
				            	conn_connection="on";
				            	onBeginSendHaveFunds();
				                
				                break;

				            case DialogInterface.BUTTON_NEGATIVE:
				            	showAllert(getString(R.string.n04_btParentConfirmationNotYetConfirm));
				            	setView(NanyState.LogedIn);
				            	break;
				            }
				        }
				    };

				    AlertDialog.Builder builder = new AlertDialog.Builder(this);
				    builder.setMessage(getString(R.string.n04_btParentConfirmation))
				    		.setPositiveButton(getString(R.string.n04_btParentConfirmationYes), dialogClickListener)
				    		.setNegativeButton(getString(R.string.n04_btParentConfirmationNotYet), dialogClickListener).show();
				    
				
			} else
			{
				showAllert(getString(R.string.n04_btParentConfirmation2));
			}
			
			
		}
		
		if(connect)
		{
		
		// Deactivates profiles and sends the restart and unregister broadcasts before the profile
		// is rewritten.
		disconnect(false);
		
		
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		if(TEST) Log.d("MAIN", "=====-----=====");
		// Reduces the profiles to at most one, owned by this app. A single profile whose display
		// name is not the app name is deleted and the list re-read, so it ends up empty.
		ArrayList<SipProfile> all =  SipProfile.getAllProfiles(this,false);
		
		//czy mamy jeden profil
		if(all.size()==1 && !getString(R.string.app_name).equals(all.get(0).display_name))
		{
			
			 getContentResolver().delete(
                     ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
                     all.get(0).id), null, null);
			 
			 all =  SipProfile.getAllProfiles(this,false);  
		}
		
		// With several profiles all are deleted, but the list is not re-read: for 3 profiles
		// all.size() stays 3, so the else branch below inserts one new profile.
		if(all.size()>1)
		{
			for(SipProfile profile: all)
			{
				if(TEST)   Log.d("MAIN", profile.display_name+" deleted");
                getContentResolver().delete(
                        ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE	,
						profile.id), null, null);
			
			}
		} 
		
		// Exactly one profile named after the app is kept and updated in place with the new
		// credentials, keeping its id and so its place in the service.
		if(all.size()==1)
		{
			SipProfile account = all.get(0);
			
			if(TEST)   Log.d("MAIN", account.id+" aktualizujemy konto");
			
			account = getSipProfile( account,conn_userid , conn_pass, conn_domain );
			 
			getContentResolver().update(
					ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id),
							account.getDbContentValues(), null, null);
		} else
		{
			SipProfile account = getSipProfile(conn_userid,conn_pass,conn_domain);
			
			// Inserted only when the freshly built profile still carries id -1.
			if(account.id == -1)
			{
				if(TEST)   Log.d("MAIN", account.id+" nowe!");
				getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
			} else
			{
				if(TEST)   Log.d("MAIN", account.id+" stare????!");
				
			}
		}
		
		if(TEST)   Log.d("MAIN", " filtr ");
		
		// Re-read after the insert or update, and the first profile becomes the target of the
		// filters and the call.
		all =  SipProfile.getAllProfiles(this,false);
		SipProfile account = all.get(0);
		
				
		// Deletes every existing filter of that account, so only the filter added below applies to
		// it.
		List<Filter> filtry = Filter.getFiltersForAccount(getApplicationContext(), account.id);
		
		if(filtry.size()>0) 
		{
			
			for(int i=0;i<filtry.size();i++)
			{
				
				Filter filtr = filtry.get(i);
				
				getContentResolver().delete(
                        ContentUris.withAppendedId(SipManager.FILTER_ID_URI_BASE	,
 						filtr.id), null, null);
			
			}
			
			
		} 
		Filter filter = new Filter();
   
		 
		
		// Receive setup: the filter matches conn_tel_nr, the number is saved as the auto-answer
		// number, and the child-mode audio levels are applied.
		if(conn_direction==CONN_DIR_IN)
		{	
			
			 if(TEST)   Log.e("MAIN", "tworze filtr przychodzacy  dla konta:" +account.id);
			 if(TEST)   Log.e("MAIN", "tworze filtr dla user:"+account.username);
			 
			 filter.account = (int) account.id;
			  
			 filter.action = 4;
			 filter.matchType = 7;
			 
			 Filter.RegExpRepresentation repr = new Filter.RegExpRepresentation();
	         
			 repr.type = 0;
	         repr.fieldContent = conn_tel_nr;
			 
			 filter.setMatcherRepresentation(repr);
			 
			 
	 	
			 if(TEST)   Log.e("MAIN", "ustalam nr telefonu przychodzacego na:"+conn_tel_nr);
			 setPreference(PREFS_AUTO_ANSWER_NUMBER, conn_tel_nr); 
			 
			 
			 settingsBeforeConnIn();
			
		}
		
		
		
		// Send setup: the filter matches conn_tel_nr, the parent-mode levels are applied, and the
		// account id and WaitForMakeCall are set so the registration broadcast triggers makeCall.
		if(conn_direction==CONN_DIR_OUT)
		{	
			 
			  
			 if(TEST)   Log.e("MAIN", "tworze filtr wychodzący dla konta:" +account.id);
			 if(TEST)   Log.e("MAIN", "tworze filtr dla user:"+account.username);
			 
			 filter.account = (int) account.id;
			  
			 filter.action = 3;
			 filter.matchType = 7;
			 
			 Filter.RegExpRepresentation repr = new Filter.RegExpRepresentation();
	         
			 repr.type = 0;
	         repr.fieldContent = conn_tel_nr;
			 
			 filter.setMatcherRepresentation(repr);
			 
	
			 
			 
			 settingsBeforeConnOut();
			 
			 LastAccountId  = (int) account.id;
			 
			 WaitForMakeCall = true;
		}
		
		 Filter filter1 = new Filter();
		   
		 
			
		 
		 Filter.RegExpRepresentation repr = new Filter.RegExpRepresentation();
         
		 repr.type = 6; 
		 
		 filter1.setMatcherRepresentation(repr);
		 
		 if(TEST)   Log.d(THIS_FILE, " filtr  end");
		 
		 
		 // Only filter is stored; filter1 is built above but not inserted.
		 getContentResolver().insert(SipManager.FILTER_URI, filter.getDbContentValues());
		 
		 // The first connection starts the service on a background thread; later ones only
		 // broadcast a restart, which reloads the rewritten profile and filter.
		 if(ifWasStartedSipService)
		 {
			 Intent intent = new Intent("com.normetix.service.ACTION_SIP_REQUEST_RESTART");
			 sendBroadcast(intent); 
			 if(TEST)   Log.d("KB", "startSipService - RESTART");
		 }
		 else 	
			 startSipService();
		
		 ifWasStartedSipService = true;
		 
		 
		 if(TEST)   Log.d("KB", "=====-----=====");
		} 
	}
	
	
/**
 * Same flow as onBeginSendHaveFunds but without confirmation dialogs, with every profile deleted
 * before a new one is inserted, and with levels written directly: 10/10 for receive, 0 mic and 10
 * speaker for send.
 */
public void onBeginSendHaveFundsOld() {
		
		disconnect(false);
		
	
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		if(TEST) Log.d("MAIN", "=====-----=====");
		ArrayList<SipProfile> all =  SipProfile.getAllProfiles(this,false);
		
		for(SipProfile profile: all)
		{
			if(TEST)   Log.d("MAIN", profile.display_name+" deleted");
            getContentResolver().delete(
                    ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
					profile.id), null, null);
		
		}
		
		
        
		SipProfile account = getSipProfile(conn_userid,conn_pass,conn_domain);
		
		if(account.id == -1)
		{
			if(TEST)   Log.d("MAIN", account.id+" nowe!");
			getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
		} else
		{
			if(TEST)   Log.d("MAIN", account.id+" stare????!");
			
		}
		
		if(TEST)   Log.d("MAIN", " filtr ");
		
		// After the deletions and insert, the first profile in the list is the one just added when
		// the insert succeeded.
		all =  SipProfile.getAllProfiles(this,false);
		account = all.get(0);
		
				
		List<Filter> filtry = Filter.getFiltersForAccount(getApplicationContext(), account.id);
		
		if(filtry.size()>0) 
		{
			
			for(int i=0;i<filtry.size();i++)
			{
				
				Filter filtr = filtry.get(i);
				
				getContentResolver().delete(
                        ContentUris.withAppendedId(SipManager.FILTER_ID_URI_BASE	,
 						filtr.id), null, null);
			
			}
			
			
		} 
		Filter filter = new Filter();
   
		 
		
		if(conn_direction==CONN_DIR_IN)
		{	
			
			 if(TEST)   Log.e("MAIN", "tworze filtr przychodzacy  dla konta:" +account.id);
			 if(TEST)   Log.e("MAIN", "tworze filtr dla user:"+account.username);
			 
			 filter.account = (int) account.id;
			  
			 filter.action = 4;
			 filter.matchType = 7;
			 
			 Filter.RegExpRepresentation repr = new Filter.RegExpRepresentation();
	         
			 repr.type = 0;
	         repr.fieldContent = conn_tel_nr;
			 
			 filter.setMatcherRepresentation(repr);
			 
	 	
			 if(TEST)   Log.e("MAIN", "ustalam nr telefonu przychodzacego na:"+conn_tel_nr);
			 
			 SipConfigManager.setPreferenceFloatValue(getApplicationContext(), "snd_mic_level", 10);
			 SipConfigManager.setPreferenceFloatValue(getApplicationContext(), "snd_speaker_level", 10);
			 
			
			
			
		}
		
		
		
		if(conn_direction==CONN_DIR_OUT)
		{	
			 
			  
			 if(TEST)   Log.e("MAIN", "tworze filtr wychodzący dla konta:" +account.id);
			 if(TEST)   Log.e("MAIN", "tworze filtr dla user:"+account.username);
			 
			 filter.account = (int) account.id;
			  
			 filter.action = 3;
			 filter.matchType = 7;
			 
			 Filter.RegExpRepresentation repr = new Filter.RegExpRepresentation();
	         
			 repr.type = 0;
	         repr.fieldContent = conn_tel_nr;
			 
			 filter.setMatcherRepresentation(repr);
			 
	
			 
			 
			 SipConfigManager.setPreferenceFloatValue(getApplicationContext(), "snd_mic_level", 0);
			 SipConfigManager.setPreferenceFloatValue(getApplicationContext(), "snd_speaker_level", 10);
			 
			 LastAccountId  = (int) account.id;
			 
			 WaitForMakeCall = true;
			
		}
		
		 Filter filter1 = new Filter();
		   
		 
		 Filter.RegExpRepresentation repr = new Filter.RegExpRepresentation();
         
		 repr.type = 6; 
		 
		 filter1.setMatcherRepresentation(repr);
		 
		 if(TEST)   Log.d("MAIN", " filtr  end");
		 
		 
		 getContentResolver().insert(SipManager.FILTER_URI, filter.getDbContentValues());
		 
		 if(ifWasStartedSipService)
		 {
			 Intent intent = new Intent("com.normetix.service.ACTION_SIP_REQUEST_RESTART");
			 sendBroadcast(intent); 
			 if(TEST)   Log.d("KB", "startSipService - RESTART");
		 }
		 else 	
			 startSipService();
		
		 ifWasStartedSipService = true;
		 
		 
		 if(TEST)   Log.d("KB", "=====-----=====");
		} 
	
	
	/**
	 * Places the outgoing call through an ACTION_CALL intent with a csip: URI. For conn_tel_nr N
	 * and conn_domain D the data is csip:N@D, and the extras carry acc_id <sip:N@D> and the
	 * profile id saved by onBeginSendHaveFunds.
	 */
	private void makeCall() {
		 
		Intent it = new Intent(Intent.ACTION_CALL);
		
		
		it.setData(Uri.parse("csip:"+conn_tel_nr+"@"+conn_domain)); 
		// NEW_TASK is needed because the broadcast receiver calls this as well as the activity.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	 
		
		it.putExtra("acc_id", "<sip:" +  conn_tel_nr +"@"+ conn_domain + ">");
		it.putExtra("profile", LastAccountId);
		 
		
		startActivity(it);
		
		
	}
	

	
	

	/**
	 * Shows the connecting screen first, so the reply handlers and the status updates find
	 * textViewStatusDesc, then sends the command with the stored credentials.
	 */
	public void beforeConnection(int command)
	{
		
		
		
		setView(NanyState.ConnectedStart);
		
		BeginCommand(command);
		
	}
	
		
	
	/**
	 * Switches the connecting screen to waiting and shows the confirmation alert, at most once
	 * until the flag is reset by a cancel or a new receive.
	 */
	private void zmienLaczenieNaOczekiwanie() {

		try
		{
			if(zmienLaczenieNaOczekiwanieWas == false)
			{
				TextView t = (TextView) findViewById(R.id.textViewStatusDesc);
				t.setText(getString(R.string.n05_waiting_for_connection));	
				showAllert(getString(R.string.n03_btChildrenConfirmation));
				
				
				zmienLaczenieNaOczekiwanieWas = true;
			}
		} catch(Exception ex)
		{
			if(TEST)   Log.e("MAIN", "zmienLaczenieNaOczekiwanie"+ex.getMessage());
		}
		
	}


	/**
	 * Sends a command with the stored credentials, using empty strings when none are stored.
	 */
	public void BeginCommand(int command)
	{
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String  user = settings.getString(PREFS_USER, "");
		String  pass = settings.getString(PREFS_PASS, "");
 
 
		BeginCommand(command,user,pass);
	}
	
	
	/**
	 * Builds the URL from the protocol, api prefix, server and command strings, then a query
	 * holding only ti=<current millis>&, so every request URL differs. Credentials go URL-encoded
	 * in the POST body; user "a b" and pass "x&y" give user=a+b&pass=x%26y. Errors, including
	 * encoding failures, are swallowed and no request is sent.
	 */
	public void BeginCommand(int command,String user,String pass)
	{
		try
		{
			Date d = new Date();
		  	String timeStamp = "ti="+String.valueOf(d.getTime())+"&";
		  	String url = getString(R.string.protocol)+ getString(R.string.api_prefix)+  getString(R.string.server)+ getString(command) + "?"+timeStamp;
			
		 	if(TEST)   Log.e("====KB=====","BeginCommand "+ getString(command));
		 	    
		 	DownloadWebPageTask task = new DownloadWebPageTask();
			task.form = "user=" + URLEncoder.encode(user, "UTF-8")+ "&pass=" + URLEncoder.encode(pass, "UTF-8");
			task.execute(new String[] { url });
			
		} catch(Exception ex)
		{
		
			
		}  
	}
	
 
	
	/**
	 * After the SIP service has been started once, each resume asks the payment module for
	 * purchases not yet consumed.
	 */
	@Override
	protected void onResume() {
	  
		if(TEST) Log.d(THIS_FILE, "On Resume SIPHOME");
		
        super.onResume();
        if(ifWasStartedSipService)
        	com.selsarex.inapppay.Main.checkForNonConsumedGoods();
		
	}
	
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MAIN", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The in-app purchase helper gets the result first; only results it does not handle reach
        // the superclass.
        if (!com.selsarex.inapppay.Main.nannyPayHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d("MAIN", "onActivityResult handled by IABUtil.");
        }
		
	}
	
	  
	 
	 
	/**
	 * Start sip services if needed and populate account info once created.
	 */
	private void startSipService() {
		 
		// Runs on its own thread; postStartSipService therefore also runs off the main thread,
		// after startService returns.
		Thread t = new Thread("StartSip") {
			public void run() {
				if(TEST) Log.d(THIS_FILE, "startSipService");
				// Ensure sip service is started
				Intent serviceIntent = new Intent("com.normetix.service.SipService");
				serviceIntent.setPackage(getPackageName());
				// Tells the service which activity handles outgoing calls; disconnect names the
				// same component when it asks the service to unregister.
				serviceIntent.putExtra("outgoing_activity", new ComponentName(Main.this, Main.class));
				startService(serviceIntent);
				
				 
				 
				// Finalize sip stack initialisation
				postStartSipService();
			};
		};
		t.start();
	}
	
	/**
	 * Posts a form to the server off the main thread and hands the raw response body to
	 * onPostExecute on the main thread, where the reply drives state and screen changes.
	 */
	private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
		
		
		  // user and pass, sent as the POST body so that they stay out of the URL
		  private String form;
		/**
		 * Posts the same form to each given URL and joins the response lines without separators.
		 * Any failure is swallowed, so a failed request yields an empty or partial string.
		 */
		@Override
	    protected String doInBackground(String... urls) {
			
			  String response = "";
		    
			try
			{
	        for (String url : urls) {
	        	
	        	 
	            DefaultHttpClient client = new DefaultHttpClient();
	            HttpPost httpPost = new HttpPost(url);
	            try {
	            		 
	            	// The form must be set before execute, because it becomes the request body.
	            	httpPost.setEntity(new StringEntity(form, "UTF-8"));
	            	httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
	                HttpResponse execute = client.execute(httpPost);
	                InputStream content = execute.getEntity().getContent();

	                BufferedReader buffer = new BufferedReader(
	                        new InputStreamReader(content));
	                String s = "";
	                while ((s = buffer.readLine()) != null) {
	                    response += s;
	                }
	                buffer.close();

	            } catch (Exception e) {
	            	
	            } finally {
	            	// The client is shut down after each URL, whether the request succeeded or
	            	// not.
	            	client.getConnectionManager().shutdown();
	            }
	        }
			} catch (Exception e)
			{
				
			}
	        return response;
			
	        
	    }

	    /**
	     * Parses the reply as JSON, reads command, status, message and the optional debug flag,
	     * then updates state and screen for that command. Exceptions after parsing are caught at
	     * the end, so a reply missing required fields changes nothing further.
	     */
	    @Override
	    protected void onPostExecute(String result) {
	     try 
		   {
			
		   
		    
			try
			{  
				if(TEST) Log.i(Main.class.getName(), result);
			
			} catch(Exception err)
			{}
			
			JSONObject json = new JSONObject ("{}");
			try
			{
				// An empty or non-JSON body, as after a network failure, lands in this catch: a
				// communication-error toast appears and a busy relogin or login screen turns into
				// its failure variant.
				json = new JSONObject (result);
		 	} catch(Exception err)
			{
			 
				 	Context context = getApplicationContext();
					CharSequence text = getText(R.string.n00_communication_error);
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				
				// switch the current window to its failure variant
				try
				{
					if(nannyCurrentState == NanyState.ReloginWindowStart)
						setView(NanyState.ReloginWindowFailure);
					if(nannyCurrentState == NanyState.LoginWindow)
						setView(NanyState.LoginWindowFailure);
				} catch(Exception ex)
				{}
				
				return;
			}
			
			 
			if(TEST) Log.i(Main.class.getName(),
				    "Number of entries " + json.length());
		 
				
			 
		      if(TEST) Log.i(Main.class.getName(),
			    json.get("command").toString());
		      
		   
			// command, status and message are required; if one is missing getString or getInt
			// throws and the outer catch ends handling.
			String command = json.get("command").toString();
			Integer status = json.getInt("status");
			String message = json.getString("message");
			
			if(TEST) Log.i( command,status.toString());
			if(TEST) Log.i( command,message );
			
			// debug is optional; anything other than 1, or no value at all, turns the debug panel
			// off.
			try
			{
				Integer debug = json.getInt("debug");
				if(debug==1)
				{
					 showDebug = true; 
				} else
					 showDebug = false;
				
			}
			catch(Exception errt)
			{
					 showDebug = false;
			}
			
			//*****************************
			//pobierz ticket
			//*****************************
			
			
			if(command.equals("get_ticket") && status==1)
			{
				// A successful ticket opens the top-up page with the returned data as key.
				BuyFundsRedirect(json.getString("data")); 
			}
			//*****************************
			//register
			//*****************************
			if(command.equals("register") )
			{
				
				// The register screen is shown first so txt points at its message view before an
				// error message is written.
				setView(NanyState.RegisterWindow);	
				
				if(status==1)
				{
					 
					 
					setLoginState(LastSendedUser,LastSendedPass, true);
					setView(NanyState.LogedIn);
					
								 
				} else
				{
					 
					txt.setText(message);
					
					
					
				}
				
			}
			//*****************************
	    	//login
			//*****************************
			
			
			if(command.equals("login")  )
			{
				 
				 
				// The login layout is inflated directly and txt and progressBar rebound, because
				// this reply may arrive while another layout is showing.
				setContentView(R.layout.n02_login);

				txt = (TextView) findViewById(R.id.textViewLoginMsg); 
				progressBar = (ProgressBar) findViewById( R.id.n02_progressBar);	
				  
				txt.setText("");
				
				// Status 1 saves the credentials and opens the main screen; status 3 saves them
				// too but opens the no-funds screen; any other status shows the message as HTML
				// with clickable links.
				if(status==1)
				{ 
					
					
					setLoginState(LastSendedUser,LastSendedPass,true);
					setView(NanyState.LogedIn);
					
					
				} else
				if(status==3)
				{
					setLoginState(LastSendedUser,LastSendedPass,true);
					
					setView(NanyState.NoMoneyWindow);
					
				} else 
				{
					if(TEST)    Log.i( command,status.toString()); 
					
					
					txt.setMovementMethod(LinkMovementMethod.getInstance());
					txt.setText(Html.fromHtml(message));
				} 
				
				progressBar.setVisibility(View.INVISIBLE);
			}
			
			//*****************************
	    	//relogin
			//*****************************
			
			if(command.equals("relogin")  )
			{
				// Status 1 opens the main screen, 3 the no-funds screen, and anything else the
				// relogin failure screen.
				if(status==1)
				{
					setView(NanyState.LogedIn);
				} else
				if(status==3)
				{
					setView(NanyState.NoMoneyWindow);
				} else 
					setView(NanyState.ReloginWindowFailure);
				
			}
			
			
			//*****************************
	    	//relogin
			//*****************************
			
			if(command.equals("relogin_b4_connectionRecive") || command.equals("relogin_b4_connectionSend") )
			{	
				
				// Status 1 copies the data object's five fields into the static conn_* fields,
				// sets the direction from the command name and starts the connection; a missing
				// field throws before onBeginSendHaveFunds runs. Other statuses except 3 leave the
				// connecting screen as it is.
				if(status==1)
				{
						JSONObject jsonData = json.getJSONObject("data");

						conn_domain = jsonData.getString("domain");
						conn_pass = jsonData.getString("pass");
						conn_tel_nr = jsonData.getString("tel_nr");
						conn_connection = jsonData.getString("connection");
						conn_userid = jsonData.getString("userid");
		
						if(command.equals("relogin_b4_connectionRecive") )
						{
							conn_direction = CONN_DIR_IN;
						}
						
						if(command.equals("relogin_b4_connectionSend") )
						{
							conn_direction = CONN_DIR_OUT;
						}
						
						
						onBeginSendHaveFunds();
						


				} 
				
				if(status==3)
				{
					setView(NanyState.NoMoneyWindow);
				} 
				
				
			}
			
			

			
			//*****************************
	    	//products list
			//*****************************
			
			if(command.equals("android_product_list"))
			{	
				
				// Both status 1 and 3 carry a product list.
				if(status==3 || status==1)
				{
					
						JSONObject jsonData = json.getJSONObject("data");

						JSONArray products = jsonData.getJSONArray("product");
						
						// Cleared before filling, so a repeated request does not duplicate
						// entries; a product missing any of its eight string fields stops the loop
						// and the screen is not switched.
						nany_products_list.clear();
						
						for( int i=0; i<products.length();i++)
						{
							JSONObject product = products.getJSONObject(i);
							
							nany_products_list.add(new Element(product.getString("type"),product.getString("id"),product.getString("name"), product.getString("desc"),product.getString("price"), product.getString("currency"),product.getString("number"), product.getString("msg") ));	

						}
			
						setView(NanyState.ProductsList);
						
				} 
				
				
			}
			//*****************************
	       } catch(Exception err)
			{  
	    	   		// Final catch for the whole reply, so no reply failure crashes the activity.
	    	   		err.printStackTrace();
	       			
			}
	    }
				  
	} 
	/**
	 * Runs on the StartSip thread after startService. It makes sure the first-run defaults exist
	 * and, on the first run of this activity instance, opens account setup if no SIP account
	 * exists.
	 */
	private void postStartSipService() {
		if(TEST) Log.d(THIS_FILE, "postStartSipService");
		
		// In distributions that show a first settings screen, nothing more happens until setup has
		// been done; otherwise the same first-run reset as in onCreate applies, which does nothing
		// once onCreate has set the flag.
		if(CustomDistribution.showFirstSettingScreen()) {
			if (!prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false)) {
				return;
			}
		} else {
			boolean doFirstParams = true;
			if (prefProviderWrapper.getPreferenceBooleanValue("has_already_setup", false)) {
				doFirstParams = false;
			}
			prefProviderWrapper.setPreferenceBooleanValue("has_already_setup", true);
			if (doFirstParams) {
				
				prefProviderWrapper.resetAllDefaultValues();
				
			}
		}

        
        // The account check runs at most once per activity instance, whatever it finds.
        if(!hasTriedOnceActivateAcc) {
            Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, new String[] {
                    "id"
            }, null, null, null);
            int accountCount = 0;
            if (c != null) {
                accountCount = c.getCount();
            }
            c.close();
            if(accountCount == 0) {
                // Account can be added via wizard if there's any
                
                Intent accountIntent = null;
                
                // A distribution-specific wizard is preferred; without one the account list is
                // opened.
                WizardUtils.WizardInfo distribWizard = CustomDistribution.getCustomDistributionWizard();
                if(distribWizard != null) {
                    accountIntent = new Intent(Main.this, BasePrefsWizard.class);
                    accountIntent.putExtra("wizard", distribWizard.id);
                }else {
                    accountIntent = new Intent(Main.this, AccountsEditList.class);
                }
                
                if(accountIntent != null) {
                    //Account wizards prior wizard list
                    accountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(accountIntent);
                    hasTriedOnceActivateAcc = true;
                    return;
                }
                
            }
            hasTriedOnceActivateAcc = true;
        }
	}
	 
	
	/**
	 * Deactivates and saves every SIP profile, asks the service to restart and to unregister the
	 * outgoing handler, and with quit set finishes the activity. Each step catches only Error, so
	 * a RuntimeException from an earlier step skips the later ones.
	 */
	private void disconnect(boolean quit) 
	{
		
		try
		{
			ArrayList<SipProfile> all =  SipProfile.getAllProfiles(Main.this,false);
			for(SipProfile profile: all)
			{
				
				// Saving active=false means the service no longer registers these profiles after
				// the restart.
				profile.active=false;
				
				getContentResolver().update(
						ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
						profile.id),profile.getDbContentValues(),null,null);
				
				
				if(TEST)   Log.d("MAIN", profile.display_name+" deactivated");
				
			}
		} catch (Error er)
		{
				
		}
		try
		{
			Intent intent = new Intent("com.normetix.service.ACTION_SIP_REQUEST_RESTART");
    		sendBroadcast(intent); 
    		
		} catch (Error er)
		{
				
		}
		
		try
		{	
			if(TEST)   Log.e("MAIN", "True disconnection...");
			
			// Names the same component that startSipService registered as the outgoing-call
			// handler.
			Intent it = new Intent("com.normetix.service.ACTION_OUTGOING_UNREGISTER");
			
			it.putExtra("outgoing_activity", new ComponentName(Main.this, Main.class));
			
			sendBroadcast(it); 
		} catch (Error er)
		{
				
		}
		

		 
		if(quit)
			finish();
	} 
	
	
	
	
	/**
	 * Layout id last passed to setContentView; onKeyDown uses it to tell whether the connecting
	 * screen is showing.
	 */
	private int LastContentView = -1;
	
	/**
	 * Records each layout id before inflating it, including the direct call in the login reply
	 * handler.
	 */
	@Override
	public void setContentView(int id) {
		
		LastContentView = id;
		super.setContentView(id);
	}
	
	/**
	 * On the connecting screen the first Back press cancels the connection and stays in the app;
	 * key repeats and other screens get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean handled = false ;  
 
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			
				if(LastContentView==R.layout.n05_conected)
				{
					on_n05_CancelConnection(null);
					handled = true;	
				}
			 
		}
		
		if(!handled)
		{ 
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	 
	
	
	/**
	 * Opens the SIP account list.
	 */
	public void onAccounts_Menu(View view)
    {
        startActivity(new Intent(this, AccountsEditList.class));
    }
	/**
	 * Opens the preference screen for the device's API level, with CHANGE_PREFS as request code;
	 * the result goes through onActivityResult.
	 */
	public void onParams_Menu (View view) {
		if(Compatibility.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
			startActivityForResult(new Intent(this, MainPrefs.class), CHANGE_PREFS);
		}else {
			startActivityForResult(new Intent(this, com.normetix.ui.prefs.cupcake.MainPrefs.class), CHANGE_PREFS);
		}
		
	} 

    /**
     * When incoming calls are possible on the current connection, quitting asks first and on OK
     * records has_been_quit before disconnecting. Otherwise it lists any incoming networks in a
     * toast and disconnects at once.
     */
    public void onQuit_Menu(View v) {
        if(prefProviderWrapper.isValidConnectionForIncoming()) {
            new AlertDialog.Builder(this)
            	.setTitle(R.string.warning)
                .setMessage(getString(R.string.disconnect_and_incoming_explaination))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
                        disconnect(true);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
        }else {
            ArrayList<String> networks = prefProviderWrapper.getAllIncomingNetworks();
            if(networks.size() > 0) {
                String msg = getString(R.string.disconnect_and_will_restart, TextUtils.join(", ", networks));
                Toast.makeText(this,  msg, Toast.LENGTH_LONG).show();
            }
            disconnect(true);
        }
    }
    
    /**
     * Shows help as a dialog fragment through the support fragment manager.
     */
    public void onHelp_Menu(View view) {
        DialogFragment newFragment = Help.newInstance();
        newFragment.show(getSupportFragmentManager(), "dialog");
    }
   
 
}
