/*
 * Builds the path of the app's external files directory, with a trailing separator for appending
 * file names.
 */
package com.beldavan.utility;

import android.content.Context;

import java.io.File;

/**
 * Where the app saves its files.
 */
public class UserData {
    // The app's directory on the external storage, ending with a separator so that a file name
    // can be appended to it.
    public static String getSaveStorageDirectory(Context context)
    {
        return context.getExternalFilesDir(null).getAbsolutePath() + File.separator;
    }
}
