/*
 * Draws a row of option sprites, one per page of a ScrollPanel, and turns a touch on one of them
 * into a selection. The constructor places the row using HUD rect (20, 2). selectOption switches
 * image modes so that one option shows as chosen, and contains passes touches on to it. Only the
 * options are drawn, never the bar's own rect.
 */
package com.app.map;

import platform.ui.graphics.Graphics;

/**
 * 选项条
 */
public final class PageIndicator extends Sprite {
	
	ScrollPanel source;
	
	FrameSprite[] options;
	
	/**
	 * -1 until the first selection, so any valid index passes the repeat check.
	 */
	public int selectedIndex = -1;

	/**
	 * Builds one FrameSprite per page of the source panel and lays them out in a single row
	 * centred on anchor point 17 of the bar.
	 */
	public PageIndicator(ScrollPanel source) {
		super();
		this.source = source;
		
		super.rect = new Rect(HudData.getRect(20, 2));
		super.pathIndex = 3;
		super.active = true;
		
		// The page count is read only here; pages added to the source later get no option.
		options = new FrameSprite[this.source.pageCount];
		
		// The row starts at the anchor x minus half the total width. For example, anchor x 320,
		// width 20 and 5 pages give 320 - 50 = 270, so the options sit at x 270, 290, ..., 350.
		int startX = super.rect.anchorPoint(17)[0] - (super.rect.getWidth() * options.length >> 1);
		int  rowY = super.rect.anchorPoint(17)[1];
		for (int i=0; i < options.length; ++i) {
			// Each option is built from the same HUD entry as the bar and is then sized to the
			// bar's width and height, so the options tile edge to edge.
			options[i] = new FrameSprite(20, 2);
			options[i].rect.setBounds(startX + super.rect.getWidth() * i, rowY, super.rect.getWidth(), super.rect.getHeight());
			options[i].setSpriteFrame(1);
		}

	}

	/**
	 * Out-of-range indices and re-selecting the current option are ignored. Otherwise exactly one
	 * option is left in image mode 1 and all the others in mode 0.
	 */
	public final void selectOption(int btnIndex) {
			
			if (options == null || selectedIndex == btnIndex || btnIndex < 0 || btnIndex >= options.length) {
				return;
			}
			
			for (int i=0; i<options.length; ++i) {
				options[i].setImageMode(0);
			}
			
			options[btnIndex].setImageMode(1);
			
			// Recorded last, so a repeat call with the same index returns early without touching
			// the image modes.
			selectedIndex = btnIndex;
			
		}
	
	@Override
	public final void draw(Graphics g) {
		
		for (int i=0; options != null && i < options.length; ++i) {
			options[i].draw(g);
		}
	}

	@Override
	public final boolean contains(int touchX, int touchY, byte touchAction) {

		// Only touches inside the bar's vertical span are tested, and touchAction is not read. The
		// first option hit is selected and the touch counts as consumed.
		if ((touchY >= super.rect.top && touchY <= super.rect.bottom)) {
            
			// The vertical span test above includes both top and bottom; an option hit is then
			// tested with its own rect.
			for (int i = 0; this.options != null &&i < this.options.length; ++i) {
				if (this.options[i].rect.contains(touchX, touchY)) {
					this.selectOption(i);
					return true;
				}
			}	
		}
		
		return false;
	}	
}
