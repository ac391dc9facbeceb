package com.solrovio.lagudennycaknanlosdol;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, four fields of its own (details, settings, extras, options) and its
 * tracks. PlaylistBuilder builds the full playlist from the app's resource arrays; PlaylistStore
 * saves a playlist in the app's private files and loads it back.
 */
public class Playlist {
    /**
     * Set once in the constructor and never changed after.
     */
    final String id;
    final String name;
    final String details;
    final String settings;
    final String extras;
    final String options;
    /**
     * Builders pass a copy of their list here, so later addTracks calls don't reach a built
     * playlist.
     */
    final List<AudioItem> tracks;

    Playlist(String id, String name, String details, String settings, String extras, String options,
             List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.details = details;
        this.settings = settings;
        this.extras = extras;
        this.options = options;
        this.tracks = tracks;
    }

    /**
     * Builds a playlist from the four resource arrays (file, title, description and type of each
     * track). The PlaylistManagers copy the four fields of the playlist they expand into it before
     * building. cancel() may be called from another thread; a cancelled builder builds nothing.
     */
    public static class PlaylistBuilder {
        String details;
        String settings;
        String extras;
        String options;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * The three flags are volatile because cancel() and the state queries may run on another
         * thread than addTracks and build.
         */
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each entry of files; the other three arrays give the title,
         * description and type at the same index.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // From here on isPending is false, even if the loop adds nothing.
            running = true;
            // Cancel is checked before each track, so a cancel stops adding midway and keeps the
            // tracks added so far. Titles, descriptions or trackTypes shorter than files throw
            // ArrayIndexOutOfBoundsException; extra entries in them are ignored.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * @return the playlist, with no tracks if none were added, or null once cancelled
         */
        Playlist build() {
            running = true;
            // Copies the list, so tracks added after build don't show in the returned playlist.
            final Playlist playlist = new Playlist(id, name, details, settings, extras, options, new ArrayList<>(tracks));
            built = true;
            running = false;
            // A cancelled builder still ends as built and not running; only the result is dropped.
            return cancelled ? null : playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** @return true until tracks are added or the playlist is built */
        boolean isPending() {
            return !running && !built && !cancelled;
        }

        /** @return true from the first addTracks until build returns */
        boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist, with the time of saving, in a file of the app's private storage and loads
     * it back. The PlaylistManagers set state to CANCELLED from another thread to stop a load; a
     * cancelled store gives no playlist.
     */
    public static class PlaylistStore {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Written by the other thread's cancel and by load and save, so it is volatile.
         */
        public volatile State state = State.IDLE;
        /** The time the playlist was saved, set by save and read back by load. */
        long timestampMillisecs;
        private Playlist playlist;

        PlaylistStore() { }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() { return state == State.LOADING; }
        boolean isSaving() { return state == State.SAVING; }
        boolean isCancelled() { return state == State.CANCELLED; }
        boolean isFailed() { return state == State.FAILED; }

        /**
         * Reads the playlist saved under filename. A missing file throws FileNotFoundException;
         * a file that cannot be read throws IOException and leaves the store FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // An already cancelled store opens no file and returns without throwing, staying
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.LOADING;
            // Fields must be read in exactly the order save writes them: timestamp, six strings,
            // track count, then four strings per track.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                timestampMillisecs = in.readLong();
                final String id = readString(in);
                final String name = readString(in);
                final String details = readString(in);
                final String settings = readString(in);
                final String extras = readString(in);
                final String options = readString(in);
                final int count = in.readInt();
                final List<AudioItem> tracks = new ArrayList<>(count);
                // A cancel stops the track loop; the old playlist is then kept, not replaced by a
                // partial one.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // Checked again because a cancel can land after the last track is read.
                if (!isCancelled()) {
                    playlist = new Playlist(id, name, details, settings, extras, options, tracks);
                    state = State.LOADED;
                }
            } catch (IOException e) {
                // A cancel takes precedence: the store stays CANCELLED rather than FAILED, but the
                // exception is still thrown.
                if (!isCancelled()) {
                    state = State.FAILED;
                }
                throw e;
            }
        }

        /**
         * @return the loaded (or given) playlist, or null if cancelled or nothing was loaded
         */
        Playlist toPlaylist(Context context) {
            // A loaded playlist is hidden once the store is cancelled.
            return isCancelled() ? null : playlist;
        }

        /**
         * Writes the playlist under filename, replacing any earlier file, stamped with the time
         * of saving.
         */
        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            // The stamp is taken before writing, so the file and the field hold the same value.
            timestampMillisecs = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestampMillisecs);
                writeString(out, playlist.id);
                writeString(out, playlist.name);
                writeString(out, playlist.details);
                writeString(out, playlist.settings);
                writeString(out, playlist.extras);
                writeString(out, playlist.options);
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    writeString(out, track.url);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.type);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // Reached only after the stream is closed. A flush or close failure is caught above
            // and leaves the store FAILED.
            state = State.SAVED;
        }

        // A flag before each string keeps null apart from "".
        private static void writeString(DataOutputStream out, String value) throws IOException {
            // writeUTF throws UTFDataFormatException, an IOException, when a string encodes to
            // more than 65535 bytes, so save ends FAILED.
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // null takes one byte (false); "" takes three: true, then a two-byte length of zero.
            return in.readBoolean() ? in.readUTF() : null;
        }
    }
}
