package com.solrovio.lagudennycaknanlosdol;

import android.os.Environment;

final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * @return true when external storage is mounted for reading and writing
     */
    static boolean isAvailable() {
        // A read-only mount reports a different state, so it gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
