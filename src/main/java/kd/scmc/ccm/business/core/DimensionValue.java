/*
 * Holds one member text per role of a dimension and converts between that map and the joined text
 * stored on archives and journals. setValue parses the text into roles by position, getValue()
 * rebuilds it in the dimension's role order, and putValue and getValue(Role) touch a single role.
 */
package kd.scmc.ccm.business.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 维度值：维度中每个角色取的成员（主数据 id 文本），整体写作 "成员0-成员1-..."
 */
public class DimensionValue {

    private static final String SEPARATOR = "-";

    private final Dimension dimension;
    /**
     * Keyed by Role, which compares by role code, so two roles with the same code share one entry.
     */
    private final Map<Role, String> values = new HashMap<>();

    public DimensionValue(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /**
     * 按 "-" 拆分，依次赋给维度的各个角色
     *
     * @param value 如 "100-200"
     */
    public void setValue(String value) {
        // Earlier members are dropped first, so a null or empty text leaves every role unset.
        values.clear();
        if (value == null || value.isEmpty()) {
            return;
        }
        // String.split drops trailing empty parts, and parts beyond the role count are ignored.
        // With roles A and B, "100-200" sets A=100 and B=200, while "100" leaves B unset. A member
        // that itself contains "-" is split across roles.
        String[] parts = value.split(SEPARATOR);
        List<Role> roles = dimension.getRoles();
        for (int i = 0; i < roles.size() && i < parts.length; i++) {
            values.put(roles.get(i), parts[i]);
        }
    }

    /** 各角色的成员按角色顺序以 "-" 连接（未取值的角色为空文本） */
    public String getValue() {
        List<String> parts = new ArrayList<>();
        for (Role role : dimension.getRoles()) {
            String part = values.get(role);
            // An unset role gives an empty part. With three roles and only the first set to 100
            // the text is "100--", which setValue reads back as that same single member.
            parts.add(part == null ? "" : part);
        }
        return String.join(SEPARATOR, parts);
    }

    /** 某个角色的成员 */
    public String getValue(Role role) {
        return values.get(role);
    }

    /** 设置某个角色的成员 */
    public void putValue(Role role, String value) {
        values.put(role, value);
    }
}
