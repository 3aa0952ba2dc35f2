/*
 * Immutable snapshot of one game role: why it is reported, its ids, name, server and level.
 * UpdateRoleInfoEvent carries it, and JPZhifuManager.loginService takes one.
 */
package com.brirator.core.entity.role;

public class RoleInfo {

    private final RoleType roleType;
    private final String roleId;
    private final String roleShowId;
    private final String roleName;
    private final String serverId;
    /**
     * Held as an int, whereas Landevo_SDK.pushRoleData takes the level as a string, so code
     * passing between the two must convert.
     */
    private final int roleLevel;

    public RoleInfo(RoleType roleType, String roleId, String roleShowId, String roleName, String serverId, int roleLevel) {
        this.roleType = roleType;
        this.roleId = roleId;
        this.roleShowId = roleShowId;
        this.roleName = roleName;
        this.serverId = serverId;
        this.roleLevel = roleLevel;
    }

    public RoleType getRoleType() {
        return roleType;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleShowId() {
        return roleShowId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public int getRoleLevel() {
        return roleLevel;
    }
}
