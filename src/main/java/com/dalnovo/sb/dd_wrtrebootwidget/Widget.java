/*
 * Turns a tap on the home-screen widget into a remote "reboot" command sent over SSH, using the
 * host, user, password and port that the configure activity saved to shared preferences.
 * updateAppWidget attaches a broadcast with the WIDGET_BUTTON action to the button. onReceive
 * catches that broadcast, checks Wi-Fi, reads the login values through the getters and runs the
 * JSch session on an AsyncTask, while goAsync keeps the receiver alive until onPostExecute
 * releases it. The static prefs handle is shared by all of this and must be set before any getter
 * runs.
 */
package com.dalnovo.sb.dd_wrtrebootwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.InputStream;

public class Widget extends AppWidgetProvider {

	/**
	 * Static so that it outlives the short-lived receiver instance; onUpdate sets it, and
	 * onReceive sets it lazily because a tap can arrive in a process where onUpdate never ran.
	 */
	private static SharedPreferences prefs;



	/**
	 * Used as the action of the broadcast built in updateAppWidget and matched in onReceive, so
	 * both must keep the same value.
	 */
	public static String WIDGET_BUTTON = "com.dalnovo.sb.dd_wrtrebootwidget.WIDGET_BUTTON";


	/**
	 * These four fields are overwritten from prefs on every tap; the initial values only matter
	 * until then.
	 */
	String username="";			//dd-wrt admin username
	String password="";			//dd-wrt admin password
	String hostname="";			//DNS or IP of dd-wrt router
	int port = 22;



	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {

		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
		// Uses the same preferences file name that WidgetConfigureActivity writes to, which is how
		// the saved login reaches this class.
		prefs = context.getSharedPreferences(
				"com.dalnovo.sb.dd_wrtrebootwidget", Context.MODE_PRIVATE);
	}


	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
		}
	}

	@Override
	public void onEnabled(Context context) {
		// Enter relevant functionality for when the first widget is created
	}

	@Override
	public void onDisabled(Context context) {
		// Enter relevant functionality for when the last widget is disabled
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Lets the base class dispatch the standard widget broadcasts to onUpdate and onDeleted,
		// so only the custom action is handled here.
		super.onReceive(context, intent);
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi connection is checked, so a phone on mobile data alone gets the "No
		// network" toast.
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		try{
			if (WIDGET_BUTTON.equals(intent.getAction())) {


				if (mWifi.isConnected()) {
					if (prefs == null) { //init prefs
						prefs = context.getSharedPreferences("com.dalnovo.sb.dd_wrtrebootwidget", Context.MODE_PRIVATE);
					}
					//Get login parameters
					username = getUsername();
					password = getPassword();
					hostname = getHostname();
					port = getPort();
					// An empty host, user or password means the widget was never configured; the
					// toast appends the raw username, hostname and port directly.
					if (username.equals("") || password.equals("") || hostname.equals("")) {
						Toast.makeText(context, "Error, please reconfigure your widget" +getUsername()+getHostname() + getPort(), Toast.LENGTH_LONG).show();
						return;
					}

					// The SSH call runs off the main thread; the receiver stays alive until it is done
					final PendingResult result = goAsync();
					new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
					String outputBuffer = "x";
					boolean succes=true;
					try {
						JSch jsch = new JSch();
						// Create SSH Session
						Session session = jsch.getSession(username, hostname, port);

						// Add password
						session.setPassword(password);
						// Runs before connect, so any exception it throws makes the attempt count
						// as a failure.
						TrustFirstHostKey.checkHostKey(context, jsch, session);
						// Two-second socket read timeout and two-second connect timeout, so an
						// unreachable host fails quickly.
						session.setTimeout(2000);
						session.connect(2000);

						// Create SSH Channel
						ChannelExec channel = (ChannelExec) session.openChannel("exec");
						channel.setCommand("reboot");
						channel.connect();

						// Read the command output
						InputStream  in=channel.getInputStream();
						// Reading until -1 waits for the remote command to close its output before
						// both the channel and the session are disconnected.
						int data = in.read();
						while( data != -1)
						{
							outputBuffer = outputBuffer + (char)data;
							data = in.read();
						}

						channel.disconnect();
						session.disconnect();

					} catch (Exception e) {
						e.printStackTrace();
						// Any failure in session setup, connecting or reading turns into false for
						// onPostExecute.
						succes = false;
					}
					return succes;
					}

					@Override
					protected void onPostExecute(Boolean succes) {
					// Status toasts appear only when the "msg" preference is true; here it
					// defaults to false.
					if(getCheckbox()){
						if(succes){
							Toast.makeText(context, context.getString(R.string.status_rebooting), Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(context, context.getString(R.string.status_failed), Toast.LENGTH_LONG).show();
						}
					}
					// Must run on every path, otherwise the pending broadcast from goAsync is
					// never released.
					result.finish();
					}
					}.execute();
				}else{
					Toast.makeText(context, "No network", Toast.LENGTH_LONG).show();
				}
			}
		}catch (Exception e){
			// Exceptions thrown while reading preferences or starting the task end up here as a
			// generic toast.
			Toast.makeText(context, "Error", Toast.LENGTH_LONG).show();
		}
	}






	/**
	 * Every widget instance gets the same broadcast, because request code 0 and
	 * FLAG_UPDATE_CURRENT reuse one PendingIntent, so a tap never says which instance was pressed.
	 */
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

		Intent intent = new Intent(WIDGET_BUTTON);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.imageButton, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, views);



	}






	public String getHostname(){
		return prefs.getString("host", "");
	}
	public String getUsername(){
		return prefs.getString("user","");
	}
	public String getPassword(){
		// Reverses the Base64 encoding that the configure activity applies before saving the
		// password.
		return new String(Base64.decode(prefs.getString("pwd","") , Base64.DEFAULT));

	}
	public int getPort(){
		try {
			// The port is saved as text; input such as "abc" or an empty field throws and falls
			// back to 22.
			return Integer.parseInt(prefs.getString("port", "22"));
		} catch (NumberFormatException e) {
			return 22;	//DD-WRT Default SSH port
		}
	}
	public boolean getCheckbox(){
		return prefs.getBoolean("msg", false);
	}

}
