package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN engine's profile manager: keeps the profile to start and the one
 * connected.
 */
public class ProfileManager {
    private static VpnProfile profileToStart;
    private static VpnProfile connectedProfile;

    public static void b(Context context, VpnProfile profile) {
        profileToStart = profile;
    }

    public static void e(Context context, VpnProfile profile) {
        connectedProfile = profile;
    }

    public static void b(Context context) {
        connectedProfile = null;
    }
}
