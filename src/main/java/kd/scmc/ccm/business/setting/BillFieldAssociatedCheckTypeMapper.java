/*
 * Sorts the quota fields of three fixed credit check types into those that belong to a bill's own
 * check type and those of the other types. The constructor reads the check type code through the
 * bill's scheme reference and walks the fixed map in order. It keeps only fields that exist on the
 * bill's header or on any entry, and the two getters return those lists.
 */
package kd.scmc.ccm.business.setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * 单据额度字段与信用控制形式的对应：单据的信控方案的信用控制形式决定显示哪些额度字段
 */
public class BillFieldAssociatedCheckTypeMapper {

    /** 信用控制形式编码 -> 额度字段 */
    private static final Map<String, List<String>> CHECK_TYPE_FIELDS = new LinkedHashMap<>();

    static {
        // 信用额度
        CHECK_TYPE_FIELDS.put("KZFW001", Arrays.asList("quota_amount", "tempquota_amount"));
        // 信用天数
        CHECK_TYPE_FIELDS.put("KZFW002", Arrays.asList("quota_days", "tempquota_days"));
        // 数量
        CHECK_TYPE_FIELDS.put("KZFW010", Arrays.asList("quota_qty", "tempquota_qty", "measureunit_qty"));
    }

    /**
     * The getters hand out these lists themselves, so a change made by one caller is seen by later
     * callers.
     */
    private final List<String> associatedFields = new ArrayList<>();
    private final List<String> noAssociatedFields = new ArrayList<>();

    /**
     * @param bill 单据数据（表头有 scheme 字段）
     */
    public BillFieldAssociatedCheckTypeMapper(DynamicObject bill) {
        Object checkType = bill.get("scheme.checktype.number");
        for (Map.Entry<String, List<String>> entry : CHECK_TYPE_FIELDS.entrySet()) {
            // A code that is not a String, or that matches no key, puts every present field in the
            // other list. With KZFW002, quota_days and tempquota_days are associated and the rest
            // are not.
            List<String> target = entry.getKey().equals(checkType) ? associatedFields : noAssociatedFields;
            for (String field : entry.getValue()) {
                // A field absent from the bill lands in neither list.
                if (hasField(bill.getDataEntityType(), field)) {
                    target.add(field);
                }
            }
        }
    }

    /** 单据上属于其信用控制形式的额度字段 */
    public List<String> getAssociatedFieldList() {
        return associatedFields;
    }

    /** 单据上属于其他信用控制形式的额度字段 */
    public List<String> getNoAssociatedFieldList() {
        return noAssociatedFields;
    }

    /** 表头或分录中是否有此字段 */
    private static boolean hasField(DynamicObjectType type, String field) {
        if (type == null) {
            return false;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (field.equals(property.getName())) {
                return true;
            }
            // Entry properties are searched recursively through their row type, so a field inside
            // a nested entry also counts; matching is by name only.
            if (property instanceof EntryProp && hasField(((EntryProp) property)._collectionItemPropertyType, field)) {
                return true;
            }
        }
        return false;
    }
}
