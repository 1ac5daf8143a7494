package de.blinkt.openvpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import java.util.Locale;

/**
 * Stand-in for the OpenVPN engine's service. No tunnel can open here: a start reports the profile
 * as connected, and the binder's stop reports it as not connected.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String EXTRA_PROFILE_NAME = "de.blinkt.openvpn.PROFILE_NAME";

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean b(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This stub reports CONNECTED at once and opens no tunnel, while the real service starts
        // OpenVPN and reports connected only after the connection is up.
        VpnStatus.updateStateString("CONNECTED", intent.getStringExtra(EXTRA_PROFILE_NAME), 0, ConnectionStatus.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction()))
            return binder;
        return super.onBind(intent);
    }

    /**
     * This stub ignores res and uses fixed English unit names.
     */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        String[] units = speed ? new String[]{"bit/s", "kbit/s", "Mbit/s"} : new String[]{"B", "KB", "MB", "GB"};
        int step = speed ? 1000 : 1024;
        double value = speed ? bytes * 8 : bytes;
        int unit = 0;
        while (value >= step && unit < units.length - 1) {
            value /= step;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
