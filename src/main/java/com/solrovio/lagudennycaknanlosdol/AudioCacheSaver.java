/*
 * Saves one cache index on the IntentService worker thread and reports the outcome as a local
 * broadcast. onStartCommand runs on the main thread: on API 26+ it puts the service in the
 * foreground, and it cancels the running save when a CANCEL action arrives. onHandleIntent looks
 * up the map for the FILENAME extra through AudioCacheService.getCache and saves it under a
 * cancellable SaveTask. It then broadcasts CANCELLED, SAVED or ERROR, copying the request's extras
 * into the broadcast. The main thread and the worker share the saveTask field and the foreground
 * flag.
 */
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

import java.io.IOException;

/**
 * <p>
 * AudioCacheSaver handles saving cache index data.
 * </p><p>
 * Results are reported with local broadcasts-
 * {@link LocalBroadcastManager}.
 * </p>
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * AudioCacheUpdater uses the same notification id and channel id, so both services show and
	 * remove one notification slot.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	private static String channelId = "audio_cache";


	/**
	 * Set only when startForeground was called, so stopForeground runs at the end of each handled
	 * intent and in onDestroy only after a promotion.
	 */
	private boolean foregroundStarted;

	/**
	 * Volatile because the worker writes it in onHandleIntent, while onStartCommand and onDestroy
	 * read it on the main thread to cancel.
	 */
	private volatile SaveTask saveTask;

	private LocalBroadcastManager broadcastManager;


	public AudioCacheSaver() {
		super("AudioCacheSaver");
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
		if (saveTask != null) {
			saveTask.cancel();
			saveTask = null;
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
			// The check runs here, before the intent joins the worker queue, so a cancel takes
			// effect at once instead of waiting behind the save it is meant to stop.
			if (action != null && action.equals("com.solrovio.lagudennycaknanlosdol.AudioCacheSaver.action.CANCEL")) {

				if (saveTask != null) {
					saveTask.cancel();
				}

				// Remove from foreground:
				stopForeground(true);
				foregroundStarted = false;

				// Stop the foreground service:
				stopSelf();

			}

		}

		// The super call queues the intent, including a CANCEL one, for onHandleIntent on the
		// worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		boolean failure = false;

		// Get cache data:
		String filename = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME");
		// If the map is null, or the filename is null or empty, the else branch sets failure and
		// an ERROR broadcast follows.
		AudioCacheMap map = AudioCacheService.getCache(filename);

		if (
				map != null
				&& filename != null
				&& filename.length() > 0
		) {
			// The worker keeps its own reference, since onDestroy may clear the field mid-save.
			SaveTask task = new CancelSignal();
			saveTask = task;

			try {
				// map.save gets the same task object that a cancel() from the main thread marks,
				// and that object is checked below.
				map.save(this, filename, task);
			} catch (IOException e) {
				e.printStackTrace();
				failure = true;
			}

			// Cancellation is read only after save returns. An IOException therefore reports ERROR
			// even if a cancel arrived, and a cancel that came in late still reports CANCELLED
			// instead of SAVED.
			if (!failure && task.isCancelled()) {

				// Broadcast task cancelled:
				Intent indexSavedIntent = new Intent();
				indexSavedIntent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCacheSaver.broadcast.CANCELLED");
				indexSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					// The extras are copied so that receivers can match the result to the filename
					// they asked for.
					indexSavedIntent.putExtras(intent.getExtras());
				}

				broadcastManager.sendBroadcast(indexSavedIntent);

			} else if (!failure) {

				// Broadcast:
				Intent indexSavedIntent = new Intent();
				indexSavedIntent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCacheSaver.broadcast.SAVED");
				indexSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					indexSavedIntent.putExtras(intent.getExtras());
				}

				broadcastManager.sendBroadcast(indexSavedIntent);

			}

		} else {

			failure = true;
		}

		if (failure) {

			// Broadcast failure:
			Intent indexSavedIntent = new Intent();
			indexSavedIntent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCacheSaver.broadcast.ERROR");
			indexSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null && intent.getExtras() != null) {
				indexSavedIntent.putExtras(intent.getExtras());
			}

			broadcastManager.sendBroadcast(indexSavedIntent);
		}

		// Runs after every handled intent, so the saving notification disappears once this request
		// is finished.
		if (foregroundStarted) {
			stopForeground(true);
			foregroundStarted = false;
		}
	}
}
