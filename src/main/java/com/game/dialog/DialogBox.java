/*
 * Shows one speaker's line in a speech bubble or panel and reveals it a character at a time, three
 * lines per page. All state is static, so only one dialog runs at a time. layoutDialog picks the
 * text and sign table for speakerIndex, may prefix a label, and reserves a SpeechBubbles slot
 * shaped by layout; it must run before draw or handleInput. draw then places the portrait and
 * calls drawText, which reveals one more character per call and stops at page breaks. handleInput
 * or advanceText then reveals the rest of the page, turns the page, or frees the slot and reports
 * the dialog closed. load separately builds a ScrollPanel scene from dialogIndex for drawScene.
 */
package com.game.dialog;

import app.Assets;
import app.GameCanvas;
import app.config.GameConfig;
import app.input.Input;
import app.player.Sprite;
import app.screen.Camera;

import platform.ui.graphics.Graphics;

import com.game.buff.GameData;
import com.engine.sprite.AnimSprite;
import com.app.map.FrameSprite;
import com.app.map.HudSprite;
import com.app.map.ScrollPanel;
import com.app.map.SpeechBubbles;
import com.app.map.TextBlock;

/**
 * Renders and manages dialog boxes with scrolling text, sprites, and states.
 * Handles input for page turns and closes back to the game view.
 * Draws speaker portraits on left/right depending on the layout.
 */
public final class DialogBox
{
	/**
	 * Rebuilt on every load call and drawn only through drawScene; it is null until load has run.
	 */
	public static ScrollPanel scene;
	public static FrameSprite headerPanel;
	public static HudSprite leftBar;
	public static HudSprite rightBar;
	public static AnimSprite leftSprite;
	public static AnimSprite rightSprite;
    /**
     * Index in speechText of the first character of the page being shown; each drawText pass
     * starts here.
     */
    public static int lineStart;
	/**
	 * One past the last character revealed so far; drawText raises it by one per call until it
	 * stops at a page break or at speechText.length().
	 */
	public static int charIndex;
	public static short[] layoutData;
	/**
	 * Flat triples of (character index, sign type, argument), read by drawText and isEmptyDialog.
	 */
	public static short[] signTable;
	public static String speechText;
	
	public static String dialogText;
	public static String[] signs;
	public static int textColor;
	public static TextBlock textBox;
    public static short layout;
    public static short spriteIndex;
    public static short speakerIndex;
    public static byte mode;
    public static byte pageIndex;
    /**
     * Chooses the branch in draw and handleInput: 0 waits for a key, 1 advances on its own, 3
     * draws like 0 and 1 but gets no input handling, and 2 draws text only.
     */
    public static short state;
    
    /**
     * Indices 1 to 4 hold x, y, width and height of the text area, and index 0 is never set;
     * layoutDialog and load both replace it, so calling load swaps out the text area of a dialog
     * set up by layoutDialog.
     */
    public static int[] panelRect;
    public static int[] nameRect;
    public static byte signCount;
    /**
     * True once drawText has stopped at a three-line page break or at the last character; it
     * decides whether the next advance reveals, turns the page or closes.
     */
    private static boolean pageEnd;
    public static short auxIndexF;
    public static short auxIndexG;
    public static short auxIndexB;
    public static int pageOffset;
    /**
     * Counts handleInput calls in state 1 between automatic advances.
     */
    public static int idleTicks;
    /**
     * Color in effect after the last glyph drawn, copied into textColor on a page turn.
     */
    public static int currentColor;
    /**
     * SpeechBubbles slot of the open dialog, -1 when none; draw and handleInput index slots with
     * it directly, so layoutDialog must allocate it first.
     */
    public static int windowId = -1;
    public static byte dialogIndex;
    public static int auxCounter;
    /**
     * Set by ensureSprite and cleared on every advance, so a sprite sign loads at most once per
     * page even though drawText replays the same characters every frame.
     */
    public static boolean awaitingPage;
    /**
     * Index last passed to ensureSprite, -1 before any.
     */
    public static int loadedIndex = -1;
    public static Sprite actor;

    public DialogBox()
    {
    }

    /**
     * Computes bubble/panel geometry based on layout, text size, and actor dimensions.
     */
    public static void layoutDialog()
    {
    	int width = 0;
        int height = 0;
        // Starting size for the layout 3 and higher branch; layout 0 lowers the width cap to 160
        // instead.
        int viewportWidth = 320;
        int viewportHeight = 180;
        int posX = 0;
        int posY = 0;
        // Only panel feeds addBubble in layout 0; panelRect always ends up as the separate panel0
        // array, and index 0 of both stays unused.
        int[] panel = new int[5];
        int[] panel0 = new int[5];
        // Cleared so the previous dialog's page state cannot make the first advance turn a page or
        // close.
        pageEnd = false;
        // speechText holds the text that is drawn and paged, and its length marks the end of the
        // dialog. speakerIndex picks both the text and its sign table, so the two arrays must stay
        // parallel.
        speechText = ItemData.speakerTexts[speakerIndex];
    
        signTable = ItemData.signTables[speakerIndex];
       
        // Non-player actors with flag 4 get their name label and a colon in front. The weapon-text
        // check below runs afterwards, so when both apply the result reads weapon text, colon,
        // name, colon, text.
        if (actor != GameCanvas.player && actor.hasFlag(4) && actor.nameIndex >= 0)
        {
        	String speakerString = Assets.nameLabels[actor.nameIndex];
        	
            speechText = new StringBuilder(String.valueOf(speakerString)).append(":").append(speechText).toString();
        }
        
        // Unlike the name prefix, this one is skipped in layout 0.
        if (actor != GameCanvas.player && actor.hasFlag(1) && actor.dataId >= 0 && layout != 0)
        {
        	String speakerString = GameData.weaponTexts[actor.dataId][0];
        	
            speechText = new StringBuilder(String.valueOf(speakerString)).append(":").append(speechText).toString();
        }
        
        lineStart = 0;
        charIndex = 0;
        // Starting text color for the first page; advanceText later replaces it with the color
        // reached at each page break.
        textColor = 16119760;

        // A non-negative spriteIndex requests the portrait through loadSprite(1); loadSprite
        // decides whether that builds a sprite.
        if (spriteIndex >= 0)
        {
            loadSprite(1);
        }

        // An empty dialog gets no slot or geometry; only the sprite named by its first sign's
        // argument, minus one, is requested.
        if (isEmptyDialog())
        {
            short index = signTable[2];
            index--;

            ensureSprite(index);
        }
        else if (layout == 0)
        {
            // The actor position is shifted right by 8 (divided by 256), then moved into screen
            // space by subtracting the camera scroll.
            posX = actor.posX >> 8;
            posX -= Camera.scrollX;
            int sprList;

            // Without an animation, 180 is used as the height above the actor's position.
            if (actor.anim == null)
            {
                sprList = 180;
            }
            else
            {
                sprList = Math.abs(actor.anim.bounds[1]);
            }

            posY = actor.posY >> 8;
            posY -= sprList;
            posY -= Camera.scrollY;
            int offsetY = 8;
            // y ends 8 above the actor's top bound: actor y 100 and bounds[1] of -40 give 100 - 40
            // - 8 = 52, less scrollY.
            posY -= offsetY;

            if (GameCanvas.customFont != null)
            {
                // Width is estimated as character count times font height. With no custom font,
                // width and height stay 0, so the bubble is sized 0 by 0.
                width = speechText.length() * GameCanvas.customFont.getFontHeight();
                height = GameCanvas.customFont.getFontHeight();
            }

            // Bubble above the actor is at most 160 wide
            viewportWidth = 160;

            if (width < viewportWidth)
            {
                viewportWidth = width;
            }

            viewportHeight = height;

            // Text wider than one 160-pixel line gets a fixed height of 52. For example, 20
            // characters at height 12 give width 240, capped to 160, and 240 / 160 = 1, so the
            // height is 52. Ten characters give 120 by 12.
            if (width / 160 > 0)
            {
                viewportHeight = 52;
            }

            panel[1] = posX;
            panel[2] = posY;
            panel[3] = viewportWidth;
            panel[4] = viewportHeight;
            // After this call the text area reads the slot's stored x and y back, not posX and
            // posY.
            windowId = SpeechBubbles.addBubble(panel[1], panel[2], panel[3], panel[4], 5, SpeechBubbles.hoverColor, true, 2);

            // When column 13 of the slot is not 2, the text area takes the slot's position;
            // otherwise the slot is moved above the actor below.
            if (SpeechBubbles.slots[windowId][13] != 2)
            {
                panel0[1] = SpeechBubbles.slots[windowId][1];
                panel0[2] = SpeechBubbles.slots[windowId][2];
                panel0[3] = viewportWidth;
                panel0[4] = 52;
                panelRect = panel0;

            }
            else
            {
                // Puts the slot's top at the actor's pixel y minus the sprite height (bounds[1]
                // minus bounds[3]), minus the slot height, minus 10. These values are not shifted
                // by the camera scroll, unlike the first posX and posY.
                if (actor.anim == null)
                {
                    sprList = 180;
                    posY = (sprList - SpeechBubbles.slots[windowId][4]) / 2;
                    posY -= 10;
                }
                else
                {
                    sprList = actor.posY >> 8;
                    posY = Math.abs(actor.anim.bounds[1] - actor.anim.bounds[3]);
                    sprList -= posY;
                    sprList -= SpeechBubbles.slots[windowId][4];
                    posY = sprList - 10;
                }

                // Centers the slot on the actor: actor x 400 with a slot 160 wide gives x 320.
                // Without an animation it is centered in a span 320 wide.
                if (actor.anim == null)
                {
                    sprList = 320;
                    posX = (sprList - SpeechBubbles.slots[windowId][3]) / 2;
                }
                else
                {
                    sprList = actor.posX >> 8;
                    sprList -= SpeechBubbles.slots[windowId][3] / 2;
                    posX = sprList;
                }

                SpeechBubbles.slots[windowId][1] = posX;
                SpeechBubbles.slots[windowId][2] = posY;

                // Keeps the right edge within 630 past the scroll: width 160 and scroll 0 cap x at
                // 470.
                if (SpeechBubbles.slots[windowId][1] + SpeechBubbles.slots[windowId][3] > Camera.scrollX + 630)
                {
                    SpeechBubbles.slots[windowId][1] = 630 - SpeechBubbles.slots[windowId][3] + Camera.scrollX;
                }

                panel0[1] = SpeechBubbles.slots[windowId][1];
                panel0[2] = SpeechBubbles.slots[windowId][2];
                panel0[3] = viewportWidth;
                panel0[4] = 52;
                panelRect = panel0;

            }
        }
        else if (layout == 1)
        {

            // Layouts 1 and 2 share the same fixed 620 by 51 panel at (10, 299); they differ only
            // in where draw puts the portrait.
            panel0[1] = 10;
            panel0[2] = 299;
            panel0[3] = 620;
            panel0[4] = 51;
            windowId = SpeechBubbles.allocateSlot(0, 0, panel0[1], panel0[2], panel0[3], panel0[4], SpeechBubbles.hoverColor, true, 0);
            panelRect = panel0;


        }
        else if (layout == 2)
        {

            panel0[1] = 10;
            panel0[2] = 299;
            panel0[3] = 620;
            panel0[4] = 51;
            windowId = SpeechBubbles.allocateSlot(0, 0, panel0[1], panel0[2], panel0[3], panel0[4], SpeechBubbles.hoverColor, true, 0);
            panelRect = panel0;
        }
        else
        {
            // Any other layout gets a bubble at most 320 wide, centered across 640 with its bottom
            // at y 180. Width 200 gives x (640 - 200) / 2 = 220, and the height is one font line,
            // or 52 once the width reaches 320.
            if (GameCanvas.customFont != null)
            {
                width = speechText.length() * GameCanvas.customFont.getFontHeight();
                height = GameCanvas.customFont.getFontHeight();
            }

            if (width < viewportWidth)
            {
                viewportWidth = width;
            }

            viewportHeight = height;

            if (width / 320 > 0)
            {
                viewportHeight = 52;
            }

            posX = 640;
            posX -= viewportWidth;
            posX /= 2;

            panel0[1] = posX;
            panel0[2] = 180 - viewportHeight;
            panel0[3] = viewportWidth;
            panel0[4] = viewportHeight;
            windowId = SpeechBubbles.allocateSlot(0, 0, panel0[1], panel0[2], panel0[3], panel0[4], SpeechBubbles.hoverColor, true, 0);
            panelRect = panel0;

        }
    }

    /**
     * Sets current mode/sign count and resets paging state.
     */
    private static void setMode(byte mode, byte signCount)
    {
        // pageOffset and pageIndex return to 0 whenever the mode is set.
        DialogBox.mode = mode;
        DialogBox.signCount = signCount;
        DialogBox.pageOffset = 0;
        DialogBox.pageIndex = 0;
    }

    /**
     * Loads a sprite animation by slot index.
     */
    private static void loadSprite(int slotIndex)
    {
        // Slot indices outside 0 to 3 keep -1.
        short frameIndex = -1;

        switch (slotIndex)
        {
            case 0:
                frameIndex = Assets.animSlot0;

                break;
            case 1:
                frameIndex = Assets.animSlot1;

                break;
            case 2:
            	frameIndex = Assets.animSlot2;

                break;
            case 3:
            	frameIndex = Assets.animSlot3;

                break;
        }

        // Each sprite is built once and then kept: leftSprite when the index equals animSlot0,
        // otherwise rightSprite when it equals animSlot1. Slots 2 and 3 build a sprite only when
        // their index matches one of those, and a repeat call for a sprite that already exists
        // does nothing.
        if (leftSprite == null && frameIndex == Assets.animSlot0)
        {
            leftSprite = new AnimSprite(Assets.animations[frameIndex]);
        }
        else 
        {
            if (rightSprite == null && frameIndex == Assets.animSlot1)
            {
                rightSprite = new AnimSprite(Assets.animations[frameIndex]);
            }
        }
    }

    /**
     * Draws the dialog text and sprite(s) according to current state.
     */
    public static void draw(Graphics graphics)
    {
        // States 0, 1 and 3 draw the portrait and text; state 2 draws text only; other states draw
        // nothing.
        switch (state)
        {
            case 0:
            case 1:
            case 3:

                // An empty dialog has no slot, so it returns before windowId is used.
                if (isEmptyDialog())
                {
                    break;
                }

                // No portrait is drawn in layout 0. In layouts above 3 none of the cases below
                // match, so the portrait keeps its last position.
                if (spriteIndex >= 0 && rightSprite != null && layout != 0)
                {
                	rightSprite.setFrame(spriteIndex);
                    if (layout == 1)
                    {
                    	// Portrait positions include the camera scroll, unlike panelRect. Layout 1
                    	// puts it 60 left of the panel's width at 297 below the scroll, and layout
                    	// 2 puts it at the left edge.
                    	rightSprite.setPosition(Camera.scrollX + panelRect[3] - 60, Camera.scrollY + 360 - 60 - 3);
                    }
                    else if (layout == 2)
                    {
                    	rightSprite.setPosition(Camera.scrollX, Camera.scrollY + 360 - 60 - 3);
                    }
                    else if (layout == 3)
                    {
                    	rightSprite.setPosition(Camera.scrollX + SpeechBubbles.slots[windowId][1] - 60, Camera.scrollY + SpeechBubbles.slots[windowId][2] - 60);
                    }

                    if (rightSprite != null)
                    {
                    	rightSprite.setLayer(8);
                        GameCanvas.drawSprite(graphics, rightSprite);
                    }
                }

                // Text is drawn only once column 8 of the slot is 1. Until then charIndex does not
                // grow, because only drawText raises it.
                if (SpeechBubbles.slots[windowId][8] != 1)
                {
                    break;
                }

                if (SpeechBubbles.slots[windowId][13] != 2)
                {
                    drawText(graphics, speechText, signTable, lineStart, panelRect);
                }
                else
                {
                    int viewportHeight;

                    // Follows the actor every frame in screen coordinates: the actor x less half
                    // the slot width, less the scroll, kept between 10 and 630 minus the width.
                    // Actor x 700, scroll 100 and width 160 give 520, which would end at 680, so
                    // it becomes 470.
                    panelRect[1] = actor.posX >> 8;
                    panelRect[1] -= SpeechBubbles.slots[windowId][3] / 2;
                    panelRect[1] -= Camera.scrollX;

                    if (panelRect[1] + SpeechBubbles.slots[windowId][3] > 630)
                    {
                        panelRect[1] = 630 - SpeechBubbles.slots[windowId][3];
                    }
                    else if (panelRect[1] < 10)
                    {
                        panelRect[1] = 10;
                    }

                    // Vertical placement repeats layoutDialog's rule relative to the scroll;
                    // without an animation it centers in a span 360 tall and lifts 10.
                    if (actor.anim == null)
                    {
                        viewportHeight = 360;
                        panelRect[2] = viewportHeight - SpeechBubbles.slots[windowId][4];
                        panelRect[2] /= 2;
                        panelRect[2] -= Camera.scrollY;
                        panelRect[2] -= 10;
                    }
                    else
                    {
                        viewportHeight = actor.posY >> 8;
                        int sprHeight = Math.abs(actor.anim.bounds[1] - actor.anim.bounds[3]);
                        viewportHeight -= sprHeight;
                        viewportHeight -= SpeechBubbles.slots[windowId][4];
                        viewportHeight -= Camera.scrollY;
                        viewportHeight -= 10;
                        panelRect[2] = viewportHeight;
                    }

                    // Text is drawn while panelRect is in screen coordinates. The scroll is then
                    // added back so the slot moves in world coordinates, and the next frame
                    // recomputes panelRect from the actor.
                    drawText(graphics, speechText, signTable, lineStart, panelRect);
                    panelRect[1] += Camera.scrollX;
                    panelRect[2] += Camera.scrollY;
                    SpeechBubbles.moveSlot(windowId, panelRect[1], panelRect[2]);

                    // Same right-edge clamp as in layoutDialog, applied to the moved slot.
                    if (SpeechBubbles.slots[windowId][1] + SpeechBubbles.slots[windowId][3] > Camera.scrollX + 630)
                    {
                        SpeechBubbles.slots[windowId][1] = 630 - SpeechBubbles.slots[windowId][3] + Camera.scrollX;
                    }
                    else if (SpeechBubbles.slots[windowId][1] < 10)
                    {
                        SpeechBubbles.slots[windowId][1] = 10;
                    }
                }

                break;
            case 2:
                if (SpeechBubbles.slots[windowId][8] == 1)
                {
                    drawText(graphics, speechText, signTable, lineStart, panelRect);
                }
                break;
        }
    }

    /**
     * Renders text with optional mask colors and sprite-sign substitution.
     */
    private static void drawText(Graphics graphics, String text, short[] signData, int startIndex, int[] boxRect)
    {
        boolean shouldNewLine = false;
        int color;
        int drawPosX = boxRect[1];
        int drawPosY = boxRect[2];
        int lineCount = 0;
        graphics.setColor(textColor);
        graphics.setColor(GameConfig.signColor);

        // Redraws the whole page from startIndex to charIndex on every call, so signs are replayed
        // each pass and a color sign affects every later glyph in that pass.
        for (int i = startIndex; i < charIndex; ++i)
        {
            shouldNewLine = false;

            // Sign table entries are triples: (char index, sign type, argument)
            for (int j = 0; j < signData.length / 3; ++j)
            {
                // Only the first triple matching this character applies, because of the break
                // after the switch.
                if (i == signData[j * 3 + 0])
                {
                	switch (signData[j * 3 + 1])
                	{
                	// Type 0 forces a line break before this character.
                	case 0:
                		shouldNewLine = true;
                		break;
                	case 1:
                		// Type 1 requests a sprite; the ensureSprite guard keeps the repeated
                		// passes from loading it again.
                		ensureSprite(signData[j*3+2]-1);
						break;
                	case 2:
                		// Type 2 takes colors from its argument. The frame color goes to the
                		// custom font's outline, and the mask color, set last, is the one the
                		// glyphs are drawn in.
                		short frameIndex = signData[j*3+2];
                		graphics.setColor(GameConfig.getSignFrame(frameIndex));
                        if(GameCanvas.customFont != null)
                        {
                        	GameCanvas.customFont.setOutlineColor(GameConfig.getSignFrame(frameIndex));
                        } 
                        graphics.setColor(GameConfig.getSignMask(frameIndex));
                        break;
                	case 3:
                    	// Type 3 returns to the colors of index 0.
                    	frameIndex = 0;
                    	graphics.setColor(GameConfig.getSignFrame(frameIndex));
                        graphics.setColor(GameConfig.getSignMask(frameIndex));
                        break;
                	default:
                		System.out.println("matchDialogSign():no match the dialog text sign = " + signData[j*3+1]);
                        break;
                	}
                    break;
                }
            }

            char charAtIndex = text.charAt(i);
            // Captured for each glyph so the fallback path can restore it after drawing the dark
            // outline.
            currentColor = graphics.getColor();
            
            if (GameCanvas.customFont != null)
            {
                // Wraps when the next glyph would pass the right edge. With font size 10 and a box
                // 100 wide, 10 glyphs fit a line: characters 0-9, 10-19 and 20-29, and character
                // 30 raises lineCount to 3.
                if (shouldNewLine || GameCanvas.customFont.getFontSize() + drawPosX > boxRect[1] + boxRect[3])
                {
                	drawPosX = boxRect[1];
                	drawPosY = drawPosY + GameCanvas.customFont.getFontHeight() + 2;
                    ++lineCount;

                    // The third break ends the page. charIndex becomes the first character of the
                    // next page (30 in the case above), and continue ends the loop because i then
                    // fails i < charIndex.
                    if (lineCount >= 3)
                    {
                        charIndex = i;
                        pageEnd = true;
                        continue;
                    }
                }

                GameCanvas.customFont.drawTextColored(graphics, String.valueOf(charAtIndex), drawPosX, drawPosY, currentColor, 20);
                drawPosX += GameCanvas.customFont.getFontSize();
            }
            else
            {
                if (shouldNewLine || graphics.getFont().charWidth(charAtIndex) + drawPosX > boxRect[1] + boxRect[3])
                {
                	// Wrapped lines in the fallback font are indented by 4 and step by
                	// GameConfig.lineHeight; the first line is not indented.
                	drawPosX = boxRect[1] + 4;
                	drawPosY += GameConfig.lineHeight;
                    ++lineCount;

                    if (lineCount >= 3)
                    {
                        charIndex = i;
                        pageEnd = true;
                        continue;
                    }
                }

                // Outline the glyph before drawing it in the text color
                color = 5582096;
                graphics.setColor(color);

                // Four copies offset by one pixel in each direction form the outline, then the
                // glyph is drawn on top in currentColor.
                graphics.drawChar(charAtIndex, drawPosX + 1, drawPosY);
                graphics.drawChar(charAtIndex, drawPosX - 1, drawPosY);
                graphics.drawChar(charAtIndex, drawPosX, drawPosY + 1);
                graphics.drawChar(charAtIndex, drawPosX, drawPosY - 1);
                graphics.setColor(currentColor);
                graphics.drawChar(charAtIndex, drawPosX, drawPosY);
                drawPosX += graphics.getFont().charWidth(charAtIndex);
            }

            // Reaching the last character marks the end, so the next advance closes the dialog.
            if (i == text.length() - 1)
            {
                charIndex = text.length();
                pageEnd = true;
            }
        }

        currentColor = graphics.getColor();
        // With no page break or end reached, one more character is revealed on the next call.
        if (!pageEnd)
        {
        	++charIndex;
        }
    }

    /**
     * Clears the window reference, dialog text and speaker sprite.
     */
    public static void reset()
    {
    	// leftSprite, lineStart and charIndex are left as they are; layoutDialog sets the text
    	// state again.
    	windowId = -1;
        speechText = null;
        signTable = null;
        panelRect = null;
        rightSprite = null;
    }
    
    /**
     * Loads a sprite and marks it as awaiting paging.
     */
    private static void ensureSprite(int spriteIndex)
    {
    	// The index only decides whether to load. loadSprite(0) then builds leftSprite if it is
    	// still null, and awaitingPage blocks further loads until the page advances.
    	if (!awaitingPage && loadedIndex != spriteIndex)
        {
    		loadedIndex = spriteIndex;
            loadSprite(0);
            awaitingPage = true;
        }
    }

    /**
     * Draws the current dialog scene container.
     */
    public static void drawScene(Graphics graphics)
    {
        // scene is null until load has run.
        scene.draw(graphics);
    }

    /**
     * Advances to the next dialog page or closes the dialog when done.
     */
    public static boolean advanceText()
    {
        boolean closed = false;
        awaitingPage = false;

        // There are three outcomes. With the whole text shown, it frees the slot and returns true.
        // Mid-page, it jumps charIndex to the end, and drawText then stops at the next break. At a
        // page break, it starts the next page.
        if (charIndex == speechText.length())
        {
        	SpeechBubbles.resetSlot(windowId);
            closed = true;
        }
        else if (!pageEnd)
        {
            charIndex = speechText.length();
        }
        else
        {
        	// lineStart moves to the break and charIndex to one past it, so that character shows
        	// on the first pass; textColor keeps the color reached at the break.
        	lineStart = charIndex;
            ++charIndex;
            pageEnd = false;
            textColor = currentColor;
        }

        return closed;
    }

    /**
     * Processes input for page turns and dialog dismissal.
     */
    public static boolean handleInput()
    {
    	boolean closed = false;
    	// State 0 advances on key code 16384, state 1 advances on its own, and other states return
    	// false.
    	switch (state)
        {
            case 0:
                // An empty dialog stays open while leftSprite exists and reports closed otherwise.
                if (DialogBox.isEmptyDialog())
                {
                    if (leftSprite != null)
                    {
                        closed = false;
                        return closed;
                    }

                    closed = true;
                    return closed;
                }

                if (SpeechBubbles.slots[windowId][8] != 1)
                {
                    break;
                }

                // Same three outcomes as advanceText, followed by Input.clear for each handled
                // press.
                if (Input.isKeyDown(16384))
                {
                    awaitingPage = false;

                    if (charIndex == speechText.length())
                    {
                    	SpeechBubbles.resetSlot(windowId);
                        closed = true;
                        return closed;
                    }

                    if (!pageEnd)
                    {
                        charIndex = speechText.length();
                    }
                    else
                    {
                    	lineStart = charIndex;
                        ++charIndex;
                        pageEnd = false;
                        textColor = currentColor;
                    }

                    Input.clear();
                    
                    
                }

                break;
            case 1:
            	if (DialogBox.isEmptyDialog())
                {
                    if (leftSprite != null)
                    {
                        closed = false;
                        return closed;
                    }

                    closed = true;
                    return closed;
                }
            	// Counts every call, even while column 8 is not 1, so the first advance can come
            	// as soon as the text appears. After that the text advances on every 16th call:
            	// the counter reaches 16, passes the check and returns to 0.
            	idleTicks++;
                if (SpeechBubbles.slots[windowId][8] == 1 && idleTicks > 15)
                {
                    awaitingPage = false;
                    idleTicks = 0;
                    if (charIndex == speechText.length())
                    {
                    	SpeechBubbles.resetSlot(windowId);
                        closed = true;
                        return closed;
                    }

                    if (!pageEnd)
                    {
                        charIndex = speechText.length();
                    }
                    else
                    {
                    	lineStart = charIndex;
                        ++charIndex;
                        pageEnd = false;
                        textColor = currentColor;
                    }
                }
            	break;
        }
        
        return closed;
    }

    /**
     * Prepares dialog text, layouts, and bar sprites for display.
     */
    public static void load()
    {
        // Takes text, layout and signs for dialogIndex. charIndex is the full text length, so this
        // path shows the text at once through textBox.
        dialogText = Assets.dialogTexts[dialogIndex];
        layoutData = Assets.dialogLayouts[dialogIndex];
        signs = Assets.dialogSigns[dialogIndex];
        lineStart = 0;
        charIndex = dialogText.length();
        
        // Three or more signs select mode 3 and fewer select mode 2; the length is cast to byte,
        // so counts above 127 wrap.
        if (signs.length >= 3)
        {
            setMode((byte)3, (byte)signs.length);
        }
        else
        {
            setMode((byte)2, (byte)signs.length);
        }
        
        // Fixed text area of 320 by 47 at (160, 90) and name area of 160 by 45 at (240, 167).
        int[] panel = new int[5];
        panel[1] = 160;
        panel[2] = 90;
        panel[3] = 320;
        panel[4] = 47;
        panelRect = panel;
        int[] panel0 = new int[5];
        panel0[1] = 240;
        panel0[2] = 167;
        panel0[3] = 160;
        panel0[4] = 45;
        nameRect = panel0;
        Input.clear();
        
        // scene, headerPanel and both bars are released and rebuilt on every call; textBox is
        // created once and after that only gets a new layer value and new text.
        if (DialogBox.scene != null)
        {
        	DialogBox.scene.release();
        	DialogBox.scene = null;
        }
        
        if (DialogBox.scene == null)
        {
        	DialogBox.scene = new ScrollPanel(1);
        }
        
        if (DialogBox.headerPanel != null)
        {
        	DialogBox.headerPanel.release();
        	DialogBox.headerPanel = null;
        }
        
        if (DialogBox.headerPanel == null)
        {
        	DialogBox.headerPanel = new FrameSprite(44, 1);
        }

        if (DialogBox.textBox == null)
    	{
        	DialogBox.textBox = new TextBlock(44, 2);
    	}

        DialogBox.textBox.setLayer(3355443);
    
        DialogBox.textBox.setText(dialogText);
        
        if (DialogBox.leftBar != null)
        {
        	DialogBox.leftBar.release();
        	DialogBox.leftBar = null;
        }
        
        DialogBox.leftBar = new HudSprite(44, 3, (byte)0);
        
        if (DialogBox.rightBar != null)
        {
        	DialogBox.rightBar.release();
        	DialogBox.rightBar = null;
        }
        
        DialogBox.rightBar = new HudSprite(44, 4, (byte)0);

        DialogBox.scene.addChild(DialogBox.headerPanel);
        DialogBox.scene.addChild(DialogBox.textBox);       
        DialogBox.scene.addChild(DialogBox.leftBar);
        DialogBox.scene.addChild(DialogBox.rightBar);
        DialogBox.scene.moveToRect((short)0, (short)-360, (short)640, (short)360, 5);
    }

    public static void refresh()
    {
        // Frees every bubble slot but leaves windowId unchanged.
        Input.clear();
        SpeechBubbles.resetSlots();
    }

    public static boolean isBusy()
    {
        // Always reports not busy.
        return false;
    }

    /**
     * Detects placeholder dialog content (empty speaker, sign 1).
     */
    private static boolean isEmptyDialog()
    {
        // The dialog is empty when the first sign triple has type 1 and the text is empty.
        // speechText must be non-null whenever a sign table exists.
        if (signTable != null && signTable.length > 0 && signTable[1] == 1)
        {
            if (speechText.length() <= 0)
            {
                return true;
            }
        }

        return false;
    }
}
