/*
 * Value comparison for field change events, plus a general emptiness test. isRealChanged runs both
 * sides through normalize, which turns empty values into null and base data into primary keys. It
 * then compares them with same, which treats numbers by value and lists element by element.
 */
package kd.scmc.ccm.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 值是否真的改变：null、空字符串、空集合视为相同；基础资料按主键比较；数值按数值大小比较
     *
     * @param data 改变的值
     * @return 新旧值不同时为 true
     */
    public static boolean isRealChanged(ChangeData data) {
        Object oldValue = normalize(data.getOldValue());
        Object newValue = normalize(data.getNewValue());
        return !same(oldValue, newValue);
    }

    /**
     * 是否为空：null、空白字符串、空集合、空 Map、空数组
     *
     * @param value 值
     * @return 为空时为 true
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // A string of only whitespace counts as empty here, although normalize treats it as a
            // real value.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Any other object, such as the number 0 or a non-empty array, is not empty.
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    /**
     * 把值转成可比较的形式：空值为 null，基础资料为主键，多选基础资料行为所选基础资料的主键
     */
    private static Object normalize(Object value) {
        // Only null and "" become null, so null and "" count as the same value, but " " does not.
        if (value == null || "".equals(value)) {
            return null;
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            // A row with an fbasedataid property, as in a multi-select base data field, stands for
            // the base data it points to, which is then normalized to its key.
            if (object.getDynamicObjectType() != null
                    && object.getDynamicObjectType().getProperty("fbasedataid") != null) {
                return normalize(object.get("fbasedataid"));
            }
            Object pk = object.getPkValue();
            // Without a primary key the object itself is kept and compared by equals.
            return pk == null ? object : pk;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : toList(value);
            // An empty collection or array counts as no value.
            if (items.isEmpty()) {
                return null;
            }
            List<Object> normalized = new ArrayList<>(items.size());
            for (Object item : items) {
                // Order is kept, so the same items in a different order count as changed.
                normalized.add(normalize(item));
            }
            return normalized;
        }
        return value;
    }

    private static List<Object> toList(Object array) {
        int length = Array.getLength(array);
        List<Object> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            list.add(Array.get(array, i));
        }
        return list;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            // Equal only when both are null.
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            // Compared through their text as BigDecimal, so Integer 100 equals BigDecimal 100.00,
            // while a number and the string "100" are not equal.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof List && b instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!same(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(a, b);
    }
}
