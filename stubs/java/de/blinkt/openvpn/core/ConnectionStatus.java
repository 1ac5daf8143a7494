package de.blinkt.openvpn.core;

/**
 * Stand-in for the OpenVPN engine's connection levels that the app uses.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT
}
