/*
 * Stand-in of the application platform: a filter of conditions that all must hold. A condition's
 * compare is "=", "!=" or "in" (the value a collection). A property path may pass through a
 * reference or an entry; through an entry it holds when any row matches. Numbers compare by value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property.split("\\."), cp, value});
        return this;
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean matches(DynamicObject row) {
        return conditions.stream().allMatch(c -> matches(row, (String[]) c[0], 0, (String) c[1], c[2]));
    }

    private static boolean matches(Object current, String[] path, int index, String cp, Object value) {
        if (current instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) current).stream().anyMatch(row -> matches(row, path, index, cp, value));
        }
        if (index < path.length) {
            Object next = current == null ? null : ((DynamicObject) current).get(path[index]);
            return matches(next, path, index + 1, cp, value);
        }
        switch (cp) {
            case "=":
                return isEqual(current, value);
            case "!=":
                return !isEqual(current, value);
            case "in":
                return ((Collection<?>) value).stream().anyMatch(v -> isEqual(current, v));
            default:
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private static boolean isEqual(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) {
            return new BigDecimal(stored.toString()).compareTo(new BigDecimal(value.toString())) == 0;
        }
        return Objects.equals(stored, value);
    }
}
