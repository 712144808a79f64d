/*
 * Small Android helpers: a content Uri for a file, dp and sp sizes converted to pixels for the
 * current display, and the total score of a round's hole map.
 */
package com.solronix.finecaddie.packet;

import android.content.Context;
import android.net.Uri;
import android.util.TypedValue;

import androidx.core.content.FileProvider;

import com.solronix.finecaddie.model.RecordDetails;

import java.io.File;
import java.util.List;
import java.util.Map;

public class AppUtils {

    /** A content Uri for the file through the app's FileProvider. */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, "com.solronix.finecaddie.fileprovider", file);
    }

    public static int dpToPx(Context context, int dp) {
        // applyDimension scales by the display metrics and Math.round gives the nearest pixel; for
        // example, 10 dp at density 1.5 is 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int spToPx(Context context, int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    /** The sum of every hole's score; "-" counts as none. */
    public static int sumScores(Map<String, List<RecordDetails>> clubDetails) {
        int sum = 0;
        for (List<RecordDetails> holes : clubDetails.values()) {
            for (RecordDetails hole : holes) {
                // Any score other than "-" that is not integer text makes parseInt throw
                // NumberFormatException.
                if (!hole.getScore().equals("-")) {
                    sum += Integer.parseInt(hole.getScore());
                }
            }
        }
        return sum;
    }
}
