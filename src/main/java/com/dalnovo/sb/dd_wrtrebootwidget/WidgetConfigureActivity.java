/*
 * A configuration screen opens when a widget is placed. It prefills the host and user from shared
 * preferences and lets the user test an SSH login. Only a successful test enables the add button,
 * which saves the settings, refreshes the widget through Widget.updateAppWidget and returns the
 * widget id. The result stays canceled unless that button is used. Ads load on creation, and the
 * interstitial is shown as soon as it has loaded. The title-pref helpers keep a separate
 * per-widget string in another preferences file.
 */
package com.dalnovo.sb.dd_wrtrebootwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.InputStream;

public class WidgetConfigureActivity extends Activity {

	/**
	 * A different file from the login settings; each key is the prefix plus the widget id, for
	 * example "ddwrtwidget_5" for id 5.
	 */
	private static final String PREFS_NAME = "com.dalnovo.sb.dd_wrtrebootwidget.Widget";
	private static final String PREF_PREFIX_KEY = "ddwrtwidget_";
	/**
	 * Opened with the same file name Widget uses, so values saved here are the ones the widget
	 * reads on a tap.
	 */
	private static SharedPreferences prefs;

	/**
	 * Stays INVALID when the launching intent carries no id, and onCreate then closes the screen.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private CheckBox cb_showmessage;
	private CheckBox cb_showText;
	private EditText et_hostname;
	private EditText et_username;
	private EditText et_password;
	private EditText et_port;

	private Button btn_addwidget;
	private Button btn_testButton;
	private Button btn_help;
	private TextView txt_title, txt_hostname, txt_username, txt_password, txt_port;
	private ImageView iv_logo;
	private InterstitialAd interstitial;



	private String outputBuffer = "";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Set first so that pressing back or any early finish cancels the widget placement; only
		// the add button replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		try {
			// getActionBar can return null under some themes; any exception is ignored and setup
			// continues.
			getActionBar().hide();
		} catch (Exception e) {

		}


		setContentView(R.layout.widget_configure);

		prefs = getSharedPreferences("com.dalnovo.sb.dd_wrtrebootwidget", Context.MODE_PRIVATE);
		//Get View items
		btn_addwidget = findViewById(R.id.add_widget);
		btn_testButton = findViewById(R.id.btn_testconnection);
		btn_help = findViewById(R.id.btn_help);
		txt_title = findViewById(R.id.txt_title);
		txt_hostname = findViewById(R.id.txt_hostname);
		txt_username = findViewById(R.id.txt_username);
		txt_password = findViewById(R.id.txt_password);
		txt_port = findViewById(R.id.txt_port);
		et_hostname = findViewById(R.id.et_hostname);
		et_username = findViewById(R.id.et_username);
		et_password = findViewById(R.id.et_password);
		et_port = findViewById(R.id.et_port);
		cb_showmessage = findViewById(R.id.cb_showmessage);
		cb_showText = findViewById(R.id.checkBox_text);
		iv_logo = findViewById(R.id.iv_logo);
		// Set items data

		btn_addwidget.setText(getString(R.string.add_widget));
		btn_testButton.setText(getString(R.string.test_connection));
		txt_title.setText(getString(R.string.title));
		txt_hostname.setText(getString(R.string.hostname));
		txt_username.setText(getString(R.string.username));
		txt_password.setText(getString(R.string.Password));
		txt_port.setText(getString(R.string.port));
		et_hostname.setHint(getString(R.string.hint_hostname));
		et_hostname.setText(prefs.getString("host", ""));
		et_username.setHint(getString(R.string.hint_username));
		et_username.setText(prefs.getString("user",""));
		et_password.setHint(getString(R.string.hint_password));

		// The password is never prefilled, so the user has to retype it, and run the test, before
		// the add button becomes enabled.
		et_password.setText("");
		// The port gets no saved value; leaving it empty saves "", which Widget.getPort turns into
		// 22.
		et_port.setHint(getString(R.string.hint_port));
		cb_showmessage.setText(R.string.cb_showmessage);
		cb_showText.setText(R.string.cb_showtext);

		// Add listeners
		btn_addwidget.setOnClickListener(addOnClickListener);
		// Stays disabled until testOnClickListener sees command output from the router.
		btn_addwidget.setEnabled(false);
		btn_testButton.setOnClickListener(testOnClickListener);
		btn_help.setText("?");
		btn_help.setOnClickListener(helpOnClickListener);
		init_ads();
		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// If this activity was started with an intent without an app widget ID, finish with an error.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Ends with the RESULT_CANCELED set earlier, so the host discards the widget.
			finish();
		}




	}
	private void init_ads(){
		//interstitial
		interstitial = new InterstitialAd(WidgetConfigureActivity.this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdView mAdView = findViewById(R.id.adView);
		// One request object is used for both the banner and the interstitial load.
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// Load ads into Interstitial Ads
		interstitial.loadAd(adRequest);
		// Prepare an Interstitial Ad Listener
		interstitial.setAdListener(new AdListener() {
			public void onAdLoaded() {

				// Shows the interstitial as soon as it finishes loading, with no user action
				// needed.
				displayInterstitial();
			}
		});

	}
	public void displayInterstitial() {
		// If Ads are loaded, show Interstitial else show nothing.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}




	View.OnClickListener addOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Context context = WidgetConfigureActivity.this;

			//save values to prefs
			prefs.edit().putString("host", et_hostname.getText().toString()).apply();
			prefs.edit().putString("user", et_username.getText().toString()).apply();
			// Encoded with the platform default charset; Widget.getPassword decodes it back with
			// Base64.DEFAULT.
			prefs.edit().putString("pwd", Base64.encodeToString(et_password.getText().toString().getBytes(),Base64.DEFAULT)).apply();
			prefs.edit().putString("port", et_port.getText().toString()).apply();
			prefs.edit().putBoolean("msg", cb_showmessage.isChecked()).apply();

			// It is the responsibility of the configuration activity to update the app widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// The configure activity has to attach the click broadcast itself, because the new
			// instance is not guaranteed an onUpdate call first.
			Widget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			// Returning the same id with RESULT_OK confirms the placement to the host.
			setResult(RESULT_OK, resultValue);
			finish();



		}
	};
	View.OnClickListener testOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final Context context = WidgetConfigureActivity.this;
			// If the host, password or user is empty, no connection is tried and the button turns
			// red.
			if(et_hostname.getText().toString().equals("") || et_password.getText().toString().equals("") ||et_username.getText().toString().equals("")){
				btn_testButton.setBackgroundColor(Color.RED);
				btn_addwidget.setEnabled(false);

			}else{

				//Get login parameters
				String username = et_username.getText().toString();
				String password = et_password.getText().toString();
				String hostname = et_hostname.getText().toString();
				int port = 22;
				try {
					// An empty or non-numeric port, such as "22a", keeps the default of 22.
					port = Integer.parseInt(et_port.getText().toString());
				} catch (Exception e) {

				}


				// The SSH call runs off the main thread; its result is shown on it
				new AsyncTask<Integer, Void, String>() {
				@Override
				protected String doInBackground(Integer... params) {
				int port = params[0];
				// "x" is the failure marker: any byte of output is appended to it, so "help text"
				// becomes "xhelp text" and counts as success, while an exception, or a command
				// that prints nothing, leaves exactly "x".
				String outputBuffer = "x";

				try
				{
					JSch jsch = new JSch();
					// Create SSH Session
					Session session = jsch.getSession(username, hostname, port);

					// Add password
					session.setPassword(password);
					TrustFirstHostKey.checkHostKey(context, jsch, session);
					// Only the two-second connect timeout is set here; unlike the widget, no
					// socket read timeout is set.
					session.connect(2000);

					// Create SSH Channel
					ChannelExec channel = (ChannelExec) session.openChannel("exec");
					// Runs "help" instead of "reboot", so the test proves the login and command
					// execution without restarting the router.
					channel.setCommand("help");
					channel.connect();
					// Read the command output
					InputStream  in=channel.getInputStream();
					int data = in.read();
					while( data != -1)
					{
						outputBuffer = outputBuffer + (char)data;
						data = in.read();
					}

					channel.disconnect();
					session.disconnect();

				}catch (Exception e)
				{
					e.printStackTrace();

				}
				return outputBuffer;
				}

				@Override
				protected void onPostExecute(String outputBuffer) {
				// check for outputBuffer
				if (outputBuffer.equals("x")){
					btn_testButton.setBackgroundColor(Color.RED);
					btn_addwidget.setEnabled(false);
				}else{
					btn_testButton.setBackgroundColor(Color.GREEN);
					btn_addwidget.setEnabled(true);
				}
				}
				}.execute(port);



			}
		}
	};
	View.OnClickListener helpOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = "http://help.example/dd-wrt-reboot-widget/";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			// Opens the help page in whatever app handles ACTION_VIEW for that URL.
			startActivity(i);
		}
	};


	public String getHostname(){
		return prefs.getString("host", "");
	}
	public String getUsername(){
		return prefs.getString("user","");
	}
	public String getPassword(){
		return new String(Base64.decode(prefs.getString("pwd","") , Base64.DEFAULT));

	}
	public int getPort(){
		// Unlike Widget.getPort, a non-numeric value here is not caught and throws
		// NumberFormatException.
		return Integer.parseInt(prefs.getString("port", "22"));
	}
	public boolean getCheckbox(){
		// Defaults to true here, while Widget.getCheckbox defaults to false for the same key.
		return prefs.getBoolean("msg", true);
	}









	static void saveTitlePref(Context context, int appWidgetId, String text) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
		// commit writes synchronously on the calling thread, unlike the apply calls used for the
		// login settings.
		prefs.commit();
	}

	static String loadTitlePref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String titleValue = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
		if (titleValue != null) {
			return titleValue;
		} else {
			// Falls back to "test" when no title has been stored for that widget id.
			return "test";
		}
	}

	static void deleteTitlePref(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.remove(PREF_PREFIX_KEY + appWidgetId);
		// Removes only this widget's key and leaves other ids' titles in place.
		prefs.commit();
	}

}
