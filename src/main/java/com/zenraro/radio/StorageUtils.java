package com.zenraro.radio;

import android.os.Environment;

public class StorageUtils {
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
