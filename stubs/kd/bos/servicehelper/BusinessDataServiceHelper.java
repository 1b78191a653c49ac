/*
 * Stand-in of the application platform: loads whole data objects from the store.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * A copy of the first stored row that matches all filters, or null; changing it changes the
     * store only through a save.
     */
    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return MemoryStore.find(entity, filters).findFirst().map(DynamicObject::copy).orElse(null);
    }
}
