/*
 * A full-screen Android view that runs the download of an expansion data file and draws its
 * progress. The constructor loads localized strings and bitmaps from the `sideloader/` assets,
 * hides the window's status and action bars, and at once shows a start dialog. Accepting that
 * dialog checks free storage and network, then asks `SideloaderClient` to begin. The client's
 * status callback refreshes the byte counts, speed, ETA and progress bar, and either notifies the
 * listener or shows an error dialog that leads back to the start dialog. The host must forward
 * `onStop`/`onResume` and call `dispose` to recycle bitmaps and restore the window bars.
 */
package com.telvator.bigfishnativelib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Custom view for handling a data sideload and showing the progress of that 
 * sideload on-screen.
 */
	public class SideloaderView extends View {
		private static final String TAG = "BigfishNativeLibSideloaderView";
		
		/**
		 * Listener for notification of sideloader completion or a quit request
		 */
		public interface EventListener {
	        /**
	         * Called from `onDownloadStatusChanged` when status 1 arrives while a download is
	         * marked running, so once per started download.
	         */
	        public void onCompleted();
	        /**
	         * Called when the user picks the quit button of the start dialog, or cancels that
	         * dialog, since cancel maps to the negative action there.
	         */
	        public void onQuit();
	    }

		private Activity m_activity;

		/**
		 * May stay null; every call site checks it before use.
		 */
		private EventListener m_eventListener;
		
		/**
		 * Expected byte count, used as the progress denominator, shown in MB, and compared once
		 * with the size the client reports.
		 */
		private int m_expansionFileSize;
		private SideloaderClient m_sideloaderClient;
		
		private int m_viewHeight;
		private int m_viewWidth;
		/**
		 * Stays false until the first `onSizeChanged`; `onDraw` draws nothing before then, because
		 * every layout coordinate scales from the view size.
		 */
		private boolean m_viewSizeKnown;
		/**
		 * Set by a touch-down inside the button area, cleared on touch-up; while set the button is
		 * drawn with `m_clickPaint`.
		 */
		private boolean m_buttonDown;
		private boolean m_bSideloaderPaused;
		private boolean m_bShowResumeText;
		/**
		 * True from the moment the user starts a download until status 1 or 2 is seen; the pause
		 * button and status handling act only while it is set.
		 */
		private boolean m_bDownloading;
		/**
		 * Makes the reported-size check in `onDownloadStatusChanged` log only on the first nonzero
		 * total.
		 */
		private boolean m_bSizeReported;
		private int m_nSideloadedSize;
		private int m_nSideloaderSpeed;
		/**
		 * Fraction 0..1 of `m_expansionFileSize` downloaded; clamped so the bar width never
		 * exceeds the bitmap.
		 */
		private float m_progress;
		/**
		 * Remaining time as hh:mm:ss, substituted into the time-remaining string.
		 */
		private String m_eta;
		
		private Paint m_paint;
		private Paint m_clickPaint;
		
		private Typeface m_font;
		private TextPaint m_infoTextPaint;
		private TextPaint m_textPaint;
		private TextPaint m_strokeTextPaint;
		
		/**
		 * Null if the strings asset could not be read; `getString` then falls back to returning
		 * the key itself.
		 */
		private JSONObject m_strings;
		
		private Bitmap m_bmBackground;
		private Bitmap m_bmBarOff;
		private Bitmap m_bmBarOn;
		private Bitmap m_bmButton;

		/**
		 * True only when the constructor turned fullscreen on itself, so `dispose` undoes only its
		 * own change.
		 */
		private boolean m_bStatusBarHidden;
		/**
		 * True only when the action bar was showing at construction, so `dispose` shows it again
		 * only in that case.
		 */
		private boolean m_bActionBarHidden;
		
		/**
		 * Constructs a SideloaderView
		 * 
		 * @param activity Activity this view will be added to
		 * @param expansionFileSize Expected size in bytes of the file to sideload
		 * @param base64PublicKey Public Key for your Google Play account.
		 */
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public SideloaderView(Activity activity, int expansionFileSize, String base64PublicKey) {
			super(activity);
		
			// Writes into a static field, so the key applies to every instance and must be set
			// before the client starts a download.
			GoogleDownloaderService.BASE64_PUBLIC_KEY = base64PublicKey;
			
			m_activity = activity;
			m_expansionFileSize = expansionFileSize;
			m_sideloaderClient = new SideloaderClient();
			// The client runs this callback on each status change; it funnels all download updates
			// into `onDownloadStatusChanged`.
			m_sideloaderClient.setDownloadStatusChangeCallback(new Runnable() {
				public void run() { onDownloadStatusChanged(); }
			});
			
			m_viewHeight = 0;
			m_viewWidth = 0;
			m_viewSizeKnown = false;
			m_buttonDown = false;
			m_bSideloaderPaused = false;
			m_bShowResumeText = false;
			m_bSizeReported = false;
			m_nSideloadedSize = 0;
			m_nSideloaderSpeed = 0;
			m_progress = 0.0f;
			m_eta = "00:00:00";
			
			m_paint = new Paint();
			m_paint.setColor(0xffffffff);
			m_paint.setAntiAlias(true);
			m_paint.setFilterBitmap(true);
			
			m_clickPaint = new Paint();
			m_clickPaint.setColor(0xffffffff);
			// The lighting filter multiplies each colour channel by 0x88/0xFF and adds nothing,
			// which darkens the pressed button to about half brightness.
			m_clickPaint.setColorFilter(new LightingColorFilter(0xff888888, 0xff000000));
			m_clickPaint.setAntiAlias(true);
			m_clickPaint.setFilterBitmap(true);

			m_font = Typeface.defaultFromStyle(Typeface.NORMAL);
			
			m_infoTextPaint = new TextPaint();
			m_infoTextPaint.setColor(0xffffffff);
			m_infoTextPaint.setAntiAlias(true);
			m_infoTextPaint.setTypeface(m_font);
			
			m_textPaint = new TextPaint();
			m_textPaint.setColor(0xffffffff);
			m_textPaint.setAntiAlias(true);
			m_textPaint.setTypeface(m_font);
			
			m_strokeTextPaint = new TextPaint();
			m_strokeTextPaint.setColor(0xff000000);
			m_strokeTextPaint.setAntiAlias(true);
			m_strokeTextPaint.setTypeface(m_font);
			m_strokeTextPaint.setStyle(Paint.Style.STROKE);
			// Drawn after the white fill with the same layout, this 2-pixel black stroke gives
			// every label an outline.
			m_strokeTextPaint.setStrokeWidth(2);
			
			// Strings must load before `showInitialPopup` at the end of the constructor, since the
			// dialog text comes from them.
			m_strings = loadStrings();
			
			m_bmBackground = loadBitmap("sideloader_background.jpg");
			m_bmBarOff = loadBitmap("sideloader_baroff.png");
			m_bmBarOn = loadBitmap("sideloader_baron.png");
			m_bmButton = loadBitmap("sideloader_pausebutton.png");
			
			Window appWindow = m_activity.getWindow();
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Records true when `FLAG_FULLSCREEN` was not already set, meaning this view is
				// the one turning fullscreen on.
				m_bStatusBarHidden = (appWindow.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
				
				appWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				m_bStatusBarHidden = (appWindow.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
				
				appWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
				ActionBar actionBar = m_activity.getActionBar();
				if (actionBar != null) {
					// Records `isShowing()` before hiding, so `dispose` restores the bar only if
					// it was visible.
					m_bActionBarHidden = actionBar.isShowing();
					actionBar.hide();
				}
			}
			
			// Makes the view take focus and touch events, so `onTouchEvent` and `performClick`
			// drive the pause button.
			setClickable(true);
			setFocusable(true);
			setFocusableInTouchMode(true);
			
			// The start dialog is posted to the UI thread at once, so the user sees it as soon as
			// the view is built.
			showInitialPopup();
		}
		
	    /**
	     * Sets the listener to be notified of sideloader completion
	     * 
	     * @param eventListener 
	     */
		public void setEventListener(EventListener eventListener)
	    {
			m_eventListener = eventListener;
	    }

		/**
		 * Disposes of the view and cleans up any remaining data.
		 */
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void dispose() {
			// Bitmaps are recycled and nulled; `onDraw` checks for null and recycled bitmaps, so
			// later draws paint nothing instead of failing.
			Log.d(TAG, "dispose");
			
			if (m_bmButton != null) {
				m_bmButton.recycle();
				m_bmButton = null;
			}
			
			if (m_bmBarOn != null) {
				m_bmBarOn.recycle();
				m_bmBarOn = null;
			}
			
			if (m_bmBarOff != null) {
				m_bmBarOff.recycle();
				m_bmBarOff = null;
			}
			
			if (m_bmBackground != null) {
				m_bmBackground.recycle();
				m_bmBackground = null;
			}
			
			// Window flags are cleared only where the constructor set them, leaving a caller's own
			// fullscreen setting in place.
			if (m_activity != null) {
				Window appWindow = m_activity.getWindow();
			
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					if (m_bStatusBarHidden) {
						appWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						
						m_bStatusBarHidden = false;
					}
				} else {
					if (m_bStatusBarHidden) {
						appWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						m_bStatusBarHidden = false;
					}
					if (m_bActionBarHidden) {
						ActionBar actionBar = m_activity.getActionBar();
						actionBar.show();
						m_bActionBarHidden = false;
					}
				}
			}
		}
		
	    /**
	     * To be called from an Activity's onStart(). Do not change Activity.
	     */
		public void onActivityStart() {
		}

	    /**
	     * To be called from an Activity's onStop(). Do not change Activity.
	     */
		public void onActivityStop() {
			// Lets the client detach from its service while the activity is stopped;
			// `onActivityResume` reattaches it.
			m_sideloaderClient.onSuspendActivity(m_activity);
		}

	    /**
	     * To be called from an Activity's onPause(). Do not change Activity.
	     */
		public void onActivityPause() {
		}

	    /**
	     * To be called from an Activity's onResume(). Do not change Activity.
	     */
		public void onActivityResume() {
			m_sideloaderClient.onResumeActivity(m_activity);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			Log.d(TAG, "onSizeChanged: view is " + w + " x " + h);

			m_viewWidth = w;
			m_viewHeight = h;
			m_viewSizeKnown = true;
			
			// Text may be at most 48/768 of the view height; a 768-pixel view allows 48 pixels, a
			// 1080-pixel one 67.
			int nMaxTextHeight = ((m_viewHeight * 48) / 768);
			
			float fSize = 70;
			StaticLayout layout;
			String strText = getString("sideloader_resume");

			// Shrinks the text one point at a time, starting at 69, until the longer resume label
			// fits at 255/1310 of the view width, the width it is drawn at on the button. The
			// stroke paint takes the same size so the outline lines up with the fill.
			do {
				--fSize;
				m_textPaint.setTextSize(fSize);
				layout = new StaticLayout(
						strText,
						m_textPaint,
						(m_viewWidth * 255) / 1310, 
						Alignment.ALIGN_CENTER, 1f, 0f, false);
			} while (layout.getHeight() > nMaxTextHeight);
			
			// The info text and button labels all share `m_textPaint`, so this size applies to
			// every label drawn in `onDraw`.
			m_strokeTextPaint.setTextSize(fSize);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The button rectangle is defined on a 1024x768 reference layout and scaled to the
			// view; `onDraw` uses the same numbers to place the button bitmap.
			int nButtonLeft = (m_viewWidth * 388) / 1024;
			int nButtonTop = (m_viewHeight * 679) / 768;
			int nButtonRight = (m_viewWidth * 643) / 1024;
			int nButtonBottom = (m_viewHeight * 743) / 768;
			
			float x = event.getX();
			float y = event.getY();
			
		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    	// Adds 10 pixels of slop on each side of the button so near-misses still count as
		    	// presses.
		    	if (x >= nButtonLeft - 10 && y >= nButtonTop - 10 && x < nButtonRight + 10 && y < nButtonBottom + 10) {
		    		m_buttonDown = true;
		    		invalidate();
		    	}
		    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		    	// A release anywhere counts as a click once the press started on the button.
		    	if (m_buttonDown) {
		    		m_buttonDown = false;
		    		invalidate();
		    		performClick();
		    	}
		    }
		    // Consumes every event, so the view keeps receiving the touch-up that follows a
		    // touch-down.
		    return true;
		}
		
		@Override 
		public boolean performClick() {
			Log.d(TAG, "performClick");
			// Before a download starts, or after it ends, the button does nothing but the default
			// click handling.
			if (m_bDownloading) {
				if (m_bSideloaderPaused) {
					m_bSideloaderPaused = false;
					m_bShowResumeText = false;
					// Resuming calls `beginDownload` again rather than a separate resume method.
					m_sideloaderClient.beginDownload(m_activity);
				} else {
					m_bSideloaderPaused = true;
					m_bShowResumeText = true;
					m_sideloaderClient.pauseDownload();
				}
				invalidate();
			}
			return super.performClick();
		}
		
		@SuppressLint("DrawAllocation") @Override protected void onDraw(Canvas canvas) {
			// Draws only when all four bitmaps are loaded and not recycled and the view size is
			// known, so a missing asset leaves the view blank.
			if (m_bmBackground != null && !m_bmBackground.isRecycled() &&
					m_bmBarOff != null && !m_bmBarOff.isRecycled() &&
					m_bmBarOn != null && !m_bmBarOn.isRecycled() &&
					m_bmButton != null && !m_bmButton.isRecycled() &&
					m_viewSizeKnown) {
				
				canvas.drawBitmap(
						m_bmBackground,
						null,
						new Rect(0, 0, m_viewWidth, m_viewHeight),
						m_paint);
				
				int nBarLeft = (m_viewWidth * 59) / 1024;
				int nBarTop = (m_viewHeight * 519) / 768;
				int nBarRight = (m_viewWidth * 974) / 1024;
				int nBarBottom = (m_viewHeight * 595) / 768;
				
				// The source rectangle assumes a 915x76-pixel bar bitmap, matching the 915-unit
				// width of the bar in the 1024-wide reference layout.
				canvas.drawBitmap(
						m_bmBarOff,
						new Rect(0, 0, 915, 76),
						new Rect(nBarLeft, nBarTop, nBarRight, nBarBottom),
						m_paint);
				
				// The fill width spans 2 to 913 source pixels; at progress 0.5 it is 455+2=457,
				// and on a 1024-wide view the right edge becomes (457+59)*1024/1024 = 516.
				int nBarPixels = ((int)(911.0f * m_progress)) + 2;
				
				nBarLeft = (m_viewWidth * 59) / 1024;
				nBarTop = (m_viewHeight * 519) / 768;
				nBarRight = ((nBarPixels + 59) * m_viewWidth) / 1024;
				nBarBottom = (m_viewHeight * 595) / 768;
				
				canvas.drawBitmap(
						m_bmBarOn,
						new Rect(0, 0, nBarPixels, 76),
						new Rect(nBarLeft, nBarTop, nBarRight, nBarBottom),
						m_paint);
				
				int nButtonLeft = (m_viewWidth * 388) / 1024;
				int nButtonTop = (m_viewHeight * 679) / 768;
				int nButtonRight = (m_viewWidth * 643) / 1024;
				int nButtonBottom = (m_viewHeight * 743) / 768;

				canvas.drawBitmap(
						m_bmButton,
						new Rect(0, 0, 255, 64),
						new Rect(nButtonLeft, nButtonTop, nButtonRight, nButtonBottom),
						m_buttonDown ? m_clickPaint : m_paint);

				// When not paused, `%1%` and `%2%` become downloaded and expected sizes in decimal
				// megabytes with two decimals, so 52,428,800 bytes shows as 52.43; `%3%` is the
				// raw speed value from the client.
				String strInfoText;
				if (m_bSideloaderPaused)
					strInfoText = getString("sideloader_download_paused");
				else {
					strInfoText = getString("sideloader_download_running");
					strInfoText = strInfoText.replace(
							"%1%", 
							String.format("%.2f", m_nSideloadedSize / 1000000.0));
					strInfoText = strInfoText.replace(
							"%2%", 
							String.format("%.2f", m_expansionFileSize / 1000000.0));
					strInfoText = strInfoText.replace(
							"%3%",
							Integer.toString(m_nSideloaderSpeed));
				}
				float x, y;

				// Each label is drawn twice, first filled with `m_textPaint`, then outlined with
				// `m_strokeTextPaint` at the same spot, so the outline sits on the fill.
				StaticLayout layout = new StaticLayout(
						strInfoText, 
						m_textPaint, 
						m_viewWidth, 
						Alignment.ALIGN_CENTER, 1f, 0f, false);
				x = 0f;
				y = (m_viewHeight * 409) / 768;
				canvas.save();
				canvas.translate(x, y);
				layout.draw(canvas);
				canvas.restore();
				
				layout = new StaticLayout(
						strInfoText, 
						m_strokeTextPaint, 
						m_viewWidth, 
						Alignment.ALIGN_CENTER, 1f, 0f, false);
				canvas.save();
				canvas.translate(x, y);
				layout.draw(canvas);
				canvas.restore();
				
				strInfoText = getString("sideloader_time_remaining");
				strInfoText = strInfoText.replace(
						"%1%",
						m_eta);
				
				layout = new StaticLayout(
						strInfoText, 
						m_textPaint, 
						m_viewWidth, 
						Alignment.ALIGN_CENTER, 1f, 0f, false);
				x = 0f;
				y = (m_viewHeight * 619) / 768;
				canvas.save();
				canvas.translate(x, y);
				layout.draw(canvas);
				canvas.restore();
				
				layout = new StaticLayout(
						strInfoText, 
						m_strokeTextPaint, 
						m_viewWidth, 
						Alignment.ALIGN_CENTER, 1f, 0f, false);
				x = 0f;
				y = (m_viewHeight * 619) / 768;
				canvas.save();
				canvas.translate(x, y);
				layout.draw(canvas);
				canvas.restore();

				// The label box uses the same 255/1310 width that `onSizeChanged` sized the text
				// for, so the longer resume label fits on the button.
				x = (m_viewWidth * 412) / 1024;
				y = (m_viewHeight * 685) / 768;
				int nWidth = (m_viewWidth * 255) / 1310;
				// `m_bShowResumeText` selects the label, so the button reads resume while paused
				// and pause otherwise.
				String strText = getString(m_bShowResumeText ? "sideloader_resume" : "sideloader_pause");

				layout = new StaticLayout(
						strText, 
						m_textPaint, 
						nWidth, 
						Alignment.ALIGN_CENTER, 1f, 0f, false);
				canvas.save();
				canvas.translate(x, y);
				layout.draw(canvas);
				canvas.restore();
			}
		}
		
	    private void onDownloadStatusChanged()
	    {
	        int status = m_sideloaderClient.getDownloadStatus();
	        int timeRemaining = m_sideloaderClient.getDownloadTimeRemaining();
	        // Used only for the one-time size comparison below; progress is measured against the
	        // expected size instead.
	        int reportedTotalSize = m_sideloaderClient.getDownloadTotalBytes();
	        
	        m_nSideloadedSize = m_sideloaderClient.getDownloadCurrentBytes();
	        m_nSideloaderSpeed = m_sideloaderClient.getCurrentDownloadSpeed();
	        
	        // Splits seconds into hours, minutes and seconds; 3725 seconds gives 01:02:05.
	        m_eta = String.format("%02d:%02d:%02d",
	        		timeRemaining / 3600,
	        		(timeRemaining / 60) % 60,
	        		timeRemaining % 60);

	        // Float division; 25,000,000 of 100,000,000 bytes gives 0.25, and the clamps below
	        // keep the value inside 0..1.
	        m_progress = (float) m_nSideloadedSize / m_expansionFileSize;

	        if (m_progress < 0.0f)
	        	m_progress = 0.0f;
	        
	        if (m_progress > 1.0f)
	        	m_progress = 1.0f;
	        
	        if (!m_bSizeReported && reportedTotalSize != 0) {
	        	m_bSizeReported = true;
	        	if (reportedTotalSize == m_expansionFileSize) {
	                Log.d(TAG, "size to download matches expected file size, " + m_expansionFileSize + " bytes");
	        	} else {
	                Log.d(TAG, "warning: download size is " + reportedTotalSize + " bytes , expected " + m_expansionFileSize);
	        	}
	        }
	        
	        // Statuses 1 and 2 are acted on only while `m_bDownloading` is set, and it is cleared
	        // at once, so each outcome is handled a single time per download.
	        if (m_bDownloading) {
	        	// status 2: download failed, status 1: download completed
	        	if (status == 2) {
		            Log.d(TAG, "download error");
		        	m_bDownloading = false;
		            // The error dialog has only an OK button, and both OK and cancel lead back to
		            // the start dialog, where space and network are checked again.
		            showPopup(
		            		getString("sideloader_caption"), 
		            		getString("sideloader_network_error"), 
		            		getString("sideloader_popup_ok"), 
		            		null,
		            		new Runnable() {
		            			public void run() {
		            				showInitialPopup();
		            			}
		            		},
		            		null);
	        	} else if (status == 1) {
		            Log.d(TAG, "download completed");
		        	m_bDownloading = false;
		        	if (m_eventListener != null) {
		        		m_eventListener.onCompleted();
		        	}
		        }
	        }
	        
	        // Redraws after every status update so the bar, counts and ETA stay current.
	        invalidate();
	    }
	    
	    private JSONObject loadStrings() {
	    	AssetManager assetManager = m_activity.getAssets();
	    	JSONObject strings = null;

	    	String strLang = "en";
	    	
	    	try {
		    	// ISO 639-2 three-letter codes; both the bibliographic and terminology forms
		    	// (fre/fra, ger/deu) are matched, and any other language keeps English.
		    	String deviceLang = m_activity.getResources().getConfiguration().locale.getISO3Language();
		    	
		    	if (deviceLang != null) {
		    		if (deviceLang.equalsIgnoreCase("fre") || deviceLang.equalsIgnoreCase("fra"))
		    			strLang = "fr";
		    		else if (deviceLang.equalsIgnoreCase("ger") || deviceLang.equalsIgnoreCase("deu"))
		    			strLang = "de";
		    		else if (deviceLang.equalsIgnoreCase("jpn"))
		    			strLang = "jp";
		    	}
	    	} catch (Exception ex) {
	        	strLang = "en";
	    		Log.e(TAG, "exception getting device language: " + ex.toString(), ex);
	    	} catch (Error er) {
	        	strLang = "en";
	    		Log.e(TAG, "error getting device language: " + er.toString(), er);
	    	}

    		Log.d(TAG, "load sideloader strings for language: " + strLang);
    		
    		// The file name is built from the chosen code, so adding a language needs both a
    		// branch above and a matching strings asset.
    		String strFile = "sideloader/strings_" + strLang + ".json";
	    	
	    	try {
                InputStream is = assetManager.open(strFile);
		        StringBuilder inputStringBuilder = new StringBuilder();
		        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		        String line;
		        // Lines are joined without their line breaks; JSON ignores whitespace between
		        // tokens, so the parse is unaffected.
		        do {
		            line = bufferedReader.readLine();
		            if (line != null) {
		                inputStringBuilder.append(line);
		            }
		        } while (line != null);
		        String jsonAsStr = inputStringBuilder.toString();
		        strings = new JSONObject(jsonAsStr);
                is.close();
	    	} catch (Exception ex) {
	    		Log.e(TAG, "exception reading " + strFile + ": " + ex.toString(), ex);
	    	} catch (Error er) {
	    		Log.e(TAG, "error reading " + strFile + ": " + er.toString(), er);
	    	}
	    	
	    	// Returns null if the file is missing or not valid JSON; the error is only logged.
	    	return strings;
	    }
	    
	    /**
	     * Looks up a key in the loaded strings; if the key is missing or `m_strings` is null, the
	     * thrown exception is logged and the key itself is returned, so the UI shows raw keys
	     * instead of failing.
	     */
	    private String getString(String strID) {
	    	try {
	    		strID = m_strings.getString(strID);
	    	} catch (Exception ex) {
	    		Log.e(TAG, "exception getting " + strID + ": " + ex.toString(), ex);
	    	} catch (Error er) {
	    		Log.e(TAG, "error getting " + strID + ": " + er.toString(), er);
	    	}
	    	
	    	return strID;
	    }
	    
	    /**
	     * Returns null when the asset cannot be opened or decoded; `onDraw` then skips drawing
	     * entirely.
	     */
	    private Bitmap loadBitmap(String strImageName) {
	    	String strPath = "sideloader/" + strImageName;
	    	AssetManager assetManager = m_activity.getAssets();
	    	Bitmap bm = null;
	    	
	    	try {
                InputStream is = assetManager.open(strPath);
                bm = BitmapFactory.decodeStream(is);
                is.close();
			} catch (Exception ex) {
	    		Log.e(TAG, "exception reading " + strPath + ": " + ex.toString(), ex);
		    } catch (Error er) {
	    		Log.e(TAG, "error reading " + strPath + ": " + er.toString(), er);
			}
			
			return bm;
	    }
	    
	    private void showInitialPopup() {
	    	String strMain = getString("sideloader_start_message");
            // Rounds bytes up to whole KiB and then to whole MiB: 1,048,576 bytes gives 1, while
            // 1,048,577 gives 1025 KiB and then 2 MiB.
            final int fileSizeMegs = ((m_expansionFileSize + 1023) / 1024 + 1023) / 1024;
        	int freeMegs = 0;
        	
        	try {
        		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        		// The long cast keeps blocks times block size from overflowing int before dividing
        		// by one MiB; if the query throws, free space stays 0, which fails the space
        		// check.
        		freeMegs = (int)((stat.getAvailableBlocks() * (long)stat.getBlockSize()) / 0x100000L);
        	} catch (Exception ex) {
        		Log.e(TAG, "exception getting external storage free space: " + ex.toString(), ex);
        	}

        	// The free-space figure is taken when the dialog is built, not when the user answers
        	// it.
        	final int finalFreeMegs = freeMegs;
        	
        	strMain = strMain.replace("%1%", Integer.toString(fileSizeMegs));
        	strMain = strMain.replace("%2%", Integer.toString(finalFreeMegs));
        	
        	showPopup(
            		getString("sideloader_caption"), 
            		strMain, 
            		getString("sideloader_popup_ok"), 
            		getString("sideloader_popup_quit"),
            		new Runnable() {
            			public void run() {			
            		        Log.d(TAG, "user requests sideloading");
            				
		    	            // Space is checked before network; each failure shows its own error
		    	            // dialog whose OK and cancel both reopen this start dialog.
		    	            if (finalFreeMegs >= fileSizeMegs) {
				            	Log.d(TAG, "enough free space to download: " + finalFreeMegs + " >= " + fileSizeMegs);
				            	
			    	            if (isNetworkAvailable()) {
					            	Log.d(TAG, "network connectivity is available, request download");
				            		
				            		// The flag and the `beginDownload` call run on the UI thread,
				            		// the same thread that handles touches and reads
				            		// `m_bDownloading`.
				            		m_activity.runOnUiThread(new Runnable() {
				            			public void run() {
			    	            			m_bDownloading = true;
			    	            			m_sideloaderClient.beginDownload(m_activity);
				            			}
				            		});
			    	            } else {
					            	Log.d(TAG, "no network connectivity");
                                    showPopup(
                                            getString("sideloader_caption"),
                                            getString("sideloader_network_error"),
                                            getString("sideloader_popup_ok"),
                                            null,
                                            new Runnable() {
                                                public void run() {
                                                    showInitialPopup();
                                                }
                                            },
                                            null);
			    	            }
		    	            } else {
		    	            	Log.d(TAG, "not enough free space: " + finalFreeMegs + " < " + fileSizeMegs);
			    	            showPopup(
				            		getString("sideloader_caption"), 
				            		getString("sideloader_data_error"), 
				            		getString("sideloader_popup_ok"), 
				            		null,
				            		new Runnable() {
				            			public void run() {
				            				showInitialPopup();
				            			}
				            		},
				            		null);
		    	            }
            			};
            		},
            		new Runnable() {
            			public void run() {
			            	Log.d(TAG, "user requests quitting");
            				if (m_eventListener != null)
            					m_eventListener.onQuit();
            			};
            		});
	    }

	    /**
	     * Counts the device online only when there is an active network and it reports connected;
	     * a connecting network counts as offline.
	     */
	    private boolean isNetworkAvailable() {
	    	NetworkInfo network = ((ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	    	return network != null && network.isConnected();
	    }
	
		/**
		 * Builds and shows the dialog on the UI thread, so callers on any thread may use it.
		 * Button clicks post their runnable to the UI thread. A null button label leaves that
		 * button out. The two runnables pair with the labels, so a null negative runnable is
		 * allowed only when its label is null.
		 */
		private void showPopup(final String strCaption, final String strBody, 
				final String strPositiveButton, final String strNegativeButton, 
				final Runnable onPositiveClick, final Runnable onNegativeClick) {
			m_activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(m_activity);
					alertbox.setTitle(strCaption);
					alertbox.setMessage(strBody);
				
					if (strPositiveButton != null) {
						alertbox.setPositiveButton(
								strPositiveButton,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										m_activity.runOnUiThread(onPositiveClick);
									} 
								});
				    }
				
				    if (strNegativeButton != null) {
				    	alertbox.setNegativeButton(
				    			strNegativeButton,
				    			new DialogInterface.OnClickListener() {
				    				@Override
				    				public void onClick(DialogInterface dialog, int which) {
				    					m_activity.runOnUiThread(onNegativeClick);
				    				} 
				    			});
				    }
					
					// Back-key cancel runs the negative action when a negative button exists,
					// otherwise the positive one, so every dialog leads somewhere.
					alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
				            if (strNegativeButton != null)
				            	m_activity.runOnUiThread(onNegativeClick);
				            else
				            	m_activity.runOnUiThread(onPositiveClick);
						}
					});
					
					AlertDialog alertDialog = alertbox.create();
					// Outside taps are ignored, so the dialog is dismissed only by a button or by
					// cancel.
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();
				}
			});
		}
	}
