/*
 * Why a role is reported; getTypeName is just the constant's name.
 */
package com.brirator.core.entity.role;

public enum RoleType {
    ROLE_CREATED, ROLE_LOGIN, ROLE_LEVELUP;

    public String getTypeName() {
        return name();
    }
}
