/*
 * Application that passes its context to a_2.a when the process starts, and declares three native
 * methods returning strings.
 */
package vpn.master.Native;

import android.app.Application;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        com.b.a.a_2.a(this);
    }

    public static native String getBannerUnit();

    public static native String getInterstitialUnit();

    public static native String getServerListBannerUnit();
}
