package com.solrovio.lagudennycaknanlosdol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time with MediaPlayer. ACTION_PLAY plays the track at EXTRA_URL, from the
 * downloaded copy when the screen's cache map (EXTRA_AUDIO_CACHE_FILENAME) holds one, else streamed
 * from the URL; ACTION_STOP stops. While playing the service runs in the foreground with a
 * notification naming the track and the playlist the PlaylistManagers last handed over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    static final String ACTION_PLAY = "com.solrovio.lagudennycaknanlosdol.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.solrovio.lagudennycaknanlosdol.AudioService.action.STOP";
    static final String EXTRA_URL = "com.solrovio.lagudennycaknanlosdol.extra.URL";
    static final String EXTRA_TITLE = "com.solrovio.lagudennycaknanlosdol.extra.TITLE";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.solrovio.lagudennycaknanlosdol.extra.AUDIO_CACHE_FILENAME";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Name of the playlist last loaded or expanded; static because the PlaylistManagers hand it
     * over whether or not this service is running.
     */
    private static volatile String playlistName;

    /** The player of the current track, null when stopped. */
    MediaPlayer player;

    /**
     * A null playlist keeps the previous name.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null) {
            playlistName = playlist.name;
        }
    }

    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            playlistName = playlist.name;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Playback notifications need a channel from O onward. Low importance keeps them silent,
        // and creating an existing channel again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(chan);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            } else if (ACTION_STOP.equals(action)) {
                stop();
            }
        }
        // Not restarted after being killed, so playback does not resume on its own.
        return START_NOT_STICKY;
    }

    private void play(String url, String title, String cacheFileName) {
        // Only one player exists at a time, so a new play request replaces the current track.
        releasePlayer();
        String source = url;
        // Null when no map is registered under this name. The local copy is used only when hasFile
        // holds, that is, when it is downloaded and has a path.
        final AudioCacheMap map = AudioCacheService.getCache(cacheFileName);
        if (map != null && map.hasFile(url)) {
            source = map.getFilePath(url);
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(source);
            // Prepared off the main thread; onPrepared starts playing.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Also takes the service out of the foreground and stops it.
            stop();
            return;
        }
        // Called once preparing has started. A later track replaces this notification under the
        // same ID.
        startForeground(NOTIFICATION_ID, buildNotification(title));
    }

    private Notification buildNotification(String title) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(playlistName)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void stop() {
        releasePlayer();
        // true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // There is no next track: the end of one stops the service.
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
