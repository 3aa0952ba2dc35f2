/*
 * Eagerly created singleton. loginService hands straight off to Landevo_SDK.chargeRecovery, which
 * does nothing when no SDK activity is held.
 */
package com.brirator.jpgoogle;

import com.brirator.core.entity.role.RoleInfo;
import com.landevo.sdk.Landevo_SDK;

/**
 * The pay side of the bridge.
 */
public class JPZhifuManager {

    private static final JPZhifuManager INSTANCE = new JPZhifuManager();

    public static JPZhifuManager getInstance() {
        return INSTANCE;
    }

    /**
     * At role login, recovers the role's unfinished charges.
     */
    public void loginService(RoleInfo roleInfo) {
        Landevo_SDK.chargeRecovery();
    }
}
