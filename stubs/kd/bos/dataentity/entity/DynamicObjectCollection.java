/*
 * Stand-in of the application platform: the rows of an entry, or the rows that a query gives.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
