package com.solrovio.lagudennycaknanlosdol;

import android.app.IntentService;
import android.content.Intent;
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
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; null
	 * while no load runs.
	 */
	private volatile SaveTask loadTask;

	private LocalBroadcastManager broadcastManager;


	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancelling here lets a load still running on the worker thread see the signal and stop
		// early.
		if (loadTask != null) {
			loadTask.cancel();
			loadTask = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String filename = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FILENAME");

		// A missing or empty filename is reported as ERROR, not as FILE_NOT_FOUND.
		if (filename == null || filename.length() <= 0) {

			// Failed to load: no filename given.
			broadcast("com.solrovio.lagudennycaknanlosdol.AudioCacheLoader.broadcast.ERROR", intent);

		} else {

			AudioCacheMap map = new AudioCacheMap();
			// The worker keeps its own reference, since onDestroy may clear the field mid-load.
			SaveTask task = new CancelSignal();
			loadTask = task;

			try {
				map.load(this, filename, task);

				// A cancelled load is not registered, so its partial entries are never used.
				if (task.isCancelled()) {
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
			// Cleared after every outcome, errors included, so onDestroy does not cancel a load
			// that has already ended.
			loadTask = null;
		}
	}

	/**
	 * Every result carries CATEGORY_DEFAULT, so a receiver's filter must add that category to
	 * match.
	 */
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
