/*
 * Connects an Adobe AIR native extension to the bfglib services and to Android media and storage
 * APIs. ActionScript calls arrive through the functions registered in getFunctions, and results
 * flow back either as a return value or later as a status event sent with
 * dispatchStatusEventAsync. Lifecycle callbacks from the AIR activity wrapper drive the
 * bfgManager, the purchasing service and any sideloader view. Purchase flow is event-driven:
 * startPurchase or restorePurchases start a request, and bfglib notifications are routed by method
 * name to the notification_ handlers. Those handlers turn the outcome into onPurchase/onRestore
 * status events. Video playback shares one MediaPlayer, one SurfaceView and a set of flags between
 * the calling thread, the UI thread and player callbacks.
 */
package com.telvator.bigfishnativelib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgScreenReceiver;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the single extension context and also receives activity results, activity state changes
 * and sideloader completion or quit events. Much of its behaviour depends on m_productSKU: when no
 * product is configured, every purchasing call is skipped or reported as a failure. The
 * constructor registers this instance with the activity wrapper, and dispose undoes that
 * registration.
 */
public class BigfishNativeLibContext extends FREContext implements ActivityResultCallback, StateChangeCallback, SideloaderView.EventListener
{
	public static final String TAG = "BigfishNativeLibContext";
	
	/**
	 * Static, so it is shared by every instance. It is set just before a purchase is started and
	 * cleared when a success or failure notification arrives. A failure is only reported to
	 * ActionScript while it is true.
	 */
	private static boolean m_bUserTriggeredPurchase = false;
	/**
	 * Set when a restore notification names the configured product, and read when the restore run
	 * completes. Only the user-id notification resets it, so it persists from one restore to the
	 * next until that notification arrives.
	 */
	private static boolean m_bPurchaseRestored = false;
	
	/**
	 * Refreshed by initialize, by showSideloader and by the STARTED, RESTARTED and RESUMED states.
	 * The sideloader callbacks post their work to it, so until one of those has run, onCompleted
	 * and onQuit do nothing.
	 */
	private Activity 			m_gameActivity;
	/**
	 * Holds the wrapper this context registered with, kept so dispose can unregister from the same
	 * object. It is null after dispose.
	 */
	private AndroidActivityWrapper m_aaw;
	/**
	 * Registered during initialize and unregistered only in the DESTROYED state. It is null when
	 * nothing is registered.
	 */
	private BroadcastReceiver 	m_bfgScreenReceiver;
	/**
	 * Read from the "iap" manifest metadata entry. A null value means the purchasing service is
	 * never started, resumed, stopped or asked for results.
	 */
	private String 				m_productSKU;
	/**
	 * Read from the "expansion" metadata entry, with 0 when the entry is missing or unreadable. A
	 * non-zero value makes isExpansionFileNeeded return true and enables reading the sideloader
	 * key.
	 */
	private int 				m_nExpansionFileSize;
	/**
	 * Holds the letter-mirrored form of the "expansionkey" metadata entry. It stays null when no
	 * expansion size is configured, the entry is missing, or the string conversion fails.
	 */
	private String 				m_sideloaderKey;
	/**
	 * Non-null only while a sideloader view is attached to the activity. It is created on the UI
	 * thread and cleared, again on the UI thread, by onCompleted or onQuit.
	 */
	private SideloaderView 		m_sideloaderView;
	/**
	 * Makes startAds and stopAds idempotent, so repeated calls in the same state do not reach
	 * bfgManager.
	 */
	private boolean 			m_adsStarted;
	
	/**
	 * Applied to the player only when playback starts in surfaceCreated. Changing it during
	 * playback therefore affects the next video, not the current one.
	 */
	private float 				mMovieVolume = 1.0f;
	/**
	 * The four edges form the video rectangle in pixels. m_x2 and m_y2 are stored as right and
	 * bottom edges (origin plus size), not as width and height.
	 */
	private int 				m_x1 = 0;
	private int 				m_y1 = 0;
	private int 				m_x2 = 0;
	private int 				m_y2 = 0;
	/**
	 * Created for each playExternalVideo call and attached to the activity. It is detached and set
	 * to null on the UI thread when the video is stopped or replaced.
	 */
	private SurfaceView 		mMovieView;
    /**
     * Null when no video has been started or after a stop. A non-null player that has not
     * completed blocks a new playExternalVideo call.
     */
    private MediaPlayer 		mMoviePlayer;
    /**
     * These flags are volatile because MediaPlayer callbacks on the UI thread write them, while
     * FRE functions called from other threads read or write them.
     */
    private volatile boolean    mMoviePrepared = false;
    private volatile boolean    mMovieCompleted = false;
    private volatile boolean    mMoviePaused = false;
    /**
     * Playback position in milliseconds recorded by the last pause. It stays -1 until the first
     * pause, and the error listener seeks back to it when it recovers.
     */
    private int 				mPausedVideoPosition = -1;
    /**
     * A seek in milliseconds requested before the player was prepared, with -1 meaning none.
     * onPrepared applies it, and stopExternalVideo clears it.
     */
    private int 				mSeekToPosition = -1;
	
	/**
	 * Gets the wrapper singleton and registers for activity results and state changes. Each
	 * constructed context must therefore be disposed, or the wrapper keeps a reference to it.
	 */
	public BigfishNativeLibContext() 
	{
		m_aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
		m_aaw.addActivityResultListener(this);
		m_aaw.addActivityStateChangeListner(this);
	}

	/**
	 * The null check makes a second dispose call a no-op. Clearing m_aaw also prevents a later
	 * removal from being attempted again.
	 */
	@Override
	public void dispose() 
	{
		if (m_aaw != null)
		{
			m_aaw.removeActivityResultListener(this);
			m_aaw.removeActivityStateChangeListner(this);
			m_aaw = null;
		}
	}
	
	/**
	 * Maps each activity state to calls on the purchasing service, the sideloader view and
	 * bfgManager. Purchasing calls run only when a product is configured. Every Exception and
	 * Error is logged and swallowed, so a failing library call never propagates into the AIR
	 * runtime's lifecycle dispatch.
	 */
	@Override
	public void onActivityStateChanged(AndroidActivityWrapper.ActivityState state) 
	{
		Log.d(TAG, "onActivityStateChanged: " + state);
		
		try
		{
			// The activity is fetched again on each state change rather than taken from
			// m_gameActivity, which may still be null before initialize runs.
			Activity mainActivity = getActivity();
			
			switch (state)
			{
			// Pausing both stops the purchasing service and notifies the sideloader view before
			// bfgManager is paused.
			case PAUSED:
				{
					if (m_productSKU != null) 
					{
						Log.d(TAG, "pause purchasing service");
		            	bfgPurchase.sharedInstance().stopUsingService();
		            }
					if(m_sideloaderView != null)
						m_sideloaderView.onActivityPause();
					bfgManager.pause(mainActivity);
				}
				break;
			case STARTED:
				// STARTED and RESTARTED behave the same: both refresh the cached activity, start
				// the purchasing service and tell the sideloader view the activity started.
				m_gameActivity = mainActivity;
				if (m_productSKU != null) 
				{
					Log.d(TAG, "start purchasing service");
					bfgPurchase.sharedInstance().startUsingService();
		        }
				if(m_sideloaderView != null)
					m_sideloaderView.onActivityStart();
				break;
			case RESTARTED:
				m_gameActivity = mainActivity;
				if (m_productSKU != null) 
				{
					Log.d(TAG, "restart purchasing service");
					bfgPurchase.sharedInstance().startUsingService();
		        }
				if(m_sideloaderView != null)
					m_sideloaderView.onActivityStart();
				break;
			case RESUMED:
				{
					m_gameActivity = mainActivity;
					// The landscape sensor orientation is requested again on every resume, as well
					// as in initialize.
					m_gameActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

					bfgManager.resume(mainActivity);
					
					if (m_productSKU != null) 
					{
						Log.d(TAG, "resume purchasing service");
						bfgPurchase.sharedInstance().resumeUsingService();
			        }
					if(m_sideloaderView != null)
						m_sideloaderView.onActivityResume();
		        }
		        break;
			// STOPPED stops the purchasing service, exactly as PAUSED does, and then stops
			// bfgManager.
			case STOPPED:
				{
					if (m_productSKU != null) 
					{
						Log.d(TAG, "stop purchasing service");
						bfgPurchase.sharedInstance().stopUsingService();
		            }
					if(m_sideloaderView != null)
						m_sideloaderView.onActivityStop();
					
					bfgManager.stop(mainActivity);
				}
	            break;
			// Teardown runs in this order: clean up the purchasing service, stop the sideloader
			// view, tell bfgManager the activity finished and destroy it, unregister the screen
			// receiver, then end the process. System.exit does not return, so the break after this
			// block is never reached on this path.
			case DESTROYED:
				{
					if (m_productSKU != null) 
					{
						Log.d(TAG, "clean up purchasing service");
						bfgPurchase.sharedInstance().cleanupService();
					}
					if(m_sideloaderView != null)
						m_sideloaderView.onActivityStop();
					
					bfgManager.activityFinished(mainActivity);
					bfgManager.destroy();
					
					if(m_bfgScreenReceiver != null) 
					{
						mainActivity.unregisterReceiver(m_bfgScreenReceiver);
						m_bfgScreenReceiver = null;
					}
					
					System.exit(0);
				}
	            break;
			default:
				break;
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "exception in onActivityStateChanged: " + ex.toString(), ex);
		}
		catch (Error er)
		{
			Log.e(TAG, "error in onActivityStateChanged: " + er.toString(), er);
		}
	}

	/**
	 * Configuration changes are received but deliberately ignored, leaving every field as it is.
	 */
	@Override
	public void	onConfigurationChanged (Configuration config)
	{
	}
	
	/**
	 * Only purchase flows start activities for a result here, so the request is forwarded to the
	 * purchasing service only when a product is configured and is otherwise just logged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult with requestCode: " + requestCode);

		if (m_productSKU != null) 
		{
			bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
        }
	}
	
	/**
	 * Builds a fresh name-to-function map on each call. The keys are the names ActionScript uses
	 * to call this extension, so renaming a key breaks the matching ActionScript call. Each
	 * function is an inner class, which gives it access to this context's fields.
	 */
	@Override
	public Map<String, FREFunction> getFunctions() 
	{
		Map<String, FREFunction> m = new HashMap<String, FREFunction>();
		
		Log.d(TAG, "getFunctions");
		
		m.put("initialize", new bigfishFREInitialize());
		m.put("logMessage", new bigfishFRELogMessage());
		m.put("getDeviceLanguage", new bigfishFREGetDeviceLanguage());
		m.put("getAppVersion", new bigfishFREGetAppVersion());
		m.put("showSupport", new bigfishFREShowSupport());
		m.put("showTerms", new bigfishFREShowTerms());
		m.put("showPrivacy", new bigfishFREShowPrivacy());
		m.put("showMoreGames", new bigfishFREShowMoreGames());
		m.put("reportGameEvent", new bigfishFREReportGameEvent());
		m.put("startAds", new bigfishFREStartAds());
		m.put("stopAds", new bigfishFREStopAds());
		m.put("isNewsletterSent", new bigfishFREIsNewsletterSent());
		m.put("showNewsletter", new bigfishFREShowNewsletter());
		m.put("canShowMainMenuRateButton", new bigfishFRECanShowMainMenuRateButton());
		m.put("mainMenuRateApp", new bigfishMainMenuRateApp());
		m.put("mainMenuGiveFeedback", new bigfishFREMainMenuGiveFeedback());
		m.put("userDidSignificantEvent", new bigfishFREUserDidSignificantEvent());
		m.put("isFreemiumVersion", new bigfishFREIsFreemiumVersion());
		m.put("canStartPurchase", new bigfishFRECanStartPurchase());
		m.put("startPurchase", new bigfishFREStartPurchase());
		m.put("restorePurchases", new bigfishFRERestorePurchases());
		m.put("launchStrategyGuide", new bigfishFRELaunchStrategyGuide());
		m.put("logMemoryUse", new bigfishFRELogMemoryUse());
		m.put("isExpansionFileNeeded", new bigfishFREIsExpansionFileNeeded());
		m.put("isNetworkReachable", new bigfishFREIsNetworkReachable());
		m.put("getMainObbExpansionFilePath", new bigfishFREGetMainObbExpansionFilePath());
		m.put("getExternalStoragePath", new bigfishFREGetExternalStoragePath());
		m.put("getExternalStorageFreeSpace", new bigfishFREGetExternalStorageFreeSpace());
		m.put("showSideloader", new bigfishFREShowSideloader());
		m.put("saveImageToPhotoRoll", new bigfishFRESaveImageToPhotoRoll());
		m.put("canShowForum", new bigfishFRECanShowForum());
		m.put("showForum", new bigfishFREShowForum());
		
		m.put("getVideoVolume", new bigfishFREGetVideoVolume());
		m.put("setVideoVolume", new bigfishFRESetVideoVolume());
		m.put("hasExternalVideoPlayer", new bigfishFREHasExternalVideoPlayer());
		m.put("setExternalVideoViewport", new bigfishFRESetExternalVideoViewport());
		m.put("playExternalVideo", new bigfishFREPlayExternalVideo());
		m.put("getExternalVideoTime", new bigfishFREGetExternalVideoTime());
		m.put("seekExternalVideo", new bigfishFRESeekExternalVideo());
		m.put("pauseExternalVideo", new bigfishFREPauseExternalVideo());
		m.put("resumeExternalVideo", new bigfishFREResumeExternalVideo());
		m.put("stopExternalVideo", new bigfishFREStopExternalVideo());
		m.put("isExternalVideoCompleted", new bigfishFREIsExternalVideoCompleted());
		
		return m;
	}
	
	/**
	 * Sets up everything else in a fixed order: cache the activity and orientation, register the
	 * screen receiver, tell bfgManager about the activity, and read the manifest settings. It then
	 * initializes bfgManager, registers the cold-start observer, sets up purchases and resumes the
	 * services. On any failure, _handleColdStart is called directly so ActionScript still receives
	 * onColdStart.
	 */
	public class bigfishFREInitialize implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				Log.d(TAG, "initialize");
			
				/** get activity and orientation **/
	            Activity activity = context.getActivity();
	            m_gameActivity = activity;
	            m_gameActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	            
	    		// The receiver gets both screen-on and screen-off broadcasts through a single
	    		// filter. It is kept in a field so the DESTROYED state can unregister it.
	    		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	    		filter.addAction(Intent.ACTION_SCREEN_OFF);
	    		m_bfgScreenReceiver = new bfgScreenReceiver();
	    		activity.registerReceiver(m_bfgScreenReceiver, filter);
	    		
	    		// activityCreated is called before initializeWithActivity further down, and before
	    		// any purchasing setup.
	    		bfgManager.activityCreated(activity);
	    		
	    		/**
	    		 * check for a product id in the manifest file
	    		 * - note: only one product per application is supported
	    		 */
	    		try
	    		{
	    			// A missing entry or a lookup failure leaves m_productSKU unchanged. On first
	    			// initialization it is therefore null, which disables purchasing.
	    			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
	    			if (appInfo.metaData != null)
	    				m_productSKU = appInfo.metaData.getString("iap");
	    		}
	    		catch (Exception ex)
	    		{
	    			// ignore
	    		}
	    		
	    		/**
	    		 * get the expansion file size that we expect to be downloaded during a sideloading phase
	    		 */
	    		m_nExpansionFileSize = 0;
	    		// Uses getInt with a default of 0, so an absent entry means no expansion file is
	    		// needed.
	    		try
	    		{
	    			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
	    			if (appInfo.metaData != null)
	    				m_nExpansionFileSize = appInfo.metaData.getInt("expansion", 0);
	    		}
	    		catch (Exception ex)
	    		{
	    			// ignore
	    		}
	    		
	    		/**
	    		 * get the key for sideloading
	    		 */
	            m_sideloaderKey = null;
	            // The key is only read when an expansion size is configured, because only the
	            // sideloader uses it.
	            if (m_nExpansionFileSize != 0)
	            {
	            	String encryptedKey = null;
		    		try
		    		{
		    			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		    			if (appInfo.metaData != null)
		    				encryptedKey = appInfo.metaData.getString("expansionkey");
		    		}
		    		catch (Exception ex)
		    		{
		    			// ignore
		    		}
		    		
		    		// Each ASCII letter is mirrored within the alphabet and switched to the other
		    		// case, while every other byte is kept. For example, 'A' becomes 'z', 'c'
		    		// becomes 'X', and '7' stays '7'.
		    		if (encryptedKey != null)
		    		{
		    			// mirror the letters and swap their case
		    			byte[] chars = encryptedKey.getBytes();
		    			for (int i=0; i < chars.length; i++)
		    			{
		    				if (chars[i] >= 'A' && chars[i] <= 'Z')
		    					chars[i] = (byte)('z' - (chars[i] - 'A'));
		    				else if (chars[i] >= 'a' && chars[i] <= 'z')
		    					chars[i] = (byte)('Z' - (chars[i] - 'a'));
		    			}
		    			try
		    			{
		    				// If the named charset is rejected, the catch leaves the key null
		    				// instead of failing initialize.
		    				m_sideloaderKey = new String(chars, "ISO_8859_1");
		    			}
		    			catch (Exception ex)
		    			{
		    				m_sideloaderKey = null;
		    			}
		    		}
	            }
	            
	            // Called only after activityCreated, and before any observer is registered or any
	            // purchasing setup.
	            bfgManager.initializeWithActivity(activity, null);
				// When the named notification is posted, _handleColdStart is called, which sends
				// onColdStart to ActionScript.
				NSNotificationCenter.defaultCenter().addObserver(BigfishNativeLibContext.this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
				
	            // Purchase observers and the service are set up before bfgManager.resume, and
	            // before the service is started and resumed below.
	            if (m_productSKU != null) 
	            {
	            	Log.d(TAG, "initialize purchases");
	            	initializePurchases();
	            }
	            
	            bfgManager.resume(activity);
	            
	            // Starts and then resumes the service, the same two steps the STARTED and RESUMED
	            // lifecycle states perform.
	            if (m_productSKU != null) 
				{
	            	Log.d(TAG, "start purchasing service");
					bfgPurchase.sharedInstance().startUsingService();
					Log.d(TAG, "resume purchasing service");
					bfgPurchase.sharedInstance().resumeUsingService();
		        }
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREInitialize: " + ex.toString(), ex);
				_handleColdStart(null);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREInitialize: " + er.toString(), er);
				_handleColdStart(null);
			}
			// initialize always returns null. Its outcome reaches ActionScript only through status
			// events.
			return null;
		}
		
	}

	/**
	 * Writes args[0] to the verbose log. A missing argument throws, and the catch logs that
	 * instead.
	 */
	public class bigfishFRELogMessage implements FREFunction 
	{
        @Override
        public FREObject call(final FREContext context, FREObject[] args) 
        {
        	try
			{
                Log.v(TAG,args[0].getAsString());
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFRELogMessage: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFRELogMessage: " + er.toString(), er);
			}
            return null;
        }
    }

	/**
	 * Returns a two-letter code derived from the locale's three-letter ISO language code. Both the
	 * bibliographic and the terminological forms are matched; a German locale reporting "deu", for
	 * example, yields "DE". Any other language, such as "spa", falls back to "EN". The result is
	 * null only when an exception occurs.
	 */
	public class bigfishFREGetDeviceLanguage implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				String language="EN";
				String deviceLanguage = context.getActivity().getResources().getConfiguration().locale.getISO3Language();
				if (deviceLanguage != null)
				{
					if (deviceLanguage.equalsIgnoreCase("ger") || deviceLanguage.equalsIgnoreCase("deu"))
					 	language = "DE";
					else if (deviceLanguage.equalsIgnoreCase("fre") || deviceLanguage.equalsIgnoreCase("fra"))
					 	language = "FR";
					else if (deviceLanguage.equalsIgnoreCase("jpn"))
					 	language = "JP";
				}
				return FREObject.newObject(language);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREGetDeviceLanguage: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREGetDeviceLanguage: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Returns the package's versionName string. It returns null if the package lookup fails.
	 */
	public class bigfishFREGetAppVersion implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				PackageInfo pinfo = context.getActivity().getPackageManager().getPackageInfo(context.getActivity().getPackageName(), 0);
				return FREObject.newObject(pinfo.versionName);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREGetAppVersion: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREGetAppVersion: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Returns bfgRating's answer as a boolean. It returns null on failure.
	 */
	public class bigfishFRECanShowMainMenuRateButton implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				return FREObject.newObject(bfgRating.sharedInstance().canShowMainMenuRateButton());
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFRECanShowMainMenuRateButton: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFRECanShowMainMenuRateButton: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * "Freemium" here means exactly that a purchasable product was configured in the manifest.
	 */
	public class bigfishFREIsFreemiumVersion implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
	        	return FREObject.newObject(m_productSKU != null);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREIsFreemiumVersion: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREIsFreemiumVersion: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Always returns true, whether or not a product is configured. startPurchase itself reports
	 * the no-product case as a failure.
	 */
	public class bigfishFRECanStartPurchase implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				return FREObject.newObject(true);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFRECanStartPurchase: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFRECanStartPurchase: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Sets the user-triggered flag first, so that a later failure notification is passed on to
	 * ActionScript. beginPurchase then runs on the UI thread, and a false result from it is
	 * reported as onPurchaseFailed straight away. Success or a later failure arrives through the
	 * notification handlers. args is never read, which lets the promotion handler call this with
	 * null.
	 */
	public class bigfishFREStartPurchase implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				if (m_productSKU != null)
				{
					Activity activity = context.getActivity();
					Log.d(TAG, "purchase " + m_productSKU);
					
					m_bUserTriggeredPurchase = true;
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if (!bfgPurchase.sharedInstance().beginPurchase(m_productSKU))
								onPurchaseFailed();// notify the ActionScript layer of the failure
						}
					});
				}
				else
				{
					Log.d(TAG, "purchase: no product configured");
					onPurchaseFailed();// notify the ActionScript layer of the failure
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREStartPurchase: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREStartPurchase: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Only starts the restore. Its outcome arrives as restore notifications, and
	 * notification_restore_completed turns them into onRestoreSucceeded or onRestoreFailed.
	 */
	public class bigfishFRERestorePurchases implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				if (m_productSKU != null)
				{
					Log.d(TAG, "restore " + m_productSKU);
					bfgPurchase.sharedInstance().restorePurchase(m_productSKU);
				}
				else
				{
					Log.d(TAG, "restore: no product configured");
					onRestoreFailed();
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFRERestorePurchases: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFRERestorePurchases: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Calls bfgManager's support screen directly on the calling thread. Errors are only logged.
	 */
	public class bigfishFREShowSupport implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				Log.d(TAG, "show support");
				bfgManager.sharedInstance().showSupport();
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREShowSupport: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREShowSupport: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Same pattern as showSupport, for the terms of use.
	 */
	public class bigfishFREShowTerms implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				Log.d(TAG, "show terms of use");
				bfgManager.sharedInstance().showTerms();
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREShowTerms: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREShowTerms: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Same pattern as showSupport, for the privacy policy.
	 */
	public class bigfishFREShowPrivacy implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				Log.d(TAG, "show privacy policy");
				bfgManager.sharedInstance().showPrivacy();
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREShowPrivacy: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREShowPrivacy: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Same pattern as showSupport, for the forum.
	 */
	public class bigfishFREShowForum implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				Log.d(TAG, "show forum");
				bfgManager.sharedInstance().showForum();
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREShowForum: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREShowForum: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Always returns true. Any restriction is left to showForum.
	 */
	public class bigfishFRECanShowForum implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				return FREObject.newObject(true);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFRECanShowForum: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFRECanShowForum: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Same pattern as showSupport, for the more-games screen.
	 */
	public class bigfishFREShowMoreGames implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				Log.d(TAG, "show more games");
				bfgManager.sharedInstance().showMoreGames();
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREShowMoreGames: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREShowMoreGames: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Returns bfgSplash's newsletter-sent flag as a boolean. It returns null on failure.
	 */
	public class bigfishFREIsNewsletterSent implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				return FREObject.newObject(bfgSplash.getNewsletterSent());
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREIsNewsletterSent: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREIsNewsletterSent: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * The newsletter display is posted to the UI thread, so this returns before it appears.
	 * Exceptions inside the runnable are not caught by this method's handlers.
	 */
	public class bigfishFREShowNewsletter implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				final Activity activity = context.getActivity();
				activity.runOnUiThread(new Runnable() 
				{
		            @Override
		            public void run() 
		            {
		            	Log.d(TAG, "show newsletter");
						bfgSplash.displayNewsletter(activity);
		            }
		        });
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREShowNewsletter: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREShowNewsletter: " + er.toString(), er);
			}	
			return null;
		}
	}

	/**
	 * Picks the reporting call by exact, case-sensitive string comparison of args[0]. Level,
	 * mini-game and achievement events also read args[1]; if it is missing, the out-of-range
	 * access is caught and logged, and nothing is reported. The pay-wall-shown event always passes
	 * the fixed label "paywall". Unrecognised ids are only logged.
	 */
	public class bigfishFREReportGameEvent implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				String eventId = args[0].getAsString();
				
				Log.d(TAG, "report game event: '" + eventId + "'");
				
				if (eventId.equals("logMainMenuShown"))
					bfgGameReporting.sharedInstance().logMainMenuShown();
				else if (eventId.equals("logRateMainMenuCanceled"))
					bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
				else if (eventId.equals("logOptionsShown"))
					bfgGameReporting.sharedInstance().logOptionsShown();
				else if (eventId.equals("logLevelStart"))
					bfgGameReporting.sharedInstance().logLevelStart(args[1].getAsString());
				else if (eventId.equals("logLevelFinished"))
					bfgGameReporting.sharedInstance().logLevelFinished(args[1].getAsString());
				else if (eventId.equals("logMiniGameStart"))
					bfgGameReporting.sharedInstance().logMiniGameStart(args[1].getAsString());
				else if (eventId.equals("logMiniGameSkipped"))
					bfgGameReporting.sharedInstance().logMiniGameSkipped(args[1].getAsString());
				else if (eventId.equals("logMiniGameFinished"))
					bfgGameReporting.sharedInstance().logMiniGameFinished(args[1].getAsString());
				else if (eventId.equals("logPurchaseMainMenuShown"))
					bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
				else if (eventId.equals("logPurchaseMainMenuClosed"))
					bfgGameReporting.sharedInstance().logPurchaseMainMenuClosed();
				else if (eventId.equals("logPurchasePayWallShown"))
					bfgGameReporting.sharedInstance().logPurchasePayWallShown("paywall");
				else if (eventId.equals("logPurchasePayWallClosed"))
					bfgGameReporting.sharedInstance().logPurchasePayWallClosed();
				else if (eventId.equals("logGameHintRequested"))
					bfgGameReporting.sharedInstance().logGameHintRequested();
				else if (eventId.equals("logGameCompleted"))
				{
					Log.d(TAG, "call game completion placement");
                    bfgGameReporting.sharedInstance().logGameCompleted();
				}
				else if (eventId.equals("logAchievementEarned"))
					bfgGameReporting.sharedInstance().logAchievementEarned(args[1].getAsString());
				else 
					Log.d(TAG, "unknown game event: " + eventId);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREReportGameEvent: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREReportGameEvent: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * The guard flag means only the first call after a stop reaches bfgManager.startAds, which is
	 * passed the value 2 as given.
	 */
	public class bigfishFREStartAds implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				if (!m_adsStarted)
				{
					m_adsStarted = true;
					Log.d(TAG, "start ads");
					bfgManager.startAds(2);
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREStartAds: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREStartAds: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Mirrors startAds: stopAds is only called when ads were started through this context.
	 */
	public class bigfishFREStopAds implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				if (m_adsStarted)
				{
					m_adsStarted = false;
					Log.d(TAG, "stop ads");
					bfgManager.stopAds();
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREStopAds: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREStopAds: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * The rating prompt is posted to the UI thread, so the call returns immediately.
	 */
	public class bigfishMainMenuRateApp implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				final Activity activity = context.getActivity();
				activity.runOnUiThread(new Runnable() 
				{
		            @Override
		            public void run() 
		            {
		            	Log.d(TAG, "rate app");
		            	bfgRating.sharedInstance().mainMenuRateApp();
		            }
		        });
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishMainMenuRateApp: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishMainMenuRateApp: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Posts the feedback flow to the UI thread, passing the current activity.
	 */
	public class bigfishFREMainMenuGiveFeedback implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				final Activity activity = context.getActivity();
				activity.runOnUiThread(new Runnable() 
				{
		            @Override
		            public void run() 
		            {
		            	Log.d(TAG, "give feedback");
		            	bfgRating.sharedInstance().mainMenuGiveFeedback(activity);
		            }
		        });
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREMainMenuGiveFeedback: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREMainMenuGiveFeedback: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Posts the significant-event report to the UI thread, passing the current activity.
	 */
	public class bigfishFREUserDidSignificantEvent implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				final Activity activity = context.getActivity();
				activity.runOnUiThread(new Runnable() 
				{
		            @Override
		            public void run() 
		            {
		            	Log.d(TAG, "significant rating event");
		            	bfgRating.sharedInstance().userDidSignificantEvent(activity);
		            }
		        });
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREUserDidSignificantEvent: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREUserDidSignificantEvent: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Calls bfgManager's strategy guide launch directly on the calling thread.
	 */
	public class bigfishFRELaunchStrategyGuide implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				Log.d(TAG, "launch strategy guide");
				bfgManager.sharedInstance().launchStrategyGuide();
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFRELaunchStrategyGuide: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFRELaunchStrategyGuide: " + er.toString(), er);
			}
			return null;
		}
	}
	
	/**
	 * Logs only the native heap's allocated bytes, not the managed heap. Nothing is returned to
	 * ActionScript.
	 */
	public class bigfishFRELogMemoryUse implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				long usedMem = Debug.getNativeHeapAllocatedSize();
				Log.d(TAG, "Mem: used " + usedMem);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFRELogMemoryUse: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFRELogMemoryUse: " + er.toString(), er);
			}
			return null;
		}
	}
	
	/**
	 * Sideloading support
	 */
	
	public class bigfishFREIsExpansionFileNeeded implements FREFunction 
	{
		/**
		 * Returns true whenever the "expansion" metadata was non-zero at initialize. It does not
		 * check whether the file already exists.
		 */
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				return FREObject.newObject(m_nExpansionFileSize != 0);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREIsExpansionFileNeeded: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREIsExpansionFileNeeded: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Asks the local Wi-Fi reachability object for its status and treats any non-zero status as
	 * reachable.
	 */
	public class bigfishFREIsNetworkReachable implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				return FREObject.newObject(bfgReachability.reachabilityForLocalWiFi().currentReachabilityStatus() != 0);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREIsNetworkReachable: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREIsNetworkReachable: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Builds the standard path of the main expansion file. For package com.example.game with
	 * versionCode 12 it returns <external
	 * storage>/Android/obb/com.example.game/main.12.com.example.game.obb. If the package lookup
	 * fails, an empty string is returned. The file's existence is not checked.
	 */
	public class bigfishFREGetMainObbExpansionFilePath implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				String expansionFilePath = "";
				try 
				{
					String packageName = context.getActivity().getPackageName();
					PackageInfo pinfo = context.getActivity().getPackageManager().getPackageInfo(packageName, 0);
					// versionCode is an int, so it is turned into its decimal text for the file
					// name.
					String versionCode = Integer.valueOf(pinfo.versionCode).toString();
					expansionFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + packageName + "/" + "main." + versionCode + "." + packageName + ".obb";			
				}
				catch (Exception ex)
				{
					Log.e(TAG, "exception getting main obb path: " + ex.toString(), ex);
				}
				
				return FREObject.newObject(expansionFilePath);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREGetMainObbExpansionFilePath: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREGetMainObbExpansionFilePath: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Starts from the app's internal files directory. On API 8 and later with external storage
	 * mounted, it switches to the external cache directory. A trailing slash is always appended,
	 * so callers can concatenate file names directly.
	 */
	public class bigfishFREGetExternalStoragePath implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				String storagePath = context.getActivity().getFilesDir().getAbsolutePath();
				
				/**
				 * getExternalCacheDir() needs API level 8; below that, the 
				 * internal storage path is used
				 */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) 
				{
					// If getExternalCacheDir returns null, getAbsolutePath throws. The catch then
					// keeps the internal path already assigned.
					try 
					{
						if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
						{
							File directory = context.getActivity().getExternalCacheDir();
							storagePath = directory.getAbsolutePath();
						}
					}
					catch (Exception ex)
					{
						Log.e(TAG, "No permission to access external storage, missing android.permission.WRITE_EXTERNAL_STORAGE", ex);
					}
				}
				
				return FREObject.newObject(storagePath + "/");
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREGetExternalStoragePath: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREGetExternalStoragePath: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Reports free space on external storage in whole megabytes. Integer division rounds down.
	 */
	public class bigfishFREGetExternalStorageFreeSpace implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
				// The product is taken in long; 1,000,000 blocks of 4096 bytes give 4,096,000,000
				// bytes, which does not fit in an int.
				long bytesAvailable = (long)stat.getAvailableBlocks() * stat.getBlockSize();
				// For example, 4,096,000,000 bytes divided by 1,048,576 is 3906.25, which is
				// returned as 3906.
				int nMegs = (int)(bytesAvailable / (1024 * 1024));
				return FREObject.newObject(nMegs);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREGetExternalStorageFreeSpace: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREGetExternalStorageFreeSpace: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * The view is added to the activity on the UI thread, sized to fill the parent. It receives
	 * the expansion size and key read at initialize, and this context is its event listener, so it
	 * later calls onCompleted or onQuit.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public class bigfishFREShowSideloader implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				// The outer check avoids posting work when a view is already shown.
				if (m_sideloaderView == null)
				{
					Log.d(TAG, "show sideloader");
					
					/** get activity **/
		            m_gameActivity = context.getActivity();
	
		            m_gameActivity.runOnUiThread(new Runnable() 
					{
			            public void run() 
			            {
			            	// Checked again on the UI thread, because two calls made before the
			            	// first runnable runs would both pass the outer check.
			            	if (m_sideloaderView == null)
			            	{
								m_sideloaderView = new SideloaderView(m_gameActivity, m_nExpansionFileSize, m_sideloaderKey);
								m_sideloaderView.setEventListener(BigfishNativeLibContext.this);
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
								m_gameActivity.addContentView(m_sideloaderView, params);
			            	}
			            }
			        });
				}
				else
				{
					Log.d(TAG, "sideloader already showing");
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREShowSideloader: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREShowSideloader: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Removes and disposes the sideloader view on the UI thread, then sends onSideloaderCompleted.
	 * The event is sent even if removal threw, because that exception is caught first. Nothing
	 * happens when no activity has been cached.
	 */
	@Override
	public void onCompleted() 
	{
		Log.d(TAG, "onCompleted");
		
		if (m_gameActivity != null)
		{
			m_gameActivity.runOnUiThread(new Runnable() 
			{
	            public void run() 
	            {
	            	try
	            	{
	            		if (m_sideloaderView != null)
	            		{
	            			((ViewGroup)m_sideloaderView.getParent()).removeView(m_sideloaderView);
	            			m_sideloaderView.dispose();
	            			m_sideloaderView = null;
	            		}
	            	}
	            	catch (Exception ex)
	            	{
	            		Log.e(TAG, "exception removing sideloader view: " + ex.toString(), ex);
	            	}
	            	dispatchStatusEventAsync("onSideloaderCompleted", "");
	            }
	        });
		}
	}

	/**
	 * Same teardown as onCompleted, but it sends onSideloaderQuit.
	 */
	@Override
	public void onQuit() 
	{
		Log.d(TAG, "onQuit");
		
		if (m_gameActivity != null)
		{
			m_gameActivity.runOnUiThread(new Runnable() 
			{
	            public void run() 
	            {
	            	try
	            	{
	            		if (m_sideloaderView != null)
	            		{
	            			((ViewGroup)m_sideloaderView.getParent()).removeView(m_sideloaderView);
	            			m_sideloaderView.dispose();
	            			m_sideloaderView = null;
	            		}
	            	}
	            	catch (Exception ex)
	            	{
	            		Log.e(TAG, "exception removing sideloader view: " + ex.toString(), ex);
	            	}
	            	dispatchStatusEventAsync("onSideloaderQuit", "");
	            }
	        });
		}
	}

	/**
	 * Video support
	 **/
							
	public class bigfishFREGetVideoVolume implements FREFunction 
	{
		/**
		 * Returns the stored volume, 1.0 by default, not the live player's volume.
		 */
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				return FREObject.newObject(mMovieVolume);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREGetVideoVolume: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREGetVideoVolume: " + er.toString(), er);
			}
			return null;
		}	
	}
	
	/**
	 * Stores args[0] as a float with no range check. It reaches a player only when the next video
	 * starts.
	 */
	public class bigfishFRESetVideoVolume implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				mMovieVolume = (float)args[0].getAsDouble();

				Log.d(TAG, "set video volume to : " + mMovieVolume);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFRESetVideoVolume: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFRESetVideoVolume: " + er.toString(), er);
			}
			return null;
		}
	}
	
	/**
	 * Always reports that a native video player is available.
	 */
	public class bigfishFREHasExternalVideoPlayer implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				return FREObject.newObject(true);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREHasExternalVideoPlayer: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREHasExternalVideoPlayer: " + er.toString(), er);
			}
			return null;
		}
	}
	
	/**
	 * All player and view work is posted to the UI thread, so this returns before playback begins.
	 * Loading waits until the surface exists: the data source is set, and the player prepared and
	 * started, inside surfaceCreated. isExternalVideoCompleted is the way to learn that playback
	 * ended or failed.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public class bigfishFREPlayExternalVideo implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				final Activity activity = context.getActivity();
				final String path = args[0].getAsString();
				
				activity.runOnUiThread(new Runnable() 
				{
		            public void run() 
		            {
		            	try
		            	{
		            		// A player that exists and has not completed means a video is still
		            		// running. The new request is then ignored, not queued.
		            		if ((mMoviePlayer != null) && !mMovieCompleted)
		            		{
		            			Log.d(TAG, "native video is already playing");
		            			return;
		            		}
		            		
		            		// stop and release each have their own try block, so release still
		            		// runs when stop throws, for example on a player that was never
		            		// prepared.
		            		if (mMoviePlayer != null)
		            		{
			            		Log.d(TAG, "stop existing native video");
	
		            			try
		            			{
		            				mMoviePlayer.stop();
		            			}
		            			catch (Exception ex)
		            			{
		            				Log.e(TAG, "exception in bigfishFREPlayExternalVideo: " + ex.toString(), ex);
		            			}
						         
		            			try
		            			{
		            				mMoviePlayer.release();
		            			}
		            			catch (Exception ex)
		            			{
		            				Log.e(TAG, "exception in bigfishFREPlayExternalVideo: " + ex.toString(), ex);
		            			}
		            			mMoviePlayer = null;
		            		}
		            		
		            		// The previous surface is detached so that only one video view sits in
		            		// the content hierarchy.
		            		if (mMovieView != null)
		            		{
			            		Log.d(TAG, "remove existing native video view");
	
			            		try
		            			{
			            			((ViewGroup)mMovieView.getParent()).removeView(mMovieView);
			            			mMovieView = null;
		            			}
				            	catch (Exception ex)
				            	{
				            		Log.e(TAG, "exception in bigfishFREPlayExternalVideo: " + ex.toString(), ex);
				            	}
		            		}
	
		            		Log.d(TAG, "play native video from path: " + path);

		            		// Both flags are reset for the new player. mSeekToPosition is not
		            		// reset here, so a seek requested before play is still applied once
		            		// this player is prepared.
		            		mMoviePrepared = false;
		            		mMovieCompleted = false;
			            	mMoviePlayer = new MediaPlayer();
	
			            	mMovieView =  new SurfaceView(activity);
							
			            	// Setting the prepared flag lets later seek calls go straight to the
			            	// player. A seek stored earlier is applied here.
			            	mMoviePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
						    {
				                public void onPrepared(MediaPlayer mp) 
				                {
				                	Log.d(TAG, "native video player: onPrepared");
				                	mMoviePrepared = true;
				                	
				                	// check if we have a pending seek we have to carry out now
				                	if (mSeekToPosition >= 0)
				                	{
				                		Log.d(TAG, "native video player: seek now");
				                		mp.seekTo(mSeekToPosition);
				                	}
				                }
				            });

			            	// Errors with code MEDIA_ERROR_UNKNOWN or -38 are marked handled,
			            	// which stops MediaPlayer from also calling the completion listener.
			            	// Any other error returns false, so the completion listener runs and
			            	// the video is reported as completed.
			            	mMoviePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() 
							{
								public boolean onError(MediaPlayer mp, int what, int extra) 
								{
									boolean handled = false;
									if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == -38)
									{
										// treat these errors as recoverable and suppress the default error handling
										Log.d(TAG, "native video player: recover from error " + what + ", " + extra + "; seek to position " + mPausedVideoPosition);
										
										// Seeks back to the last paused position only when a pause
										// was recorded, the player is still playing and the video
										// is not currently paused.
										if ((mPausedVideoPosition >= 0) && mp.isPlaying() && !mMoviePaused)
										{
											mp.seekTo(mPausedVideoPosition);
										}
										
										handled = true;
									}
									else
									{
										Log.v(TAG, "native video player: caught error " + what + ", " + extra);
									}
									
									return handled;
								}
							});
			            	
			            	// The only place, besides a failed load, where completion is set.
			            	// ActionScript polls it through isExternalVideoCompleted.
			            	mMoviePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			                {
								public void onCompletion(MediaPlayer mp) 
								{
									Log.v(TAG, "native video player: video completed");
									mMovieCompleted = true;
								}
							});
	
			            	// The buffer size is the viewport's width and height. For a viewport
			            	// of x 100, y 50, width 640 and height 360, the edges are 100,50 to
			            	// 740,410, and the fixed size is 640 by 360.
			            	SurfaceHolder movieHolder = mMovieView.getHolder();
			            	movieHolder.setFixedSize(m_x2 - m_x1, m_y2 - m_y1);
			            	movieHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			            	movieHolder.addCallback(new SurfaceHolder.Callback() 
			            	{
								// Runs when the surface exists. It places the view at the viewport
								// edges, binds the player to the surface, and then loads, prepares
								// and starts the video.
								public void surfaceCreated(SurfaceHolder holder) 
								{
									Log.d(TAG, "native video player: surfaceCreated");
									
									mMovieView.layout(m_x1, m_y1, m_x2, m_y2);
									mMoviePlayer.setDisplay(holder);
									try
									{
										if (path.startsWith("file://"))
										{
											File videoFile = new File(path.substring(7));
											FileInputStream inStream = new FileInputStream(videoFile);
	
											Log.d(TAG, "native video source is an absolute file path");
	
											mMoviePlayer.setDataSource(inStream.getFD());
											// The stream is closed once setDataSource has taken
											// the descriptor, and the asset descriptor below is
											// treated the same way.
											inStream.close();
										}
										else
										{
											Log.d(TAG, "native video source is a relative asset path");
											
											AssetFileDescriptor afd = activity.getAssets().openFd(path);
											mMoviePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
											afd.close();
										}
												
							  	        // prepare is synchronous and runs on the UI thread.
							  	        // Looping is then turned off, and the stored volume is
							  	        // applied to both channels before start.
							  	        mMoviePlayer.prepare();
							  	        mMoviePlayer.setLooping(false);
								        mMoviePlayer.setVolume(mMovieVolume, mMovieVolume);
								        mMoviePlayer.start();
									}
									catch (Exception e)
									{
										Log.v(TAG, String.format("error loading video %1$s: %2$s", path, e.getMessage()));
										// A load that fails before preparation is reported as a
										// completed video, so a caller polling for completion does
										// not wait forever.
										if (!mMoviePrepared)
										{
											Log.e(TAG, "native video completed (failed to load)");
											mMovieCompleted = true;
										}
									}
								}
								public void surfaceDestroyed(SurfaceHolder holder) 
								{
									Log.d(TAG, "native video player: surfaceDestroyed");
								}
								// Re-applies the viewport edges whenever the surface changes,
								// keeping the view on the requested rectangle.
								public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
								{
									Log.d(TAG, "native video player: surfaceChanged");

									// reapply the viewport layout
									mMovieView.layout(m_x1, m_y1, m_x2, m_y2);
								}
							});
					
							Log.d(TAG, "add native video view");
							
							// The view is added with fill-parent parameters, but the layout calls
							// in the surface callbacks place it on the viewport rectangle.
							activity.addContentView(mMovieView, new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
	            			mMovieView.setVisibility(SurfaceView.VISIBLE);

	            			// ensure top 'z order' in case there are still other views attached below that we don't remove
	            			mMovieView.setZOrderOnTop(true);
		            	}
		            	catch (Exception ex)
		            	{
		            		Log.e(TAG, "exception in bigfishFREPlayExternalVideo: " + ex.toString(), ex);
		            	}
		            	catch (Error er)
		            	{
		            		Log.e(TAG, "error in bigfishFREPlayExternalVideo: " + er.toString(), er);
		            	}
		            }
		        });
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREPlayExternalVideo: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREPlayExternalVideo: " + er.toString(), er);
			}
			return null;
		}
	}
	
	/**
	 * Takes x, y, width and height, each truncated to an int, and stores right and bottom edges.
	 * For example, (100.7, 50, 640, 360) gives 100,50 .. 740,410. The values take effect the next
	 * time a video surface is created.
	 */
	public class bigfishFRESetExternalVideoViewport implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				m_x1 = (int)args[0].getAsDouble();
				m_y1 = (int)args[1].getAsDouble();
				m_x2 = m_x1 + (int)args[2].getAsDouble();
				m_y2 = m_y1 + (int)args[3].getAsDouble();
				
				Log.d(TAG, "set video viewport to : " + m_x1 + "," + m_y1 + " .. " + m_x2 + "," + m_y2);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFRESetExternalVideoViewport: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFRESetExternalVideoViewport: " + er.toString(), er);
			}
			return null;
		}
	}
	
	/**
	 * Converts the player's millisecond position to seconds; for example, 12500 becomes 12.5. It
	 * returns 0.0 when no player exists.
	 */
	public class bigfishFREGetExternalVideoTime implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				return mMoviePlayer != null ? FREObject.newObject(mMoviePlayer.getCurrentPosition() / 1000.0) : FREObject.newObject(0.0);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREGetExternalVideoTime: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREGetExternalVideoTime: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * Converts seconds to whole milliseconds; for example, 2.75 becomes 2750. The player is called
	 * directly on the calling thread when prepared, and otherwise the value is stored for
	 * onPrepared.
	 */
	public class bigfishFRESeekExternalVideo implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				if ((mMoviePlayer != null) && mMoviePrepared)
				{
					Log.d(TAG, "seek to position in native video");
					mMoviePlayer.seekTo((int)(args[0].getAsDouble() * 1000));
				}
				else
				{
					Log.d(TAG, "native video not prepared yet, store seek position");
			  	
					// store off seek position; it is applied once the player is prepared
					mSeekToPosition = (int)(args[0].getAsDouble() * 1000);
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFRESeekExternalVideo: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFRESeekExternalVideo: " + er.toString(), er);
			}
			return null;
		}
	}

	/**
	 * The position is recorded and the paused flag set before pausing, so the error listener does
	 * not seek during a pause. The player is paused on the calling thread, while hiding the view
	 * is posted to the UI thread.
	 */
	public class bigfishFREPauseExternalVideo implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				Log.d(TAG, "pause native video");
				
				if (mMoviePlayer != null)
				{
					mPausedVideoPosition = mMoviePlayer.getCurrentPosition();
					mMoviePaused = true;
            		mMoviePlayer.pause();
				}

				Activity activity = context.getActivity();
				activity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
		            	try
		            	{
		            		if (mMovieView != null)
		            		{
		            			mMovieView.setVisibility(SurfaceView.INVISIBLE);
		            		}
		            	}
		            	catch (Exception ex)
		            	{
		            		Log.e(TAG, "exception in bigfishFREPauseExternalVideo: " + ex.toString(), ex);
		            	}
		            	catch (Error er)
		            	{
		            		Log.e(TAG, "error in bigfishFREPauseExternalVideo: " + er.toString(), er);
		            	}
					}
				});
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREPauseExternalVideo: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREPauseExternalVideo: " + er.toString(), er);
			}
			return null;
		}
	}
	
	/**
	 * Clears the paused flag and restarts the player on the calling thread, then shows the view
	 * again on the UI thread. mPausedVideoPosition is kept.
	 */
	public class bigfishFREResumeExternalVideo implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				Log.d(TAG, "resume native video");
				
				if (mMoviePlayer != null)
				{
					mMoviePaused = false;
            		mMoviePlayer.start();
				}
				
				Activity activity = context.getActivity();
				activity.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
		            	try
		            	{
		            		if (mMovieView != null)
		            		{
		            			mMovieView.setVisibility(SurfaceView.VISIBLE);
		            		}
		            	}
		            	catch (Exception ex)
		            	{
		            		Log.e(TAG, "exception in bigfishFREResumeExternalVideo: " + ex.toString(), ex);
		            	}
		            	catch (Error er)
		            	{
		            		Log.e(TAG, "error in bigfishFREResumeExternalVideo: " + er.toString(), er);
		            	}
					}
				});
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREResumeExternalVideo: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREResumeExternalVideo: " + er.toString(), er);
			}
			return null;
		}
	}
	
	/**
	 * Releases the player synchronously and clears any pending seek, while the view removal is
	 * posted to the UI thread. mMovieCompleted is left as it was, so a later play is allowed
	 * because the player is now null.
	 */
	public class bigfishFREStopExternalVideo implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				Log.d(TAG, "stop native video");

				// As in playExternalVideo, stop and release are tried separately so the player is
				// released and the field cleared even when stop fails.
				if (mMoviePlayer != null)
				{
            		try
            		{
            			mMoviePlayer.stop();
            		}
            		catch (Exception ex)
            		{
            			Log.e(TAG, "exception in bigfishFREStopExternalVideo: " + ex.toString(), ex);
            		}
            		try
            		{
            			mMoviePlayer.release();
            		}
            		catch (Exception ex)
            		{
            			Log.e(TAG, "exception in bigfishFREStopExternalVideo: " + ex.toString(), ex);
            		}
            		mMoviePlayer = null;
				}

				mSeekToPosition = -1;

				if (mMovieView != null)
				{
            		try
            		{
	            		final Activity activity = context.getActivity();
	            		activity.runOnUiThread(new Runnable() 
						{
				            public void run() 
				            {
				            	// a second stop posted before this ran finds the view removed already
				            	if (mMovieView != null)
				            	{
				            		Log.d(TAG, "remove native video view");
				            		((ViewGroup)mMovieView.getParent()).removeView(mMovieView);
				            		mMovieView = null;
				            	}
				            }
				        });
            		}
            		catch (Exception ex)
            		{
            			Log.e(TAG, "exception in bigfishFREStopExternalVideo: " + ex.toString(), ex);
            		}
            	}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREStopExternalVideo: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREStopExternalVideo: " + er.toString(), er);
			}
			return null;
		}
	}
	
	/**
	 * Returns the completion flag, which the completion listener sets, or which is set when
	 * loading fails before preparation.
	 */
	public class bigfishFREIsExternalVideoCompleted implements FREFunction 
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				return FREObject.newObject(mMovieCompleted);
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFREIsExternalVideoCompleted: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFREIsExternalVideoCompleted: " + er.toString(), er);
			}
	        return null;
		}
	}
	
	/**
	 * Additional helpers
	 */
	
	@SuppressLint("DefaultLocale")
	public class bigfishFRESaveImageToPhotoRoll implements FREFunction 
	{
		/**
		 * Copies the file at args[0] into the public pictures directory under its own file name,
		 * then inserts a media store row for the copy so it appears in the gallery. Failures are
		 * only logged, and nothing is returned.
		 */
		@Override
		public FREObject call(FREContext context, FREObject[] args) 
		{
			try
			{
				final String srcPath = args[0].getAsString();
				
				String imageFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
				
				/**
				 * extract the image filename from the full path
				 */
				String imageName = srcPath;
				// Takes the part after the last "/", or after the last backslash when there is no
				// slash. For example, "/data/shots/level3.jpg" gives "level3.jpg",
				// "C:\\shots\\a.jpg" gives "a.jpg", and a bare name is kept whole.
				int j = imageName.lastIndexOf("/");
				if (j >= 0)
					imageName = imageName.substring(j + 1);	
				else
				{
					j = imageName.lastIndexOf("\\");
					if (j >= 0)
						imageName = imageName.substring(j + 1);
				}
				
				/** copy the file to the destination folder with the given filename **/
				String dstPath = imageFolder + "/" + imageName;
				Log.v(TAG, "saveImageToPhotoRoll: " + srcPath);
				Log.v(TAG, " image name: " + imageName);
				Log.v(TAG, " destination path: " + dstPath);
				File src = new File(srcPath);
				File dst = new File(dstPath);
				// An existing file with the same name in the pictures folder is overwritten.
				BigfishNativeLibContext.copyFile(src, dst);
				
			    // Title and display name are fixed strings, and the MIME type is always JPEG,
			    // whatever the source file is.
			    ContentValues values = new ContentValues();
			    values.put(MediaStore.Images.Media.TITLE, "Example Studio");
			    values.put(MediaStore.Images.Media.DISPLAY_NAME, "Example Studio");
			    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			    values.put(MediaStore.Images.Media.ORIENTATION, 2);
			    File _parent = dst.getParentFile();
			    String _path = _parent.toString().toLowerCase();
			    String _name = _parent.getName().toLowerCase();
			    // The bucket id is the hash of the lower-cased parent path, and the bucket name is
			    // the lower-cased folder name.
			    values.put(MediaStore.Images.ImageColumns.BUCKET_ID, _path.hashCode());
			    values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, _name);
			    // The size is read from the destination after the copy, so it reflects the copied
			    // file.
			    values.put(MediaStore.Images.Media.SIZE, dst.length());
				values.put(MediaStore.Images.Media.DATA, dstPath);
			
				ContentResolver cr = context.getActivity().getContentResolver();
			    // Registers the copied path under the external images collection.
			    cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				
			    Log.v(TAG, " done");
			}
			catch (Exception ex)
			{
				Log.e(TAG, "exception in bigfishFRESaveImageToPhotoRoll: " + ex.toString(), ex);
			}
			catch (Error er)
			{
				Log.e(TAG, "error in bigfishFRESaveImageToPhotoRoll: " + er.toString(), er);
			}
			return null;
		}
	}
	
	/**
	 * Registers each purchase handler by its method name. These strings must match the public
	 * methods below exactly, or notifications are not delivered. All observers are registered
	 * before setupService, so notifications posted during setup already have handlers.
	 */
	private void initializePurchases()
	{
		Log.d(TAG, "initializePurchases");
		
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_billing_init_succeeded", "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_askuser", "NOTIFICATION_PURCHASE_ASKUSER", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_failed", "NOTIFICATION_PURCHASE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_succeeded", "NOTIFICATION_RESTORE_SUCCEEDED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_failed", "NOTIFICATION_RESTORE_FAILED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_restore_completed", "NOTIFICATION_RESTORE_COMPLETED", null);
	 	NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_playhaven_virtual_good_promotion", "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_get_user_id_succeeded", "NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
		
    	bfgPurchase.sharedInstance().setupService(bfgManager.getParentViewController());
	}

	/**
	 * Sends onColdStart to ActionScript. It is called by the notification registered in
	 * initialize, or directly with null when initialize fails.
	 */
	public void _handleColdStart(final NSNotification notification)
	{
		Log.d(TAG, "_handleColdStart");
		dispatchStatusEventAsync("onColdStart", "");
	}
	
	/**
	 * Once billing is ready, asks for information on the single configured product. The request
	 * runs on the UI thread of bfgManager's parent activity.
	 */
	public void notification_billing_init_succeeded(final NSNotification notification)
	{
		Log.d(TAG, "notification_billing_init_succeeded");
		if (m_productSKU != null)
		{
			Log.d(TAG, "request information on " + m_productSKU);

			bfgManager.getParentViewController().runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					List<String> skus = new ArrayList<String>();
					skus.add(m_productSKU);
					bfgPurchase.sharedInstance().acquireProductInformation(skus);
				}
			});
		}
	}

	/**
	 * Triggers an automatic restore only when the store name matches the literal checked here,
	 * case-insensitively. For other stores the product information is only logged.
	 */
	public void notification_productinformation(final NSNotification notification)
	{
		Log.d(TAG, "notification_productinformation");
		if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Google")) 
		{
			bfgPurchase.sharedInstance().restorePurchase(m_productSKU);
		}
	}
	
	public void notification_application_resigned(final NSNotification notification)
	{
		Log.d(TAG, "notification_application_resigned");
	}

	/**
	 * Resumes the purchasing service on each resume notification, without checking m_productSKU.
	 */
	public void notification_application_resumed(final NSNotification notification)
	{
		Log.d(TAG, "notification_application_resumed");
		bfgPurchase.sharedInstance().resumeUsingService();
	}

	/**
	 * Only a restore of the configured product counts, compared case-insensitively. It is reported
	 * to ActionScript as a purchase success, and the flag read at restore completion is set.
	 */
	public void notification_restore_succeeded(final NSNotification notification)
	{
		Log.d(TAG, "notification_restore_succeeded");

		String restoredSKU = (String)notification.getObject();
		if ((restoredSKU != null) && restoredSKU.equalsIgnoreCase(m_productSKU))
		{
			onPurchaseSucceeded();

			m_bPurchaseRestored = true;
		}
	}
	
	public void notification_restore_failed(final NSNotification notification)
	{
		Log.d(TAG, "notification_restore_failed");
	}

	/**
	 * Reports one restore outcome per completed run: success if any matching product was restored,
	 * otherwise failure.
	 */
	public void notification_restore_completed(final NSNotification notification)
	{
		Log.d(TAG, "notification_restore_completed");

		if (m_bPurchaseRestored)
			onRestoreSucceeded();
		else
			onRestoreFailed();
	}
	
	/**
	 * The user-triggered flag is cleared first. A success notification for any other product is
	 * reported as a failure.
	 */
	public void notification_purchase_succeeded(final NSNotification notification)
	{
		String productId = (String)notification.getObject();

		Log.d(TAG, "notification_purchase_succeeded, product id: " + productId);
		
		m_bUserTriggeredPurchase = false;
		
		if (productId.equalsIgnoreCase(m_productSKU))
			onPurchaseSucceeded();
		else
			onPurchaseFailed();
	}
	
	/**
	 * Failures are passed on only for purchases started through startPurchase, so a failure that
	 * was not user-triggered is only logged. The flag is cleared either way.
	 */
	public void notification_purchase_failed(final NSNotification notification)
	{
		String productId = (String)notification.getObject();

		Log.d(TAG, "notification_purchase_failed, product id: " + productId);
		
		if (m_bUserTriggeredPurchase)
		{
			onPurchaseFailed();
		}
		
		m_bUserTriggeredPurchase = false;
	}
	
	/**
	 * Completes the purchase on the UI thread of bfgManager's parent activity, passing the
	 * notification's object through unchanged.
	 */
	public void notification_askuser(final NSNotification notification)
	{
		Log.d(TAG, "notification_askuser");
		bfgManager.getParentViewController().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				bfgPurchase.sharedInstance().completePurchase((String)notification.getObject());
			}
		});
		
	}
	
	/**
	 * Passes this context and null arguments. That works because startPurchase reads only the
	 * context's activity and never reads its args.
	 */
	public void notification_playhaven_virtual_good_promotion(final NSNotification notification)
	{
		Log.d(TAG, "notification_playhaven_virtual_good_promotion");
		// A promotion asks for the configured product to be bought, as startPurchase does.
		new bigfishFREStartPurchase().call(this, null);
	}

	/**
	 * Resets the restored flag, so a later restore completion reports failure unless a new
	 * matching restore arrives first.
	 */
	public void notification_get_user_id_succeeded(final NSNotification notification)
	{
		Log.d(TAG, "notification_get_user_id_succeeded");
		m_bPurchaseRestored = false;
	}

	/**
	 * This and the three helpers below each send one status event with an empty level string. The
	 * event name is the contract with the ActionScript listener.
	 */
	private void onPurchaseSucceeded()
	{
		dispatchStatusEventAsync("onPurchaseSucceeded", "");
	}

	private void onPurchaseFailed()
	{
		dispatchStatusEventAsync("onPurchaseFailed", "");
	}

	private void onRestoreSucceeded()
	{
		dispatchStatusEventAsync("onRestoreSucceeded", "");
	}

	private void onRestoreFailed()
	{
		dispatchStatusEventAsync("onRestoreFailed", "");
	}

	/**
	 * Creates the destination if it is missing, then transfers the whole source. The
	 * FileOutputStream starts at length zero, so older content is replaced. Both channels are
	 * closed in the finally block even when the transfer throws, and any IOException propagates to
	 * the caller.
	 */
	private static void copyFile(File src, File dst) throws IOException 
	{
		if (!dst.exists())
			dst.createNewFile();
		
	    FileChannel inChannel = null;
	    FileChannel outChannel = null;

	    try 
	    {
	    	inChannel = new FileInputStream(src).getChannel();
	    	outChannel = new FileOutputStream(dst).getChannel();
	    	outChannel.transferFrom(inChannel, 0, inChannel.size());
	    }
	    finally
	    {
	        if (inChannel != null)
	        	inChannel.close();
	        if (outChannel != null)
		        outChannel.close();
	    }
	}

}
