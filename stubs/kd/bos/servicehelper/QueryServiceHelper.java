/*
 * Stand-in of the application platform: queries that give flat rows with the listed fields of the
 * matching stored rows.
 */
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return toRows(entity, selectFields, MemoryStore.find(entity, filters));
    }

    /**
     * orderBy is one field, followed by "desc" for the descending order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        String[] order = orderBy.trim().split("\\s+");
        Comparator<DynamicObject> comparator = Comparator.comparing(row -> (Comparable) row.get(order[0]),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        if (order.length > 1 && "desc".equalsIgnoreCase(order[1])) {
            comparator = comparator.reversed();
        }
        return toRows(entity, selectFields, MemoryStore.find(entity, filters).sorted(comparator));
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static DynamicObjectCollection toRows(String entity, String selectFields, Stream<DynamicObject> found) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        found.forEach(stored -> {
            DynamicObject row = new DynamicObject(entity);
            for (String field : selectFields.split(",")) {
                row.set(field.trim(), stored.get(field.trim()));
            }
            rows.add(row);
        });
        return rows;
    }
}
