/*
 * Key-driven tab menu with a five-entry tab bar and two four-entry sub-tabs. Pressing key 20480 on
 * tab 4 opens firstTab, and on tab 3 opens secondTab with its panels. Key 8192 steps back from a
 * sub-tab to the bar, or from the bar to screen 4. onEnter loads animation 23 if it is missing,
 * builds four item rows and names from GameData, recreates every sprite with firstTab, secondTab
 * and the panels inactive, and resets all three indices.
 */
package app.scene;

import app.Assets;
import app.GameCanvas;
import app.input.Input;
import com.game.buff.Equipment;
import com.game.buff.GameData;
import com.engine.sprite.AnimData;
import com.app.map.FrameSprite;
import com.app.map.TextBlock;
import platform.ui.graphics.Graphics;

public final class TabMenuScene implements Screen {

	public FrameSprite tabBackground;

	public FrameSprite tabBar;

	int tabIndex;

	public FrameSprite firstTab;

	int firstIndex;

	public FrameSprite secondTab;

	public FrameSprite secondTabPanel;

	int secondIndex;

	public FrameSprite thirdPanel;

	public TextBlock leftList;

	public TextBlock rightList;

	public short[][] itemTable;

	public String[] itemNames;

	final int tabCount = 5;

	final int rowCount = 4;

	final int columnCount = 4;

	public Equipment[] slots;

	public TabMenuScene() {
		slots = new Equipment[columnCount];
	}

	/**
	 * Adds one item to thirdPanel's image for each entry of itemTable[tab]. Each entry is a skill
	 * index: column 4 of its stats gives the count, and column 11 of its aux row picks the
	 * stageInfo row whose column 1 is the item.
	 */
	private void refreshItems(int tab) {
		for (int slot = 0; slot < itemTable[tab].length; slot++) {
			short count = GameData.skillStats[itemTable[tab][slot]][4];
			short id = GameData.skillAux[itemTable[tab][slot]][11];
			thirdPanel.image.addItem(GameData.stageInfo[id][1], count);
		}
	}

	@Override
	public final void onTouch(int x, int y, byte state) {
	}

	@Override
	public final void onDraw(Graphics g) {
		tabBackground.draw(g);

		tabBar.setFrameIndex(tabIndex);
		tabBar.draw(g);

		firstTab.setFrameIndex(firstIndex);
		firstTab.draw(g);

		secondTabPanel.draw(g);

		secondTab.setFrameIndex(secondIndex);
		secondTab.draw(g);

		thirdPanel.draw(g);
		leftList.draw(g);
		rightList.draw(g);
	}

	@Override
	public final void onUpdate() {
		// Only one group reads keys per tick: firstTab if it is active, else secondTab, else the
		// tab bar.
		if (firstTab.isActive()) {
			if (Input.isPressed(1)) {
				firstIndex--;
				// Key 1 moves back and key 2 moves forward, wrapping within 0 to 3. For example,
				// pressing 1 at 0 gives 3.
				if (firstIndex < 0) {
					firstIndex = 3;
				}
			}

			if (Input.isPressed(2)) {
				firstIndex++;
				if (firstIndex >= 4) {
					firstIndex = 0;
				}
			}

			if (Input.isPressed(8192)) {
				tabBar.setActive(true);
				firstTab.setActive(false);
			}

		} else if (secondTab.isActive()) {
			if (Input.isPressed(1)) {
				secondIndex--;
				if (secondIndex < 0) {
					secondIndex = 3;
				}
				// Changing the sub-tab refills thirdPanel with that row's items.
				refreshItems(secondIndex);
			}

			if (Input.isPressed(2)) {
				secondIndex++;
				if (secondIndex >= 4) {
					secondIndex = 0;
				}
				refreshItems(secondIndex);
			}

			if (Input.isPressed(8192)) {
				tabBar.setActive(true);
				secondTab.setActive(false);
				thirdPanel.setActive(false);
				secondTabPanel.setActive(false);
			}
		} else {
			if (Input.isPressed(1)) {
				tabIndex--;
				if (tabIndex < 0) {
					// The tab bar wraps within 0 to 4, matching tabCount.
					tabIndex = 4;
				}
			}

			if (Input.isPressed(2)) {
				tabIndex++;
				if (tabIndex >= 5) {
					tabIndex = 0;
				}
			}

			if (Input.isPressed(8192)) {
				GameCanvas.gotoScreen(4);
			}

			// Key 20480 opens a sub-tab only from tabs 3 and 4; on any other tab it does nothing.
			if (Input.isPressed(20480)) {
				switch (tabIndex) {
				case 3:
					tabBar.setActive(false);
					secondTab.setActive(true);
					thirdPanel.setActive(true);
					secondTabPanel.setActive(true);
					break;
				case 4:
					tabBar.setActive(false);
					firstTab.setActive(true);
				}
			}
		}
	}

	@Override
	public final void onExit() {
	}

	@Override
	public final void onEnter() {
		// The animation is loaded only when table slot 23 is empty, and animIds is replaced with
		// just 23 for that load.
		if (Assets.animTable[23] == null) {
			GameCanvas.animIds = null;
			GameCanvas.animIds = new int[] { 23 };
			AnimData.loadAnims("animation.bin", GameCanvas.animIds,
					Assets.animTable, Assets.animNames);
		}

		// Four rows of five shorts, so each row holds columnCount + 1 skill indices.
		itemTable = new short[rowCount][columnCount + 1];
		itemNames = new String[rowCount];
		for (int i = 0; i < itemTable.length; i++) {
			// Row i takes its id from stageInfo row i + 21. The name joins that id's two texts
			// with "|-|", so "A" and "B" give "A|-|B".
			short id = GameData.stageInfo[i + 21][1];
			slots[i] = Equipment.createTypedItem((byte) 0, id);
			itemNames[i] = new StringBuilder(String.valueOf(
					GameData.skillTexts[id][0])).append("|-|")
					.append(GameData.skillTexts[id][1]).toString();
			for (int slot = 0; slot < itemTable[i].length; slot++) {
				itemTable[i][slot] = GameData.skillAux[id][slot];
			}
		}
		thirdPanel = new FrameSprite(17, 4, 23, 5);
		thirdPanel.pathIndex = 33;
		// A capacity of 5 matches the five entries that refreshItems adds from one row.
		thirdPanel.image.setCapacity(5);

		tabBackground = new FrameSprite(27, 1);
		tabBar = new FrameSprite(27, 2);
		tabBar.setSpriteFrame(1);
		firstTab = new FrameSprite(27, 3);
		firstTab.setActive(false);
		firstTab.setSpriteFrame(1);
		secondTabPanel = new FrameSprite(27, 7);
		secondTabPanel.setActive(false);
		secondTab = new FrameSprite(27, 10);
		secondTab.setActive(false);
		secondTab.setSpriteFrame(1);
		leftList = new TextBlock(27, 5);
		leftList.setActive(false);
		rightList = new TextBlock(27, 6);
		rightList.setActive(false);
		thirdPanel.setActive(false);

		// All indices restart at 0, so each entry opens on the first tab.
		tabIndex = 0;
		firstIndex = 0;
		secondIndex = 0;
	}
}
