package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import java.util.List;

/** Stand-in of the Cosmic platform: the permission service; the user's orgs are the data file's context.permOrgs. */
public class PermissionServiceHelper {
    /**
     * The entity and permission item are ignored here, unlike the platform, which answers per
     * permission item.
     */
    public static HasPermOrgResult getAllPermOrgs(String entity, String permItem) {
        List<Long> orgIds = OrgViewServiceHelper.permittedOrgIds();
        int allOrgs = QueryServiceHelper.query("bos_org", "id", null).size();
        return new HasPermOrgResult(orgIds.size() >= allOrgs, orgIds);
    }
}
