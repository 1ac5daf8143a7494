package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OpenVPN engine's status: the last state and the byte counts, handed to the
 * listeners.
 */
public class VpnStatus {
    private static final String TAG = "VpnStatus";
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long lastIn;
    private static long lastOut;

    public static String b() {
        return lastState;
    }

    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static synchronized void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        lastState = state;
        lastLevel = level;
        // Each tunnel counts its bytes from zero.
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED)
            lastIn = lastOut = 0;
        for (StateListener listener : stateListeners)
            listener.updateState(state, msg, resId, level);
    }

    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in - lastIn;
        long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners)
            listener.updateByteCount(in, out, diffIn, diffOut);
    }

    /**
     * A listener added here hears nothing until the next update and may be added twice, unlike the
     * OpenVPN engine's VpnStatus, which skips a duplicate and at once sends a new listener the
     * last state.
     */
    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static void logError(int resId) {
        Log.e(TAG, "error, resource " + resId);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "exception", e);
    }

    public interface StateListener {
        void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }
}
