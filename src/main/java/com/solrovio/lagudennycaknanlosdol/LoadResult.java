package com.solrovio.lagudennycaknanlosdol;

import android.graphics.Bitmap;

/**
 * The picture embedded in a track, as loaded by {@link AudioLoader}.
 */
public class LoadResult {
    final String key;
    final Bitmap bitmap;

    /**
     * Both fields are final, so a result never changes after it is built.
     */
    LoadResult(String key, Bitmap bitmap) {
        this.key = key;
        this.bitmap = bitmap;
    }
}
