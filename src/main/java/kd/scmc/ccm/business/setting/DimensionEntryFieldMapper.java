/*
 * Maps the roles of one dimension to the dynamic field keys on a bill by position: the role at
 * index i gets role{i}, roletype{i} and role{i}_s. The constructor loads the dimension's role rows
 * once. The forward lookups turn a role code into a key through its index, and the reverse lookups
 * find the role for a key by its position in the generated key list. An unknown role or key gives
 * null.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 信控维度与单据动态字段的对应：维度的第 i 个角色（分录顺序）对应
 * 维度成员字段 role{i}、成员类型字段 roletype{i}、重算过滤字段 role{i}_s
 */
public class DimensionEntryFieldMapper {

    private static final String ROLE_FIELD = "role";
    private static final String FIELD_TYPE = "roletype";
    private static final String FILTER_SUFFIX = "_s";

    /** 维度的角色（ccm_role），按分录顺序 */
    private final List<DynamicObject> roles = new ArrayList<>();

    /**
     * @param dimensionId 信控维度（ccm_dimension）id
     */
    public DimensionEntryFieldMapper(Object dimensionId) {
        // Without an id, or when no dimension or entry is found below, the role list stays empty,
        // the key lists are empty and every lookup gives null.
        if (dimensionId == null) {
            return;
        }
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("ccm_dimension",
                "id,entry.role", new QFilter[]{new QFilter("id", "=", dimensionId)});
        DynamicObjectCollection entry = dimension == null ? null : dimension.getDynamicObjectCollection("entry");
        if (entry == null) {
            return;
        }
        for (DynamicObject row : entry) {
            DynamicObject role = row.getDynamicObject("role");
            // Rows without a role are skipped, the same rule Dimension uses, so index i here and
            // in Dimension.getRoles() name the same role.
            if (role != null) {
                roles.add(role);
            }
        }
    }

    /** 角色编码，按维度分录顺序 */
    public List<String> getRoleNumbers() {
        // Built anew on every call; each role lookup below calls it once.
        List<String> numbers = new ArrayList<>(roles.size());
        for (DynamicObject role : roles) {
            numbers.add(role.getString("number"));
        }
        return numbers;
    }

    /** 维度成员字段 role0、role1 ... */
    public List<String> getRoleFieldKeys() {
        return keys(ROLE_FIELD);
    }

    /** 维度成员类型字段 roletype0、roletype1 ... */
    public List<String> getFieldTypeKeys() {
        return keys(FIELD_TYPE);
    }

    /** 角色对应的维度成员字段；角色不在维度中时为 null */
    public String getRoleFieldKey(String roleNumber) {
        // indexOf finds the first match, so a role code repeated in the dimension maps to its
        // first position. With roles customer and then org, "org" gives role1.
        int index = getRoleNumbers().indexOf(roleNumber);
        return index < 0 ? null : ROLE_FIELD + index;
    }

    /** 角色对应的维度成员类型字段；角色不在维度中时为 null */
    public String getFieldTypeKey(String roleNumber) {
        int index = getRoleNumbers().indexOf(roleNumber);
        return index < 0 ? null : FIELD_TYPE + index;
    }

    /** 角色对应的重算过滤字段（role{i}_s）；角色不在维度中时为 null */
    public String getRoleFilterKey(String roleNumber) {
        int index = getRoleNumbers().indexOf(roleNumber);
        // With org at index 1 this gives role1_s.
        return index < 0 ? null : ROLE_FIELD + index + FILTER_SUFFIX;
    }

    /** 维度成员类型字段对应角色的基础资料实体标识（如 bd_customer） */
    public String getBaseDataKey(String fieldTypeKey) {
        DynamicObject role = roleOf(getFieldTypeKeys(), fieldTypeKey);
        // Example: roletype1 returns the basedata id of the second role, while roletype5 on a
        // two-role dimension gives null.
        return role == null ? null : role.getString("basedata.id");
    }

    /** 维度成员字段对应角色的基础资料实体标识 */
    public String getFieldBaseDataKey(String roleFieldKey) {
        DynamicObject role = roleOf(getRoleFieldKeys(), roleFieldKey);
        return role == null ? null : role.getString("basedata.id");
    }

    /** 维度成员字段对应角色的名称 */
    public LocaleString getRoleDisplayName(String roleFieldKey) {
        DynamicObject role = roleOf(getRoleFieldKeys(), roleFieldKey);
        return role == null ? null : new LocaleString(role.getString("name"));
    }

    private List<String> keys(String prefix) {
        List<String> keys = new ArrayList<>(roles.size());
        for (int i = 0; i < roles.size(); i++) {
            keys.add(prefix + i);
        }
        return keys;
    }

    private DynamicObject roleOf(List<String> keys, String key) {
        // Keys are compared as exact strings, so a key from the other family, such as role1 passed
        // to a roletype lookup, gives null.
        int index = keys.indexOf(key);
        return index < 0 ? null : roles.get(index);
    }
}
