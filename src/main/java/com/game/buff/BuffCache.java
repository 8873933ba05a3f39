/*
 * Keeps consumable items in a static table keyed by the decimal string of each item's key, with
 * the remaining uses in attrs[2]. addBuffCount merges new uses into the entry that
 * Equipment.isSameItem matches, or stores the passed item itself. applyBuffEffects then looks the
 * entry up by key, spends one use per call and adds the entry's stats to a sprite, so an item has
 * to go through addBuffCount before it can be applied.
 */
package com.game.buff;

import app.GameCanvas;
import app.player.Sprite;

import java.util.Enumeration;
import java.util.Hashtable;

public final class BuffCache {
    //增益效果列表
    public static Hashtable buffTable = new Hashtable(40);
    
    /**
     * The key must already be in buffTable, or the lookup is null and this throws. Each call
     * spends one use and applies the stats once. The entry is removed when uses reach zero, and
     * false means none were left; the quick slots of both sets that held a used-up stack are emptied.
     */
    public static boolean applyBuffEffects(Sprite buffHolder, Equipment buffItem) {
        boolean applied = false;
        int itemKey;
        itemKey = buffItem.getKey();
        Equipment cachedBuff = (Equipment) BuffCache.buffTable.get(String.valueOf(itemKey));
        // A count of zero or below changes nothing, neither stats nor table, and the method
        // returns false.
        if (cachedBuff.attrs[2] > 0) {
            cachedBuff.attrs[2]--;
            short[] buffStats = cachedBuff.getStats();
            // Only indices 0, 2 and 4 to 7 act. A zero value at any index is skipped.
            for (int i = 0; i < buffStats.length; i++) {
                if (buffStats[i] != 0) {
                    switch (i) {
                        case 0:
                            // Index 0 is a percentage of stats[2] added to stats[1], multiplied
                            // before dividing: 20 with stats[2] = 550 gives 20 * 550 / 100 = 110.
                            buffHolder.stats[1] = (((buffStats[i] * buffHolder.stats[2]) / 100) + buffHolder.stats[1]);
                            GameCanvas.statsDirty = true;
                            break;
                        case 2:
                            buffHolder.stats[1] = (buffHolder.stats[1] + buffStats[i]);
                            GameCanvas.statsDirty = true;
                            break;
                        case 4:
                            // Indices 4 to 7 each raise a bonusStats slot and a stats slot by the
                            // same amount: 4 raises bonusStats[0] and stats[5], 5 raises [1] and
                            // stats[6], 6 raises [2] and stats[9], 7 raises [3] and stats[10].
                            // None of them sets GameCanvas.statsDirty.
                            buffHolder.bonusStats[0] = (buffHolder.bonusStats[0] + buffStats[i]);
                            buffHolder.stats[5] = (buffHolder.stats[5] + buffStats[i]);
                            break;
                        case 5:
                            buffHolder.bonusStats[1] = (buffHolder.bonusStats[1] + buffStats[i]);
                            buffHolder.stats[6] = (buffHolder.stats[6] + buffStats[i]);
                            break;
                        case 6:
                            buffHolder.bonusStats[2] = (buffHolder.bonusStats[2] + buffStats[i]);
                            buffHolder.stats[9] = (buffHolder.stats[9] + buffStats[i]);
                            break;
                        case 7:
                            buffHolder.bonusStats[3] = (buffHolder.bonusStats[3] + buffStats[i]);
                            buffHolder.stats[10] = (buffHolder.stats[10] + buffStats[i]);
                            break;

                    }
                }
            }
          
            buffHolder.refreshStats();
            if (cachedBuff.attrs[2] <= 0) {
                BuffCache.buffTable.remove(String.valueOf(itemKey));
                for (com.app.map.CardSprite slot : GameCanvas.allSlots()) {
                    if (slot != null && slot.getCard() != null && slot.getCard().getKey() == itemKey) {
                        slot.setCard(null);
                    }
                }
            }
            return true;
        }
        return applied;
    }

    /**
     * Scans every entry with Equipment.isSameItem rather than looking up by key, and always
     * returns true. On a match only the stored entry's count grows. Otherwise the caller's object
     * itself becomes the entry, so later changes to it show in the table.
     */
    public static boolean addBuffCount(Equipment buffItem, int stacks) {
        Enumeration buffKeys = BuffCache.buffTable.keys();
        while (buffKeys.hasMoreElements()) {
            String key = (String) buffKeys.nextElement();
            Equipment existingItem = (Equipment) BuffCache.buffTable.get(key);
            if (!Equipment.isSameItem(existingItem, buffItem)) {
                continue;
            }

            existingItem.attrs[2] = (existingItem.attrs[2] + stacks);
            // Caps a merged count: 995 plus 10 gives 1005, which is stored as 999.
            if (999 < existingItem.attrs[2]) {
                existingItem.attrs[2] = 999;
                return true;
            }
            return true;
        }

        buffItem.attrs[2] = (buffItem.attrs[2] + stacks);
        BuffCache.buffTable.put(String.valueOf(buffItem.getKey()), buffItem);
        return true;
    }
}
