/* Stand-in for the OpenVPN engine (not served by any registry): the levels of a connection. */
package com.alrolin.rose.core;

/**
 * Fewer levels than the engine, which also has states such as LEVEL_AUTH_FAILED and
 * LEVEL_NONETWORK.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING,
    LEVEL_NOTCONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT
}
