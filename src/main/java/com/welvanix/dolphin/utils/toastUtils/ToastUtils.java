/*
 * Shows a message as a short-duration Toast in one call, keeping no reference to it.
 */
package com.welvanix.dolphin.utils.toastUtils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void toastShort(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
