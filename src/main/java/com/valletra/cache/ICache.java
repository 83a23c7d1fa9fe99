/*
 * Declares a key-value cache contract: an initialization check, storing an object under a string
 * key, optionally with an expiry Date, and reading it back, plus shared default settings.
 */
package com.valletra.cache;

import java.util.Date;

public interface ICache {
    static final int DEFAULT_INIT_CONN = 5;
    static final int DEFAULT_MIN_CONN = 5;
    static final int DEFAULT_MAX_CONN = 250;
    static final int DEFAULT_WEIGHT = 5;
    static final boolean DEFAULT_NAGLE = false;
    static final int DEFAULT_SOCKET_TO = 3000;
    static final int DEFAULT_SOCKET_CONNECT_TO = 0;

    boolean getInitialized();

    boolean set(String key, Object value);

    boolean set(String key, Object value, Date expiry);

    Object get(String key);
}
