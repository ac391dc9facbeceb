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
 * AudioCacheUpdater loads the cache index data already existing in the
 * specified save location, marks an entry as downloaded and saves the
 * data back.
 * </p><p>
 * Results are reported with local broadcasts-
 * {@link LocalBroadcastManager}.
 * </p>
 */
public class AudioCacheUpdater extends IntentService {

	private static int notificationId = R.id.audio_cache_save_notification;
	private static String channelId = "audio_cache";


	/**
	 * Tracks whether startForeground was called, so stopForeground runs only when needed.
	 */
	private boolean foregroundStarted;

	private volatile SaveTask updateTask;

	private LocalBroadcastManager broadcastManager;


	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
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
		if (updateTask != null) {
			updateTask.cancel();
			updateTask = null;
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
			// Handled on the main thread so it can reach updateTask while onHandleIntent is still
			// busy with an earlier intent.
			if (action != null && action.equals("com.solrovio.lagudennycaknanlosdol.AudioCacheUpdater.action.CANCEL")) {

				if (updateTask != null) {
					updateTask.cancel();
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

		if (intent != null) {

			final String action = intent.getAction();

			// Requires three non-empty extras: the index filename, the entry key and the path. If
			// any is null or empty, ERROR is broadcast and nothing is loaded or saved.
			if ("com.solrovio.lagudennycaknanlosdol.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {

				String audioCacheFilename = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.AUDIO_CACHE_FILENAME");
				if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {

					// Failed to save: Audio Cache Index Filename is null or nonexistant.
					broadcastError(intent);

				} else {

					String key = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.KEY");

					if (key == null || key.length() <= 0) {

						// Failed to save: Please provide a key for the cache index data.
						broadcastError(intent);

					} else {

						String path = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.PATH");

						if (path == null || path.length() <= 0) {

							// Failed to save: The provided path is null or nonexistant.
							broadcastError(intent);

						} else {
							// WE HAVE ALL OUR NEEDED VARIABLES AT THIS POINT!!

							// Handle update:
							AudioCacheMap cacheData = new AudioCacheMap();

							boolean failure = false;
							boolean cancelled = false;

							// Update cache data with any existing data at the specified location. The
							// worker keeps its own reference to each task, since onDestroy may clear
							// the field meanwhile.
							SaveTask loadTask = new CancelSignal();
							updateTask = loadTask;

							try {
								// Loading first keeps the other entries in the existing index, so
								// the save below does not drop them.
								cacheData.load(this, audioCacheFilename, loadTask);

								// On a cancelled load, CANCELLED is broadcast and the update and
								// save are skipped.
								if (loadTask.isCancelled()) {
									broadcastCancelled(intent);
									cancelled = true;
								}
								updateTask = null;
							} catch (FileNotFoundException e1) {

								// No file or directory found at provided path.

							} catch (IOException e1) {
								e1.printStackTrace();

								failure = true;
								broadcastError(intent);
								updateTask = null;
							}

							// After a load IOException, ERROR has already been broadcast, and
							// failure stays true so it is not broadcast a second time.
							if (!failure && !cancelled) {

								// ADD RETRIEVED DATA TO CURRENT INSTANCE
								// Save the current path + data
								cacheData.setFilePath(key, path);

								// Mark current instance as persistent data
								cacheData.setPersistent(key, true);

								// Mark data as downloaded, since evey operation
								// thus far has been successful:

								cacheData.setDownloaded(key, true);




								// Save data to the provided location:
								if (audioCacheFilename != null && audioCacheFilename.length() > 0) {

									SaveTask saveTask = new CancelSignal();
									updateTask = saveTask;

									try {

										cacheData.save(this, audioCacheFilename, saveTask);

										// When the save is cancelled, updateTask is left set, so a
										// later onDestroy would cancel it again, which has no
										// further effect.
										if (saveTask.isCancelled()) {

											broadcastCancelled(intent);

										} else {
											updateTask = null;

											// Broadcast:
											Intent indexSavedIntent = new Intent();
											indexSavedIntent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCacheUpdater.broadcast.SAVED");
											indexSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
											if (intent != null) {
												indexSavedIntent.putExtras(intent.getExtras());
											}

											broadcastManager.sendBroadcast(indexSavedIntent);
										}
									} catch (IOException e) {
										e.printStackTrace();
										failure = true;
									}
								} else {
									failure = true;
								}

								// Reached only for a save failure, since load failures skip this
								// block.
								if (failure) {
									broadcastError(intent);
								}
							}
						}
					}
				}



			} else if ("com.solrovio.lagudennycaknanlosdol.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}

		// Runs for every intent, including ignored actions and a null intent.
		if (foregroundStarted) {
			stopForeground(true);
			foregroundStarted = false;
		}
	}

	// UPDATER / FOREGROUND SERVICE: FUNCTIONS
	private void broadcastCancelled(Intent intent) {
		// Broadcast task cancelled:
		Intent indexSavedIntent = new Intent();
		indexSavedIntent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCacheUpdater.broadcast.CANCELLED");
		indexSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) {
			indexSavedIntent.putExtras(intent.getExtras());
		}

		broadcastManager.sendBroadcast(indexSavedIntent);
	}

	private void broadcastError(Intent intent) {
		// Broadcast failure:
		Intent indexSavedIntent = new Intent();
		indexSavedIntent.setAction("com.solrovio.lagudennycaknanlosdol.AudioCacheUpdater.broadcast.ERROR");
		indexSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null) {
			indexSavedIntent.putExtras(intent.getExtras());
		}

		broadcastManager.sendBroadcast(indexSavedIntent);
	}
}
