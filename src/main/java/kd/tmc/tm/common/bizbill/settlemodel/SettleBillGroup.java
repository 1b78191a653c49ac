/*
 * Collects entries in insertion order; getBillInfoByType returns a new list of those of one type,
 * empty when none match.
 */
package kd.tmc.tm.common.bizbill.settlemodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * <p>Description: 解析出的结算
 */
public class SettleBillGroup {
    private final List<SettleBillEntry> entries = new ArrayList<>();

    public void add(SettleBillEntry entry) {
        entries.add(entry);
    }

    public List<SettleBillEntry> getBillInfoByType(SettleBillType settleBillType) {
        return entries.stream().filter(e -> e.getBillType() == settleBillType).collect(Collectors.toList());
    }
}
