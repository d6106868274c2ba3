/*
 * Passes the entity and permission item straight to the platform permission service for the
 * current user and returns its result unchanged.
 */
package kd.scmc.ccm.common.helper;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具
 */
public class PermissionHelper {

    /**
     * 当前用户在某实体的某权限项上有权的组织
     *
     * @param entity   实体标识
     * @param permItem 权限项
     */
    public static HasPermOrgResult getAllPermOrgs(String entity, String permItem) {
        return PermissionServiceHelper.getAllPermOrgs(entity, permItem);
    }
}
