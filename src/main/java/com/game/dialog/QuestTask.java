/*
 * Keeps the quest task table in a static array indexed by task id. load fills it from a binary
 * stream, and the other methods read it. applyRewards plays the finish sound and grants a task's
 * stat, gold and item rewards, and getRewardText builds a display string from the same fields.
 * allRequiredDone checks whether every category 1 task before the first empty slot has progress
 * 100. Each reward block uses -1 as its absent marker, which load writes and the readers test.
 */
package com.game.dialog;

import app.GameCanvas;
import app.player.Player;
import app.sound.SoundManager;
import com.game.buff.Equipment;
import com.game.buff.GameData;

import java.io.DataInputStream;
import java.io.IOException;

public final class QuestTask {
	/**
	 * Indexed by the task id read in load, so ids must lie in 0 to 126.
	 */
	public static QuestTask[] tasks = new QuestTask[127];
	public short progress;
	public String title;
	public short itemCount1;
	public short itemCount2;
	public byte reward1Extra;
	public short reward1Amount;
	public byte reward2Extra;
	public short reward2Amount;
	public String condition;
	public String description;
	public String hint;
	public short reward1Type;
	public short reward2Type;
	public short itemId1;
	public short itemId2;
	/**
	 * Compared with 1 in allRequiredDone; load overwrites it for every task it reads.
	 */
	public byte category = -1;

	public QuestTask() {
		// Sentinel values from construction; load replaces each with the value read or with -1,
		// the absent marker the other methods test.
		this.reward1Type = -32768;
		this.reward2Type = -32768;
		this.itemId1 = -32768;
		this.itemId2 = -32768;
	}

	/**
	 * The slot must exist and the index must be in range; a null slot returns before the sound
	 * plays.
	 */
	public static void applyRewards(final int index) {
		if (QuestTask.tasks == null || QuestTask.tasks[index] == null) {
			return;
		}
		GameCanvas.soundManager.play(SoundManager.SFX_QUEST_FINISH);
		if (QuestTask.tasks[index].reward1Type != -1) {
			// Type 7 adds the amount to player.stats[7] and type 14 passes it to
			// GameCanvas.addGold; other types are ignored.
			switch (QuestTask.tasks[index].reward1Type) {
			case 7: {
				final Player player = GameCanvas.player;
				player.stats[7] += QuestTask.tasks[index].reward1Amount;
				break;
			}
			case 14: {
				GameCanvas.addGold(QuestTask.tasks[index].reward1Amount);
				break;
			}
			}
		}
		if (QuestTask.tasks[index].reward2Type != -1) {
			switch (QuestTask.tasks[index].reward2Type) {
			case 7: {
				final Player player = GameCanvas.player;
				player.stats[7] += QuestTask.tasks[index].reward2Amount;
				break;
			}
			case 14: {
				GameCanvas.addGold(QuestTask.tasks[index].reward2Amount);
				break;
			}
			}
		}
		if (QuestTask.tasks[index].itemId1 != -1) {
			// The first item is created with type byte 1 and the second with type byte 0, each
			// applied with its own count.
			final Equipment equip = Equipment.createTypedItem((byte) 1, QuestTask.tasks[index].itemId1);
			Player.applyItemEffect(equip, QuestTask.tasks[index].itemCount1);
		}
		if (QuestTask.tasks[index].itemId2 != -1) {
			final Equipment equip = Equipment.createTypedItem((byte) 0, QuestTask.tasks[index].itemId2);
			Player.applyItemEffect(equip, QuestTask.tasks[index].itemCount2);
		}
	}

	// Each record: id, category, four strings, then four optional reward blocks flagged by a leading 1
	public static void load(final DataInputStream dataInputStream) throws IOException {
		// Reads a short count, then that many records; an id repeated in the stream replaces the
		// earlier task.
		for (int count = dataInputStream.readShort(), i = 0; i < count; ++i) {
			final byte id = dataInputStream.readByte();
			final byte taskCategory = dataInputStream.readByte();
			QuestTask.tasks[id] = new QuestTask();
			QuestTask.tasks[id].category = taskCategory;
			QuestTask.tasks[id].title = dataInputStream.readUTF();
			QuestTask.tasks[id].description = dataInputStream.readUTF();
			QuestTask.tasks[id].condition = dataInputStream.readUTF();
			QuestTask.tasks[id].hint = dataInputStream.readUTF();
			// Absent blocks set type, extra and amount to -1, so applyRewards and getRewardText
			// skip them.
			if (dataInputStream.readByte() == 1) {
				QuestTask.tasks[id].reward1Type = dataInputStream.readShort();
				QuestTask.tasks[id].reward1Extra = dataInputStream.readByte();
				QuestTask.tasks[id].reward1Amount = dataInputStream.readShort();
			} else {
				QuestTask.tasks[id].reward1Type = -1;
				QuestTask.tasks[id].reward1Extra = -1;
				QuestTask.tasks[id].reward1Amount = -1;
			}
			if (dataInputStream.readByte() == 1) {
				QuestTask.tasks[id].reward2Type = dataInputStream.readShort();
				QuestTask.tasks[id].reward2Extra = dataInputStream.readByte();
				QuestTask.tasks[id].reward2Amount = dataInputStream.readShort();
			} else {
				QuestTask.tasks[id].reward2Type = -1;
				QuestTask.tasks[id].reward2Extra = -1;
				QuestTask.tasks[id].reward2Amount = -1;
			}
			if (dataInputStream.readByte() == 1) {
				QuestTask.tasks[id].itemId1 = dataInputStream.readShort();
				QuestTask.tasks[id].itemCount1 = dataInputStream.readShort();
			} else {
				QuestTask.tasks[id].itemId1 = -1;
				QuestTask.tasks[id].itemCount1 = -1;
			}
			if (dataInputStream.readByte() == 1) {
				QuestTask.tasks[id].itemId2 = dataInputStream.readShort();
				QuestTask.tasks[id].itemCount2 = dataInputStream.readShort();
			} else {
				QuestTask.tasks[id].itemId2 = -1;
				QuestTask.tasks[id].itemCount2 = -1;
			}
		}
	}

	public static boolean allRequiredDone() {
		boolean done = true;
		// Scans from id 1 and stops at the first empty slot, so tasks after a gap are never
		// checked; with slot 1 empty the result is true.
		for (int i = 1; i < QuestTask.tasks.length; ++i) {
			if (QuestTask.tasks[i] != null) {
				// Only category 1 tasks count, and each must have progress exactly 100.
				if (QuestTask.tasks[i].category == 1 && QuestTask.tasks[i].progress != 100) {
					done = false;
					break;
				}
			} else {
				break;
			}
		}
		return done;
	}

	public static String getRewardText(final int index) {
		// Returns an empty string when the table or the slot is missing; otherwise the text starts
		// with the title.
		String s = "";
		if (QuestTask.tasks != null && QuestTask.tasks[index] != null) {
			s = "#BLACK#" + QuestTask.tasks[index].title;
			// The reward heading is added only when at least one of the four reward fields is
			// present.
			if (QuestTask.tasks[index] == null || QuestTask.tasks[index].reward1Type != -1 || QuestTask.tasks[index].reward2Type != -1
					|| QuestTask.tasks[index].itemId1 != -1 || QuestTask.tasks[index].itemId2 != -1) {
				s = s + "获得任务奖励:|-|#BLACK#";
				if (QuestTask.tasks[index] != null) {
					if (QuestTask.tasks[index].reward1Type != -1) {
						switch (QuestTask.tasks[index].reward1Type) {
						case 7: {
							s = s + "获得经验:+" + QuestTask.tasks[index].reward1Amount;
							break;
						}
						case 14: {
							s = s + "获得金币:+" + QuestTask.tasks[index].reward1Amount;
							break;
						}
						}
						// A separator is appended only when another reward follows, so the text
						// never ends in one. Example: gold 50 plus item 1 gives the title, the
						// heading, the gold label with +50, a separator, then the item line.
						if (QuestTask.tasks[index].reward2Type != -1) {
							s = s + "|#BLACK#";
						} else if (QuestTask.tasks[index].itemId1 != -1
								|| QuestTask.tasks[index].itemId2 != -1) {
							s = s + "|#BLACK#";
						}
					}
					if (QuestTask.tasks[index].reward2Type != -1) {
						switch (QuestTask.tasks[index].reward2Type) {
						case 7: {
							s = s + "获得经验:+" + QuestTask.tasks[index].reward2Amount;
							break;
						}
						case 14: {
							s = s + "获得金币:+" + QuestTask.tasks[index].reward2Amount;
							break;
						}
						}
						if (QuestTask.tasks[index].itemId1 != -1
								|| QuestTask.tasks[index].itemId2 != -1) {
							s = s + "|#BLACK#";
						}
					}
					if (QuestTask.tasks[index].itemId1 != -1) {
						// Item 1 text reads equipStats and equipTexts with quality tag 1; item 2
						// reads skillStats and skillTexts with tag 10.
						s = s + "获得#2,26," + GameData.equipStats[QuestTask.tasks[index].itemId1][0] + "#"
								+ Equipment.getQualityTag(1, QuestTask.tasks[index].itemId1) + GameData.equipTexts[QuestTask.tasks[index].itemId1][0]
								+ "x" + QuestTask.tasks[index].itemCount1;
						if (QuestTask.tasks[index].itemId2 != -1) {
							s = s + "|#BLACK#";
						}
					}
					if (QuestTask.tasks[index].itemId2 != -1) {
						s = s + "获得#2,26," + GameData.skillStats[QuestTask.tasks[index].itemId2][0] + "#"
								+ Equipment.getQualityTag(10, QuestTask.tasks[index].itemId2) + GameData.skillTexts[QuestTask.tasks[index].itemId2][0]
								+ "x" + QuestTask.tasks[index].itemCount2;
					}
				}
			}
		}
		return s;
	}
}
