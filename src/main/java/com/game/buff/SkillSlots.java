/*
 * Holds a static table of Equipment keyed by the decimal string of each item key, and equips table
 * entries onto a Sprite. equipSkillById records a key in owner.stats[20..24] by slot type, adds
 * the item's stats and gem bonuses, refreshes the sprite and calls updateEquipState;
 * unequipSkillById undoes these steps in a different order. updateEquipState keeps the set flag
 * stats[35] in step with the four armour slots, and applyStatDelta adds or subtracts the set's
 * skillAux row when the flag changes. removeSkill both adds copies and drops entries, depending on
 * quantity.
 */
package com.game.buff;

import app.GameCanvas;
import app.player.Player;
import app.player.Sprite;

import java.util.Enumeration;
import java.util.Hashtable;

public final class SkillSlots {
    /**
     * An entry's attrs[7] is 1 while it is equipped and 0 after it is unequipped.
     */
    public static Hashtable skillTable = new Hashtable(40);

    /**
     * The passed item only supplies the key; the table entry under that key is what gets equipped.
     */
    public static boolean equipSkill(Sprite owner, Equipment skill) {
        return equipSkillById(owner, skill.getKey());
    }

    public static int getPower(Equipment skill) {
        return skill.stats[3];
    }

    public static int getBaseValue(Equipment skill) {
        return skill.stats[1];
    }

    public static int getAccuracy(Equipment skill) {
        return skill.stats[6];
    }

    public static int getMaxLevel(Equipment skill) {
        return skill.stats[10];
    }

    /**
     * With quantity 0 or less, removes the first entry isSameItem matches and returns false,
     * unequipping it from GameCanvas.player first when attrs[7] is 1. If nothing matches, the
     * later loop runs zero times and the call returns true. A positive quantity instead adds that
     * many count-1 copies of skill.
     */
    public static boolean removeSkill(Equipment skill, int quantity) {
        boolean removed = false;

        if (quantity <= 0) {
            Enumeration slotKeys = SkillSlots.skillTable.keys();

            while (slotKeys.hasMoreElements()) {
                String             slotKey = (String) slotKeys.nextElement();
                Equipment    currentSlot = (Equipment) SkillSlots.skillTable.get(slotKey);

                if (!Equipment.isSameItem(currentSlot, skill)) {
                    continue;
                }

                if (currentSlot.attrs[7] == 1) {
                    unequipSkill(GameCanvas.player, currentSlot);
                }

                SkillSlots.skillTable.remove(String.valueOf(slotKey));
                return removed;
            }
        }

        // Each pass finds a free key for one more copy by moving skill's key whenever any entry is
        // isSameItem with it.
        for (int i = 0; i < quantity; i++) {
            Enumeration slotKeys = SkillSlots.skillTable.keys();

            while (slotKeys.hasMoreElements()) {
                String slotKey = (String) slotKeys.nextElement();
                Equipment currentSlot = (Equipment) SkillSlots.skillTable.get(slotKey);

                if (Equipment.isSameItem(currentSlot, skill)) {
                    if (quantity == -1) {
                        SkillSlots.skillTable.remove(String.valueOf(slotKey));
                        removed = true;
                        return removed;
                    }

                    int slotKeyValue = currentSlot.getKey();
                    int slotID = slotKeyValue & -256;
                    int slotCount = slotKeyValue & 255;

                    ++slotCount;

                    // The low byte wraps from 255 to 0 while the upper bits stay, so key 1535
                    // (0x05FF) becomes 1280 (0x0500).
                    if (slotCount > 255) {
                        slotCount = 0;
                    }

                    skill.setKey(slotID | slotCount);
                    // An entry passed before may hold the moved key, so the search starts over.
                    slotKeys = SkillSlots.skillTable.keys();
                }
            }

            // skill acts as the template: its count is set to 1 and a duplicate is stored, leaving
            // skill free to be rekeyed for the next copy.
            skill.attrs[2] = 1;
            SkillSlots.skillTable.put(Integer.toString(skill.getKey()), skill.duplicate());
        }

        removed = true;
        return removed;
    }

    public static int getRange(Equipment skill) {
        return skill.stats[4];
    }

    public static boolean unequipSkill(Sprite owner, Equipment skill) {
        if (skill == null) {
            return false;
        }

        return unequipSkillById(owner, skill.getKey());
    }

    public static int getCost(Equipment skill) {
        return skill.stats[5];
    }

    public static int getLevel(Equipment skill) {
        return skill.attrs[4];
    }

    /**
     * applyStatDelta runs only when the flag in stats[35] flips, so repeated calls with an
     * unchanged set never add or remove the bonus twice. skillKey is the item just equipped or
     * unequipped, and it picks the skillAux row that is applied.
     */
    public static void updateEquipState(Sprite owner, int skillKey) {
        // A set bonus is active when all four armour slots hold pieces of the same set.
        if (owner.stats[21] > 0 && owner.stats[22] > 0 && owner.stats[23] > 0 && owner.stats[24] > 0) {
            int helmType  = Equipment.getSetId(owner.stats[21]);
            int shoeType  = Equipment.getSetId(owner.stats[22]);
            int handType  = Equipment.getSetId(owner.stats[23]);
            int chestType = Equipment.getSetId(owner.stats[24]);

            // Set id 0 never counts, and the id must index a skillAux row.
            if (helmType == shoeType && shoeType == handType && handType == chestType && helmType != 0 && helmType < GameData.skillAux.length) {
                if (owner.stats[35] == 0) {
                    // The flag is set before applyStatDelta runs, because that method reads it to
                    // choose adding over subtracting.
                    owner.stats[35] = 1;
                    GameCanvas.player.setEffectActive(true);
                    applyStatDelta(owner, skillKey);
                }

                return;
            }
        }

        // Reached when any slot is empty or the pieces differ; a set that was active loses its
        // bonus once.
        if (owner.stats[35] == 1) {
            owner.stats[35] = 0;
            GameCanvas.player.setEffectActive(false);
            applyStatDelta(owner, skillKey);
        }
    }

    public static int getCooldown(Equipment skill) {
        return skill.stats[7];
    }

    /**
     * Adds the skillAux row for skillKey's set id to owner's stats when stats[35] is 1, and
     * subtracts it otherwise. The row comes from skillKey, not from the armour pieces.
     */
    private static void applyStatDelta(Sprite owner, int skillKey) {
        if (skillKey <= 0) {
            return;
        }

        // stats[20] holds the slot-0 item's key; any value of 0 or less means the slot is empty,
        // and the > 0 tests skip it.
        int previousSkillKey = owner.stats[20];

        // The slot-0 item is unequipped here and re-equipped at the end, which reruns its gem
        // bonuses and refreshStats around the change. This cannot recurse, because it leaves
        // stats[21..24] and stats[35] as they are.
        if (previousSkillKey > 0) {
            unequipSkillById(owner, previousSkillKey);
        }

        int baseType = Equipment.getSetId(skillKey);

        // A set id with no skillAux row changes no stats here.
        if (GameData.skillAux.length > baseType) {
            if (owner.stats[35] == 1) {
                // Columns map to stats as 1 to 2, 3 to 4, 4 to 5, 5 to 6, 6 to 9, 7 to 10 and 10
                // to 8, and other columns are ignored. For example, a 5 in column 1 adds 5 to
                // stats[2] on activation and takes it off on deactivation.
                for (int i = 0; i < GameData.skillAux[baseType].length; i++) {
                    switch (i) {
                        case 1:
                            owner.stats[2] += GameData.skillAux[baseType][i];
                            break;
                        case 3:
                            owner.stats[4] += GameData.skillAux[baseType][i];
                            break;
                        case 4:
                            owner.stats[5] += GameData.skillAux[baseType][i];
                            break;
                        case 5:
                            owner.stats[6] += GameData.skillAux[baseType][i];
                            break;
                        case 6:
                            owner.stats[9] += GameData.skillAux[baseType][i];
                            break;
                        case 7:
                            owner.stats[10] += GameData.skillAux[baseType][i];
                            break;
                        case 10:
                            owner.stats[8] += GameData.skillAux[baseType][i];
                            break;
                    }
                }
            } else {
                // Uses the same mapping, subtracted, so turning the flag on and then off leaves
                // the stats as they were.
                for (int i = 0; i < GameData.skillAux[baseType].length; i++) {
                    switch (i) {
                        case 1:
                            owner.stats[2] -= GameData.skillAux[baseType][i];
                            break;
                        case 3:
                            owner.stats[4] -= GameData.skillAux[baseType][i];
                            break;
                        case 4:
                            owner.stats[5] -= GameData.skillAux[baseType][i];
                            break;
                        case 5:
                            owner.stats[6] -= GameData.skillAux[baseType][i];
                            break;
                        case 6:
                            owner.stats[9] -= GameData.skillAux[baseType][i];
                            break;
                        case 7:
                            owner.stats[10] -= GameData.skillAux[baseType][i];
                            break;
                        case 10:
                            owner.stats[8] -= GameData.skillAux[baseType][i];
                            break;
                    }
                }
            }
        }

        if (previousSkillKey > 0) {
            equipSkillById(owner, previousSkillKey);
        }
    }

    /**
     * Applies or removes the gems of skill's gemSlots on GameCanvas.player, whatever owner the
     * caller holds. Each gem index selects a GameData.skillStats row, whose column 6 gives the
     * type and column 5 the power, and a skillAux row that gives the other three values.
     */
    private static void applyEquipBonus(Equipment skill, boolean equipping) {
        if (skill.gemSlots == null) {
            return;
        }

        for (int i = 0; i < skill.gemSlots.length; i++) {
            if (skill.gemSlots[i] == -1) {
                continue;
            }

            int    gemSlot = skill.gemSlots[i];
            int gemType = GameData.skillStats[gemSlot][6];
            int    gemPower = GameData.skillStats[gemSlot][5];
            int    gemDamage = GameData.skillAux[gemSlot][0];
            int    gemDefense = GameData.skillAux[gemSlot][2];
            int    gemCritRate = GameData.skillAux[gemSlot][1];

            // Types 19 and 20 only move buffTable[5][0] or buffTable[6][0] by the power, and
            // removal has no floor at zero.
            if (gemType == 19 || gemType == 20) {
                if (equipping) {
                    if (gemType == 19) {
                        GameCanvas.player.buffTable[5][0] += gemPower;
                    } else {
                        GameCanvas.player.buffTable[6][0] += gemPower;
                    }
                } else if (gemType == 19) {
                    GameCanvas.player.buffTable[5][0] -= gemPower;
                } else {
                    GameCanvas.player.buffTable[6][0] -= gemPower;
                }

                continue;
            }

            if (gemType < 0) {
                continue;
            }

            if (equipping) {
                // A gem in a slot-type-0 item feeds buffTable[gemType]: power goes to column 0,
                // gemDamage (skillAux column 0) to column 1 and gemCritRate (skillAux column 1) to
                // column 2. Gems in other slot types add gemDefense (skillAux column 2) to
                // debuffCooldown[gemType].
                if (skill.getSlotType() == 0) {
                    short[] buffEntry = GameCanvas.player.buffTable[gemType];
                    buffEntry[0] = (short) (gemPower + buffEntry[0]);
                    GameCanvas.player.buffTable[gemType][2] += gemCritRate;
                    GameCanvas.player.buffTable[gemType][1] += gemDamage;
                } else {
                    short[] debuffEntry = GameCanvas.player.debuffCooldown;
                    debuffEntry[gemType] = (short) (gemDefense + debuffEntry[gemType]);
                }

                continue;
            }

            // Removal floors each value at 0, so a total already below the gem's share does not
            // come back exactly: 2 minus 5 stays 0, and re-equipping then gives 5.
            if (skill.getSlotType() == 0) {
                GameCanvas.player.buffTable[gemType][0] -= gemPower;

                if (GameCanvas.player.buffTable[gemType][0] <= 0) {
                    GameCanvas.player.buffTable[gemType][0] = 0;
                }

                GameCanvas.player.buffTable[gemType][2] -= gemCritRate;

                if (GameCanvas.player.buffTable[gemType][2] <= 0) {
                    GameCanvas.player.buffTable[gemType][2] = 0;
                }

                GameCanvas.player.buffTable[gemType][1] -= gemDamage;

                if (GameCanvas.player.buffTable[gemType][1] <= 0) {
                    GameCanvas.player.buffTable[gemType][1] = 0;
                }

                continue;
            }

            GameCanvas.player.debuffCooldown[gemType] -= gemDefense;

            if (GameCanvas.player.debuffCooldown[gemType] <= 0) {
                GameCanvas.player.debuffCooldown[gemType] = 0;
            }
        }
    }

    /**
     * skillKey must name an entry in skillTable. Returns false with nothing changed when
     * owner.stats[19] is below the item's getHitRate value; otherwise it equips the item and
     * returns true.
     */
    public static boolean equipSkillById(Sprite owner, int skillKey) {
        boolean equipped  = false;
        Equipment equipSlot = (Equipment) SkillSlots.skillTable.get(Integer.toString(skillKey));

        if (owner.stats[19] < equipSlot.getHitRate()) {
            return equipped;
        }

        int equippedIndex = -1;

        switch (equipSlot.getSlotType()) {
            case 0:
                equippedIndex = 20;
                break;
            case 1:
                equippedIndex = 21;
                break;
            case 2:
                equippedIndex = 22;
                break;
            case 3:
                equippedIndex = 23;
                break;
            case 4:
                equippedIndex = 24;
                break;
        }

        // An occupied slot is emptied first, so the old item's stats and gems come off before the
        // new ones go on.
        if (owner.stats[equippedIndex] > 0) {
            unequipSkillById(owner, owner.stats[equippedIndex]);
        }

        owner.stats[equippedIndex] = skillKey;

        GameCanvas.player.applySuitParts();

        // removeSkill checks this flag before it unequips an entry.
        equipSlot.attrs[7] = 1;

        short[] equipStats = equipSlot.getStats();

        // Columns 1 and 3 each raise two owner stats: equipStats[1] = 10 adds 10 to both stats[1]
        // and stats[2]. The other columns follow the set-bonus mapping.
        for (int i = 0; i < equipStats.length; i++) {
            switch (i) {
                case 1:
                    owner.stats[1] += equipStats[i];
                    owner.stats[2] += equipStats[i];
                    break;
                case 3:
                    owner.stats[3] += equipStats[i];
                    owner.stats[4] += equipStats[i];
                    break;
                case 4:
                    owner.stats[5] += equipStats[i];
                    break;
                case 5:
                    owner.stats[6] += equipStats[i];
                    break;
                case 6:
                    owner.stats[9] += equipStats[i];
                    break;
                case 7:
                    owner.stats[10] += equipStats[i];
                    break;
                case 10:
                    owner.stats[8] += equipStats[i];
                    break;
            }
        }

        applyEquipBonus(equipSlot, true);

        // refreshStats runs before updateEquipState, so a set completed by this item gets its
        // bonus after the item's own stats are in.
        owner.refreshStats();
        updateEquipState(owner, skillKey);

        // Player.totalCount sums the enhance levels of equipped items.
        Player.totalCount += equipSlot.getEnhanceLevel();
        equipped = true;
        return equipped;
    }

    /**
     * Returns false when skillKey has no table entry. The slot is emptied and attrs[7] cleared
     * before updateEquipState runs, so an incomplete set drops its flag and bonus while the item's
     * own stats still count; those stats are subtracted afterwards, and refreshStats runs last.
     */
    public static boolean unequipSkillById(Sprite owner, int skillKey) {
        boolean result = false;
        Equipment equipSlot = (Equipment) SkillSlots.skillTable.get(Integer.toString(skillKey));

        if (equipSlot == null) {
            return result;
        }

        int equippedIndex;

        switch (equipSlot.getSlotType()) {
            case 0:
                equippedIndex = 20;
                break;
            case 1:
                equippedIndex = 21;
                break;
            case 2:
                equippedIndex = 22;
                break;
            case 3:
                equippedIndex = 23;
                break;
            case 4:
                equippedIndex = 24;
                break;
            default:
                equippedIndex = -1;
                break;
        }

        // The > 0 checks elsewhere treat -1 as an empty slot.
        owner.stats[equippedIndex] = -1;

        // Column 11 of the template's skillAux row selects the stageInfo row of the suit part that is reset.
        short effectIndex = GameData.skillAux[equipSlot.getTemplateId()][11];
        GameCanvas.player.setSuitValue(GameData.stageInfo[effectIndex][1], 0);
        GameCanvas.player.applySuitParts();

        applyEquipBonus(equipSlot, false);
        equipSlot.attrs[7] = 0;
        updateEquipState(owner, skillKey);

        short[] equipStats = equipSlot.getStats();

        for (int i = 0; i < equipStats.length; i++) {
            switch (i) {
                case 1:
                    owner.stats[1] -= equipStats[i];
                    owner.stats[2] -= equipStats[i];
                    break;
                case 3:
                    owner.stats[3] -= equipStats[i];
                    owner.stats[4] -= equipStats[i];
                    break;
                case 4:
                    owner.stats[5] -= equipStats[i];
                    break;
                case 5:
                    owner.stats[6] -= equipStats[i];
                    break;
                case 6:
                    owner.stats[9] -= equipStats[i];
                    break;
                case 7:
                    owner.stats[10] -= equipStats[i];
                    break;
                case 10:
                    owner.stats[8] -= equipStats[i];
                    break;
            }
        }

        owner.refreshStats();

        // Because the subtraction happens before the check, a level larger than the total leaves 0
        // rather than a negative count.
        if ((Player.totalCount -= equipSlot.getEnhanceLevel()) < 0) {
            Player.totalCount = 0;
        }

        result = true;
        return result;
    }
}
