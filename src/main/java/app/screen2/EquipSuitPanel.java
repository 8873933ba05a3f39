/*
 * Runs a suit-picking board. initGame reads four suits from stageInfo rows 21 to 24 and lays out
 * one PagedGrid with a close button, four suit buttons, five inactive card slots and an inactive
 * confirm button. Releasing a suit button stores a 1-based choice in GameCanvas.suitChoice, adds
 * that suit's bonuses to infoPanel, and fills and activates the slots and the confirm button.
 * While the slots are active, pressing one opens startPanel details. Confirm then sends a key code
 * picked by suitChoice to GameCanvas.keyHandler.
 */
package app.screen2;

import app.GameCanvas;
import app.player.Player;
import app.sound.SoundManager;
import com.game.buff.Equipment;
import com.game.buff.GameData;
import com.app.map.CardSprite;
import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.PagedGrid;
import com.app.map.TooltipPanel;
import platform.ui.graphics.Graphics;

public final class EquipSuitPanel extends BoardController {
	HudSprite	closeButton;
	HudSprite	suitButton1;
	HudSprite	suitButton2;
	HudSprite	suitButton3;
	HudSprite	suitButton4;
	
	public TooltipPanel	titleLabel;
	public FrameSprite	infoPanel;
	/**
	 * Four rows, one per suit, each holding the first five skillAux values of that suit's entry.
	 * applySuitBonus uses each value as a row index into skillStats and skillAux.
	 */
	public short[][]	suitIndexes;
	public String[]	suitNames;
	
	/**
	 * Five card slots. showSuit moves slots 0 to 3 sideways and slot 4 downward, and showReward
	 * reports the subtitle of slot 4's card.
	 */
	public CardSprite[]	slots;
	
	public HudSprite		confirmButton;
	
	public final byte	minLevel;
	public final byte	defaultMode;
	public final byte	visibleFlag;
	public final byte	activeFlag;
	public final byte	capacity;
	
	/**
	 * Five items for the slots; showSuit fills indexes 0 to 4 from skillAux columns 2, 1, 3, 4 and
	 * 9 of the chosen suit.
	 */
	public Equipment[]	equipIcons;
	
	public EquipSuitPanel()
	{
		minLevel	= 1;
		defaultMode	= 0;
		visibleFlag	= 1;
		activeFlag	= 1;
		capacity	= 14;
		// This array must exist before initGame runs, because its loop writes equipIcons[0] to
		// equipIcons[3].
		equipIcons	= new Equipment[5];
		initGame();
	}
	
	@Override
	public final void initGame()
	{
		super.initGame();
		
		suitIndexes	= new short[4][5];
		suitNames	= new String[4];
		
		int i, j;
		
		for (i = 0; i < suitIndexes.length; i++)
		{
			// Suit i takes its skill entry from column 1 of stageInfo row 21 + i, so suits 0 to 3
			// read rows 21 to 24.
			int equipIndex = GameData.stageInfo[21 + i][1];
			equipIcons[i]	= Equipment.createTypedItem((byte)0, (short)equipIndex);
			suitNames[i]	= GameData.skillTexts[equipIndex][0] + "|-|" + GameData.skillTexts[equipIndex][1];
			
			for (j = 0; j < suitIndexes[i].length; j++)
			{
				// Copies skillAux columns 0 to 4 of the suit entry into that suit's row.
				suitIndexes[i][j]	= GameData.skillAux[equipIndex][j];
			}
			
			equipIcons[i] = null;
		}
		
		columns = new PagedGrid[1];
		// This is the only grid in columns, and capacity (14) is its last argument.
		columns[0] = new PagedGrid(0, 1, 1, capacity);
		columns[0].addExtra(new FrameSprite(50, 1));

		// Tabbar
		columns[0].addExtra(new FrameSprite(51, 2));
		
		// Stats base
		FrameSprite f = (FrameSprite)columns[0].addExtra(new FrameSprite(51, 3));
		f.setImageMode(0);
		f.setSpriteFrame(1);
		
		// Tabbar close button
		closeButton = (HudSprite)columns[0].addCell(new HudSprite(1, 15, (byte)0));
		closeButton.setPressSound(SoundManager.SFX_BUTTON);
		
		// Suit 1 button
		suitButton1 = (HudSprite)columns[0].addExtra(new HudSprite(50, 2, (byte)0));
		suitButton1.setPressSound(SoundManager.SFX_BUTTON);
		
		// Suit 2 button
		suitButton2 = (HudSprite)columns[0].addExtra(new HudSprite(50, 3, (byte)0));
		suitButton2.setPressSound(SoundManager.SFX_BUTTON);
		
		// Suit 3 button
		suitButton3 = (HudSprite)columns[0].addExtra(new HudSprite(50, 4, (byte)0));
		suitButton3.setPressSound(SoundManager.SFX_BUTTON);
		
		// Suit 4 button
		suitButton4 = (HudSprite)columns[0].addExtra(new HudSprite(50, 5, (byte)0));
		suitButton4.setPressSound(SoundManager.SFX_BUTTON);
		
		// Card Base
		columns[0].addExtra(new FrameSprite(52, 1));
		
		// Choose Card 1-5
		slots	= new CardSprite[5];
		// Each slot starts with no card and inactive. onTouch tests slots[0].isActive() to tell
		// whether showSuit has put cards in them.
		slots[0]	= (CardSprite)columns[0].addExtra(new CardSprite(52, 4, null));
		slots[0].setActive(false);
		slots[1]	= (CardSprite)columns[0].addExtra(new CardSprite(52, 8, null));
		slots[1].setActive(false);
		slots[2]	= (CardSprite)columns[0].addExtra(new CardSprite(52, 5, null));
		slots[2].setActive(false);
		slots[3]	= (CardSprite)columns[0].addExtra(new CardSprite(52, 6, null));
		slots[3].setActive(false);
		slots[4]	= (CardSprite)columns[0].addExtra(new CardSprite(52, 7, null));
		slots[4].setActive(false);
		
		// Confirm button
		confirmButton	= (HudSprite)columns[0].addExtra(new HudSprite(51, 6, (byte)0));
		confirmButton.setPressSound(SoundManager.SFX_BUTTON);
		confirmButton.setActive(false);
		
		// Title
		titleLabel	= new TooltipPanel(51, 5, 20);
		titleLabel.borderColor	= 12625026;
		
		// Runs after every sprite is added; currentTile below then reads the grid's cells at its
		// pageRow and pageColumn.
		columns[0].layoutCells();
		
		currentTile = columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn];
		
		//Info Panel
		infoPanel	= new FrameSprite(52, 2, 23, 5);
		infoPanel.pathIndex	= 33;
		infoPanel.image.setCapacity(5);

	}
	
	@Override
	public final void update()
	{
		super.update();
	}
	
	/**
	 * Takes a 0-based choice from 0 to 3, while GameCanvas.suitChoice stores it 1-based. For each
	 * of the five entries, it adds column 4 of skillStats under the stageInfo label that column 11
	 * of skillAux points at.
	 */
	private final void applySuitBonus(int choice)
	{
		// Example: choice 1 walks suitIndexes[1], the five skill rows stored for stageInfo row 22,
		// and adds one line for each.
		for (int i = 0; i < suitIndexes[choice].length; i++)
		{
			int defBonus = GameData.skillStats[suitIndexes[choice][i]][4];
			short stageIndex = GameData.skillAux[suitIndexes[choice][i]][11];
			infoPanel.image.addItem(GameData.stageInfo[stageIndex][1], (short)defBonus);
		}
	}
	
	/**
	 * Applies the card in each of the five slots with Player.applyItemEffect(card, 1), then shows
	 * a message ending in the subtitle of slot 4's card. The slots hold no card until showSuit
	 * sets them.
	 */
	public final void showReward()
	{
		for (int i = 0; i < 5; i++)
		{
			Player player = GameCanvas.player;
			Player.applyItemEffect(slots[i].getCard(), 1);
		}
		
		// Reward message
		GameCanvas.showMessage("\u606d\u559c\u60a8\u83b7\u5f97" + slots[4].getCard().lookupSubtitle());
	}
	
	@Override
	public final void releaseColumns()
	{
		// Closes any open detail panel before the base class releases the columns.
		dismissStartPanel();
		super.releaseColumns();
	}
	
	private final void showSuit(int choice)
	{
		confirmButton.setActive(true);
		dismissStartPanel();
		// Uses the same row rule as initGame: choices 0 to 3 read stageInfo rows 21 to 24.
		short equipIndex = GameData.stageInfo[21 + choice][1];
		
		for (int i = 0; i < equipIcons.length; i++)
		{
			equipIcons[i] = null;
		}
		
		// panelState is -1 while the five items are created and is set back to 0 afterwards.
		GameCanvas.panelState	= -1;
		equipIcons[0]	= Equipment.createTypedItem((byte)0, GameData.skillAux[equipIndex][2]);
		equipIcons[1]	= Equipment.createTypedItem((byte)0, GameData.skillAux[equipIndex][1]);
		equipIcons[2]	= Equipment.createTypedItem((byte)0, GameData.skillAux[equipIndex][3]);
		equipIcons[3]	= Equipment.createTypedItem((byte)0, GameData.skillAux[equipIndex][4]);
		equipIcons[4]	= Equipment.createTypedItem((byte)0, GameData.skillAux[equipIndex][9]);
		GameCanvas.panelState	= 0;
		
		// Active the Option Cell
		// Transfer to the left outside
		slots[0].moveToRect((short)(-slots[0].rect.getWidth()), slots[0].rect.getTop(), slots[0].rect.getWidth(), slots[0].rect.getHeight(), 5);
		slots[0].setCard(equipIcons[0]);
		slots[0].setActive(true);
		slots[1].moveToRect((short)GameCanvas.WIDTH,	// Transmission right outside
		slots[1].rect.getTop(), slots[1].rect.getWidth(), slots[1].rect.getHeight(), 5);
		slots[1].setCard(equipIcons[1]);
		slots[1].setActive(true);
		slots[2].moveToRect((short)(-slots[2].rect.getWidth()), slots[2].rect.getTop(), slots[2].rect.getWidth(), slots[2].rect.getHeight(), 5);
		slots[2].setCard(equipIcons[2]);
		slots[2].setActive(true);
		slots[3].moveToRect((short)GameCanvas.WIDTH, slots[3].rect.getTop(), slots[3].rect.getWidth(), slots[3].rect.getHeight(), 5);
		slots[3].setCard(equipIcons[3]);
		slots[3].setActive(true);
		slots[4].moveToRect(slots[4].rect.getLeft(), (short)GameCanvas.HEIGHT, slots[4].rect.getWidth(), slots[4].rect.getHeight(), 5);
		slots[4].setCard(equipIcons[4]);
		slots[4].setActive(true);
		GameCanvas.soundManager.play(SoundManager.SFX_UI_MOVE);
		
		// Choose title
		String suitTitle = "";
		suitTitle += "#Equip_Suit#";
		suitTitle += GameData.skillTexts[equipIndex][1];
		suitTitle += "|";
		suitTitle += GameData.skillTexts[equipIndex][2];
		titleLabel.setText(suitTitle);
	}
	
	@Override
	public final void drawColumns(Graphics g)
	{
		// Draw order sets the layering: the grid first, then infoPanel and the overlays, and
		// titleLabel last.
		super.drawColumns(g);
		
		// Stat Panel base
		infoPanel.draw(g);
		
		drawOverlays(g);
		
		titleLabel.draw(g);
	}
	
	@Override
	public final void onTouch(int x, int y, byte eventType)
	{
		// Press on a shown card opens its details
		if (eventType == 0 && slots[0].isActive())
		{
			if (slots[0].rect.contains(x, y))
			{
				dismissStartPanel();
				short[] screenPos = slots[0].rect.anchorPoint(3);
				startPanel.showAtItem(slots[0].getCard().buildSellText(), screenPos[0], screenPos[1], slots[0].getCard());
				return;
			}
			else if (slots[1].rect.contains(x, y))
			{
				dismissStartPanel();
				short[] screenPos = slots[1].rect.anchorPoint(3);
				startPanel.showAtItem(slots[1].getCard().buildSellText(), screenPos[0], screenPos[1], slots[1].getCard());
				return;
			}
			else if (slots[2].rect.contains(x, y))
			{
				dismissStartPanel();
				short[] screenPos = slots[2].rect.anchorPoint(3);
				startPanel.showAtItem(slots[2].getCard().buildSellText(), screenPos[0], screenPos[1], slots[2].getCard());
				return;
			}
			else if (slots[3].rect.contains(x, y))
			{
				dismissStartPanel();
				short[] screenPos = slots[3].rect.anchorPoint(3);
				startPanel.showAtItem(slots[3].getCard().buildSellText(), screenPos[0], screenPos[1], slots[3].getCard());
				return;
			}
			else if (slots[4].rect.contains(x, y))
			{
				dismissStartPanel();
				short[] screenPos = slots[4].rect.anchorPoint(3);
				startPanel.showAtItem(slots[4].getCard().buildSellText(), screenPos[0], screenPos[1], slots[4].getCard());
				return;
			}
		}
		else
		{
			// Touching outside every card closes the details
			if (slots[0].isActive() && !slots[0].rect.contains(x, y) && !slots[1].rect.contains(x, y) && !slots[2].rect.contains(x, y) && !slots[3].rect.contains(x, y) && !slots[4].rect.contains(x, y))
			{
				dismissStartPanel();
			}
		}
		
		// Button for the tabs
		if (closeButton.contains(x, y, eventType) && eventType == 1)
		{
			GameCanvas.gotoScreen(39);
		}
		else if (suitButton1.contains(x, y, eventType) && eventType == 1)
		{
			//[套装1]
			GameCanvas.suitChoice	= 1;
			applySuitBonus(0);
			showSuit(0);
		}
		else if (suitButton2.contains(x, y, eventType) && eventType == 1)
		{
			//[套装2]
			GameCanvas.suitChoice	= 2;
			applySuitBonus(1);
			showSuit(1);
		}
		else if (suitButton3.contains(x, y, eventType) && eventType == 1)
		{
			//[套装3]
			GameCanvas.suitChoice	= 3;
			applySuitBonus(2);
			showSuit(2);
		}
		else if (suitButton4.contains(x, y, eventType) && eventType == 1)
		{
			//[套装4]
			GameCanvas.suitChoice	= 4;
			applySuitBonus(3);
			showSuit(3);
		}
		else if (confirmButton.contains(x, y, eventType) && eventType == 1)
		{
			// The key sent is 12 + suitChoice for choices 1 to 4; for example, suit 3 sends 15.
			// Any other value sends nothing.
			switch (GameCanvas.suitChoice)
			{
				case 1:
					GameCanvas.keyHandler.onKey((byte)13);
					break;
				case 2:
					GameCanvas.keyHandler.onKey((byte)14);
					break;
				case 3:
					GameCanvas.keyHandler.onKey((byte)15);
					break;
				case 4:
					GameCanvas.keyHandler.onKey((byte)16);
					break;
				default:
					break;
			}
		}
	}
}
