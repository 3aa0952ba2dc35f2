/*
 * Eagerly created process-wide singleton; it holds no fields.
 */
package com.brirator.jpgoogle;

/**
 * The login side of the bridge. Its bus methods belong to the excluded EventBusIndex.
 */
public class JPLoginManager {

    private static final JPLoginManager INSTANCE = new JPLoginManager();

    public static JPLoginManager getInstance() {
        return INSTANCE;
    }
}
