package com.solrovio.lagudennycaknanlosdol;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * AudioCacheLoader loads saved cache index data and registers the
 * loaded map with {@link AudioCacheService#registerCache}.
 * </p><p>
 * Results are reported with local broadcasts-
 * {@link LocalBroadcastManager}.
 * </p>
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * The loader shares the notification id and channel of the saver and the updater.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	private static String channelId = "audio_cache";


	/**
	 * Tracks whether startForeground was called, so stopForeground runs only when needed.
	 */
	private boolean foregroundStarted;

	private SaveTask loadTask;

	private LocalBroadcastManager broadcastManager;


	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set Notification Manager:
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(
						Context.NOTIFICATION_SERVICE
				);

		// Create channels on API 26+:
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel channel =
					new NotificationChannel
							(
									channelId,
									getString(R.string.audio_manager_notification_channel),
									NotificationManager.IMPORTANCE_LOW
							);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling here lets a load still running on the worker thread see the signal and stop
		// early.
		if (loadTask != null) {
			loadTask.cancel();
			loadTask = null;
		}

		if (foregroundStarted) {
			stopForeground(true);
			foregroundStarted = false;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(
			Intent intent,
			int flags,
			int startId
	) {

		if (intent != null) {

			// On API 26+ the foreground notification is posted for every intent before the action
			// is checked.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

				// Set notification:
				Notification notification =
						new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();

				foregroundStarted = true;
				startForeground(notificationId, notification);
			}

			// Handle cancel:
			String action = intent.getAction();
			// Handled on the main thread so it can reach loadTask while onHandleIntent is still
			// busy with an earlier intent.
			if (action != null && action.equals("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.action.CANCEL")) {

				if (loadTask != null) {
					loadTask.cancel();
				}

				// Remove from foreground:
				stopForeground(true);
				foregroundStarted = false;

				// Stop the foreground service:
				stopSelf();

			}

		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		final String action = intent.getAction();

		// Cancel requests are handled in onStartCommand
		if (!"com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.action.CANCEL".equals(action)) {

			String filename = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME");

			if (filename == null || filename.length() <= 0) {

				// Failed to load: no filename given.
				broadcast("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.ERROR", intent);

			} else {

				AudioCacheMap map = new AudioCacheMap();
				loadTask = new CancelSignal();

				try {
					map.load(this, filename, loadTask);

					// A cancelled load is not registered, so its partial entries are never used.
					if (loadTask.isCancelled()) {
						broadcast("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.CANCELLED", intent);
					} else {
						// The map is registered before LOADED is broadcast, because the receiver
						// finds it through getCache.
						AudioCacheService.registerCache(filename, map);
						broadcast("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.LOADED", intent);
					}
				} catch (FileNotFoundException e) {

					// No cache index saved under this name.
					broadcast("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);

				} catch (IOException e) {
					e.printStackTrace();

					broadcast("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.ERROR", intent);
				}
				loadTask = null;
			}
		}

		// After each intent the foreground notification is removed, even if more intents are
		// queued.
		if (foregroundStarted) {
			stopForeground(true);
			foregroundStarted = false;
		}
	}

	private void broadcast(String action, Intent intent) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the request's extras, such as the filename and MERGE_AND_DELETE,
		// so receivers can match it to their request.
		if (intent.getExtras() != null) {
			resultIntent.putExtras(intent.getExtras());
		}

		broadcastManager.sendBroadcast(resultIntent);
	}
}
