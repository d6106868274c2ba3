package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the Cosmic platform: a filter on a property path, evaluated on the stand-in's data objects.
 * Operators: =, in, not in, <=, >=. A referenced object compares by its pk; numbers by value; "= null" matches empty.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /**
     * Decides a match in memory against one data object, whereas the platform's QFilter is turned
     * into an SQL condition that its query services run.
     */
    public boolean matches(DynamicObject object) {
        if (!test(DynamicObject.pkOf(object.get(property)))) {
            return false;
        }
        for (QFilter filter : ands) {
            if (!filter.matches(object)) {
                return false;
            }
        }
        return true;
    }

    private boolean test(Object actual) {
        switch (cp) {
            case "=":
                return value == null ? actual == null || "".equals(actual) : same(actual, value);
            case "in":
                return contains(actual);
            case "not in":
                return !contains(actual);
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            // Any operator other than these five throws here, while the platform's QFilter also
            // accepts others, such as like, > and <.
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private boolean contains(Object actual) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object item : values) {
            if (same(actual, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        a = DynamicObject.pkOf(a);
        b = DynamicObject.pkOf(b);
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return ((Comparable) a).compareTo(b);
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
