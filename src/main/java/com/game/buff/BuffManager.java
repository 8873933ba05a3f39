/*
 * Tracks active buff items in a static table keyed by the decimal string of each item's key.
 * attrs[2] holds the stack count and attrs[9] holds a countdown, which tickCooldowns lowers and
 * clearCooldowns zeroes. tryApplyBuff acts only on keys already present: it adds a stack through
 * addStacks, which may also set player stats from the item's template row in GameData, and then
 * applies applyStatBonus to the target. incrementCount and addStacks share one merge rule: grow
 * the entry that Equipment.isSameItem matches, or store the caller's object.
 */
package com.game.buff;

import app.GameCanvas;
import app.player.Sprite;

import java.util.Enumeration;
import java.util.Hashtable;

public final class BuffManager {
    //增益
    public static Hashtable activeBuffs;
    
    static {
        BuffManager.activeBuffs = new Hashtable(10);
    }

    /**
     * Zeroes the countdown of every entry, with no check on category or upgrade count, unlike
     * tickCooldowns.
     */
    public static void clearCooldowns() {
        Equipment item;
        Enumeration buffKeys = BuffManager.activeBuffs.keys();
        while (buffKeys.hasMoreElements()) {
            String key = (String) buffKeys.nextElement();
            item = (Equipment) BuffManager.activeBuffs.get(key);
            item.attrs[9] = 0;
        }
    }

    public static boolean tryApplyBuff(Sprite targetUnit, Equipment buffEquip) {
        boolean applied = true;
        int buffId;
        buffId = buffEquip.getKey();
        // Presence is tested by key, but addStacks then matches entries with Equipment.isSameItem.
        if (BuffManager.activeBuffs.containsKey(String.valueOf(buffId))) {
            addStacks(buffEquip, 1);
            applyStatBonus(targetUnit, buffEquip);
            return applied;
        }

        applied = false;
        return applied;
    }

    /**
     * Adds one stack, capped at 999 on a match. Unlike addStacks it has no floor and runs no
     * template effect.
     */
    public static boolean incrementCount(Equipment buffEquip) {
        Enumeration buffKeys = BuffManager.activeBuffs.keys();
        while (buffKeys.hasMoreElements()) {
            String key = (String) buffKeys.nextElement();
            Equipment existingBuff = (Equipment) BuffManager.activeBuffs.get(key);
            if (!Equipment.isSameItem(existingBuff, buffEquip)) {
                continue;
            }

            existingBuff.attrs[2] = (existingBuff.attrs[2] + 1);
            if (999 < existingBuff.attrs[2]) {
                existingBuff.attrs[2] = 999;
                return true;
            }
            return true;
        }

        buffEquip.attrs[2] = (buffEquip.attrs[2] + 1);
        BuffManager.activeBuffs.put(String.valueOf(buffEquip.getKey()), buffEquip);
        return true;
    }

    public static boolean addStacks(Equipment buffEquip, int stacks) {
        Enumeration buffKeys = BuffManager.activeBuffs.keys();
        while (buffKeys.hasMoreElements()) {
            String key = (String) buffKeys.nextElement();
            Equipment existingBuff = (Equipment) BuffManager.activeBuffs.get(key);
            if (Equipment.isSameItem(existingBuff, buffEquip)) {
                existingBuff.attrs[2] = (existingBuff.attrs[2] + stacks);
                // A negative stacks value cannot empty a matched entry: 3 plus -5 gives -2, stored
                // as 1.
                if (existingBuff.attrs[2] <= 1) {
                    existingBuff.attrs[2] = 1;
                }

                if (999 < existingBuff.attrs[2]) {
                    existingBuff.attrs[2] = 999;
                }

                int templateId = existingBuff.getTemplateId();
                // An effect type of zero or below stops after the count update.
                if (0 >= GameData.unitAux[templateId][1]) {
                    return true;
                }

                // the template's effect type decides which hero stats are set
                switch (GameData.unitAux[templateId][1]) {
                    case 5:

                        // Raises stats[36] to 1 only when it is 1 or below, so a 2 set by type 6
                        // stays 2.
                        if (1 >= GameCanvas.player.stats[36]) {
                            GameCanvas.player.stats[36] = 1;
                            return true;
                        }
                        return true;
                    case 6:
                        GameCanvas.player.stats[36] = 2;
                        break;
                    case 7:

                        // Each scaled value is a base column plus a per-upgrade column times
                        // (upgradeCount - 1). With unitStats[t][7] = 10, [8] = 3 and upgradeCount
                        // 4, stats[43] = 10 + 3 * 3 = 19, and stats[45] is 0 at upgradeCount 1.
                        GameCanvas.player.stats[37] = 1;
                        GameCanvas.player.stats[42] = GameData.unitStats[templateId][10];
                        GameCanvas.player.stats[43] = (GameData.unitStats[templateId][7] + (GameData.unitStats[templateId][8] * (existingBuff.getUpgradeCount() - 1)));
                        GameCanvas.player.stats[44] = (GameData.unitStats[templateId][9] + (GameData.unitStats[templateId][6] * (existingBuff.getUpgradeCount() - 1)));
                        GameCanvas.player.stats[45] = ((existingBuff.getUpgradeCount() - 1) * GameData.unitStats[templateId][11]);

                        break;
                    case 9:

                        // Type 9 mixes unitStats columns with unitAux columns 6 and 7 of the same
                        // template row.
                        GameCanvas.player.stats[46] = (GameData.unitStats[templateId][10] + (GameData.unitStats[templateId][7] * (existingBuff.getUpgradeCount() - 1)));
                        GameCanvas.player.stats[47] = (GameData.unitAux[templateId][6] + (GameData.unitAux[templateId][7] * (existingBuff.getUpgradeCount() - 1)));
                        GameCanvas.player.stats[48] = ((((existingBuff.getUpgradeCount() - 1) * GameData.unitStats[templateId][8])) + GameData.unitStats[templateId][11]);
                        break;
                    case 10:

                        GameCanvas.player.stats[50] = ((((existingBuff.getUpgradeCount() - 1) * GameData.unitAux[templateId][7])) + GameData.unitAux[templateId][6]);

                        break;
                }
                // Types other than 5, 6, 7, 9 and 10 change no stats and still return true.
                return true;
            }
        }

        // No match: the caller's object is stored with stacks added to its own count. No floor,
        // cap or template effect is applied here.
        buffEquip.attrs[2] = (buffEquip.attrs[2] + stacks);
        BuffManager.activeBuffs.put(String.valueOf(buffEquip.getKey()), buffEquip);
        return true;
    }

    /**
     * Each call lowers attrs[9] by one for entries that have an upgrade count above zero and a
     * category other than 2. A countdown already at zero stays at zero.
     */
    public static void tickCooldowns() {
        Equipment item;
        Enumeration buffKeys = BuffManager.activeBuffs.keys();
        while (buffKeys.hasMoreElements()) {
            String key = (String) buffKeys.nextElement();
            item = (Equipment) BuffManager.activeBuffs.get(key);
            if ((0 < item.getUpgradeCount()) && (2 != item.getCategory())) {
                if (0 < item.attrs[9]) {
                    item.attrs[9]--;
                    if (0 > item.attrs[9]) {
                        item.attrs[9] = 0;
                    }
                }
            }
        }
    }

    /**
     * Acts only when the item is kind 2 and category 2, its key is present and its upgrade count
     * is above zero. The added stats come from the stored entry, while the upgrade count and the
     * unitStats row (attrs[1]) come from the passed item. Stats 5 and 6 accumulate on each call,
     * but stats 39 to 41 are overwritten.
     */
    public static void applyStatBonus(Sprite sprite, Equipment equip) {
        int buffId;

        buffId = equip.getKey();
        if ((2 == equip.getKind()) && (2 == equip.getCategory()) && BuffManager.activeBuffs.containsKey(String.valueOf(buffId))) {
            Equipment activeBuff = (Equipment) BuffManager.activeBuffs.get(String.valueOf(buffId));
            if (0 < equip.getUpgradeCount()) {
                // Of the twelve indices only 4, 5 and 7 do anything.
                for (int i = 0; i < 12; i++) {
                    switch (i) {
                        case 4:
                            sprite.stats[5] = (sprite.stats[5] + activeBuff.stats[i]);

                            if (0 < GameData.unitStats[equip.attrs[1]][10] + GameData.unitStats[equip.attrs[1]][7] * (equip.getUpgradeCount() - 1)) {
                                // With unitStats[r][10] = 5, [7] = 2 and upgradeCount 3, stats[39]
                                // becomes 5 + 2 * 2 = 9. A sum of zero or below leaves stats[39]
                                // unchanged.
                                sprite.stats[39] = (GameData.unitStats[equip.attrs[1]][10] + GameData.unitStats[equip.attrs[1]][7] * (equip.getUpgradeCount() - 1));
                            }
                            break;
                        case 5:

                            sprite.stats[6] = (sprite.stats[6] + activeBuff.stats[i]);

                            if (0 < (GameData.unitStats[equip.attrs[1]][11] + GameData.unitStats[equip.attrs[1]][8] * (equip.getUpgradeCount() - 1))) {
                                // Same scaling as case 4, with columns 11 and 8 feeding stats[40].
                                sprite.stats[40] = ((GameData.unitStats[equip.attrs[1]][11] + GameData.unitStats[equip.attrs[1]][8] * (equip.getUpgradeCount() - 1)));
                            }

                            break;
                        case 7:
                            if (0 < (activeBuff.stats[i] * equip.getUpgradeCount())) {
                                // Stat 7 times the upgrade count, for example 4 * 3 = 12, is
                                // stored only when positive.
                                sprite.stats[41] = (activeBuff.stats[i] * equip.getUpgradeCount());
                            }

                            break;
                    }
                }
            }
        }
    }
}
