/*
 * Drives the configure activity and placed widget under Robolectric against a local SSH server
 * standing for the router, checking button colours, toasts, saved settings and which commands
 * reached the server. Each test gets a fresh Router on a free port and closes it afterwards.
 * Clicks start work off the main thread that posts its result back, so helpers first clear or
 * count the visible result, then sleep and idle the main looper until it changes. Replacing the
 * router keeps its port but changes its host key, which is how refused keys are tested.
 */
package com.dalnovo.sb.dd_wrtrebootwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;

import ddwrt.Router;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Lets tests create widgets and reach the views the provider gave them.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
	private Router router;

	@Before
	public void startRouter() throws Exception {
		// Port 0 lets the server pick a free port; port() reports the bound one, which every
		// helper connects to.
		router = new Router("root", "secret", 0);
	}

	@After
	public void stopRouter() throws Exception {
		router.close();
	}

	private WidgetConfigureActivity configure(int widgetId) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// setup() takes the activity through create, start and resume, so its views are ready.
		return Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup().get();
	}

	// Idles the main looper until the work that a click started off it has shown its result.
	private static void await(BooleanSupplier shown) throws InterruptedException {
		// At most 400 rounds of 25 ms, about 10 seconds; on timeout it returns quietly and the
		// caller's next assertion fails instead.
		for (int i = 0; i < 400 && !shown.getAsBoolean(); i++) {
			Thread.sleep(25);
			// Runs what the background work posted back, such as colouring the button or showing a
			// toast.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Button clickTest(Activity activity, String host, String user, String password, int port) {
		((EditText) activity.findViewById(R.id.et_hostname)).setText(host);
		((EditText) activity.findViewById(R.id.et_username)).setText(user);
		((EditText) activity.findViewById(R.id.et_password)).setText(password);
		((EditText) activity.findViewById(R.id.et_port)).setText(String.valueOf(port));
		Button test = activity.findViewById(R.id.btn_testconnection);
		// The null background is later replaced by the result colour, so a non-null one marks a
		// finished test.
		test.setBackground(null);
		test.performClick();
		return test;
	}

	private Button testConnection(Activity activity, String host, String user, String password) throws InterruptedException {
		Button test = clickTest(activity, host, user, password, router.port());
		await(() -> test.getBackground() != null);
		return test;
	}

	// The router at the same address comes back with a new host key.
	private void replaceRouter() throws Exception {
		// The saved port still points here, but the new server presents a key unlike the one
		// stored on earlier connections.
		int port = router.port();
		router.close();
		router = new Router("root", "secret", port);
	}

	private static int color(Button button) {
		// Throws while the background is still null, as after a timed-out wait.
		return ((ColorDrawable) button.getBackground()).getColor();
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("com.dalnovo.sb.dd_wrtrebootwidget", Context.MODE_PRIVATE);
	}

	private WidgetConfigureActivity addWidget(int widgetId) throws InterruptedException {
		WidgetConfigureActivity activity = configure(widgetId);
		// Add is only enabled after a green test, so the test runs first.
		testConnection(activity, "localhost", "root", "secret");
		((CheckBox) activity.findViewById(R.id.cb_showmessage)).setChecked(true);
		activity.findViewById(R.id.add_widget).performClick();
		return activity;
	}

	private void setWifi(boolean connected) {
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		// Swaps the Wi-Fi network info the shadow connectivity manager reports, so the widget sees
		// Wi-Fi up or down.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	private void pressWidgetButton(int widgetId) throws InterruptedException {
		// Counting first means only a toast raised by this press ends the wait.
		int toasts = ShadowToast.shownToastCount();
		widgets.getViewFor(widgetId).findViewById(R.id.imageButton).performClick();
		await(() -> ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void configureScreenOpensWithStringsAndSavedSettings() {
		// Saved host and user fill their fields, but the stored password is not shown back.
		prefs().edit().putString("host", "router.lan").putString("user", "admin").putString("pwd", "c2VjcmV0").commit();
		WidgetConfigureActivity activity = configure(7);

		assertFalse(activity.isFinishing());
		assertEquals(context.getString(R.string.title), ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(context.getString(R.string.test_connection), ((Button) activity.findViewById(R.id.btn_testconnection)).getText().toString());
		assertEquals(context.getString(R.string.hint_port), ((EditText) activity.findViewById(R.id.et_port)).getHint().toString());
		assertEquals("router.lan", ((EditText) activity.findViewById(R.id.et_hostname)).getText().toString());
		assertEquals("admin", ((EditText) activity.findViewById(R.id.et_username)).getText().toString());
		assertEquals("", ((EditText) activity.findViewById(R.id.et_password)).getText().toString());
		assertFalse(activity.findViewById(R.id.add_widget).isEnabled());

		// Started without a widget id extra, the activity finishes at once.
		WidgetConfigureActivity noWidget = Robolectric.buildActivity(WidgetConfigureActivity.class).setup().get();
		assertTrue(noWidget.isFinishing());
	}

	@Test
	public void adsAreAskedForAndNoneServed() {
		ShadowLog.clear();
		configure(7);

		List<ShadowLog.LogItem> ads = ShadowLog.getLogsForTag("Ads");
		// One entry each from AdView.loadAd and InterstitialAd.loadAd, which only log here.
		assertEquals(2, ads.size());
		assertTrue(ads.get(0).msg.startsWith("banner requested"));
		assertTrue(ads.get(1).msg.startsWith("interstitial"));
	}

	@Test
	public void testConnectionEnablesAddOnlyWhenTheRouterAnswers() throws Exception {
		WidgetConfigureActivity activity = configure(7);
		Button add = activity.findViewById(R.id.add_widget);

		// An empty password fails without any command reaching the server.
		assertEquals(Color.RED, color(testConnection(activity, "localhost", "root", "")));
		assertFalse(add.isEnabled());
		assertTrue(router.ran.isEmpty());

		assertEquals(Color.RED, color(testConnection(activity, "localhost", "root", "wrong")));
		assertFalse(add.isEnabled());

		assertEquals(Color.GREEN, color(testConnection(activity, "localhost", "root", "secret")));
		assertTrue(add.isEnabled());
		// A passing test runs only help on the router.
		assertEquals(List.of("help"), router.ran);

		replaceRouter();
		// The key stored by the green test no longer matches, so even the right password gets red
		// and nothing runs.
		assertEquals(Color.RED, color(testConnection(activity, "localhost", "root", "secret")));
		assertFalse(add.isEnabled());
		assertTrue(router.ran.isEmpty());

		// The socket accepts into its backlog but never speaks SSH, so the connection hangs until
		// the app gives up.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Button test = clickTest(activity, "localhost", "root", "secret", silent.getLocalPort());
			// Still null right after the click, so the attempt runs off the main thread; red must
			// arrive within await's limit.
			assertEquals(null, test.getBackground());
			await(() -> test.getBackground() != null);
			assertEquals(Color.RED, color(test));
		}
	}

	@Test
	public void addWidgetStoresTheSettingsAndReturnsTheWidgetId() throws Exception {
		int widgetId = widgets.createWidget(Widget.class, R.layout.widget);
		WidgetConfigureActivity activity = addWidget(widgetId);

		SharedPreferences prefs = prefs();
		assertEquals("localhost", prefs.getString("host", null));
		assertEquals("root", prefs.getString("user", null));
		// The password is stored Base64-encoded, not as typed.
		assertEquals("secret", new String(Base64.decode(prefs.getString("pwd", ""), Base64.DEFAULT)));
		assertEquals(String.valueOf(router.port()), prefs.getString("port", null));
		assertTrue(prefs.getBoolean("msg", false));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result carries the widget id the host passed in, as a widget configure result must.
		assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helpButtonOpensTheHelpPage() {
		WidgetConfigureActivity activity = configure(7);
		activity.findViewById(R.id.btn_help).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http", started.getData().getScheme());
	}

	@Test
	public void placedWidgetButtonSendsTheWidgetBroadcast() {
		int widgetId = widgets.createWidget(Widget.class, R.layout.widget);
		// No settings are needed: the click alone sends the widget's own broadcast.
		widgets.getViewFor(widgetId).findViewById(R.id.imageButton).performClick();

		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		assertEquals(Widget.WIDGET_BUTTON, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void widgetButtonRebootsTheRouterOnWifi() throws Exception {
		int widgetId = widgets.createWidget(Widget.class, R.layout.widget);
		addWidget(widgetId);
		// Drops the help run by the connection test in addWidget.
		router.ran.clear();

		setWifi(true);
		pressWidgetButton(widgetId);
		assertEquals(List.of("reboot"), router.ran);
		assertEquals(context.getString(R.string.status_rebooting), ShadowToast.getTextOfLatestToast());

		// A wrong stored password makes the reboot fail.
		prefs().edit().putString("pwd", Base64.encodeToString("wrong".getBytes(), Base64.DEFAULT)).commit();
		pressWidgetButton(widgetId);
		assertEquals(context.getString(R.string.status_failed), ShadowToast.getTextOfLatestToast());

		prefs().edit().putString("pwd", Base64.encodeToString("secret".getBytes(), Base64.DEFAULT)).commit();
		// With the right password back, a changed host key alone still fails and runs nothing.
		replaceRouter();
		pressWidgetButton(widgetId);
		assertEquals(context.getString(R.string.status_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(router.ran.isEmpty());

		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			prefs().edit().putString("port", String.valueOf(silent.getLocalPort())).commit();
			int toasts = ShadowToast.shownToastCount();
			widgets.getViewFor(widgetId).findViewById(R.id.imageButton).performClick();
			// One idle right after the press shows no toast yet, so the press returned before the
			// hung connection ended.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(toasts, ShadowToast.shownToastCount());
			await(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals(context.getString(R.string.status_failed), ShadowToast.getTextOfLatestToast());
		}

		// Without Wi-Fi the widget reports no network and the router gets no command.
		setWifi(false);
		router.ran.clear();
		pressWidgetButton(widgetId);
		assertEquals("No network", ShadowToast.getTextOfLatestToast());
		assertTrue(router.ran.isEmpty());
	}

	@Test
	public void widgetButtonWithoutSettingsAsksToReconfigure() throws Exception {
		int widgetId = widgets.createWidget(Widget.class, R.layout.widget);
		// Only the port is saved; missing host, user and password bring the reconfigure message.
		prefs().edit().putString("port", String.valueOf(router.port())).commit();
		setWifi(true);
		pressWidgetButton(widgetId);

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error, please reconfigure your widget"));
		assertTrue(router.ran.isEmpty());
	}
}
