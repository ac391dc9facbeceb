package com.solrovio.lagudennycaknanlosdol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Reads a track's embedded picture or its tags with MediaMetadataRetriever off the main thread,
 * one request at a time, and hands the result to the main thread.
 */
public class AudioLoader {
    /** Message for a track that could not be read. */
    static final int MESSAGE_FAILED = -1;
    /** Message for a track that has no embedded picture. */
    static final int MESSAGE_NO_PICTURE = -3;

    /**
     * Shared by every AudioLoader. Picture and tag requests run one after another in the order
     * they are sent, so a slow source delays every request after it.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Results are posted to the main thread, where the listeners touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface LoadListener {
        void onLoadComplete(LoadResult result);

        void onLoadMessage(String key, int message);
    }

    /**
     * Loads the embedded picture of a track.
     *
     * @param key      the track's key (its URL), handed back with the result
     * @param source   a local file path or a URL to read the track from
     * @param listener gets the picture, or the key with MESSAGE_NO_PICTURE or MESSAGE_FAILED
     */
    void loadPicture(final String key, final String source, final LoadListener listener) {
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            int message = MESSAGE_FAILED;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, source);
                byte[] picture = retriever.getEmbeddedPicture();
                if (picture != null) {
                    bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
                }
                // Reached only when the source could be read. A picture that is absent or cannot
                // be decoded (decodeByteArray gives null) both end as MESSAGE_NO_PICTURE.
                message = MESSAGE_NO_PICTURE;
            } catch (RuntimeException e) {
                // the source can't be read: MESSAGE_FAILED
            } finally {
                // Runs on failure too, so every retriever is released.
                release(retriever);
            }
            final Bitmap result = bitmap;
            final int failure = message;
            handler.post(() -> {
                if (result != null) {
                    listener.onLoadComplete(new LoadResult(key, result));
                } else {
                    listener.onLoadMessage(key, failure);
                }
            });
        });
    }

    /**
     * Reads the artist, album and genre tags of a track. Exactly one of the three answers is
     * run on the main thread.
     *
     * @param source   a local file path or a URL to read the track from
     * @param callback gets the tags when the track has any
     * @param noTags   run when the track has none of them
     * @param error    run when the source can't be read
     */
    void loadInfo(final String source, final InfoCallback callback, final Runnable noTags,
                  final Runnable error) {
        EXECUTOR.execute(() -> {
            Runnable answer;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, source);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // An empty tag is not null and counts as a tag.
                if (artist == null && album == null && genre == null) {
                    answer = noTags;
                } else {
                    // A missing tag becomes an empty string, as the screen shows it.
                    final TrackInfo info = new TrackInfo(artist != null ? artist : "",
                            album != null ? album : "", genre != null ? genre : "");
                    answer = () -> callback.onTrackInfo(info);
                }
            } catch (RuntimeException e) {
                answer = error;
            } finally {
                release(retriever);
            }
            handler.post(answer);
        });
    }

    private static void setDataSource(MediaMetadataRetriever retriever, String source) {
        // setDataSource(String) reads local files only; a URL needs the form with headers.
        if (source.startsWith("/")) {
            retriever.setDataSource(source);
        } else {
            retriever.setDataSource(source, new HashMap<String, String>());
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            // release() declares IOException. By this point the result is already taken, so a
            // failure here is ignored.
            retriever.release();
        } catch (IOException ignore) {
        }
    }
}
