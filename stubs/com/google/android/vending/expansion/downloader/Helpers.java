/*
 * Stand-in for the expansion downloader library's Helpers (the library is not served): the names
 * of the expansion files and where they are saved.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    /**
     * main.<version>.<package>.obb or patch.<version>.<package>.obb
     */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /**
     * The file name under <external storage>/Android/obb/<package>/
     */
    public static String generateSaveFileName(Context c, String fileName) {
        File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        return new File(obbFolder, fileName).getPath();
    }
}
