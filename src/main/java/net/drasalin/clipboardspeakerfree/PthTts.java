/*
 * Watches the clipboard on a background polling thread and reads each new clip aloud, either
 * through the platform TextToSpeech engine or by streaming an online speech MP3 through a
 * MediaPlayer. Broadcasts from the activity reload settings, stop speech or hand over text to
 * speak. The service broadcasts back the installed engine names and each newly spoken clip through
 * the shared ServToActIntent. The volatile readyToSpeak flag gates the monitor thread: it is
 * cleared just before a clip is spoken and set again by the TTS done/error callbacks, by the
 * MediaPlayer prepared/error callbacks or by a failed playMp3.
 */
package net.drasalin.clipboardspeakerfree;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PthTts extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener,
		MediaPlayer.OnPreparedListener {

	private static final int REQ_TTS_STATUS_CHECK = 0; //for TTS status check result

	private ClipboardManager mCM;

	private MonitorTask mTask;

	Toast mMesageBox;

	public String pthString;

	int pageFirstCharTxtPos = 0;
	int lastTtsPlayLen = 0;
	int pageEndCharTxtPos = 0;

	boolean bWholeSentense = false;
	boolean bStopAtSpace = false;
	boolean bContinueTtsPlay = false;
	boolean bTtsPlaying = false;
	boolean bJumpToNextWord = true;

	String punctutations = "，！？；：（）【】。「」、![]<>＜＞，。,.?:;()";
	int currentPlayCharPos ;
	int currentPlayCharLen ;
	int playCharNum = 0;

	private TextToSpeech _tts = null;

	float ttsSpeedRate = (float) 1.0;
	Locale ttsLocale = Locale.CHINA;
	private String ttsPackageName ;
	private String[] TtsPackValue = null;
	int streamTtsChannel = AudioManager.STREAM_MUSIC;
	boolean bUpdateTtsConfig = false;
	boolean bUseSystemTTS = false;

	public boolean mMonitorClip = true;
	public boolean mMonitorClipThreadStarted = false;

	boolean bWaitforpageEndCharTxtPosUpdate = false;
	boolean bActivityAtBackground = false;
    int lastViewEndCharTxtPos = 0;

	boolean addClipWordToVocab = false;
	boolean bWaitingMp3Play = false;
	String mp3String;

	String googleOnlineTtsLang = "en";
	int mp3FailCnt = 0;

	private static final int NOTIFICATION_ID = 1;
	Intent ServToActIntent;
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;
	private MediaPlayer player;
	private boolean isPausedInCall = false;
	boolean bLoopTxtOn = false;
	long pauseTimeBetweenSpeak = 10;
	/**
	 * Volatile because it is written from the main thread and from TTS callback threads, and read
	 * by the monitor thread on every poll.
	 */
	volatile boolean readyToSpeak = true;

	/**
	 * One receiver is registered for several filters and dispatches on the action string; any
	 * other action, such as a headset plug, matches none of the branches.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.clipboardspeaker.updatetts")){
				getUserSettings();
			}
			if (action.equalsIgnoreCase("com.clipboardspeaker.ttsstopspeak")){
				stopSpeaking();				
			}
			if (action.equalsIgnoreCase("com.clipboardspeaker.passagetoservice")){
		        // Text passed in this way is spoken at once without checking readyToSpeak, and
		        // QUEUE_FLUSH cuts off whatever is currently being read.
		        String userString = intent.getStringExtra("toSpeakString");			 
		        SpeakingWord(userString);
		        addVocab(userString);
			}

		}
	};


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		initNotification();
		IntentFilter filter = new IntentFilter("com.clipboardspeaker.datatoservice");
		filter.addAction("com.clipboardspeaker.passagetoservice");
		registerReceiver(broadcastReceiver, filter);

		IntentFilter filterw = new IntentFilter("com.clipboardspeaker.datatoservice");
		filterw.addAction("com.clipboardspeaker.ttsstopspeak");
		registerReceiver(broadcastReceiver, filterw);

		IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(broadcastReceiver, headsetFilter);

		IntentFilter filter3 = new IntentFilter("com.clipboardspeaker.datatoservice");
		filter3.addAction("com.clipboardspeaker.updatetts");
		registerReceiver(broadcastReceiver, filter3);


		mMesageBox = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (mTask == null) mTask = new MonitorTask(); //keep the running monitor on a later start

		mCM = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		// Seeding mOldClip with the text already on the clipboard keeps the monitor from reading
		// it aloud as soon as the service starts.
		if (mCM.hasText()) {
			mTask.mOldClip = mCM.getText().toString();
		}

		// A Thread can be started only once, since a second start throws
		// IllegalThreadStateException, so the flag keeps repeated start commands from starting it
		// again.
		if (mMonitorClipThreadStarted == false) {
			mTask.start(); //Monitor the Clip Board
			mMonitorClipThreadStarted = true;
		}

		// mTask must already exist here because getUserSettings calls MonOn or MonOff on it. While
		// _tts is still null, the engine settings are skipped, and onInit applies them later.
		getUserSettings(); //update TTS setting etc from default preference
		if( _tts == null) //reuse the existing TTS engine instead of creating another one
			_tts = new TextToSpeech(this, this);

		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The previous listener is detached before it is replaced, so repeated starts do not leave
		// several listeners each stopping speech.
		if (phoneStateListener != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		phoneStateListener = new PhoneStateListener(){
		    @Override
		    public void onCallStateChanged(int state, String incomingNumber)  {
		        switch (state){
		            // Both ringing and an active call stop speech; the idle state resumes nothing.
		            case TelephonyManager.CALL_STATE_RINGING:
		            case TelephonyManager.CALL_STATE_OFFHOOK:
		            	stopSpeaking();
		                break;
		            default:
		                break;
		        }
		    }       
		};
		  telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
		  
		  // The player is kept across start commands, but its stream type and listeners are set
		  // again on each start.
		  if (player == null) player = new MediaPlayer();
		  player.setAudioStreamType(streamTtsChannel);
		  player.setOnPreparedListener(this);
		  player.setOnErrorListener(new MediaPlayer.OnErrorListener() {			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
			mMesageBox.setText("Failed to use online TTS. Network Error?");
			mMesageBox.show();
			readyToSpeak = true;
				
				if(bContinueTtsPlay ){
					playMp3(mp3String);	//try again
				}
				// Returning false makes MediaPlayer also invoke the completion listener, which
				// resets mp3FailCnt and bTtsPlaying.
				return false;
			}
		});
		  
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp3FailCnt = 0;
				bTtsPlaying = false;
			}
		});
		
	    // One intent is reused for every broadcast to the activity, and each sender sets its
	    // action before sending.
	    ServToActIntent = new Intent("com.clipboardspeaker.datatoservice");
	    ServToActIntent.setPackage(getPackageName()); //the clip goes to this app alone

		// START_STICKY asks the system to recreate the service after it is killed. The intent may
		// then be null, which this method never reads.
		return Service.START_STICKY;
    }


	 /**
	  * Acts only while bTtsPlaying is set. Speaking an empty string with QUEUE_FLUSH discards the
	  * current and queued utterances of the system engine.
	  */
	 void stopSpeaking(){
		if(bTtsPlaying){
			  if (bUseSystemTTS) {
				  _tts.speak("", TextToSpeech.QUEUE_FLUSH, null);
	          }
			  else {
				  if (player != null)
					  player.stop();
	          }
			  bTtsPlaying = false;
		  }
    }
		
		
   void SpeakingWord(String speakWord){
        if (bUseSystemTTS) {
            HashMap<String, String> myHashAlarm = new HashMap<String, String>();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamTtsChannel));
            // The utterance id is required for the completion callbacks to fire, and those
            // callbacks are what set readyToSpeak again. Every utterance shares the same id.
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "copyclip");
            _tts.speak(speakWord, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
            bTtsPlaying = true;                     
        }
        else{
             playMp3(speakWord); //use Google TTS online service
             bTtsPlaying = true;
        }
   }


	@Override
	public IBinder onBind(Intent intent) {
		// The service is started, never bound.
		return null;
	}

	@Override
	public void onInit(int status) {
		// Settings are loaded again now that _tts is non-null, so the engine, rate and locale from
		// the preferences take effect.
		getUserSettings();


		if (status == TextToSpeech.SUCCESS) {

			int result = _tts.setLanguage(ttsLocale);
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Toast.makeText( this, "Language Data (locale) is not correctly configured. If you cannot listen anything, please re-configure Text-to-Speech setting.", Toast.LENGTH_LONG).show();
			} else
				_tts.setSpeechRate(ttsSpeedRate);

			// Runs whatever the language check returned, so the callbacks are always installed
			// after a successful init.
			setTts(_tts);


		} else {
			Toast.makeText(
					PthTts.this,
								"Cannot start Text-to-Speech(TTS) engine. This may due to your device does not have a TTS engine or you have not selected a TTS engine in Setting.",
								Toast.LENGTH_LONG).show();
		}
	}


	/*
	 * Registers the completion callback and, on newer platforms, reports the
	 * installed TTS engines to the activity.
	 */
	@SuppressWarnings("deprecation")

	public void setTts(TextToSpeech tts) {
		// From API 15 on, both done and error go to onDoneSpeaking, so a failed utterance still
		// releases the monitor. The engine list sent to the activity begins with "Use default",
		// followed by each installed engine's name.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {  
			   tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

			    @Override
			    public void onStart(String utteranceId) {

			    }

			    @Override
			    public void onError(String utteranceId) {
			        onDoneSpeaking(utteranceId);
			    }

			    @Override
			    public void onDone(String utteranceId) {
			        onDoneSpeaking(utteranceId);
			    }

			});
				   List<TextToSpeech.EngineInfo> availableTtsEngine = tts.getEngines();
				   Iterator<TextToSpeech.EngineInfo> iterator = availableTtsEngine.iterator();	
				   List<String> engineNames = new ArrayList<String>();
				   engineNames.add("Use default");
				   while (iterator.hasNext()) {
					   TextToSpeech.EngineInfo anEngine = iterator.next();
					   engineNames.add(anEngine.name);
				   }

				   TtsPackValue = new String[engineNames.size()];
				   engineNames.toArray(TtsPackValue);
				   ServToActIntent.setAction("com.clipboardspeaker.ttstoact");
				   ServToActIntent.putExtra("TtsPackValue", TtsPackValue);
				   sendBroadcast(ServToActIntent);
		
			  } else {
		            // Older platforms use the deprecated listener, which this class implements as
		            // onUtteranceCompleted.
		            tts.setOnUtteranceCompletedListener(this);
		        }

	}

	@Override
	public void onUtteranceCompleted(String uttId)
	{
		onDoneSpeaking(uttId);
	}




	/**
	 * Runs on the engine's callback thread and sleeps pauseTimeBetweenSpeak milliseconds before
	 * reopening the gate. For example, a preference of "500" leaves half a second before the next
	 * clip can be picked up.
	 */
	public void onDoneSpeaking(String utteranceId){

		Log.i("mybtag", "onDoneSpeaking bContinueTtsPlay" + bContinueTtsPlay);

		try {
			Thread.sleep(pauseTimeBetweenSpeak);
			bTtsPlaying = false;
			Log.d("MYTAG","onDoneSpeaking called "+ utteranceId);
			readyToSpeak = true;

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}


    public void getUserSettings(){
    	
        String tString;
        SharedPreferences sharedPrefs;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a percentage: 100 gives a rate of 1.0, and 150 gives 1.5.
        ttsSpeedRate =(float)(sharedPrefs.getInt("speechRatePref", 100)/100.0); 
        String ttschannel = sharedPrefs.getString("volumesChannelPref", "3");
        // The stored string is parsed as an AudioManager stream constant, and the default "3" is
        // STREAM_MUSIC. Non-numeric text throws NumberFormatException, as does the pause setting
        // below.
        streamTtsChannel = Integer.parseInt(ttschannel);
        String ttslang = sharedPrefs.getString("ttsLangPref", "zn_CN"); 
        ttsPackageName = sharedPrefs.getString("ttsPackagePref", "use default");
        addClipWordToVocab = sharedPrefs.getBoolean("AddCopyClipToVocabPref", true);
         tString = sharedPrefs.getString("pauseTimeBetweenSpeakPref", "10");
         pauseTimeBetweenSpeak = Integer.parseInt(tString);
        
        
        Locale [] avaLocale = { Locale.CANADA, Locale.CANADA_FRENCH,
    			Locale.CHINA, Locale.CHINESE,
    			Locale.ENGLISH, 
    			Locale.FRANCE,  Locale.GERMAN, 
    			Locale.ITALY, Locale.JAPAN, 
    			Locale.KOREA, Locale.TAIWAN,
    			Locale.UK, Locale.US};
        // Matches the stored code against Locale.toString without regard to case, so "zh_tw"
        // selects TAIWAN. With no match, ttsLocale keeps its previous value.
        for (Locale l:avaLocale) {		
        	if(ttslang.equalsIgnoreCase(l.toString())){
         		ttsLocale = l;
         	}
		}
        boolean UseOnlineTts = sharedPrefs.getBoolean("UseOnlineTts", false); 
        bUseSystemTTS = !UseOnlineTts;
        Log.d("pth", "UseOnlineTts:" + UseOnlineTts + "," +bUseSystemTTS);
        
        googleOnlineTtsLang = sharedPrefs.getString("googleTtsLang", "en"); 

        
        mMonitorClip = sharedPrefs.getBoolean("MonCopyClipPref", true);
        // Pauses or resumes the monitor thread without stopping it.
        if( !mMonitorClip){
           	mTask.MonOff();
        }
        else {
        	mTask.MonOn();
        }
      
        
       if (_tts!=null){
    	   // For "use default", the system default engine and the device locale replace the stored
    	   // engine and language.
    	   if(ttsPackageName.equalsIgnoreCase("use default")){
    		   ttsPackageName = _tts.getDefaultEngine();
    		   ttsLocale = Locale.getDefault();
    		   Log.d("pth", ttsLocale.toString() + ":" +  ttsLocale.getDisplayName());
    	   }

           _tts.setSpeechRate(ttsSpeedRate);
			_tts.setEngineByPackageName(ttsPackageName);

           int result = _tts.setLanguage(ttsLocale);
		   Log.d("pth", ttsPackageName + ":" + ttsLocale + ":" + result);
	   }

        bUpdateTtsConfig = false;
        
    }

    private void initNotification() {
    	  // get the notification manager
    	    String ns = Context.NOTIFICATION_SERVICE;
    	    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(ns);

    	    // create a new Notification
    	    int icon = R.drawable.ic_launcher;
    	    CharSequence tickerText = getResources().getString(R.string.app_name);
    	    long when = System.currentTimeMillis();
    	    Notification notification = new Notification(icon, tickerText, when);

    	    notification.flags = Notification.FLAG_ONGOING_EVENT;

    	    // set the intent and PendingIntent
    	    Context context = getApplicationContext();
    	    CharSequence contentTitle = getResources().getString(R.string.app_name);
    	    CharSequence contentText = "Open " + getResources().getString(R.string.app_name);
    	    
    	    Intent notificationIntent = new Intent(this, MainActivity.class);
    	    PendingIntent contentIntent = PendingIntent.getActivity(context,
    	            0,  // requestCode
    	            notificationIntent,
    	            0  // flags
    	    );



            Notification.Builder builder = new Notification.Builder(this);
            builder.setAutoCancel(false);
            builder.setTicker(tickerText);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentIntent(contentIntent);
            builder.setOngoing(true);
            builder.setNumber(100);
            builder.build();
            // Posted under NOTIFICATION_ID so that cancelNotification removes this same
            // notification.
            Notification myNotication = builder.getNotification();

    	    mNotificationManager.notify(NOTIFICATION_ID, myNotication);

    }
   

   void addVocab(String vocab){

   }


    /**
     * stop and reset return the player to the idle state, which setDataSource requires. The text
     * is URL-encoded as UTF-8, so "hi there" becomes "hi+there". prepareAsync returns at once, and
     * onPrepared starts playback. Each caught exception reopens readyToSpeak so the monitor does
     * not stay blocked.
     */
    void playMp3(String toSpeakText) {
       mp3String = toSpeakText;
        try {
            player.stop();
            player.reset();
            bWaitingMp3Play = true;

            String query = URLEncoder.encode(toSpeakText, "utf-8");
            player.setDataSource("http://translate.google.com/translate_tts?ie=UTF-8&tl=" + googleOnlineTtsLang + "&q=" + query);
            Log.d("pth", query);


			player.prepareAsync();

		} catch (IllegalArgumentException e) {
    		e.printStackTrace();
    		readyToSpeak = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            readyToSpeak = true;
        } catch (IOException e) {
            e.printStackTrace();
            readyToSpeak = true;
        }
        
    }
    
  @Override
    public void onPrepared(MediaPlayer mp) {
        player.start();
        // The gate reopens when playback starts, not when it ends, so a new clip can make playMp3
        // stop the MP3 that is still playing.
        readyToSpeak = true;
        bWaitingMp3Play = false;
        }

@Override
public void onDestroy() {
		
    super.onDestroy();
    cancelNotification();
    
    unregisterReceiver(broadcastReceiver);
    if( _tts != null)
		  _tts.shutdown();
    // Interrupting wakes the monitor from its sleep so that it sees mKeepRunning cleared and
    // leaves its loop.
    mTask.cancel();
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    mMonitorClipThreadStarted = false;
    // The released player is nulled so that the next onStartCommand creates a fresh one.
    player.release();
    player = null;
}

private void cancelNotification() {
	  String ns = Context.NOTIFICATION_SERVICE;
	  NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(ns);
	  mNotificationManager.cancel(NOTIFICATION_ID);
		
}

/**
 * Polls the clipboard every 300 ms. mKeepRunning ends the thread, while mStopMonitor only skips
 * polls.
 */
private class MonitorTask extends Thread {
	private volatile boolean mKeepRunning = false;
	private volatile boolean mStopMonitor = false;
	public MonitorTask() {
		super("ClipboardMonitor");
	}
	
	private String mOldClip = null;
	
	public void cancel() {
		mKeepRunning = false;
		this.interrupt();
	}
	public void MonOn() {
		mStopMonitor = false;
	}
	public void MonOff() {
		mStopMonitor = true;
	}
	
	@Override
	public void run() {
		mKeepRunning = true;
		do {
			doTask();
			// poll the clipboard periodically
			try {
				sleep(300);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

		} while (mKeepRunning);
	}

	private void doTask() {
		String clip;
		if (!mStopMonitor) {
			if (mCM.hasText() && readyToSpeak && mCM.getText() != null && _tts != null) {
				clip = mCM.getText().toString();
				// The comparison ignores case, so copying "Hello" and then "hello" speaks only the
				// first.
				if (!clip.isEmpty() && !clip.equalsIgnoreCase(mOldClip)) {
					mOldClip = clip;
					Log.i("mytag", "pth clip: " + clip);


						// Cleared before speaking so that later polls skip until a completion,
						// error or prepare callback sets it again.
						readyToSpeak = false;
						SpeakingWord(clip);

						// write the clip back to the clipboard
						mCM.setText(mOldClip);
                        // Tells the activity about the spoken clip through the ToAddString extra.
                        ServToActIntent.setAction("com.clipboardspeaker.addtexttomyvocabtoact");
                        ServToActIntent.putExtra("ToAddString", clip);
                        sendBroadcast(ServToActIntent);
                        addVocab(clip);

				}
			}
		}
	}
}


}
