/*
 * Stand-in of the application platform: its database, kept in memory as the stored rows of each
 * entity. The example and the tests fill it; the service helpers read and write it.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MemoryStore {
    private static final Map<String, List<DynamicObject>> ROWS = new TreeMap<>();

    public static void add(DynamicObject row) {
        rows(row.getEntityName()).add(row);
    }

    public static List<DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static Map<String, List<DynamicObject>> all() {
        return ROWS;
    }

    public static void clear() {
        ROWS.clear();
    }

    static Stream<DynamicObject> find(String entity, QFilter[] filters) {
        return rows(entity).stream().filter(row -> Arrays.stream(filters).allMatch(f -> f.matches(row)));
    }
}
