package com.solrovio.lagudennycaknanlosdol;

/** SKELETON: to be written. */
public class AudioLoader {
    public interface LoadListener {
        void onLoadComplete(LoadResult result);

        void onLoadMessage(String key, int message);
    }
}
