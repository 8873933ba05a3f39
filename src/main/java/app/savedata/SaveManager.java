/*
 * Saves and loads game progress in named RecordStore records. Each of the two slots has a GAME
 * record (counters, quest progress, item flags, stats, map table, position, canvas state) and a
 * GOODS record (the player's items, potions, stones, skills, goods, gems and skill slots).
 * saveSlot and loadSlot handle both records through saveRecord/serializeRecord and
 * loadRecord/readRecord, and the two must keep the same field order. GAME is loaded first because
 * the GOODS branch fills the Player that the GAME branch creates. loadSlots copies the first 36
 * bytes of each GAME record into saveBuffers so a slot can be summarized without a full load.
 */
package app.savedata;

import app.GameCanvas;
import app.GameUtil;
import app.player.Player;
import app.screen2.MenuScreen;
import platform.io.storage.RecordStore;

import com.game.buff.Equipment;
import com.game.buff.GameData;
import com.game.dialog.ItemData;
import com.game.dialog.QuestTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveManager {
    public static final byte[][] slotCodes = {{2, 3}, {4, 5}};
    /**
     * Per-slot copies of the 36-byte GAME header, filled by serializeRecord on save and by
     * loadSlots on startup.
     */
    public static byte[][] saveBuffers = new byte[2][36];
    /**
     * Set by loadSlots; true only for a slot whose GAME record holds at least one byte.
     */
    public static boolean[] savedFlags = new boolean[2];
    /**
     * Selects whether the seed int in the GAME header is GameCanvas.storedSeed or the value from
     * the current stage info.
     */
    public static boolean useStoredSeed = false;
    public static int[] slotIndexes = new int[4];
    public static int[][] mapTable;
    /**
     * Rebuilt on each GAME load and then filled by the matching GOODS load.
     */
    public static Player gameData;
    public static short[] stateShorts;
    public static short[] bonusShorts;


    /**
     * Slot 0 maps to GOODS_1 and every other value to GOODS_2; the message appears whether or not
     * the save succeeds.
     */
    public static void saveGoods(int slot) {
        GameCanvas.showMessage("物品信息已保存!");
        if (slot == 0) {
            saveRecord("MR_DCA_GOODS_1");
        } else {
            saveRecord("MR_DCA_GOODS_2");
        }
    }

    /**
     * Applies storedSeed before serializing, then writes the bytes as record 1. Any exception
     * makes the result false; a name outside the known five gives null data, which storeRecord's
     * own catch also turns into false.
     */
    private static boolean saveRecord(String recordName) {
        boolean success = true;
        try {
            GameCanvas.applySeed(GameCanvas.storedSeed);
            byte[] data;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            data = serializeRecord(recordName, byteStream, dataStream);
            success = storeRecord(recordName, 1, data);
            byteStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;

    }

    /**
     * An empty store gets a one-byte placeholder, and the id that addRecord returns becomes the
     * target; otherwise slotOffset is used, and every caller passes 1.
     */
    private static boolean storeRecord(String recordName, int slotOffset, byte[] data) {
        RecordStore recordStore;
        boolean success = false;
        try {
            recordStore = RecordStore.open(recordName);
            if (recordStore != null) {
                recordStore.setRecord(recordStore.getRecordCount() <= 0 ? recordStore.addRecord(new byte[1], 1) : slotOffset, data,
                        data.length);
                recordStore.close();
                success = true;
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        return success;
    }

    /**
     * Must consume fields in exactly the order serializeRecord writes them, or every later value
     * is misaligned. Unknown names read nothing and still return true.
     */
    private static boolean readRecord(String recordName, DataInputStream dataStream) throws IOException {
        if (recordName.equals("MR_DCA_GAME_1") || recordName.equals("MR_DCA_GAME_2")) {
            if (gameData == null) {
                gameData = new Player();
            } else {
                gameData = null;
                gameData = new Player();
            }
            // These two ints are written from stats[19] and stats[14] (level and gold). On load they
            // are skipped, and both come back with the full stats array below.
            dataStream.readInt();
            dataStream.readInt();
            GameCanvas.playCounter = dataStream.readInt();
            // These receive the five equipment template ids (or -1), but the full skillTimers
            // array read further down replaces the array, so they last only until then.
            gameData.skillTimers[20] = dataStream.readInt();
            gameData.skillTimers[21] = dataStream.readInt();
            gameData.skillTimers[22] = dataStream.readInt();
            gameData.skillTimers[23] = dataStream.readInt();
            gameData.skillTimers[24] = dataStream.readInt();
            // The ninth header int, which is either the stored seed or the stage value, depending
            // on useStoredSeed at save time.
            GameCanvas.storedSeed = dataStream.readInt();
            stateShorts = GameUtil.readShortArray(dataStream);
            // Every index from 1 consumes one short, including null tasks, to match the
            // placeholders the writer emits.
            for (int i = 1; i < QuestTask.tasks.length; i++) {
                if (QuestTask.tasks[i] != null) {
                    QuestTask.tasks[i].progress = dataStream.readShort();
                } else {
                    dataStream.readShort();
                }
            }
            ItemData.itemFlags = GameUtil.readShortArray(dataStream);
            gameData.skillTimers = GameUtil.readIntArray(dataStream);
            // Both bounds are derived from skillTimers[14]; a value of 10 gives 48 and 109.
            GameCanvas.lowerLimit = (gameData.skillTimers[14] + 38);
            GameCanvas.upperLimit = (gameData.skillTimers[14] + 99);
            gameData.stats = GameUtil.readIntArray(dataStream);
            if (mapTable != null) {
                mapTable = null;
            }
            // The table is loaded into this class's mapTable, while serializeRecord writes
            // GameCanvas.mapTable.
            mapTable = GameUtil.readIntTable(dataStream);
            gameData.posX = dataStream.readInt();
            gameData.posY = dataStream.readInt();
            GameCanvas.loadState(dataStream);
            if (GameCanvas.extraData != null) {
                GameCanvas.extraData = null;
            }
            GameCanvas.extraData = GameUtil.readExtraData(dataStream);
            GameCanvas.footerFirst = dataStream.readInt();
            GameCanvas.footerSecond = dataStream.readInt();
            return true;
        } else if (recordName.equals("MR_DCA_GOODS_1") || recordName.equals("MR_DCA_GOODS_2")) {
            // Uses the Player built by the GAME load; if gameData is still null, the exception is
            // caught by loadRecord, which then reports failure.
            Player player = gameData;
            gameData.loadItems(dataStream);
            player.loadPotions(dataStream);
            player.loadStones(dataStream);
            player.loadSkills(dataStream);
            player.loadGoods(dataStream);
            // Sits between goods and gems, just as getAnimFrameCount sits in the writer; its
            // return value is ignored.
            player.getAnimFrameOffset();
            player.loadGems(dataStream);
            GameCanvas.loadSkillSlots(dataStream);
        } else if (recordName.equals("MR_DCA_CONFIG") || recordName.equals("MR_DCA_CLEAR_GAME")) {
        } else if (recordName.equals("MR_DCA_JOIN")) {
        }
        return true;
    }

    private static byte[] serializeRecord(String recordName, ByteArrayOutputStream byteStream, DataOutputStream dataStream) throws IOException {
        int i;
        byte[] data = null;
        if (recordName.equals("MR_DCA_GAME_1") || recordName.equals("MR_DCA_GAME_2")) {

            // The stream is flushed and captured only after the last footer int, so the saved
            // bytes always include every field.
            Player player = GameCanvas.player;
            // The first nine ints (level stats[19], gold stats[14], playCounter, five equipment ids, seed)
            // are 36 bytes. That is exactly the size of each saveBuffers entry copied below.
            dataStream.writeInt(player.stats[19]);
            dataStream.writeInt(player.stats[14]);
            dataStream.writeInt(GameCanvas.playCounter);
            // Equipment in stats[20..24] is saved as a template id when positive; zero or negative
            // values are saved as -1.
            if (player.stats[20] > 0) {
                dataStream.writeInt(Equipment.extractTemplateId(player.stats[20]));
            } else {
                dataStream.writeInt(-1);
            }
            if (player.stats[21] > 0) {
                dataStream.writeInt(Equipment.extractTemplateId(player.stats[21]));
            } else {
                dataStream.writeInt(-1);
            }
            if (player.stats[22] > 0) {
                dataStream.writeInt(Equipment.extractTemplateId(player.stats[22]));
            } else {
                dataStream.writeInt(-1);
            }
            if (player.stats[23] > 0) {
                dataStream.writeInt(Equipment.extractTemplateId(player.stats[23]));
            } else {
                dataStream.writeInt(-1);
            }
            if (player.stats[24] > 0) {
                dataStream.writeInt(Equipment.extractTemplateId(player.stats[24]));
            } else {
                dataStream.writeInt(-1);
            }
            if (useStoredSeed) {
                dataStream.writeInt(GameCanvas.storedSeed);
            } else {
                dataStream.writeInt(GameData.stageInfo[MenuScreen.returnMapIndex][1]);
            }
            GameUtil.write(ItemData.stateValues, dataStream);
            // Null tasks write the placeholder 1234 so that each task keeps a fixed position; if
            // the tasks array is null, no shorts are written.
            if (QuestTask.tasks != null) {
                for (i = 1; i < QuestTask.tasks.length; i++) {
                    if (QuestTask.tasks[i] != null) {
                        dataStream.writeShort(QuestTask.tasks[i].progress);
                    } else {
                        dataStream.writeShort(1234);
                    }
                }
            }
            GameUtil.write(ItemData.itemFlags, dataStream);
            GameUtil.write(GameCanvas.player.skillTimers, dataStream);
            GameUtil.write(GameCanvas.player.stats, dataStream);
            GameUtil.write(GameCanvas.mapTable, dataStream);
            dataStream.writeInt(player.posX);
            dataStream.writeInt(player.posY);
            GameCanvas.saveState(dataStream);
            GameUtil.write(GameCanvas.extraData, dataStream);
            dataStream.writeInt(GameCanvas.footerFirst);
            dataStream.writeInt(GameCanvas.footerSecond);
            dataStream.flush();
            data = byteStream.toByteArray();
            // The nine leading ints guarantee at least 36 bytes, which fills the whole header
            // buffer; any name other than GAME_1 reaching here is GAME_2, so it uses buffer 1.
            if (recordName.equals("MR_DCA_GAME_1")) {
                System.arraycopy(data, 0, saveBuffers[0], 0, saveBuffers[0].length);
            } else {
                System.arraycopy(data, 0, saveBuffers[1], 0, saveBuffers[1].length);
            }

        } else if (recordName.equals("MR_DCA_GOODS_1") || recordName.equals("MR_DCA_GOODS_2")) {
            Player player = GameCanvas.player;
            player.saveItems(dataStream);
            player.savePotions(dataStream);
            player.saveStones(dataStream);
            player.saveSkills(dataStream);
            player.saveGoods(dataStream);
            player.getAnimFrameCount();
            player.saveGems(dataStream);
            GameCanvas.saveSkillSlots(dataStream);
            dataStream.flush();
            data = byteStream.toByteArray();
        } else if (recordName.equals("MR_DCA_CONFIG")) {
                data = byteStream.toByteArray();
        } else if (recordName.equals("MR_DCA_CLEAR_GAME")) {
            data = byteStream.toByteArray();
        } else if (recordName.equals("MR_DCA_JOIN")) {
            data = byteStream.toByteArray();
        }
        return data;
    }

    /**
     * Resets both flags, sets each flag again only for a non-empty GAME record, and resets every
     * slotIndexes entry to -1. The shared savedFlags array itself is returned.
     */
    public static boolean[] loadSlots() {
        for (int i = 0; i < savedFlags.length; i++) {
            savedFlags[i] = false;
        }
        byte[] data;
        data = readBytes("MR_DCA_GAME_1");
        if (data != null && data.length > 0) {
            savedFlags[0] = true;
            System.arraycopy(data, 0, saveBuffers[0], 0, saveBuffers[0].length);
        }
        data = readBytes("MR_DCA_GAME_2");
        if (data != null && data.length > 0) {
            savedFlags[1] = true;
            System.arraycopy(data, 0, saveBuffers[1], 0, saveBuffers[1].length);
        }
        for (int i = 0; i < slotIndexes.length; i++) {
            slotIndexes[i] = -1;
        }
        return savedFlags;
    }

    /**
     * GAME is written before GOODS; hasSave becomes true even when either saveRecord call returns
     * false.
     */
    public static void saveSlot(int slot) {
        if (slot == 0) {
            saveRecord("MR_DCA_GAME_1");
            saveRecord("MR_DCA_GOODS_1");
        } else {
            saveRecord("MR_DCA_GAME_2");
            saveRecord("MR_DCA_GOODS_2");
        }
        GameCanvas.hasSave = true;
    }

    /**
     * Reports success whenever bytes were found and readRecord did not throw; readRecord's own
     * return value is ignored.
     */
    private static boolean loadRecord(String recordName) {
        boolean success = false;
        try {
            byte[] data = readBytes(recordName);
            if (data != null) {

                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(byteStream);
                readRecord(recordName, dataStream);
                dataStream.close();
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * The order matters, because the GOODS branch writes into the Player that the GAME load
     * creates.
     */
    public static void loadSlot(int slot) {
        if (slot == 0) {
            loadRecord("MR_DCA_GAME_1");
            loadRecord("MR_DCA_GOODS_1");
        } else {
            loadRecord("MR_DCA_GAME_2");
            loadRecord("MR_DCA_GOODS_2");
        }
    }

    /**
     * Returns null when the store is missing, has no records or throws; otherwise returns whatever
     * getData yields.
     */
    private static byte[] readBytes(String recordName) {
        RecordStore recordStore;
        byte[] data = null;
        try {
            recordStore = RecordStore.open(recordName);
            if (recordStore != null && recordStore.getRecordCount() > 0) {
                data = recordStore.getData();
            }
            if (recordStore != null) {
                recordStore.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    public static void clearSlot(int slot) {
        if (slot == 0) {
            clearRecord("MR_DCA_GAME_1");
            clearRecord("MR_DCA_GOODS_1");
        } else {
            clearRecord("MR_DCA_GAME_2");
            clearRecord("MR_DCA_GOODS_2");
        }
    }

    /**
     * Keeps the store and empties record 1 by writing zero bytes to it; a store with no records is
     * left unchanged.
     */
    private static void clearRecord(String recordName) {
        RecordStore recordStore;
        try {
            recordStore = RecordStore.open(recordName);
            if (recordStore != null && recordStore.getRecordCount() > 0) {
                recordStore.setRecord(1, null, 0);
            }
            if (recordStore != null) {
                recordStore.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
