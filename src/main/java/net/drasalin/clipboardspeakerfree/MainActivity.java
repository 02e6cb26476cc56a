/*
 * Main screen of a text-to-speech app. It starts the PthTts service and sends it text from the
 * edit box, or a stop request, as broadcasts limited to this package. It listens for broadcasts
 * back that carry the TTS engine list or new text to show. New text is also loaded into a WebView
 * as a translation page unless the stored settings hide it. The settings screen receives the
 * engine list, and when it returns the service is told to reload its config. A banner ad, a
 * randomly timed interstitial and a launch counter that drives a rating prompt run alongside. A
 * nested helper can post a CRC32 of the installed package file to a server; a handler shows a
 * dialog for any reply other than "ok".
 */
package net.drasalin.clipboardspeakerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MainActivity extends Activity {

	/**
	 * Broadcast actions: a receiver matches only when its filter uses the identical string, so
	 * changing a value here cuts the link with whatever listens for it.
	 */
	public static final String BROADCAST_DATA_TO_SERVICE = "com.clipboardspeaker.datatoservice";
	public static final String BROADCAST_DATA_TO_ACT = "com.clipboardspeaker.datatoact";
	public static final String BROADCAST_PASSAGE_TO_SERVICE = "com.clipboardspeaker.passagetoservice";
	public static final String BROADCAST_TTS_TO_ACT = "com.clipboardspeaker.ttstoact";
	public static final String BROADCAST_ADD_TEXT_TO_MYVOCAB_TO_ACT = "com.clipboardspeaker.addtexttomyvocabtoact";
	public static final String BROADCAST_UPATE_TTS_CONFIG = "com.clipboardspeaker.updatetts";
	public static final String BROADCAST_TTS_STOPSPEAK = "com.clipboardspeaker.ttsstopspeak";
	
	private Intent serviceIntent;
	private AudioManager audio;

	/**
	 * One intent is reused for every broadcast to the service; each send overwrites its action,
	 * but extras accumulate, so earlier extras such as toSpeakString and bUpdateTts ride along on
	 * later sends.
	 */
	Intent BcToServiceIntent;
	
	private static final int RESULT_SETTINGS = 2;

	Button speakbtn;
	Button stopbtn;
	Button sharebtn;
	
	public EditText et;
	String feedbackStr ="";
	AlertDialog helpDialog;
	
	/**
	 * Stays null until the service broadcasts BROADCAST_TTS_TO_ACT; it is handed as-is to
	 * PrefActivity, which warns when it is null.
	 */
	private String[] TtsPackValue = null;
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// An action can match at most one of the two branches below; BROADCAST_DATA_TO_ACT is
			// accepted by the filters but ignored here.
			String action = intent.getAction();
			
			if (action.equals(BROADCAST_TTS_TO_ACT))
			{
				TtsPackValue = intent.getStringArrayExtra("TtsPackValue");
			}
			if (action.equals(BROADCAST_ADD_TEXT_TO_MYVOCAB_TO_ACT))
			{
				// Shows the text in the edit box and queries its translation; registered receivers
				// run on the main thread, so touching the views here is allowed.
				String newClip = intent.getStringExtra("ToAddString");
				et.setText(newClip);
				queryGoogleTranslate(newClip);
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// start service
		serviceIntent = new Intent(this, PthTts.class);
		startService(serviceIntent);
		
		et = (EditText)findViewById(R.id.et_copied_string);

		speakbtn = (Button)findViewById(R.id.btn_speak);
		stopbtn = (Button)findViewById(R.id.btn_stop);
		sharebtn = (Button)findViewById(R.id.btn_share);
		
		IntentFilter intentFilter = new IntentFilter(BROADCAST_DATA_TO_ACT);
		intentFilter.addAction(BROADCAST_TTS_TO_ACT);
		registerReceiver(broadcastReceiver, intentFilter);

		// The same receiver object is registered under two filters; the single unregisterReceiver
		// in onDestroy drops both registrations.
		IntentFilter addTextToMyVocabIntentFilter = new IntentFilter(BROADCAST_DATA_TO_ACT);
		addTextToMyVocabIntentFilter.addAction(BROADCAST_ADD_TEXT_TO_MYVOCAB_TO_ACT);
		registerReceiver(broadcastReceiver, addTextToMyVocabIntentFilter);

		BcToServiceIntent = new Intent(BROADCAST_DATA_TO_SERVICE);
		BcToServiceIntent.setPackage(getPackageName()); //the text goes to this app's service alone
		
		speakbtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				String userText = et.getText().toString();
				if (userText==null || userText.isEmpty()) return;
				
				// speak from the cursor on, or the whole text if the cursor is at the end
				int selStartPos = et.getSelectionStart();
				if (selStartPos == userText.length())
				{
					selStartPos = 0;
				}

				String speakText = userText;
				// Example: "hello world" with the cursor at 6 speaks "world"; with the cursor at
				// 11 the position was reset to 0, so the whole text is spoken.
				if (selStartPos >0)
				{
					speakText = speakText.substring(selStartPos);
				}
				Log.d("speak", speakText);
				BcToServiceIntent.setAction(BROADCAST_PASSAGE_TO_SERVICE); 
				BcToServiceIntent.putExtra("toSpeakString", speakText);
				sendBroadcast(BcToServiceIntent);
				// The spoken text is also translated, and each speak rolls the interstitial dice.
				queryGoogleTranslate(speakText);

				DiceRefreshAds();
			}
		});
		
		stopbtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the action changes, so the last toSpeakString extra is still attached to
				// this stop request.
				BcToServiceIntent.setAction(BROADCAST_TTS_STOPSPEAK); 
				sendBroadcast(BcToServiceIntent);
			}
		});
		
		sharebtn.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareBody = et.getText().toString();
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "A cool wording:");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
			}
		});
		
		// for adusting volume
		audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		//help dialog
	    helpDialog = new AlertDialog.Builder(MainActivity.this).create();
	    helpDialog.setTitle("How to use");    
	    helpDialog.setMessage(this.getString(R.string.eula));
	    helpDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Close",new DialogInterface.OnClickListener(){

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            
	        }
	        });
	    
			SimpleEula eula = new SimpleEula(this);
			eula.show();
	    
	    // Runs on each onCreate, so every new activity instance counts as one use toward the
	    // rating prompt.
	    askRateApp();
	    
	    //for translation
		translateWebView = (WebView) findViewById(R.id.translateWebView);
		translateWebView.setWebViewClient(new WebViewClient() {
			
			@Override
		    public void onReceivedError(WebView view, int errorCode,
		            String description, String failingUrl) {
				// Any load failure replaces the page with a bundled error page.
				translateWebView.loadUrl("file:///android_asset/myerrorpage.html");

		    }
		});
		// Must run after translateWebView is assigned and before any query, because it loads
		// bShowTranslation and googleTranslateLang; until then they are false and null.
		translateSetting();

		//try make an ad
		loadAds();
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC	, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			handled = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC	, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			handled = true;
		}
		else{
			handled = super.onKeyUp(keyCode, event);
		}
		
		return handled;
	}
	
	 /**
	  * Reads the translation switch (default on) and target language code (default "en") from the
	  * default shared preferences and hides or shows the WebView to match.
	  */
	 public void translateSetting()
	 {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
		bShowTranslation = prefs.getBoolean("bShowTranslation", true);
		googleTranslateLang = prefs.getString("googleTranslateLang", "en");

		if (!bShowTranslation)
		{
			translateWebView.setVisibility(View.GONE);
		}
		else
		{
			translateWebView.setVisibility(View.VISIBLE);
		}
	 } 
	
	 public boolean onCreateOptionsMenu(Menu menu) {
		 getMenuInflater().inflate(R.menu.main, menu);
		 return true;
	 }

	 @Override
	 protected void onDestroy() {
		 // The activity owns the service's lifetime: the service is stopped here and started in
		 // onCreate.
		 stopService(serviceIntent);
		 unregisterReceiver(broadcastReceiver);
		 super.onDestroy();
	 }

	 public boolean onOptionsItemSelected(MenuItem item) {
		 Intent i;
		 boolean isHandled = true;
		 switch (item.getItemId()) {
		 case R.id.action_settings:
		  i = new Intent(this, PrefActivity.class);
		  // May be null if the service has not sent its engine list yet.
		  i.putExtra("TtsPackValue",TtsPackValue); //pass in TtsPackValue
		  startActivityForResult(i, RESULT_SETTINGS);
		  break;
		 case R.id.action_help:
				 helpDialog.show();
				 break;

	     case R.id.action_try:

	    	 openStoreUrl("net.drasalin.ownvocabbuilder");
	         break;
	     case R.id.action_exit:

	    	 finish();
	         break;
		 default:
			 isHandled = super.onOptionsItemSelected(item);
		 }

		 return isHandled;

	 }
	 //don't finish if pressing back to reserve its state
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	     boolean isHandled = true;
	     switch (keyCode) {
	         case KeyEvent.KEYCODE_BACK:
	         {
	        	 moveTaskToBack(true);
	         }
	         break;
	         default: {
	             isHandled = super.onKeyDown(keyCode, event);
	         }
	         break;
	     }
	     return isHandled;
	}

	/**
	 * Speaks since the last interstitial; starting at 11 means one is forced within the first six
	 * speaks after launch.
	 */
	int AdsInterval = 11;
 	 boolean bShowTranslation;
 	 WebView translateWebView;
 	 String httpResponseString;
 	/**
 	 * Must equal the message.what that myThread sends, 0x101.
 	 */
 	protected static final int GUIUPDATEIDENTIFIER = 0x101;

 	 private Handler mHandler;
 	 private Handler httpHandler;
 	 private InterstitialAd interstitial;
 	
 	 /**
 	  * Handles the settings result whatever resultCode is.
 	  */
 	 protected void onActivityResult(final int requestCode, final int resultCode,
 	   final Intent data) {

 	  switch (requestCode) {
 	  case RESULT_SETTINGS:
 	   
 		  BcToServiceIntent.setAction(BROADCAST_UPATE_TTS_CONFIG); 
 		  BcToServiceIntent.putExtra("bUpdateTts", true);
 		  sendBroadcast(BcToServiceIntent);
 		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
 		  bShowTranslation = prefs.getBoolean("bShowTranslation", true);
 		  // Clearing the last query lets the next query reload with a new target language even if
 		  // the text is unchanged; it does not re-query now.
 		  lastQuerytxt = "";//force query even if text is not changed
 		  translateSetting();
 		  break;

 	  default:
 		  super.onActivityResult(requestCode, resultCode, data);
 	  }

 	 }
 	 
 	/**
 	 * Opens the store page of the given package, first through a market: link and, if no app
 	 * handles that, through the web store address.
 	 */
 	public void openStoreUrl(String openPackageName){
     	//Set a market:// url
     	Uri uri = Uri.parse("market://details?id=" + openPackageName);
     	
     	//Intent that will start the Google Play (Market) application, arguments its market url
     	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
     	
     	//Here we set the flags. If we don't do this,
     	//the app lauched will be part of our application's task
     	goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
     	            Intent.FLAG_ACTIVITY_CLEAR_TOP |
     	            Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
     	
     	try {
     	    //startActivity can fail if no app handles market:// urls
     	    startActivity(goToMarket);
     	} catch (ActivityNotFoundException e) {
     	    //Create a uri with the complete Market Website url
     	    Uri appuri = Uri.parse("https://play.google.com/store/apps/details?id=" +
     	            openPackageName);
     	    
     	    //Re-try with the new uri
     	    Intent intent = new Intent(Intent.ACTION_VIEW, appuri);
     	    startActivity(intent);
     	}
     }
 	
 	/**
 	 * usedNum defaults to 1 and is incremented before the test, so the first launch stores 2 and
 	 * the prompt appears when the stored count reaches 20, 40, 60 and so on.
 	 */
 	public void askRateApp() {
 		
 		//store in local db, to decide whether to ask
 		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);    
  	   
 		final boolean rated = prefs.getBoolean("userRated", false);

 		final SharedPreferences.Editor editor = prefs.edit();
 		int usedNum = prefs.getInt("usedNum", 1);
 		usedNum++;
 		editor.putInt("usedNum", usedNum);
 	 
 		if (!rated && (usedNum % 20 == 0))
 		{
 			 
 			AlertDialog marketLicenseDialog = new AlertDialog.Builder(this).create();
 			marketLicenseDialog.setTitle("Rate this App");     	         
 			marketLicenseDialog.setMessage("If you enjoy using The App, would you mind taking a moment to rate it? It wouldn't take more than a minute. Thanks for your support!");
 			marketLicenseDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Rate it now",new DialogInterface.OnClickListener(){
 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 					// "Rate it now" and "No Thanks" both set userRated, which stops all later
 					// prompts; "Remind me later" changes nothing, so the prompt returns 20 uses
 					// later.
 					editor.putBoolean("userRated", true);
 					editor.commit();
 					openStoreUrl(getPackageName());
 				}
 		    });

 			marketLicenseDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Remind me later",new DialogInterface.OnClickListener(){
 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 				}
 		    });
 			
 			marketLicenseDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No Thanks",new DialogInterface.OnClickListener(){
 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 					editor.putBoolean("userRated", true);
 					editor.commit();
 				}
 		    });		    
 			marketLicenseDialog.show();
			
 		}
		// Saves the new count straight away; the button handlers commit userRated later through
		// the same editor.
		editor.commit();
 	}
 	
 	String lastQuerytxt;
  	String googleTranslateLang;
 	 /**
 	  * Skips when translation is hidden or the text equals the last query ignoring case; q must
 	  * not be null. lastQuerytxt starts null, so the first query always loads.
 	  */
 	 public void queryGoogleTranslate(String q)
	  {
	   if (bShowTranslation && !q.equalsIgnoreCase(lastQuerytxt))
	   {

		   // The text is percent-encoded with Uri.encode; the source language is left to
		   // auto-detection and the target is the stored language code.
		   String url = "http://translate.google.com/m?hl=en&sl=auto&tl=" + googleTranslateLang + "&ie=UTF-8&prev=_m&q=" + Uri.encode(q);
	   	   translateWebView.loadUrl(url) ;
	   	   lastQuerytxt = q;
	   }
	   
	  }
 	
 	@Override
 	public void onConfigurationChanged(Configuration newConfig) {
 	    super.onConfigurationChanged(newConfig);

 	    Log.i("mytag" , "onConfigurationChanged called ");

 	}
 	
 	   @SuppressWarnings("deprecation")
 	   private void loadAds() {         
 	      //Ad adview. Needs registration
 		  adView = new AdView(this);
 		  adView.setAdSize(AdSize.SMART_BANNER);
 		  adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
 		  LinearLayout layout = (LinearLayout)findViewById(R.id.mll);
 		  layout.addView(adView);
 		  
 		  AdRequest adRequest = new AdRequest.Builder().build();
 		  adView.loadAd(adRequest); 	         
 	    	  interstitial = new InterstitialAd(this);
 	    	  interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
 	 		  interstitial.loadAd(new AdRequest.Builder().build());
 	 		interstitial.setAdListener(new AdListener() {
 	 			  @Override
 	 			  public void onAdLoaded() {
 	 			  }
 	 			  @Override
 	 			  public void onAdFailedToLoad(int errorCode) {
 	 			  }
 	 			  @Override
 	 			  public void onAdOpened() {
 	 			  }
 	 			  @Override
 	 			  public void onAdLeftApplication() {
 	 			  }
 	 			  @Override
 	 			  public void onAdClosed() {
 	 			    // load another one for fire
 	 			interstitial.loadAd(new AdRequest.Builder().build());
 	 			  }    
 	 			});
 	   }
 	   
 	  private AdView adView;  	 
 	  /**
 	   * nextInt(15) gives 0 to 14, so randomInt%15 equals randomInt. The interstitial shows when
 	   * AdsInterval is above 2 and either the dice is 5 (1 in 15) or AdsInterval is above 15.
 	   * After a reset to 0 the next three speaks never show one, and the 17th shows one for sure.
 	   */
 	  private void DiceRefreshAds() {
 		  Random randomGenerator = new Random(); 
 		  int randomInt = randomGenerator.nextInt(15); 
 		  if (!mIsPremium)
 		  {
 			  if (((randomInt%15) !=5) && (AdsInterval<=15) || AdsInterval<=2)
 			  {
 				 AdsInterval++;
 			  }
 			  else
 			  {
 				 AdsInterval=0; 
 				 refreshInterstitialAds();
 			  }  
 		  }
 	 }
 	 
 	 public void refreshInterstitialAds() {
 		if (!mIsPremium){
 			
 		   //don't show if user has enabled premium
 			displayInterstitial();
 		}
 	 }
	/**
	 * Shows only an already loaded interstitial; otherwise it logs and skips, with no retry.
	 */
	public void displayInterstitial() {
  	  Log.d("bug","heyzap called");
         if (interstitial.isLoaded())
		 {
		      interstitial.show();
		 }
		 else
		 {
		     Log.d("TAG","The interstitial wasn't loaded yet.");
		 }
 }
	boolean mIsPremium = false;
	
	class feedbackThread implements Runnable {

		public void run() {
			
			try {
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("http://feedback.vendor.example/feedback.php");
			
			    try {
			        // Add your data
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        nameValuePairs.add(new BasicNameValuePair("f", feedbackStr));
			        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			        // Execute HTTP Post Request
			        HttpResponse response = httpclient.execute(httppost);
			        String responseString = EntityUtils.toString(response.getEntity());
			        
					Log.d("http", feedbackStr +","+ responseString);
			
			    } catch (ClientProtocolException e) {
			    	e.printStackTrace();
			    } catch (IOException e) {
			    	e.printStackTrace();
			    }
			    
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	class myThread implements Runnable
	{
		public void run()
		{
			try
			{
				CheckVer mCheckSumer = new CheckVer();
				mCheckSumer.check(getBaseContext());
				httpResponseString = mCheckSumer.responseString;
				Message message = new Message();
				if (!httpResponseString.equalsIgnoreCase("ok"))
				{
					message.what = 0x101;
					myHandler.sendMessage(message);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Created during field initialisation on the activity's thread, so messages are handled on the
	 * main looper.
	 */
	Handler myHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case GUIUPDATEIDENTIFIER:
					// A reply that starts with "me" and is longer than two characters supplies the
					// dialog text, e.g. "meHello" shows "Hello"; otherwise the dialog keeps its
					// existing message. pirateDialog must be assigned before this message arrives.
					if ( httpResponseString.length() >2 &&
							httpResponseString.substring(0,2).equalsIgnoreCase("me"))
					{
						String whatISay = httpResponseString.substring(2);
						pirateDialog.setMessage(whatISay);
					}
					pirateDialog.show();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
			
	};
	
	AlertDialog pirateDialog;
	
	/**
	 * Holds one HTTP client and request per check; responseString starts as "no", so a check that
	 * never runs does not count as "ok".
	 */
	private class CheckVer {

		
		long checksum;
		 HttpClient httpclient;
	     HttpPost httppost;
		 String responseString;
		
		/**
		 * Path of the installed package file, read at construction through getApplicationContext,
		 * so the activity must already be attached.
		 */
		String myapp = getApplicationContext().getPackageCodePath(); 
		public CheckVer() 
		{
		   // create your httpclient
		    httpclient = new DefaultHttpClient();
		 
		    // create the httppost
		    httppost = new HttpPost("http://vendor.example/app/c.php");

		    responseString="no";
		}
		
		/**
		 * Reads the whole file through a CheckedInputStream in 128-byte chunks so the CRC32 takes
		 * in every byte, then stores the value in checksum. A missing file or read error ends the
		 * process with exit code 1.
		 */
		private void doChecksum(String fileName) {

			    long filesize = 0 ;    
			    
			    try {
			      CheckedInputStream cis = null;
	 
			      // Computer CRC32 checksum
			      try {
			        cis = new CheckedInputStream(
			           new FileInputStream(fileName), new CRC32());
			      } catch (FileNotFoundException e) {
			        System.err.println("File not found.");
			        System.exit(1);
			      }
	 
			      byte[] buf = new byte[128];
			      
			      while(cis.read(buf) >= 0) {
			      }
	 
			      checksum=cis.getChecksum().getValue();
			      if (true) 
			      {
			        File file = new File(fileName);
			        filesize = file.length() ;       
			      }
			      
			      System.out.println( checksum + " " + filesize + " " + fileName );
			    } catch(IOException e) {
			      e.printStackTrace();
				  System.exit(1);
			    }
			    
			  }
		
		/**
		 * Posts the fixed version, flag and app name fields plus the checksum as a URL-encoded
		 * form. A protocol or I/O failure sets "ok", so only a real server reply that differs from
		 * "ok" leads to the dialog.
		 */
		public void check(Context context)
		{
			doChecksum(myapp);
			String checksumStr = String.valueOf(checksum);
			
		    try {
		        // Add your data
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        nameValuePairs.add(new BasicNameValuePair("v", "1.0"));
		        nameValuePairs.add(new BasicNameValuePair("d", "sme"));
		        nameValuePairs.add(new BasicNameValuePair("m", checksumStr));
		        nameValuePairs.add(new BasicNameValuePair("a", "clipboardspeaker"));
		        
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		        // Execute HTTP Post Request
		        HttpResponse response = httpclient.execute(httppost);
		        responseString = EntityUtils.toString(response.getEntity());
		    } catch (ClientProtocolException e) {
		        responseString = "ok";
		    } catch (IOException e) {
		        responseString = "ok";
		    }
	
		}
	}
}
