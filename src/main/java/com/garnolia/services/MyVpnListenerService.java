/*
 * Keeps a foreground VPN status notification in step with the state reported by a bound
 * VpnStateService, and reconnects after errors with a growing delay. onCreate builds the
 * VpnManager and binds the state service. Once bound, the connection object registers this service
 * as listener and calls stateChanged, which from then on drives everything. Errors and SERVER_DOWN
 * go to handleError, which either schedules a delayed startConnect on the main-thread handler or
 * gives up through stopConnection. That choice depends on the active network type and two
 * reconnect preferences. While connected, a Timer runs a ping task every ten seconds; errors,
 * DISABLED and onDestroy stop it.
 */
package com.garnolia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.garnolia.MainActivity;
import com.garnolia.R;
import com.garnolia.utils.Constants;
import com.garnolia.utils.Log;
import com.garnolia.utils.NotificationUtils;
import com.garnolia.utils.ping.PingTimerTask;

import java.util.Timer;

import org.strongswan.android.errors.NoInternetConnectionException;
import org.strongswan.android.errors.NoPermissionException;
import org.strongswan.android.errors.ProfileNotFoundException;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.manager.VpnManager;

public class MyVpnListenerService extends Service implements VpnStateService.VpnStateListener {
	private static final String TAG = MyVpnListenerService.class.getSimpleName();
	private static final String DISCONNECT_ACTION = "action_disconnect";
	public static final String CHANNEL_ID = "ForegroundServiceChannel";

	/**
	 * Bound to the main looper, so the reconnect runnable and the connect call it makes run on the
	 * main thread.
	 */
	Handler handler;
	/**
	 * Picks the backoff step in startReconnectTimer; only DISABLED and stopConnection set it back
	 * to 0, CONNECTED does not.
	 */
	int countOfReconnect = 0;
	SharedPreferences sp;
	Runnable reconnectRunnable;
	/**
	 * Set on CONNECTED and cleared on DISABLED; it decides whether DISABLED also stops this
	 * service and the two VPN services.
	 */
	boolean isWasConnected = false;
	/**
	 * Created on first use and then reused, so each new status only changes the text of the same
	 * builder.
	 */
	NotificationCompat.Builder statusNotificationBuilder;
	VpnManager vpnManager;
	/**
	 * A cancelled Timer cannot be scheduled again, so startPingTimer creates a new one each time.
	 */
	Timer pingTimer;
	Bitmap largeIcon = null;
	/**
	 * Null until the binding completes and again after onServiceDisconnected.
	 */
	private VpnStateService stateService;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		handler = new Handler(Looper.getMainLooper());
		sp = getSharedPreferences(Constants.PREF_KEY, Context.MODE_PRIVATE);
		String deviceId = sp.getString(Constants.DEVICE_ID, "");
		vpnManager = new VpnManager(this, deviceId);
		// Binding is asynchronous, so no state events arrive until onServiceConnected runs.
		bindService(new Intent(this, VpnStateService.class), mServiceConnection, Service.BIND_AUTO_CREATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		if (intent != null && intent.getAction() != null) {
			Log.d(TAG, "action" + intent.getAction());
		}
		// Only the disconnect action is acted on; with START_STICKY the system may restart the
		// service with a null intent, which these checks let through.
		if (intent != null && DISCONNECT_ACTION.equals(intent.getAction())) {
			Log.d(TAG, "vpn manager status " + vpnManager.getFullStatus());
			if (vpnManager.isConnectedOrConnecting()) {
				vpnManager.disconnect();
				sp.edit().putBoolean(Constants.PREF_DISCONNECTED_BY_SCREEN_OFF, true).apply();
			}

		}
		return START_STICKY;
	}

	public void showVpnStatusNotification(Context context, NotificationCompat.Builder notificationBuilder, String status, int resIconId) {
		Notification statusNotification = getVpnStatusNotification(context, notificationBuilder, status, resIconId);
		// A fixed id makes each call replace the same foreground notification instead of adding
		// one.
		startForeground(Constants.NOTIFY_ID_VPN_STATUS, statusNotification);
	}

	public Notification getVpnStatusNotification(Context context, NotificationCompat.Builder notificationBuilder, String status, int resIconId) {
		createNotificationChannel();
		if (largeIcon == null) {
			largeIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.ic_launcher);
		}
		// setAutoCancel is called twice and the later false wins, so a tap does not dismiss the
		// notification.
		notificationBuilder.setLargeIcon(largeIcon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(status)
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(status))
				.setAutoCancel(false)
				.setSmallIcon(resIconId);

		Intent mainIntent;
		mainIntent = new Intent(context, MainActivity.class);
		mainIntent.setAction("com.garnolia.action.main");
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(mainIntent);
		PendingIntent contentIntent = stackBuilder.getPendingIntent(0, getPiFlags());
		notificationBuilder.setContentIntent(contentIntent);

		Notification notification = notificationBuilder.build();
		// FLAG_NO_CLEAR keeps a clear-all action from removing the status notification.
		notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
		return notification;
	}

	private int getPiFlags() {
		// With request code 0 and FLAG_UPDATE_CURRENT every build reuses one PendingIntent;
		// FLAG_IMMUTABLE exists from API 23, so it is added only there.
		int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			piFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return piFlags;
	}


	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel serviceChannel = new NotificationChannel(
					CHANNEL_ID,
					"Foreground Service Channel",
					NotificationManager.IMPORTANCE_HIGH
			);

			NotificationManager manager = getSystemService(NotificationManager.class);
			if (manager != null) {
				manager.createNotificationChannel(serviceChannel);
			}
		}
	}

	public void showStatusNotification(String status) {
		if (statusNotificationBuilder == null)
			statusNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
		showVpnStatusNotification(this, statusNotificationBuilder, status, R.drawable.ic_launcher);
	}

	public void startReconnectTimer() {
		// Clearing first keeps at most one reconnect pending, however many errors arrive.
		cancelReconnectTimer();
		//reconnect with delay
		Log.e(TAG, "startReconnectTimer");
		reconnectRunnable = () -> {
			// The count rises when the attempt runs, not when it is scheduled, so the next error
			// waits one step longer.
			countOfReconnect++;
			Log.d(TAG, "countOfReconnect " + countOfReconnect);
			startConnect();
		};

		long reconnectTime;
		// Example: the first error waits FIRST_PERIOD; after two attempts have run the count is 2
		// and the wait is THIRD_PERIOD; from the fourth scheduling on it stays at FOURTH_PERIOD.
		// The last branch is reached only by a negative count.
		if (countOfReconnect == 0) {
			reconnectTime = Constants.FIRST_PERIOD;
		} else if (countOfReconnect == 1) {
			reconnectTime = Constants.SECOND_PERIOD;
		} else if (countOfReconnect == 2) {
			reconnectTime = Constants.THIRD_PERIOD;
		} else if (countOfReconnect >= 3) {
			reconnectTime = Constants.FOURTH_PERIOD;
		} else {
			reconnectTime = 0;
		}

		Log.d(TAG, "reconnectTime " + reconnectTime);
		handler.postDelayed(reconnectRunnable, reconnectTime);
	}

	public void cancelReconnectTimer() {
		if (handler != null) {
			handler.removeCallbacks(reconnectRunnable);
			Log.d(TAG, "remove callbacks");
		}
	}

	public void handleError() {
		// The ping timer stops whether or not a reconnect follows; CONNECTED starts it again.
		stopPingTimer();
		//проверяем тип сети
		boolean isReconnectForMobile = sp.getBoolean(Constants.PREF_IS_RECONNECT_MOBILE, Constants.DEFAULT_IS_RECONNECT);
		boolean isReconnectForWifi = sp.getBoolean(Constants.PREF_IS_RECONNECT_WIFI, Constants.DEFAULT_IS_RECONNECT);
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Example: Wi-Fi active with its preference off gives stopConnection, as does a network
		// that is neither Wi-Fi nor mobile, or no connected network at all.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			if ((activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) && isReconnectForWifi) {
				//переподключение для wifi
				startReconnectTimer();
			} else if ((activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) && isReconnectForMobile) {
				//переподключение для мобильной сети
				startReconnectTimer();
			} else {
				stopConnection();
			}
		} else {
			stopConnection();
		}
	}

	public void stopConnection() {
		Log.d(TAG, "stopConnection DISCONNECTED_BY_NETWORK");
		// Every give-up path, including having no network, records this flag.
		sp.edit().putBoolean(Constants.PREF_DISCONNECTED_BY_NETWORK, true).apply();
		stopForeground(true);
		NotificationUtils.closeNotification(this, Constants.NOTIFY_ID_VPN_STATUS);
		vpnManager.disconnect();
		// A later error then starts the backoff again from FIRST_PERIOD.
		countOfReconnect = 0;
	}

	/**
	 * Called on each change and once directly from onServiceConnected, so it reads the current
	 * state instead of assuming a transition. Any error other than NO_ERROR wins over the
	 * connection state.
	 */
	@Override
	public void stateChanged() {
		VpnStateService.State vpnState = stateService.getState();
		VpnStateService.ErrorState errorState = stateService.getErrorState();

		Log.d(TAG, "state " + vpnState.name());
		Log.d(TAG, "error " + errorState.name());
		if (errorState != VpnStateService.ErrorState.NO_ERROR) {
			handleError();
		} else {
			//обработка состояния
			switch (vpnState) {
				case DISABLED:
					countOfReconnect = 0;
					stopPingTimer();
					stopForeground(true);
					NotificationUtils.closeNotification(this, Constants.NOTIFY_ID_VPN_STATUS);
					// Only after a session reached CONNECTED does DISABLED shut this service and
					// the VPN services down; a DISABLED seen on first bind leaves them running.
					if (isWasConnected) {
						isWasConnected = false;
						stopSelf();
						stopService(new Intent(this, VpnStateService.class));
						stopService(new Intent(this, CharonVpnService.class));
					}
					break;
				case CONNECTING:
					showStatusNotification(getString(R.string.connecting));
					break;
				case CONNECTED:
					// Cancelling here keeps a scheduled attempt from firing on a live connection.
					sp.edit().putBoolean(Constants.PREF_DISCONNECTED_BY_SCREEN_OFF, false).apply();
					cancelReconnectTimer();
					showStatusNotification(getString(R.string.connected_notification));
					startPingTimer();
					isWasConnected = true;
					break;
				// SERVER_DOWN takes the same path as an error; states without a case are ignored.
				case SERVER_DOWN:
					handleError();
					break;
			}
		}
	}

	public void startConnect() {
		Log.d(TAG, "changeVpnStatus");
		// Without permission nothing happens and no new timer is set, so the reconnect chain stops
		// here.
		if (vpnManager != null && vpnManager.isPermissionGranted())
			connect();
	}

	public void connect() {
		Log.d(TAG, "connect");
		try {
			// The notification goes up first, which puts the service in the foreground before the
			// VPN starts.
			showStatusNotification(getString(R.string.connecting));
			vpnManager.connect();
		} catch (NoInternetConnectionException e) {
			Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
			e.printStackTrace();
			// Only a missing internet connection schedules another attempt; profile and permission
			// failures end after the toast.
			startReconnectTimer();
		} catch (ProfileNotFoundException e) {
			Toast.makeText(this, R.string.no_profile_found, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		} catch (NoPermissionException e) {
			Toast.makeText(this, R.string.no_permission, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null lets clients start this service but not bind to it.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "onDestroy");
		if (vpnManager != null) {
			vpnManager.simpleUnbind();
		}
		// Unregistering before unbinding stops stateChanged calls on a destroyed service; the
		// reference is null if the binding never completed or was lost.
		if (stateService != null) {
			stateService.unregisterListener(MyVpnListenerService.this);
		}
		try {
			// unbindService throws IllegalArgumentException when the connection is not bound.
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		cancelReconnectTimer();
		stopPingTimer();
		try {
			if (largeIcon != null) {
				largeIcon.recycle();
				largeIcon = null;
			}
		} catch (Exception e) {
		}
	}

	private void startPingTimer() {
		Log.v(TAG, "startPingTimer");
		// Stopping first keeps one timer alive. The first ping runs ten seconds after start, then
		// every ten seconds, on the Timer's own thread.
		stopPingTimer();
		pingTimer = new Timer();
		PingTimerTask pingTimerTask = new PingTimerTask(this);
		//создание пинг таймера
		pingTimer.schedule(pingTimerTask, Constants.TEN_SECONDS, Constants.TEN_SECONDS);
	}

	//остановка пинг таймера
	private void stopPingTimer() {
		Log.v(TAG, "stopPingTimer");
		try {
			// Cancelling an already cancelled Timer has no effect, so repeated stops are harmless.
			if (pingTimer != null) {
				pingTimer.cancel();
				pingTimer.purge();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		Log.e(TAG, "onTrimMemory " + level);
		// Levels are only logged, one label per group; nothing is released.
		switch (level) {
			case TRIM_MEMORY_UI_HIDDEN:
				Log.e(TAG, "TRIM_MEMORY_UI_HIDDEN");
				break;
			case TRIM_MEMORY_RUNNING_LOW:
			case TRIM_MEMORY_RUNNING_MODERATE:
			case TRIM_MEMORY_RUNNING_CRITICAL:
				Log.e(TAG, "TRIM_MEMORY_RUNNING_LOW");
				break;
			case TRIM_MEMORY_COMPLETE:
			case TRIM_MEMORY_MODERATE:
			case TRIM_MEMORY_BACKGROUND:
				Log.e(TAG, "TRIM_MEMORY_COMPLETE");
				break;
		}
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		//отключение сервиса
		@Override
		public void onServiceDisconnected(ComponentName name) {
			stateService = null;
			Log.d(TAG, "onServiceDisconnected");
		}

		//подключение к сервису
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast to LocalBinder works only for an in-process binding.
			stateService = ((VpnStateService.LocalBinder) service).getService();
			stateService.registerListener(MyVpnListenerService.this);
			stateChanged();
			Log.d(TAG, "onServiceConnected");
		}
	};
}
