/*
 * Holds one entry's name, text and kind, plus 15 slot ids that start at -1 with a slot count of 0.
 */
package com.game.dialog;

public final class QuestEntry {
	public static QuestEntry[] entries;
    public String name;
    public String text;
    public byte kind;
    public static short lastId = 0;
    public byte[] slotIds;
    public short slotCount;

    public QuestEntry() {
        this.slotIds = new byte[15];
        this.slotCount = 0;
        for (int i = 0; i < 15; ++i) {
            this.slotIds[i] = -1;
        }
    }
}
