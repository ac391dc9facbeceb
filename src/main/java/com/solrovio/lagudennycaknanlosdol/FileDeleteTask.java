package com.solrovio.lagudennycaknanlosdol;

import android.os.AsyncTask;

/** SKELETON: to be written. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    FileDeleteTask(Callback callback) { }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
