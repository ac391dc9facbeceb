package com.solrovio.lagudennycaknanlosdol;

import android.content.Context;

import java.io.IOException;
import java.util.List;

/** SKELETON: to be written. */
public class Playlist {
    final String id;
    final String name;
    final String details;
    final String settings;
    final String extras;
    final String options;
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

    public static class PlaylistBuilder {
        String details;
        String settings;
        String extras;
        String options;

        PlaylistBuilder(String id, String name) { }
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { return this; }
        Playlist build() { return null; }
        void cancel() { }
        boolean isCancelled() { return false; }
        boolean isPending() { return false; }
        boolean isRunning() { return false; }
    }

    public static class PlaylistStore {
        enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        volatile State state = State.IDLE;
        long timestampMillisecs;

        PlaylistStore() { }
        PlaylistStore(Playlist playlist) { }
        boolean isLoading() { return state == State.LOADING; }
        boolean isSaving() { return state == State.SAVING; }
        boolean isCancelled() { return state == State.CANCELLED; }
        boolean isFailed() { return state == State.FAILED; }
        void load(Context context, String filename) throws IOException { }
        Playlist toPlaylist(Context context) { return null; }
        void save(Context context, String filename) throws IOException { }
    }
}
