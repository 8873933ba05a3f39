/*
 * Keeps a static table of Equipment keyed by the decimal string of each item's key and merges
 * items into it. A matching entry's attrs[2] count grows by amount and is capped at 999; when
 * nothing matches, the passed item itself is stored.
 */
package com.game.buff;

import java.util.Enumeration;
import java.util.Hashtable;

public final class BuffAdder {
    public static Hashtable activeBuffs = new Hashtable(40);

    public static boolean addBuff(Equipment buff, int amount) {
        Enumeration keys = BuffAdder.activeBuffs.keys();

        while (keys.hasMoreElements()) {
            String buffKey = (String) keys.nextElement();
            Equipment fetchedBuff = (Equipment) BuffAdder.activeBuffs.get(buffKey);

            if (!Equipment.isSameItem(fetchedBuff, buff)) {
                continue;
            }

            fetchedBuff.attrs[2] += amount;

            if (fetchedBuff.attrs[2] > 999) {
                fetchedBuff.attrs[2] = 999;
            }

            return true;
        }

        // The new entry's count is not capped at 999.
        buff.attrs[2] += amount;
        BuffAdder.activeBuffs.put(Integer.toString(buff.getKey()), buff);
        return true;
    }
}
