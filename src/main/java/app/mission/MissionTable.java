/*
 * Builds mission lists from QuestTask.tasks and keeps per-state tallies for main and side
 * missions. The constructor runs load, which wraps task slots 1 onward into Mission objects in the
 * static allMissions, then splits them by type into mainMissions and sideMissions, which hold the
 * same objects. refreshCounts later copies each task's current progress back into those objects by
 * position and recounts. findDescription finds a mission by title and formats its description and
 * rewards as display text. The counts belong to each instance but the arrays are static, so each
 * new table replaces the lists for every caller.
 */
package app.mission;

import app.ErrorReporter;

import com.game.buff.Equipment;
import com.game.buff.GameData;
import com.game.dialog.QuestTask;

public final class MissionTable {
    /**
     * The main and side lists hold the same Mission objects as allMissions, so a progress change
     * made through one list shows through the others.
     */
    public static Mission[] mainMissions;
    public static Mission[] sideMissions;
    private static Mission[] allMissions;
    public int mainNotTakenCount = 0;
    public int mainUnderwayCount = 0;
    public int mainRewardDueCount = 0;
    public int mainFinishedCount = 0;
    public int sideNotTakenCount = 0;
    public int sideUnderwayCount = 0;
    public int sideRewardDueCount = 0;
    public int sideFinishedCount = 0;

    public MissionTable() {
        load();
    }

    /**
     * Returns the first mission whose title equals the given one, formatted as a heading and
     * description followed by a reward section when the task has any reward. Returns an empty
     * string when load has not built allMissions or no title matches.
     */
    public static String findDescription(String title) {
        if (allMissions != null) {
            for (int i = 0; i < allMissions.length; i++) {
                if (allMissions[i].getTitle().equals(title)) {
                    String text = "#Equip_2#任务简介:|" + allMissions[i].description;
                    short taskId = allMissions[i].id;
                    // -1 marks an absent reward in each of the four fields; with all four absent
                    // the text ends after the description, with no reward heading.
                    if (QuestTask.tasks[taskId].reward1Type == -1 && QuestTask.tasks[taskId].reward2Type == -1
                            && QuestTask.tasks[taskId].itemId1 == -1 && QuestTask.tasks[taskId].itemId2 == -1) {
                        return text;
                    }

                    text += "|-|任务完成奖励:|";
                    if (QuestTask.tasks[taskId] != null) {
                        if (QuestTask.tasks[taskId].reward1Type != -1) {
                            // Type 7 is labelled experience and type 14 gold, each followed by its
                            // amount; any other type adds no text but still counts as present for
                            // the separators below.
                            switch (QuestTask.tasks[taskId].reward1Type) {
                                case 7:
                                    text += "经验:+" + QuestTask.tasks[taskId].reward1Amount;
                                    break;
                                case 14:
                                    text += "金币:+" + QuestTask.tasks[taskId].reward1Amount;
                                default:
                                    break;
                            }

                            // Two stat rewards are separated by two spaces, and a '|' goes before
                            // any item reward. For example, experience 50 and gold 100 with no
                            // items gives the experience label with +50, two spaces, then the gold
                            // label with +100, and nothing after.
                            if (QuestTask.tasks[taskId].reward2Type != -1) {
                                text += "  ";
                            } else if (QuestTask.tasks[taskId].itemId1 != -1 || QuestTask.tasks[taskId].itemId2 != -1) {
                                text += "|";
                            }
                        }

                        if (QuestTask.tasks[taskId].reward2Type != -1) {
                            switch (QuestTask.tasks[taskId].reward2Type) {
                                case 7:
                                    text += "经验:+" + QuestTask.tasks[taskId].reward2Amount;
                                    break;
                                case 14:
                                    text += "金币:+" + QuestTask.tasks[taskId].reward2Amount;
                                default:
                                    break;
                            }

                            if (QuestTask.tasks[taskId].itemId1 != -1 || QuestTask.tasks[taskId].itemId2 != -1) {
                                text += "|";
                            }
                        }

                        // The first item comes from the equipment tables with quality tag kind 1;
                        // the second item below uses the skill tables and kind 10 in the same
                        // layout, each ending with x and its count.
                        if (QuestTask.tasks[taskId].itemId1 != -1) {
                            text += "#2,26," + GameData.equipStats[QuestTask.tasks[taskId].itemId1][0] + "#"
                                    + Equipment.getQualityTag(1, QuestTask.tasks[taskId].itemId1) +
                                    GameData.equipTexts[QuestTask.tasks[taskId].itemId1][0] +
                                    "x" + QuestTask.tasks[taskId].itemCount1;

                            if (QuestTask.tasks[taskId].itemId2 != -1) {
                                text += "|";
                            }
                        }

                        if (QuestTask.tasks[taskId].itemId2 != -1) {
                            text += "#2,26," + GameData.skillStats[QuestTask.tasks[taskId].itemId2][0] + "#" +
                                    Equipment.getQualityTag(10, QuestTask.tasks[taskId].itemId2) +
                                    GameData.skillTexts[QuestTask.tasks[taskId].itemId2][0] +
                                    "x" + QuestTask.tasks[taskId].itemCount2;
                        }
                    }

                    return text;
                }
            }
        }

        return "";
    }

    /**
     * Sizes allMissions from the task table, wraps each task, counts each type to size the two
     * lists, then fills them and tallies progress in one pass. When QuestTask.tasks is null it
     * only logs, and the static arrays keep what they held before.
     */
    private void load() {
        short mainCount = 0;
        short sideCount = 0;

        short index;
        short missionIndex;
        if (QuestTask.tasks != null) {
            // missions end at the first empty task slot, or with the table; slot 0 is unused
            allMissions = new Mission[QuestTask.tasks.length - 1];
            // A first null at slot k cuts the list to k-1 missions. For example, a table of length
            // 10 with slot 6 null gives 5 missions from slots 1 to 5, and slot 1 null gives an
            // empty list.
            for (index = 1; index < QuestTask.tasks.length; index++) {
                if (QuestTask.tasks[index] == null) {
                    index = (short)(index - 1);
                    allMissions = new Mission[index];
                    break;
                }
            }

            for (index = 0; index < allMissions.length; index++) {
                // Mission i is built from task slot i+1 and takes that slot number as its id, the
                // mapping that refreshCounts and findDescription rely on.
                allMissions[index] = new Mission((short)(index + 1),
                        QuestTask.tasks[index + 1].category,
                        QuestTask.tasks[index + 1].progress,
                        QuestTask.tasks[index + 1].title,
                        QuestTask.tasks[index + 1].description);
                // Type 0 goes to the main list and type 1 to the side list; any other type appears
                // only in allMissions.
                if (allMissions[index].type == 0) {
                    mainCount++;
                } else if (allMissions[index].type == 1) {
                    sideCount++;
                }
            }

            mainMissions = new Mission[mainCount];
            sideMissions = new Mission[sideCount];

            mainNotTakenCount = 0;
            mainUnderwayCount = 0;
            mainRewardDueCount = 0;
            mainFinishedCount = 0;
            sideNotTakenCount = 0;
            sideUnderwayCount = 0;
            sideRewardDueCount = 0;
            sideFinishedCount = 0;

            // index and sideCount are reused as write cursors; sideCount must be reset because it
            // still holds the side total.
            index = 0;
            sideCount = 0;
            for (missionIndex = 0; missionIndex < allMissions.length; missionIndex++) {
                if (allMissions[missionIndex].type == 0) {
                    mainMissions[index] = allMissions[missionIndex];
                    // Only progress 0, 1, 99 and 100 are tallied here; any other value adds to no
                    // count.
                    switch (mainMissions[index].progress) {
                        case 0:
                            ++mainNotTakenCount;
                            break;
                        case 1:
                            ++mainUnderwayCount;
                            break;
                        case 99:
                            ++mainRewardDueCount;
                            break;
                        case 100:
                            ++mainFinishedCount;
                    }

                    index = (short)(index + 1);
                } else if (allMissions[missionIndex].type == 1) {
                    sideMissions[sideCount] = allMissions[missionIndex];
                    switch (sideMissions[sideCount].progress) {
                        case 0:
                            ++sideNotTakenCount;
                            break;
                        case 1:
                            ++sideUnderwayCount;
                            break;
                        case 99:
                            ++sideRewardDueCount;
                            break;
                        case 100:
                            ++sideFinishedCount;
                    }

                    sideCount = (short)(sideCount + 1);
                }
            }

        } else {
            ErrorReporter.log("Mission.missions未初始化!");
        }
    }

    /**
     * Copies each task's progress into the Mission at the same position and rebuilds all eight
     * tallies; when allMissions is null it does nothing. Because the lists share objects, the copy
     * also updates mainMissions and sideMissions.
     */
    public final void refreshCounts() {
        if (allMissions != null) {
            for (int i = 0; i < allMissions.length; i++) {
                allMissions[i].progress = QuestTask.tasks[i + 1].progress;
            }

            mainNotTakenCount = 0;
            mainUnderwayCount = 0;
            mainRewardDueCount = 0;
            mainFinishedCount = 0;
            sideNotTakenCount = 0;
            sideUnderwayCount = 0;
            sideRewardDueCount = 0;
            sideFinishedCount = 0;

            // For main missions both progress 1 and 2 count as underway, while side missions below
            // count only 1.
            for (int i = 0; i < mainMissions.length; i++) {
                switch (mainMissions[i].progress) {
                    case 0:
                        ++mainNotTakenCount;
                        break;
                    case 1:
                    case 2:
                        ++mainUnderwayCount;
                        break;
                    case 99:
                        ++mainRewardDueCount;
                        break;
                    case 100:
                        ++mainFinishedCount;
                        break;
                }
            }

            for (int i = 0; i < sideMissions.length; i++) {
                switch (sideMissions[i].progress) {
                    case 0:
                        ++sideNotTakenCount;
                        break;
                    case 1:
                        ++sideUnderwayCount;
                        break;
                    case 99:
                        ++sideRewardDueCount;
                        break;
                    case 100:
                        ++sideFinishedCount;
                        break;
                }
            }

        }
    }
}
