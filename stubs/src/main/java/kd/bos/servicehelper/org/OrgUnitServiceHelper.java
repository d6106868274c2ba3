package kd.bos.servicehelper.org;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

/** Stand-in of the Cosmic platform: org functions, read from bos_org's orgfunctions list. */
public class OrgUnitServiceHelper {
    public static boolean checkOrgFunction(Long orgId, String orgFunction) {
        DynamicObject org = DataStore.find("bos_org", orgId);
        String functions = org == null ? null : org.getString("orgfunctions");
        return functions != null && Arrays.asList(functions.split(",")).contains(orgFunction);
    }
}
