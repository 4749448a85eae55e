/*
 * Shows a toast with the given text and duration, such as Toast.LENGTH_SHORT.
 */
package ir.pelreren.attentra.utils;

import android.content.Context;
import android.widget.Toast;

public class MessageUtil {

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
