package com.galmerio.kyoprint.common;

import android.os.Environment;

/**
 * Paths and values shared by the screens.
 */
public class Defines {

    // The paper size named in the PJL header of a cloud print job (LETTER or A4).
    public static String PJL_PAPERSIZE_VALUE = "A4";
    // The folder Documents lists, unless the "fileLocation" preference names another.
    public static String DEFAULT_FILE_LOCATION =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
    // The app's files dir with a trailing "/"; set when the first menu screen starts.
    public static String DATA_FILES_DIR = "";
    // "file://" and the path of the last photo the camera was asked to take.
    public static String TEMP_CAMERA_FILE;
}
