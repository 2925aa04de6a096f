package com.jalmeza.twice.moreandmore;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread and reports on the main thread whether every one is gone.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleted(boolean successful);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for(String path : paths)
            successful &= new File(path).delete();
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        // Runs on the main thread.
        if(listener != null)
            listener.onDeleted(successful);
    }
}
