/*
 * Emptiness checks used as guards; isAnyoneEmpty is true when at least one argument is empty.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * <p>Description: 判空工具。null、空白字符串、空集合/Map/数组、等于零的数值（id为0即无id）都视为空
 */
public class EmptyUtil {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        // Compared through BigDecimal so any Number type works: 0L, 0.0 and new BigDecimal("0.00")
        // are all empty, while 0.01 is not.
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() == 0;
        }
        // Other types, such as Boolean or a DynamicObject, are never empty.
        return false;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isAnyoneEmpty(Object... values) {
        return Arrays.stream(values).anyMatch(EmptyUtil::isEmpty);
    }
}
