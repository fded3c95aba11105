/*
 * Checks the web overlay that Manager puts over the launched game: a hidden WebView and progress
 * bar, loads that send the app's headers, and margins scaled from a 640×960 canvas. It also checks
 * how links are split among the browser, other apps, the market page, the game and the WebView
 * itself.
 */
package tv.talrotix.lib.unity.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import tv.talrotix.app.HelloKittyLab.UnityPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest
{
	private UnityPlayerActivity activity;
	private Manager manager;
	private ViewGroup overlay;
	private WebView webView;

	@Before
	public void initOnTheLaunchedApp()
	{
		activity = Robolectric.setupActivity(UnityPlayerActivity.class);
		manager = new Manager();
		manager.init(640, 960);
		// Child 0 of the content frame is the UnityPlayer. init adds the overlay after it, with
		// the WebView first and the progress bar second.
		overlay = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
		webView = (WebView) overlay.getChildAt(0);
	}

	private ShadowWebView web()
	{
		return shadowOf(webView);
	}

	private String gameMessage(int index)
	{
		return ShadowLog.getLogsForTag("Unity").get(index).msg;
	}

	private Intent nextStarted()
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void initAddsAHiddenWebViewAndProgressBar()
	{
		assertEquals(View.GONE, webView.getVisibility());
		assertTrue(overlay.getChildAt(1) instanceof ProgressBar);
		assertEquals(View.GONE, overlay.getChildAt(1).getVisibility());
	}

	@Test
	public void loadSendsTheHeadersAndClearsTheCacheWhenAsked()
	{
		// User ID and hash are read from the preferences file named after the package, so they are
		// written there, with commit, before the load.
		activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
				.putInt("userId", 42).putString("userHash", "hash").commit();
		manager.load("https://example.com/page", false);

		assertEquals("https://example.com/page", web().getLastLoadedUrl());
		assertEquals("42", web().getLastAdditionalHttpHeaders().get("X-USER-ID"));
		assertEquals("hash", web().getLastAdditionalHttpHeaders().get("X-USER-HASH"));
		assertEquals("1.1.5", web().getLastAdditionalHttpHeaders().get("X-APP-BUILD-REVISION"));
		// Cache mode stays off LOAD_NO_CACHE until a load passes true, which switches it.
		assertNotEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
		manager.load("https://example.com/page", true);
		assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
	}

	@Test
	public void loadByKeyLoadsTheKeysUrlAndUnknownKeysNothing()
	{
		manager.loadByKey("unknown", false);
		// An unknown key loads nothing, so no URL is recorded at all.
		assertNull(web().getLastLoadedUrl());

		// MAIN resolves to this URL, and keyed loads send X-IS-UNITY set to 1.
		manager.loadByKey("MAIN", false);
		assertEquals("https://www.example.com/", web().getLastLoadedUrl());
		assertEquals("1", web().getLastAdditionalHttpHeaders().get("X-IS-UNITY"));
	}

	@Test
	public void setVisibilityShowsAndHides()
	{
		manager.setVisibility(true);
		assertEquals(View.VISIBLE, webView.getVisibility());
		manager.setVisibility(false);
		assertEquals(View.GONE, webView.getVisibility());
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp-mdpi")
	public void setDimensionSetsMarginsFromCanvasToDeviceWidth()
	{
		// The expected margins trace as follows: the 640-wide canvas on a 320-pixel mdpi screen
		// scales by 0.5, so 400×300 becomes 200×150 and 10, 20 become 5, 10. Left 60+5=65 and
		// right 60−5=55 share the 120 spare pixels. Top 165−10=155 and bottom 165+10=175 share the
		// 330 spare of the scaled 480 height, not the screen's 470.
		manager.setDimension(400, 300, 10, 20);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(65, params.leftMargin);
		assertEquals(55, params.rightMargin);
		assertEquals(155, params.topMargin);
		assertEquals(175, params.bottomMargin);
	}

	@Test
	public void talrotixLinksOpenTheBrowserOrTheAppOrItsMarketPage()
	{
		WebViewClient client = web().getWebViewClient();
		String app = "myapp://open";
		String appLink = "talrotix://link/app?url=" + Uri.encode(app) + "&ps_package_name=com.example.other";

		// A browser link starts a view of its decoded url parameter and returns true.
		assertTrue(client.shouldOverrideUrlLoading(webView, "talrotix://link/browser?url=" + Uri.encode("https://example.com/")));
		assertEquals("https://example.com/", nextStarted().getDataString());
		// No activity handles the app link's url yet, so it falls back to the market page for its
		// ps_package_name.
		assertTrue(client.shouldOverrideUrlLoading(webView, appLink));
		assertEquals("market://details?id=com.example.other", nextStarted().getDataString());

		ResolveInfo other = new ResolveInfo();
		other.activityInfo = new ActivityInfo();
		other.activityInfo.packageName = "com.example.other";
		other.activityInfo.name = "Main";
		// Once an activity of that package resolves the url, the same link starts the url itself.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(app)), other);
		assertTrue(client.shouldOverrideUrlLoading(webView, appLink));
		assertEquals(app, nextStarted().getDataString());
	}

	@Test
	public void customSchemeGoesToTheGameAndMailtoToAMailApp()
	{
		WebViewClient client = web().getWebViewClient();
		// Once set, URLs in that scheme go to the game whole instead of being loaded.
		manager.setCustomScheme("mygame");

		assertTrue(client.shouldOverrideUrlLoading(webView, "mygame://reward?id=1"));
		assertEquals("WebView.OnReceiveCustomScheme(mygame://reward?id=1)", gameMessage(0));
		// mailto links start ACTION_SENDTO with the same URI, so a mail app handles them rather
		// than the page.
		client.shouldOverrideUrlLoading(webView, "mailto:help@example.com");
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@example.com", mail.getDataString());
	}

	@Test
	public void ownHostsReloadWithHeadersAndOthersAreLeftToTheWebView()
	{
		WebViewClient client = web().getWebViewClient();

		// Ordinary hosts return false so the WebView loads them itself, and no load call is
		// recorded. The loopback host on port 8080 is reloaded through Manager with X-IS-UNITY and
		// returns true.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
		assertNull(web().getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/page"));
		assertEquals("http://127.0.0.1:8080/page", web().getLastLoadedUrl());
		assertEquals("1", web().getLastAdditionalHttpHeaders().get("X-IS-UNITY"));
	}

	@Test
	public void pageEventsAreSentToTheGame()
	{
		WebViewClient client = web().getWebViewClient();
		client.onPageFinished(webView, "https://example.com/");
		// Error code and description reach the game joined by a tab, while a finished page sends
		// OnLoadComplete with no argument.
		client.onReceivedError(webView, -2, "host lookup", "https://example.com/");

		assertEquals("WebView.OnLoadComplete()", gameMessage(0));
		assertEquals("WebView.OnLoadFailure(-2\thost lookup)", gameMessage(1));
	}
}
