/*
 * Thin wrappers over the platform data services for loading one bill and testing whether a
 * matching row exists.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>Description: 数据读取帮助类
 */
public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject loadSingle(Object id, String entity, String selectProperties) {
        // Builds an id equality filter and delegates to the filter overload.
        return loadSingle(entity, selectProperties, new QFilter("id", "=", id).toArray());
    }

    public static boolean exists(String entity, QFilter[] filters) {
        // Selects only the id field; any returned row means true.
        return QueryServiceHelper.queryOne(entity, "id", filters) != null;
    }
}
