/*
 * Shows the opening story: onEnter loads three backdrops and a transformed copy of each, onUpdate
 * advances story pages through GameUtil and switches to screen 3 after page 3 or on any key, and
 * onDraw cycles four backdrop frames on the shared GameCanvas.frameTick counter beneath the story
 * text and a continue prompt. onExit drops the images so the next entry reloads them.
 */
package app.scene;

import app.GameCanvas;
import app.GameUtil;
import app.input.Input;

import com.app.map.HudData;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class StoryScene implements Screen
{
	private static Image[] bgImages = new Image[4];
	
	// 背景图的镜像副本
	private static Image[] bgMirrors = new Image[4];

	//帧	序号
	private static int frameIndex;
	
	private static int[] frameDurations = { 10, 2, 2, 2 };
	
	//剧情显示坐标
	public static int[][] storyPositions = {
		{ 0, 20, 20, 160, 180 },
		{ 0, 100, 200, 160, 180 },
		{ 0, 50, 100, 160, 180 }, };
	public static String[] storyLines = {
			"一段未了的情缘 |一段尘封的记忆",
			"我|为何来到此地|为何而来|为谁而来",
			"是宿命的召唤|还是前世的情缘未了|一切的答案|或许就要在这里揭开...."};

	@Override
	public final void onDraw(Graphics g)
	{
		GameCanvas.frameTick++;
		
		GameCanvas.clearScreen(g, 0);
				
		// Once cycling, frame 0 gets ten draws, frames 1 and 2 three each, and frame 3 a single
		// draw: entering frame 3 resets frameTick to 0, so the next draw is within its limit and
		// wraps the index to 0.
		if(GameCanvas.frameTick <= frameDurations[frameIndex])
		{
			if(frameIndex == frameDurations.length - 1)
				frameIndex = 0;
		}
		else
		{
			GameCanvas.frameTick = 0;
			frameIndex++;			
		}			
		
		g.drawImage(bgImages[frameIndex], 50, 150, 3);
		g.drawImage(bgMirrors[frameIndex], 590, 150, 3);
		
		GameUtil.drawStory();
		
		// The font's outline setting is saved, turned off for the prompt, then put back so later
		// drawing keeps the earlier setting.
		boolean solidFont = GameCanvas.font.isOutlined();
		{
			GameCanvas.font.setOutlined(false);
			GameUtil.drawText(g, "按任意键继续", 320,
					345, 
					33, 
					0xffe45f, 
					0x444444); 
			
			GameCanvas.font.setOutlined(solidFont);
		}
	}

	@Override
	public final void onEnter()
	{
		if (bgImages[0] == null) {
			bgImages[0] =  GameUtil.loadImage("bgImg_a");
			int w = bgImages[0].getWidth();
			int h = bgImages[0].getHeight();
			bgMirrors[0] =  Image.createImage(bgImages[0], 0, 0, w, h, 2);
		}
		
		if (bgImages[1] == null) {
			bgImages[1] = GameUtil.loadImage("bgImg_b");
			int w = bgImages[1].getWidth();
			int h = bgImages[1].getHeight();
			bgMirrors[1] = Image.createImage(bgImages[1], 0, 0, w, h, 2);
		}
		
		if (bgImages[2] == null) {
			bgImages[2] = GameUtil.loadImage("bgImg_c");
			int w = bgImages[2].getWidth();
			int h = bgImages[2].getHeight();
			bgMirrors[2] = Image.createImage(bgImages[2], 0, 0, w, h, 2);
		}
		
		
		if (bgImages[3] == null) {
			// Slot 3 reuses slot 1's images, so the four-frame cycle shows a, b, c, b.
			bgImages[3] = bgImages[1];
			bgMirrors[3] = bgMirrors[1];
		}	
		
		GameUtil.loadStoryPage();
	}

	@Override
	public final void onExit()
	{
		HudData.unloadGroups(new int[] { 14 });
		
		// Fresh empty arrays make the null checks in onEnter load every image again.
		bgImages = new Image[4];
		bgMirrors = new Image[4];
	}

	@Override
	public final void onUpdate()
	{
		GameUtil.updateStory();
		
		if(GameUtil.pageDone && GameUtil.storyPage == 1)
		{
			GameUtil.loadStoryPage();
			GameUtil.pageDone = false;
		}
		else if(GameUtil.pageDone && GameUtil.storyPage == 2)
		{
			GameUtil.loadStoryPage();
			GameUtil.pageDone = false;
		}
		else if(GameUtil.pageDone && GameUtil.storyPage == 3)
		{			
			GameUtil.pageDone = false;
			GameUtil.storyPage = 0;
			
			GameCanvas.gotoScreen(3);
			
			{			
				GameCanvas.font.setOutlined(false);
				
				GameCanvas.font.setColor(0xf5f7d0);				
			}

		}
		
		// A key press skips the remaining pages, resetting pageDone and storyPage and moving to
		// screen 3 just as finishing page 3 does.
		if(Input.isAnyKeyPressed())
		{		
			GameUtil.pageDone = false;
			GameUtil.storyPage = 0;
				
			GameCanvas.gotoScreen(3);
			
			if(GameCanvas.font != null)
			{
				GameCanvas.font.setOutlined(false);
				
				GameCanvas.font.setColor(0xf5f7d0);				
			}
		}
	}

	@Override
	public final void onTouch(int x, int y, byte action)
	{		
	}
}
