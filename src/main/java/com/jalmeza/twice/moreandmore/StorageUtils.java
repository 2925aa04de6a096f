package com.jalmeza.twice.moreandmore;

import android.os.Environment;

public final class StorageUtils {
    /**
     * Private, so this holder of static helpers is never instantiated.
     */
    private StorageUtils() {
    }

    // Downloads go to the public Music folder, so the external storage must be mounted for writing.
    public static boolean mediaStorageIsAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
