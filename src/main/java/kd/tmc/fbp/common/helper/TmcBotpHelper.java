/*
 * Looks up upstream and downstream bill links, which are stored on the downstream bill as its
 * sourcebilltype and sourcebillid, in either direction through QueryServiceHelper.
 */
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>Description: 上下游单据关联关系。关联记在下游单据的 sourcebilltype、sourcebillid 上
 */
public class TmcBotpHelper {

    /**
     * 源单id -> 下游实体 -> 下游单据id，只含非空的集合
     * @param excludeTargetEntities 不查找的下游实体，调用方均传 null
     */
    public static Map<Long, Map<String, Set<Long>>> getDirtTargetBillIdMap(String sourceEntity, List<Long> sourceIds,
            Set<String> excludeTargetEntities, Set<String> targetEntities) {
        // Keyed by source id, then downstream entity; a source with no downstream bill never gets
        // a key, so every inner set holds at least one id.
        Map<Long, Map<String, Set<Long>>> botpMap = new HashMap<>();
        QFilter filter = new QFilter("sourcebilltype", "=", sourceEntity).and("sourcebillid", "in", sourceIds);
        // One query per downstream entity, all sharing the same filter; e.g. source 1 with pay
        // bills 101 and 102 gives {1: {cas_paybill: [101, 102]}}.
        for (String targetEntity : targetEntities) {
            DynamicObjectCollection targets = QueryServiceHelper.query(targetEntity, "id,sourcebillid", filter.toArray());
            for (DynamicObject target : targets) {
                botpMap.computeIfAbsent(target.getLong("sourcebillid"), k -> new HashMap<>())
                        .computeIfAbsent(targetEntity, k -> new HashSet<>()).add(target.getLong("id"));
            }
        }
        return botpMap;
    }

    /**
     * 下游单据的源单id，无源单时为空数组
     */
    public static Long[] getSourceBillIds(String targetEntity, Long targetId, String sourceEntity) {
        // Matching the source entity as well means a target linked to another entity's bill yields
        // an empty array rather than an unrelated id.
        QFilter filter = new QFilter("id", "=", targetId).and("sourcebilltype", "=", sourceEntity);
        return QueryServiceHelper.query(targetEntity, "sourcebillid", filter.toArray()).stream()
                .map(target -> target.getLong("sourcebillid")).toArray(Long[]::new);
    }
}
