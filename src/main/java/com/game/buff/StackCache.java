/*
 * Counts items in a static table keyed by the decimal string of each item's key. addCount adds to
 * attrs[2] of the entry that Equipment.isSameItem matches, capped at 999, or stores the caller's
 * object with the increment added to its own uncapped count, and always returns true.
 */
package com.game.buff;

import java.util.Enumeration;
import java.util.Hashtable;

public final class StackCache {
    public static Hashtable countTable = new Hashtable(40);

    public static boolean addCount(Equipment itemToCount, int increment) {
        Enumeration itemKeys = countTable.keys();
        while (itemKeys.hasMoreElements()) {
            String key = (String) itemKeys.nextElement();
            Equipment existingItem = (Equipment) countTable.get(key);
            if (Equipment.isSameItem(existingItem, itemToCount)) {
                existingItem.attrs[2] = (existingItem.attrs[2] + increment);
                if (999 < existingItem.attrs[2]) {
                    existingItem.attrs[2] = 999;
                    return true;
                }
                return true;
            }
        }
        itemToCount.attrs[2] = (itemToCount.attrs[2] + increment);
        countTable.put(String.valueOf(itemToCount.getKey()), itemToCount);
        return true;
    }
}
