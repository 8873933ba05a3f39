/*
 * Reads one binary data file into public static tables that the rest of the game indexes by row
 * id. load reads a length header, the name lists, the stage rows and the unit rows, then hands the
 * stream to six section readers in a fixed order. Each reader reads a row count first, allocates
 * its tables, and fills them row by row. shareTables then gives several tables second names. All
 * reads go through DataInputStream, so numbers are big-endian and strings are modified UTF-8.
 */
package com.game.buff;

import com.game.resource.ResourceLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameData {
    public static short[][] unitAttrs;
    /**
     * Indexed as [enemy row][slot 0 to textCount - 1][4]. readEnemySection fills only the first
     * hitboxCount slots of each row and leaves the rest at zero.
     */
    public static short[][][] unitHitboxes;
    public static short[][] unitBaseStats;
    public static short[][] unitExtraStats;
    public static short[][] unitSkills;
    public static String[][] itemTexts;
    public static short[][] itemStats;
    public static short[][] itemRequires;
    public static short[][] itemEffects;
    public static short[][] itemLinks;
    public static String[][] weaponTexts;
    public static short[][] weaponStats;
    public static short[][] weaponEffects;
    public static short[][] weaponMods;
    /**
     * Not stored in the file. readItemSection sums each entry from column 8 of the skillAux rows
     * and equipEffects rows that the item lists.
     */
    public static int[] itemPrices;
    public static int groupCount;
    /**
     * Sizes unitNames and the slot dimension of unitHitboxes, so it must be read before the enemy
     * section.
     */
    public static int textCount;
    public static int stageCount;
    public static int planSize;
    public static String[] unitNames;
    public static String[] typeNames;
    public static String[] groupNames;
    public static String[] stageNames;
    public static short[][] stageInfo;
    public static String[][] unitTexts;
    public static short[][] unitStats;
    public static short[][] unitSkillSets;
    public static short[][] unitGrowth;
    public static short[][] unitAux;
    public static String[][] skillTexts;
    public static short[][] skillStats;
    public static short[][] skillSets;
    public static short[][] skillAux;
    public static String[][] equipTexts;
    public static short[][] equipStats;
    public static short[][] equipEffects;
    public static short[][] equipAux;
    public static String[][] gearTexts;
    public static short[][] gearStats;
    public static short[][] gearEffects;
    public static String[][] setTexts;

    /*
     * The names that the actors, panels and saves read the same tables by, set by shareTables:
     * monsterStats = weaponStats and monsterInfo = weaponMods (monster rows by dataId); the drop
     * tables dropTotals = itemPrices, equipDrops = equipLoot = itemEffects (rows of skillAux =
     * equipTable, named by skillTexts = equipNames) and goodsDrops = itemLoot = itemLinks (rows of
     * equipEffects = goodsTable, named by equipTexts = goodsNames = itemNames, icons in equipStats
     * = itemIcons); effectTable = categoryTable = configTable = stageInfo; growthCurves =
     * unitHitboxes (row 0 holds the hero's growth curves, four shorts each).
     */
    public static short[][] monsterStats;
    public static short[][] monsterInfo;
    public static int[] dropTotals;
    public static short[][] equipDrops;
    public static short[][] equipLoot;
    public static short[][] equipTable;
    public static String[][] equipNames;
    public static short[][] goodsDrops;
    public static short[][] itemLoot;
    public static short[][] goodsTable;
    public static String[][] goodsNames;
    public static String[][] itemNames;
    public static short[][] itemIcons;
    public static short[][] effectTable;
    public static short[][] categoryTable;
    public static short[][] configTable;
    public static short[][][] growthCurves;
    
    /**
     * Row of stageInfo whose fourth value fixes the row count in readSkillSection, so the file
     * needs more than 15 stages.
     */
    public static int planIndex = 15;

    public static short getStageLevel(int stageId) {
        // Returns the second value of the stage row, or -1 when stageId is at or past the table's
        // length. A negative stageId throws ArrayIndexOutOfBoundsException.
        return ((stageId >= GameData.stageInfo.length) || (1 >= GameData.stageInfo[stageId].length)) ? -1 : GameData.stageInfo[stageId][1];
    }
    
    public static void load() {
        Runtime.getRuntime().freeMemory();
        try {
            DataInputStream in = ResourceLoader.open("gameData.bin");
            // Header: one byte n followed by n + 1 ints. They have to be read to move the stream
            // to the name lists.
            int[] len = new int[in.readByte() + 1];
            for (int i = 0; i < len.length; i++) {
                len[i] = in.readInt();
            }

            GameData.planSize = in.readByte();
            // Counts read with readByte are signed, so each list here holds at most 127 entries; a
            // larger stored count turns negative and throws NegativeArraySizeException.
            GameData.unitNames = new String[GameData.textCount = in.readByte()];
            for (int i = 0; i < GameData.textCount; i++) {
                GameData.unitNames[i] = in.readUTF();
            }
            
            GameData.typeNames = new String[in.readByte()];
            for (int i = 0; i < GameData.typeNames.length; i++) {
                GameData.typeNames[i] = in.readUTF();
            }
            
            GameData.groupNames = new String[GameData.groupCount = in.readByte()];
            for (int i = 0; i < GameData.groupCount; i++) {
                GameData.groupNames[i] = in.readUTF();
            }
            
            GameData.stageNames = new String[GameData.stageCount = in.readByte()];
            // Four shorts per stage. getStageLevel returns the second and readSkillSection uses the
            // fourth.
            GameData.stageInfo = new short[GameData.stageCount][4];
            // Each stage is its name followed by four shorts, read in that order.
            for (int i = 0; i < GameData.stageCount; i++) {
                GameData.stageNames[i] = in.readUTF();
                GameData.stageInfo[i][0] = in.readShort();
                GameData.stageInfo[i][1] = in.readShort();
                GameData.stageInfo[i][2] = in.readShort();
                GameData.stageInfo[i][3] = in.readShort();
            }
            
            // the row count is stored as an unsigned byte
            byte count = in.readByte();
            // For example, a stored byte of -56 becomes 200.
            int rows = (count < 0) ? (count & 255) : count;
            GameData.unitTexts = new String[rows][3];
            GameData.unitStats = new short[rows][12];
            GameData.unitSkillSets = new short[rows][];
            GameData.unitGrowth = new short[rows][];
            GameData.unitAux = new short[rows][];
            Vector rowIds = new Vector();
            for (int ii = 0; ii < rows; ii++) {
                rowIds.addElement(String.valueOf(ii));
                // Each unit row is three strings, twelve shorts, then three counted lists: skill
                // sets, aux values and growth pairs.
                GameData.unitTexts[ii][0] = in.readUTF();
                GameData.unitTexts[ii][1] = in.readUTF();
                GameData.unitTexts[ii][2] = in.readUTF();
                
                GameData.unitStats[ii][0] = in.readShort();
                GameData.unitStats[ii][1] = in.readShort();
                GameData.unitStats[ii][2] = in.readShort();
                GameData.unitStats[ii][3] = in.readShort();
                GameData.unitStats[ii][4] = in.readShort();
                GameData.unitStats[ii][5] = in.readShort();
                GameData.unitStats[ii][6] = in.readShort();
                GameData.unitStats[ii][7] = in.readShort();
                GameData.unitStats[ii][8] = in.readShort();
                GameData.unitStats[ii][9] = in.readShort();
                GameData.unitStats[ii][10] = in.readShort();
                GameData.unitStats[ii][11] = in.readShort();
                
                GameData.unitSkillSets[ii] = readShortListAlt(in);
                GameData.unitAux[ii] = readShortList(in);
                GameData.unitGrowth[ii] = readShortListDoubled(in);
            }

            // The file fixes this order. readSkillSection needs stageInfo, and readItemSection
            // needs skillAux and equipEffects, so each reader must run after the tables it uses.
            readSkillSection(in);
            readEquipSection(in);
            readGearSection(in);
            readEnemySection(in);
            readItemSection(in);
            readWeaponSection(in);
            // Has to run after every reader, because it copies references to the tables they
            // allocate.
            shareTables();
            ResourceLoader.close();
        } catch (Exception e) {
            // A failed read is only printed and load returns normally. ResourceLoader.close is not
            // reached, and tables from sections not yet reached keep whatever they held before.
            e.printStackTrace();
        }
    }

    /** Points the other names of the tables at the tables just read. */
    private static void shareTables() {
        // Each alias shares the array, not a copy, so a write through either name is seen through
        // both. A later load allocates new tables and re-points the aliases here.
        GameData.monsterStats = GameData.weaponStats;
        GameData.monsterInfo = GameData.weaponMods;
        GameData.dropTotals = GameData.itemPrices;
        GameData.equipDrops = GameData.equipLoot = GameData.itemEffects;
        GameData.equipTable = GameData.skillAux;
        GameData.equipNames = GameData.skillTexts;
        GameData.goodsDrops = GameData.itemLoot = GameData.itemLinks;
        GameData.goodsTable = GameData.equipEffects;
        GameData.goodsNames = GameData.itemNames = GameData.equipTexts;
        GameData.itemIcons = GameData.equipStats;
        GameData.effectTable = GameData.categoryTable = GameData.configTable = GameData.stageInfo;
        GameData.growthCurves = GameData.unitHitboxes;
    }

    /**
     * One signed byte count followed by that many shorts. A count of 0 gives an empty array, and a
     * count above 127 reads as negative and throws.
     */
    private static short[] readShortList(DataInputStream in) throws IOException {
        short[] values;
        byte count;
        count = in.readByte();
        values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    // the stored count is the number of pairs
    private static short[] readShortListDoubled(DataInputStream in) throws IOException {
        short[] values;
        byte base;
        int count;
        base = (byte) (in.readByte());
        // A stored 3 gives 6 shorts, that is three pairs.
        count = base * 2;

        values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * Same format and result as readShortList. It reads the first list of unit, skill, enemy and
     * weapon rows.
     */
    private static short[] readShortListAlt(DataInputStream in) throws IOException {
        short[] values;
        byte count;
        count = (byte) in.readByte();

        values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static void readSkillSection(DataInputStream in) throws IOException {
        int count;
        int planAllowed;
        // The stored count is a signed byte and is used only to compare with the plan.
        int rows = in.readByte();

        // the planned count overrides the stored one
        planAllowed = GameData.stageInfo[GameData.planIndex][3];
        // When the two differ, a notice with the planned count is printed. The stream must still
        // hold exactly the planned number of rows, because the next reader starts where this one
        // stops.
        if (planAllowed != rows) {
            System.out.println("当前装备数量与策划所定不一致 已定为" + planAllowed);
            count = planAllowed;
        } else {
            count = rows;
        }
        
        if (count < 0) {
            // A count in -128 to -1 wraps to 128 to 255, for example -56 gives 200.
            count = count + 256;
        }

        GameData.skillTexts = new String[count][3];
        GameData.skillStats = new short[count][9];
        GameData.skillSets = new short[count][];
        GameData.skillAux = new short[count][];

        // Each skill row is three strings, nine shorts, a list of sets and a list of aux values.
        // readItemSection reads column 8 of the aux list, so any row an item grants needs at least
        // nine aux values.
        for (int i = 0; i < count; i = i + 1) {
            GameData.skillTexts[i][0] = in.readUTF();
            GameData.skillTexts[i][1] = in.readUTF();
            GameData.skillTexts[i][2] = in.readUTF();
            GameData.skillStats[i][0] = in.readShort();
            GameData.skillStats[i][1] = in.readShort();
            GameData.skillStats[i][2] = in.readShort();
            GameData.skillStats[i][3] = in.readShort();
            GameData.skillStats[i][4] = in.readShort();
            GameData.skillStats[i][5] = in.readShort();
            GameData.skillStats[i][6] = in.readShort();
            GameData.skillStats[i][7] = in.readShort();
            GameData.skillStats[i][8] = in.readShort();
            GameData.skillSets[i] = readShortListAlt(in);
            GameData.skillAux[i] = readShortList(in);
        }
    }

    private static void readEquipSection(DataInputStream in) throws IOException {
        // A signed byte with no wrap, so this section holds at most 127 rows.
        byte rows = in.readByte();
        GameData.equipTexts = new String[rows][3];
        GameData.equipStats = new short[rows][8];
        GameData.equipEffects = new short[rows][];
        GameData.equipAux = new short[rows][];

        // Each equip row is three strings, eight shorts, an effects list and an aux pair list.
        // readItemSection reads column 8 of equipEffects, so any row an item links needs at least
        // nine effect values.
        for (int i = 0; i < rows; i = i + 1) {
            GameData.equipTexts[i][0] = in.readUTF();
            GameData.equipTexts[i][1] = in.readUTF();
            GameData.equipTexts[i][2] = in.readUTF();

            GameData.equipStats[i][0] = in.readShort();
            GameData.equipStats[i][1] = in.readShort();
            GameData.equipStats[i][2] = in.readShort();
            GameData.equipStats[i][3] = in.readShort();
            GameData.equipStats[i][4] = in.readShort();
            GameData.equipStats[i][5] = in.readShort();
            GameData.equipStats[i][6] = in.readShort();
            GameData.equipStats[i][7] = in.readShort();

            GameData.equipEffects[i] = readShortList(in);
            GameData.equipAux[i] = readShortListDoubled(in);
        }
    }

    private static void readGearSection(DataInputStream in) throws IOException {
        byte rows = in.readByte();
        GameData.gearTexts = new String[rows][2];
        GameData.gearStats = new short[rows][8];
        GameData.gearEffects = new short[rows][];

        // Only the first of the two text slots is read, so gearTexts[i][1] stays null.
        for (int i = 0; i < rows; i = i + 1) {
            GameData.gearTexts[i][0] = in.readUTF();

            short statCount = in.readShort();
            // Replaces the preallocated row of eight with one sized by the stored short count,
            // which may be longer or shorter.
            GameData.gearStats[i] = new short[statCount];
            for (int j = 0; j < statCount; j = j + 1) {
                GameData.gearStats[i][j] = in.readShort();
            }

            // The stored count is a number of pairs: 4 gives 8 shorts.
            int effectCount = in.readShort() << 1;
            GameData.gearEffects[i] = new short[effectCount];

            for (int k = 0; k < effectCount; k = k + 1) {
                GameData.gearEffects[i][k] = in.readShort();
            }
        }
    }

    private static void readEnemySection(DataInputStream in) throws IOException {
        byte rows = in.readByte();
        GameData.setTexts = new String[rows][2];
        GameData.unitAttrs = new short[rows][15];
        GameData.unitHitboxes = new short[rows][GameData.textCount][4];
        GameData.unitBaseStats = new short[rows][5];
        GameData.unitExtraStats = new short[rows][];
        GameData.unitSkills = new short[rows][];

        // Each enemy row is two strings, fifteen shorts, a counted block of four-short hitboxes,
        // five base shorts, a pair list of extra stats and a skill list.
        for (int i = 0; i < rows; i = i + 1) {
            GameData.setTexts[i][0] = in.readUTF();
            GameData.setTexts[i][1] = in.readUTF();

            GameData.unitAttrs[i][0] = in.readShort();
            GameData.unitAttrs[i][1] = in.readShort();
            GameData.unitAttrs[i][2] = in.readShort();
            GameData.unitAttrs[i][3] = in.readShort();
            GameData.unitAttrs[i][4] = in.readShort();
            GameData.unitAttrs[i][5] = in.readShort();
            GameData.unitAttrs[i][6] = in.readShort();
            GameData.unitAttrs[i][7] = in.readShort();
            GameData.unitAttrs[i][8] = in.readShort();
            GameData.unitAttrs[i][9] = in.readShort();
            GameData.unitAttrs[i][10] = in.readShort();
            GameData.unitAttrs[i][11] = in.readShort();
            GameData.unitAttrs[i][12] = in.readShort();
            GameData.unitAttrs[i][13] = in.readShort();
            GameData.unitAttrs[i][14] = in.readShort();

            // The count may not exceed textCount, since only that many slots were allocated; a
            // larger count throws ArrayIndexOutOfBoundsException.
            short hitboxCount = in.readShort();
            for (int j = 0; j < hitboxCount; j = j + 1) {
                GameData.unitHitboxes[i][j][0] = in.readShort();
                GameData.unitHitboxes[i][j][1] = in.readShort();
                GameData.unitHitboxes[i][j][2] = in.readShort();
                GameData.unitHitboxes[i][j][3] = in.readShort();
            }
            
            GameData.unitBaseStats[i][0] = in.readShort();
            GameData.unitBaseStats[i][1] = in.readShort();
            GameData.unitBaseStats[i][2] = in.readShort();
            GameData.unitBaseStats[i][3] = in.readShort();
            GameData.unitBaseStats[i][4] = in.readShort();

            // Stored as a number of pairs, as in the gear section.
            int extraCount = in.readShort() << 1;
            GameData.unitExtraStats[i] = new short[extraCount];

            for (int k = 0; k < extraCount; k = k + 1) {
                GameData.unitExtraStats[i][k] = in.readShort();
            }

            GameData.unitSkills[i] = readShortListAlt(in);
        }
    }

    private static void readItemSection(DataInputStream in) throws IOException {
        // Read unsigned, so this section allows up to 255 rows.
        int rows = in.readUnsignedByte();
        GameData.itemPrices = new int[rows];
        GameData.itemTexts = new String[rows][2];
        GameData.itemStats = new short[rows][2];
        GameData.itemRequires = new short[rows][];
        GameData.itemEffects = new short[rows][];
        GameData.itemLinks = new short[rows][];

        // Each item row is two strings, two shorts and three lists of ids, each list with a short
        // count.
        for (int i = 0; i < rows; i = i + 1) {
            GameData.itemPrices[i] = 0;
            GameData.itemTexts[i][0] = in.readUTF();
            GameData.itemTexts[i][1] = in.readUTF();

            GameData.itemStats[i][0] = in.readShort();
            GameData.itemStats[i][1] = in.readShort();

            short needCount = in.readShort();
            GameData.itemRequires[i] = new short[needCount];
            for (int j = 0; j < needCount; j++) {
                GameData.itemRequires[i][j] = in.readShort();
            }

            short grantCount = in.readShort();
            GameData.itemEffects[i] = new short[grantCount];
            for (int j = 0; j < grantCount; j++) {
                GameData.itemEffects[i][j] = in.readShort();
                // Each granted id indexes skillAux, which readSkillSection has already filled. For
                // example, grants {2, 5} with skillAux[2][8] = 30 and skillAux[5][8] = 20 add 50.
                GameData.itemPrices[i] += GameData.skillAux[GameData.itemEffects[i][j]][8];
            }

            short linkCount = in.readShort();
            GameData.itemLinks[i] = new short[linkCount];
            for (int j = 0; j < linkCount; j++) {
                GameData.itemLinks[i][j] = in.readShort();
                // Each linked id indexes equipEffects, filled by readEquipSection. Continuing the
                // example, a link {1} with equipEffects[1][8] = 50 gives a total of 100. The sum
                // is an int, so it does not wrap at the short range.
                GameData.itemPrices[i] += GameData.equipEffects[GameData.itemLinks[i][j]][8];
            }
        }
    }

    private static void readWeaponSection(DataInputStream in) throws IOException {
        // Read unsigned, up to 255 rows. Each row is two strings, sixteen shorts, an effects list
        // and a mods list. StatQuery reads the mods list, which is also reached as monsterInfo.
        int rows = in.readUnsignedByte();
        GameData.weaponTexts = new String[rows][2];
        GameData.weaponStats = new short[rows][16];
        GameData.weaponEffects = new short[rows][];
        GameData.weaponMods = new short[rows][];

        for (int i = 0; i < rows; i = i + 1) {
            GameData.weaponTexts[i][0] = in.readUTF();
            GameData.weaponTexts[i][1] = in.readUTF();

            GameData.weaponStats[i][0] = in.readShort();
            GameData.weaponStats[i][1] = in.readShort();
            GameData.weaponStats[i][2] = in.readShort();
            GameData.weaponStats[i][3] = in.readShort();
            GameData.weaponStats[i][4] = in.readShort();
            GameData.weaponStats[i][5] = in.readShort();
            GameData.weaponStats[i][6] = in.readShort();
            GameData.weaponStats[i][7] = in.readShort();
            GameData.weaponStats[i][8] = in.readShort();
            GameData.weaponStats[i][9] = in.readShort();
            GameData.weaponStats[i][10] = in.readShort();
            GameData.weaponStats[i][11] = in.readShort();
            GameData.weaponStats[i][12] = in.readShort();
            GameData.weaponStats[i][13] = in.readShort();
            GameData.weaponStats[i][14] = in.readShort();
            GameData.weaponStats[i][15] = in.readShort();
            GameData.weaponEffects[i] = readShortListAlt(in);
            GameData.weaponMods[i] = readShortList(in);
        }
    }
}
