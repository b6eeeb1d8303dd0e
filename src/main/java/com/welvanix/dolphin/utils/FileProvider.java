/*
 * Adds to the androidx FileProvider a getUriForFile that needs no authority argument.
 */
package com.welvanix.dolphin.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * The library's own provider, declared in its manifest with the authority
 * {@code <package>.fileprovider}, so files under external storage are handed out as content Uris.
 */
public class FileProvider extends androidx.core.content.FileProvider {

    /**
     * The authority is the context's package name plus .fileprovider, so it must match the
     * authority the manifest declares.
     */
    public static Uri getUriForFile(Context context, File file) {
        return getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
