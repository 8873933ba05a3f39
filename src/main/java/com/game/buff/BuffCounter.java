/*
 * Keeps its own static Equipment table, keyed by the decimal string of each item key, and changes
 * the counts held in attrs[2]. applyBuff stores kind-9 items as separate count-1 entries under
 * free keys and merges other kinds into a matching entry by a signed amount, dropping that entry
 * at zero or below. decrementBuff lowers one entry found by its key.
 */
package com.game.buff;

import java.util.Enumeration;
import java.util.Hashtable;

public final class BuffCounter {
    public static Hashtable activeBuffs = new Hashtable(40);

    public static boolean applyBuff(Equipment buff, int stackCount) {
        boolean result = false;

        if (buff.getKind() == 9) {
            for (int i = 0; i < stackCount; i++) {
                // The low byte of the key counts instances; bump it until the key is free.
                while (BuffCounter.activeBuffs.containsKey(Integer.toString(buff.getKey()))) {
                    int buffKey = buff.getKey();
                    // Splits the key into its upper bits and its low byte: 4611 (0x1203) gives
                    // 4608 and 3, so the key tried next is 4612.
                    int buffID = buffKey & -256;
                    int buffCount = buffKey & 255;
                    ++buffCount;
                    // Running out of low-byte values ends the call with false, but copies stored
                    // in earlier iterations stay in the table.
                    if (buffCount >= 255) {
                        return result;
                    }
                    buff.hasKey = false;
                    buff.setKey(buffID | buffCount);
                }

                buff.attrs[2] = 1;
                // buff keeps being rekeyed for the next copy, so the table receives
                // buff.duplicate() rather than buff itself.
                BuffCounter.activeBuffs.put(Integer.toString(buff.getKey()), buff.duplicate());
            }

            result = true;
        } else {
            Enumeration keys = BuffCounter.activeBuffs.keys();

            while (keys.hasMoreElements()) {
                String buffKey = (String) keys.nextElement();
                Equipment fetchedBuff = (Equipment) BuffCounter.activeBuffs.get(buffKey);

                if (Equipment.isSameItem(fetchedBuff, buff)) {
                    fetchedBuff.attrs[2] += stackCount;

                    if (fetchedBuff.attrs[2] > 999) {
                        fetchedBuff.attrs[2] = 999;
                    }

                    // A negative stackCount can empty the entry, which then leaves the table.
                    if (fetchedBuff.attrs[2] <= 0) {
                        BuffCounter.activeBuffs.remove(buffKey);
                    }

                    result = true;
                    return result;
                }
            }

            buff.attrs[2] += stackCount;

            if (buff.attrs[2] <= 0) {
                BuffCounter.activeBuffs.remove(Integer.toString(buff.getKey()));
            } else {
                BuffCounter.activeBuffs.put(Integer.toString(buff.getKey()), buff);
            }

            result = true;
        }

        return result;
    }

    /**
     * Looks up only the exact key, not isSameItem. Returns false when nothing is stored there;
     * otherwise it lowers the count by one and removes the entry at zero or below.
     */
    public static boolean decrementBuff(Equipment buff) {
        boolean result = false;
        int buffID = buff.getKey();
        Equipment fetchedBuff = (Equipment) BuffCounter.activeBuffs.get(Integer.toString(buffID));

        if (fetchedBuff != null) {
            int buffQuantity = fetchedBuff.attrs[2];
            --buffQuantity;

            if (buffQuantity > 0) {
                fetchedBuff.attrs[2] = (short) buffQuantity;
            } else {
                fetchedBuff.attrs[2] = (short) buffQuantity;
                BuffCounter.activeBuffs.remove(Integer.toString(buffID));
            }

            result = true;
        }

        return result;
    }
}
