/*
 * Static helpers that open this app's store listing and return a fixed pair of package names.
 */
package vpn.master.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class AppUtils {
    public static void openStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // NEW_TASK lets a context that is not an Activity start the intent. With no app to handle
        // market: links, startActivity throws ActivityNotFoundException.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static List<String> getExtraPackages() {
        // Arrays.asList gives a fixed-size list, so add or remove on it throws.
        return Arrays.asList("com.android.vending", "com.google.android.gms");
    }
}
