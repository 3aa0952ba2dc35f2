/*
 * Bus message carrying one RoleInfo by reference; RoleInfo itself cannot change once built.
 */
package com.brirator.core.event;

import com.brirator.core.entity.role.RoleInfo;

public class UpdateRoleInfoEvent {

    private final RoleInfo roleInfo;

    public UpdateRoleInfoEvent(RoleInfo roleInfo) {
        this.roleInfo = roleInfo;
    }

    public RoleInfo getRoleInfo() {
        return roleInfo;
    }
}
