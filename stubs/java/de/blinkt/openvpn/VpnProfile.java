package de.blinkt.openvpn;

import android.content.Context;

import java.util.HashSet;

/**
 * Stand-in for the OpenVPN engine's profile: the fields the app sets and the check it runs.
 */
public class VpnProfile {
    /** name */
    public String e;
    /** package of the app that created the profile */
    public String ae;
    /** server host */
    public String C;
    /** server port */
    public String B;
    /** packages of the apps that the profile concerns */
    public HashSet<String> ab = new HashSet<>();

    public int checkProfile(Context context) {
        // This stub checks only that a host is set, while the library's check covers much more of
        // the profile.
        if (C == null || C.isEmpty())
            return R.string.no_remote;
        return R.string.no_error_found;
    }
}
