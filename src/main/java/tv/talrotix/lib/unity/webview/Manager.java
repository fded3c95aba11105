/*
 * Shows a WebView overlay above the Unity activity and drives it from calls made off the UI
 * thread. init must run first: it derives the canvas-to-pixel scale and posts view setup to the UI
 * thread, and every later posted action is skipped until that setup has set hasInitialized.
 * setDimension turns canvas-space size and offset into pixel margins. load and loadByKey attach
 * the headers from createHTTPHeader. Page events and custom-scheme links go back to Unity as
 * messages to the WebView object.
 */
package tv.talrotix.lib.unity.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.SynchronousQueue;

@SuppressLint("SetJavaScriptEnabled")
public class Manager {

	private static final String TAG = Manager.class.getSimpleName();
	
	private WebView webView;
	private ProgressBar progressBar;
	
	/**
	 * Written and read only inside UI-thread runnables, so any action whose runnable runs before
	 * setup is dropped, not retried.
	 */
	private boolean hasInitialized;
	
	private int canvasWidth;
	private int canvasHeight;
	/**
	 * Pixels per canvas unit, taken from widths alone but applied to both axes. It is zero until
	 * init runs, which makes setDimension produce zero margins and frame size.
	 */
	private float canvasScaleRatio;
	
	/**
	 * Pixel frame size from the last setDimension call, sent as the X-FRAME headers; zero before
	 * any call.
	 */
	private int frameWidth;
	private int frameHeight;

	/**
	 * Links with this scheme go to Unity instead of loading; null turns that branch off.
	 */
	private String customScheme;
	
	/**
	 * Only canvasWidth feeds the scale: a 1920-pixel-wide screen with canvasWidth 1280 gives 1.5.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void init(int canvasWidth, int canvasHeight) {
		int deviceWidth;
		
		if(Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
			Point size = new Point();
			UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getSize(size);
			deviceWidth = size.x;
		} else {
			deviceWidth = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getWidth();
		}
		
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		canvasScaleRatio = (float)deviceWidth/canvasWidth;

		// Views must be created and attached on the UI thread, so setup is posted and init returns
		// before it has run.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			@SuppressLint("SetJavaScriptEnabled")
			public void run() {
				webView = new WebView(UnityPlayer.currentActivity);
				WebSettings ws = webView.getSettings();
				ws.setBuiltInZoomControls(true);
				ws.setLoadWithOverviewMode(true);
				ws.setUseWideViewPort(true);
				ws.setSupportZoom(true);
				ws.setJavaScriptEnabled(true);
				webView.setInitialScale(1);
				webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				
				FrameLayout layout = new FrameLayout(UnityPlayer.currentActivity);
				// A full-screen FrameLayout over Unity's content holds the WebView and progress
				// bar; setDimension later positions the WebView inside it with margins.
				UnityPlayer.currentActivity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				layout.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

				webView.setWebViewClient(new WebViewClient() {
					// Returning true keeps the WebView from loading the URL itself; the default
					// decides only when no branch handled it.
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {				
						boolean overrideResult = false;
						
						//Check Uri's scheme
						Uri uri = Uri.parse(url);
						// talrotix links are always consumed; an unknown path or missing url
						// parameter simply does nothing.
						if ("talrotix".equalsIgnoreCase(uri.getScheme())) {
							
							String urlPath = uri.getPath();
							// /browser hands the url query parameter to any external viewer; a
							// missing viewer is only logged.
							if (urlPath != null && urlPath.toLowerCase().startsWith("/browser")) {
								if (uri.getQueryParameter("url") != null) {
									Uri uriForBrowser = Uri.parse(uri.getQueryParameter("url"));
									Intent i = new Intent(Intent.ACTION_VIEW, uriForBrowser);
									try {
										UnityPlayer.currentActivity.startActivity(i);
									} catch (ActivityNotFoundException e) {
										Log.e(TAG, "No activity to view " + uriForBrowser);
									}
								}
							} else if (urlPath != null && urlPath.toLowerCase().startsWith("/app")) {
								if (uri.getQueryParameter("url") != null) {
									Uri uriForApp = Uri.parse(uri.getQueryParameter("url"));
									Intent i = new Intent(Intent.ACTION_VIEW, uriForApp);
									
									// /app first checks that some activity can open the link; if
									// none can and ps_package_name is given, the store details
									// page for that package opens instead.
									List<ResolveInfo> resolveInfoList = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
									if (resolveInfoList != null && resolveInfoList.size() > 0) {
										UnityPlayer.currentActivity.startActivity(i);
									} else if (uri.getQueryParameter("ps_package_name") != null){
										try {
											UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + uri.getQueryParameter("ps_package_name"))));						
										} catch (ActivityNotFoundException e) {
											Log.e(TAG, "No store to show " + uri.getQueryParameter("ps_package_name"));
										}
									}
								}
							}
							overrideResult = true;
						} else if (customScheme != null && customScheme.equalsIgnoreCase(uri.getScheme())) {
							// Unity's OnReceiveCustomScheme handler receives the full URL string
							// unchanged.
							UnityPlayer.UnitySendMessage("WebView", "OnReceiveCustomScheme", url);
							overrideResult = true;
						} else {
							String urlScheme = uri.getScheme();
							// mailto opens a compose screen through ACTION_SENDTO; overrideResult
							// stays false, so default handling still follows.
							if ("mailto".equalsIgnoreCase(urlScheme)) {
								Intent i = new Intent(Intent.ACTION_SENDTO, uri);
								try {
									UnityPlayer.currentActivity.startActivity(i);
								} catch (ActivityNotFoundException e) {
									Log.e(TAG, "No activity to send mail");
								}
							} else if (uri.getHost() != null && uri.getHost().matches("^([a-zA-Z0-9.]+\\.kidsstar\\.tv|[0-9.:]+)$")) {
								webView.loadUrl(url, createHTTPHeader(UnityPlayer.currentActivity, Manager.this));
								overrideResult = true;
							}
						}
						
						// 만약 처리하지 않았다면
						if (!overrideResult) overrideResult = super.shouldOverrideUrlLoading(view, url);
						
						return overrideResult;
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						UnityPlayer.UnitySendMessage("WebView", "OnLoadComplete", "");
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						// The payload is the error code, a tab, then the description.
						UnityPlayer.UnitySendMessage("WebView", "OnLoadFailure", errorCode+"\t"+description);
					}
				});

				progressBar = new ProgressBar(UnityPlayer.currentActivity, null, android.R.attr.progressBarStyleHorizontal);
				// The bar is five pixels tall and added after the WebView, so it draws above it.
				// It is visible only while progress is below 100.
				layout.addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, 5));
				progressBar.setMax(100);
				progressBar.setVisibility(View.GONE);
				
				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int progress) {
						if (progress < 100) {
							progressBar.setVisibility(View.VISIBLE);
							progressBar.setProgress(progress);
						} else {
							progressBar.setVisibility(View.GONE);
						}
					}
				});
				
				// The view starts hidden until setVisibility(true).
				webView.setVisibility(View.GONE);

				hasInitialized = true;
			}
		});
		
	}
	
	/**
	 * The URL comes from a resource named ks_webview_url_ plus the lowercased key, so key Help
	 * gives ks_webview_url_help. A missing resource (id 0) or an empty string does nothing.
	 */
	public void loadByKey(String key, final boolean shouldCacheClear) {
		String packageName = UnityPlayer.currentActivity.getPackageName();
		int resourceId = UnityPlayer.currentActivity.getResources().getIdentifier("ks_webview_url_"+key.toLowerCase(), "id", packageName);
		if ( resourceId != 0 ) {
			final String url  = UnityPlayer.currentActivity.getResources().getString(resourceId);
			if (!"".equals(url)) {
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (webView != null && hasInitialized) {
							// Once set, LOAD_NO_CACHE stays for all later loads, because nothing
							// here restores the default cache mode.
							if (shouldCacheClear) webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
							webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
							webView.setBackgroundColor(Color.TRANSPARENT);
							webView.loadUrl(url, createHTTPHeader(UnityPlayer.currentActivity, Manager.this));
							webView.setBackgroundColor(Color.TRANSPARENT);
						}
					}
				});	
			}
		}
	}
	
	/**
	 * The header map is built when the runnable runs, so it reflects the frame size from the
	 * latest setDimension.
	 */
	public void load(final String url, final boolean shouldCacheClear) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null && hasInitialized) {
					if (shouldCacheClear) webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					webView.setBackgroundColor(Color.TRANSPARENT);
					webView.loadUrl(url, createHTTPHeader(UnityPlayer.currentActivity, Manager.this));
					webView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		});
	}
	
	/**
	 * Showing also requests focus; hiding uses GONE, so the view takes no layout space.
	 */
	public void setVisibility(final boolean visibility) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null && hasInitialized) {
					if (visibility) {
						webView.setVisibility(View.VISIBLE);
						webView.requestFocus();
					} else {
						webView.setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
	/**
	 * Centres a width by height box in canvas units, shifts it right by x and up by y, then scales
	 * the result to pixel margins. Example with canvas 1280x720 and ratio 1.5, using width 800,
	 * height 400, x 100, y 50: left is (240+100)*1.5=510, right 210, top (160-50)*1.5=165, bottom
	 * 315. That leaves a 1200x600 frame on a 1920x1080 screen.
	 */
	public void setDimension(int width, int height, int x, int y) {
		final int left = (int)(((float)(canvasWidth-width)/2+x) * canvasScaleRatio);
		final int right = (int)(((float)(canvasWidth-width)/2-x) * canvasScaleRatio);
		final int top = (int)(((float)(canvasHeight-height)/2-y) * canvasScaleRatio);
		final int bottom = (int)(((float)(canvasHeight-height)/2+y) * canvasScaleRatio);
		
		frameWidth = (int)(width * canvasScaleRatio);
		frameHeight = (int)(height * canvasScaleRatio);
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null && hasInitialized) {
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
					params.setMargins(left, top, right, bottom);
					webView.setLayoutParams(params);
				}
			}
		});
	}
	
	public void setCustomScheme(String customScheme) {
		this.customScheme = customScheme;
	}

	/**
	 * Most values come from the private preferences file named after the package, with -1 or an
	 * empty string when a key is absent. instance supplies only the frame size, and
	 * X-APP-BUILD-REVISION falls back to -1 if the package lookup fails.
	 */
	public static Map<String, String> createHTTPHeader(Activity activity, Manager instance) {
		SharedPreferences sp = activity.getApplicationContext().getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

		Map<String, String> header = new HashMap<String, String>();
		
		header.put("X-APPLICATION-ID", String.valueOf(sp.getInt("applicationId", -1)));
		header.put("X-APPLICATION-HASH", sp.getString("applicationHash", ""));

		try {
			header.put("X-APP-BUILD-REVISION", activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).versionName);
		} catch (NameNotFoundException e) {
			header.put("X-APP-BUILD-REVISION", "-1");
		}
		
		header.put("X-DEVICE-NAME", Build.DEVICE);
		header.put("X-DEVICE-TYPE", "1");
		
		// Width is always the longer side and height the shorter, so orientation does not matter:
		// a portrait 1080x1920 display reports 1920 and 1080.
		int width = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		int height = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		header.put("X-DEVICE-WIDTH", String.valueOf((width > height) ? width : height));
		header.put("X-DEVICE-HEIGHT", String.valueOf((width >= height) ? height : width));

		header.put("X-FRAME-WIDTH", String.valueOf(instance.frameWidth));
		header.put("X-FRAME-HEIGHT", String.valueOf(instance.frameHeight));

		header.put("X-DEVICE-DENSITY", String.valueOf(activity.getResources().getDisplayMetrics().density));
		
		header.put("X-OS-TYPE", "1");
		header.put("X-OS-VERSION", Build.VERSION.RELEASE);
		
		header.put("X-PLATFORM-TYPE", "1");
		header.put("X-MARKET-TYPE", "1");
		
		header.put("X-TIMEZONE", TimeZone.getDefault().getID());
		// ZONE_OFFSET is the raw offset in milliseconds, without daylight saving, converted to
		// seconds; a UTC+9 zone gives 32400.
		header.put("X-TIME-DIFFERENCE", String.valueOf(Calendar.getInstance(TimeZone.getDefault()).get(Calendar.ZONE_OFFSET)/1000));
		
		header.put("X-USER-ID", String.valueOf(sp.getInt("userId", -1)));
		header.put("X-USER-HASH", sp.getString("userHash", ""));
		header.put("X-USER-DEVICE-ID", String.valueOf(sp.getInt("userDeviceId", -1)));
		header.put("X-USER-DEVICE-HASH", sp.getString("userDeviceHash", ""));
		header.put("X-IS-UNITY", "1");
		
		return header;
	}
	
	private class JSInterface {
		public SynchronousQueue<String> mMessageQueue = new SynchronousQueue<String>();
		
		JSInterface() {}
		
		/**
		 * put blocks the caller until another thread takes the message; an interrupt logs the
		 * error and drops the message.
		 */
		public void pushMessage(String message) {
			Log.d("WebView", message);
			try {
				mMessageQueue.put(message);
			} catch (InterruptedException e) {
				Log.d("WebView", "Queueing error - " + e.getMessage());
			}
		}
	}
}
