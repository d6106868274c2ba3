package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

/** Stand-in of the Cosmic platform: the orgs the user may use, from the data file's context.permOrgs. */
public class OrgViewServiceHelper {
    /**
     * The entity and view type are ignored here, unlike the platform, which answers per org view.
     */
    public static List<Map<String, String>> getAllPermissionOrgs(String entity, String viewType) {
        List<Map<String, String>> orgs = new ArrayList<>();
        for (Long orgId : permittedOrgIds()) {
            orgs.add(Collections.singletonMap("id", String.valueOf(orgId)));
        }
        return orgs;
    }

    /** context.permOrgs, or every org when it lists none. */
    public static List<Long> permittedOrgIds() {
        List<Long> ids = new ArrayList<>();
        List<Long> listed = DataStore.context().getJSONArray("permOrgs") == null ? null
                : DataStore.context().getJSONArray("permOrgs").toJavaList(Long.class);
        if (listed != null && !listed.isEmpty()) {
            return listed;
        }
        for (DynamicObject org : DataStore.query("bos_org", null)) {
            ids.add((Long) org.getPkValue());
        }
        return ids;
    }
}
