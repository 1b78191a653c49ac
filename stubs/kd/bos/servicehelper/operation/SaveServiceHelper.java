/*
 * Stand-in of the application platform: saves data objects into the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {

    /**
     * The stored row of the object's entity and id is replaced by a copy of the object.
     */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            QFilter byId = new QFilter("id", "=", object.get("id"));
            DynamicObject copy = object.copy();
            MemoryStore.rows(object.getEntityName()).replaceAll(row -> byId.matches(row) ? copy : row);
        }
    }
}
