/*
 * Keeps up to ten popup boxes in static per-slot arrays and draws them each frame. addBubble()
 * caps the requested size and places the box beside, above or below a target point on a 630 by 350
 * area. It then hands the box to allocateSlot(), which claims the first slot in state 0. render()
 * walks all slots: state 1 draws the full box, states 2, 5 and 6 grow it from its centre and then
 * switch to 1, and states 3, 7 and 8 shrink it and free the slot. The slot's mode picks the look
 * in drawFrame() and drawOutline().
 */
package com.app.map;

import app.CollectionDrawer;
import app.ErrorReporter;
import app.GameCanvas;
import app.GameUtil;
import app.screen.Camera;
import platform.ui.graphics.Graphics;

public final class SpeechBubbles
{
	/**
	 * Set by render() before each slot is handled; drawOutline() reads the arrow fields through
	 * this rather than through its slot argument.
	 */
	public static int currentSlot;
	public static int outlineColor = 6620167;
	public static int fillColor = 2302496;
	public static int glowColor = 1064807167;
	public static int panelColor = 1064763647;
	public static int hoverColor = 2134722905;
	/** The centre colour that tooltip bubbles pass to allocateSlot. */
	public static int BUBBLE_YELLOW = 0xFFD040;
	public static int emptySlotIndex = -1;
	
	/**
	 * Animation steps taken per render() call; only the last step of each call is drawn. openSteps
	 * and closeSteps copy this value when the class loads and do not follow later changes.
	 */
	public static int frameCount  = 2;
	public static int openSteps = frameCount;
	public static int closeSteps = frameCount;
	
	public static int idleSlotA = -1;
	public static int idleSlotB = -1;
	public static int idleSlotC = -1;
	public static int idleSlotD = -1;
	public static int idleSlotE = -1;
	
	public static int[] slotTimers = new int[10];
	// Per slot: 0 state, 1 x, 2 y, 3 width, 4 height, 5 center, 6/7 animation steps,
	// 8 drawn flag, 9 previous state, 10/11 target point, 12 arrow flag, 13 mode.
	public static int[][] slots = new int[10][14];
	
	/**
	 * Gap between the box and its outer border lines in modes 0 and 2; drawFrame widens the fill
	 * by twice this on each axis.
	 */
	public static int borderInsetX = 6;
	public static int borderInsetY = 6;
	
	public static int[] arrowPoints = new int[6];
	public static short arrowWidth = 10;
	
	public static int getSlotValue(int slot, byte field)
	{
		return slots[slot][field];
	}
	
	// Stores the popup in the first free slot and returns its index, or -1 if every slot is taken.
	public static int allocateSlot(int x, int y, int tlx, int tly, int pw, int ph, int center, boolean arrowType, int mode)
	{
		int aSlot = -1;
		
		for(int slot = 0; slot < 10; slot++)
		{
			if(slots[slot][0] == 0)
			{
				// A new popup always starts in state 1, so render() draws it at full size from its
				// first frame.
				slots[slot][0] = 1;
				
				slots[slot][1] = tlx;
				slots[slot][2] = tly;
				
				slots[slot][10] = x;
				slots[slot][11] = y;
				
				slots[slot][3] = pw;
				slots[slot][4] = ph + 4;
				
				slots[slot][5] = center;
				
				// Field 12 becomes 1, which lets drawOutline() draw the pointer triangle in mode
				// 1, only when arrowType is false.
				if(arrowType)
					slots[slot][12] = 0;
				else
					slots[slot][12] = 1;
				
				if(slots[slot][0] == 4)
				{
					slots[slot][6] = pw / 4 - 1;
					slots[slot][7] = ph / 4 - 1;
				}
				else if(slots[slot][0] == 2)
				{
					slots[slot][6] = pw / 2 / 6 - 1;
					slots[slot][7] = ph / 2 / 6 - 1;
				}
				else if(slots[slot][0] == 6)
				{
					slots[slot][7] = ph / 2 / 4 - 1;
				}
				else if(slots[slot][0] == 5)
				{
					slots[slot][6] = pw / 2 / 4 - 1;
				}
				
				// -1 marks a slot not yet drawn; render() sets it to 1 after drawing a state 1
				// frame and to 0 while animating.
				slots[slot][8] = -1;
				slots[slot][13] = mode;
				
				aSlot = slot;
				
				// Forces the loop to end so only one slot is claimed per call.
				slot = 10;
			}
		}
		
		return aSlot;
	}
	
	// Puts all this together and creates a popup.
	
	public static int addBubble(int aX, int aY, int pW, int pH, int offset, int center, boolean arrowType, int mode)
	{
		// aX and aY are the target point and offset is the gap kept between it and the box. The
		// result is the slot index from allocateSlot, or -1 when all ten slots are busy.
		int x = aX;
		int y = aY;
		int pw = pW;
		int ph = pH;
		
		
		int tlx = 0;
		int tly = 0;
		int height = 0;
		int width = 0;
		
		// The size is first capped at 630 by 350; a box wider than tall is then capped at 350 -
		// offset wide, any other box at 630 - offset.
		if(pw >= 630)
			pw = 630;
		
		if(ph >= 350)
			ph = 350;
		
		if(pw > ph)
		{
			if(ph >= 630)
				ph = 630;
			
			if(pw >= 350 - offset)
				pw = 350 - offset;
		}
		else
		{
			if(pw >= 630 - offset)
				pw = 630 - offset;
		}
		
		width = pw;
		height = ph;
		
		tlx = x + offset;
		
		// Tall or square boxes sit beside the point, to the right when x <= 320 and otherwise to
		// the left. E.g. x = 400, offset 20, width 100 gives tlx = 380 - 100 = 280. If x - offset
		// is no more than the width, the width shrinks to x - offset and the box starts at 10.
		if(width <= height)
		{
			if(x <= 320)
			{
				if(width >= 630 - tlx)
					width = 630 - tlx;
			}
			else
			{	
				tlx = x - offset;
				if(tlx <= width)
				{
					width = tlx;
					tlx = 10;
				}
				else
					tlx = tlx - width;
			}
			
			// Vertically the box is centred on y and pushed back inside 0..350. Near the top, tly
			// falls to 5 or 10; near the bottom the box ends at 350; a box of 350 or more is cut
			// to 350 at tly 10. E.g. y = 300, height 200: 100 >= 350 - 300, so tly = 150.
			if(y <= 180)
			{	
				if(height / 2 - 180 >= 0)
					tly = 10;
				else
				{
					tly = y - height / 2;
					if(tly < 0)
						tly = 5;
				}
			}
			else
			{
				if(height / 2 >= y)
					tly = 10;
				else
				{
					if(height >= 350)
					{
						height = 350;
						tly = 10;
					}
					else
					{
						if(height / 2 >= 350 - y)
							tly = 350 - height;
						else 
							tly = y - height / 2;
					}
				}
			}
		}
		else // Wider than tall
		{
			// A wide box goes offset below the point only when y is in the top half and arrowType
			// is false; otherwise it ends offset above the point.
			if(y <= 180 && !arrowType)
			{
				tly = y + offset;	// top
			}	
			else
			{
				tly = y - offset - height; // bottom
			}
			
			// Horizontally a wide box is centred on x and kept off the edges. E.g. x = 600, width
			// 200: 630 - 600 = 30 < 100, so tlx = 600 - 170 - 10 = 420 and the box ends at 620. In
			// the left half, tlx is 10 or the centred value plus 10.
			if(x <= 320)
			{
				if(x <= width / 2)
					tlx = 10;
				else
					tlx = x - width / 2 + 10;
			}
			else
			{
				if(630 - x < width / 2)
					tlx = x - (width - (630 - x)) - 10;
				else
					tlx = x - width / 2;
			}
		}
		
		return allocateSlot(x, y, tlx, tly, width, height, center, arrowType, mode);
	}
	
	/**
	 * Frees every slot by clearing its state and drawn flag; position, size and the other fields
	 * stay until the slot is reused.
	 */
	public static void resetSlots()
	{
		if(slots != null)
		{
			for(int slot = 0; slot < 10; slot++)
			{
				slots[slot][0] = 0;
				slots[slot][8] = 0;
			}
		}
	}
	
	/**
	 * Negative indexes are ignored; indexes of 10 or more are not checked.
	 */
	public static void resetSlot(int slot)
	{
		if(slots != null && slot >= 0)
		{
			slots[slot][0] = 0;
			slots[slot][8] = 0;
		}
	}
	
	public static void setSlotValue(int slot, byte field, int value)
	{
		slots[slot][field] = value;
	}
	
	/**
	 * Only mode 2 slots, which draw relative to the camera, move here; the target point in fields
	 * 10 and 11 stays where it was.
	 */
	public static void moveSlot(int slot, int x, int y)
	{
		if(slots[slot][13] == 2)
		{
			slots[slot][1] = x;
			slots[slot][2] = y;
		}
	}
	
	/**
	 * Draws and advances every slot once, so animation speed is counted in calls to this method.
	 */
	public static void render(Graphics g)
	{
		g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
		
		if(slots != null)
		{
			for(int slot = 0; slot < 10; slot++)
			{
				currentSlot = slot;
				
				if(slot >= 0)
				{
					switch(slots[slot][0])
					{
						case 1:
							
							int x = slots[slot][1];
							int y = slots[slot][2];
							int w = slots[slot][3];
							int h = slots[slot][4];
							
							drawFrame(g, slot, x, y, w, h);
							
							slots[slot][8] = 1;
							
							
							break;
						case 2:
						case 5:
						case 6:
							slots[slot][8] = 0;
							x = slots[slot][1];
							y = slots[slot][2];
							w = slots[slot][3];
							h = slots[slot][4];
							
							// Opening: fields 6 and 7 count inset steps down to 0, 6 pixels per
							// step in state 2 and 4 otherwise; state 5 shrinks only the horizontal
							// inset and state 6 only the vertical. E.g. state 2 with 9 and 4 steps
							// and width 120: the first pass only decrements to 8 and 3, and the
							// second draws at insets 48 and 18 (width 24) and leaves 7 and 2.
							for(int increment = 0; increment < frameCount; increment++)
							{
								int offsetX;
								int offsetY;
								
								if(slots[slot][0] == 2)
								{
									offsetX = slots[slot][6] * 6;
									offsetY = slots[slot][7] * 6;
								}
								else
								{
									offsetX = slots[slot][6] * 4;
									offsetY = slots[slot][7] * 4;
								}
								
								if(increment == frameCount - 1)
									drawFrame(g, slot, x + offsetX, y + offsetY, w - (offsetX * 2), h
											- (offsetY * 2));

								if(slots[slot][0] == 2)
								{
									if(slots[slot][6] > 0)
										slots[slot][6]--;
									if(slots[slot][7] > 0)
										slots[slot][7]--;
								}
								else if(slots[slot][0] == 5)
								{
									if(slots[slot][6] > 0)
										slots[slot][6]--;
								}
								else if(slots[slot][0] == 6)
								{
									if(slots[slot][7] > 0)
										slots[slot][7]--;
								}
								
								// The box is fully open when both counters reach 0, so in state 5
								// or 6 the counter that is not stepped must already be 0. The old
								// state is kept in field 9.
								if(slots[slot][6] == 0 && slots[slot][7] == 0)
								{
									slots[slot][9] = slots[slot][0];
									slots[slot][0] = 1;
								}
							}
							break;
						case 3:
						case 7:
						case 8:
							slots[slot][8] = 0;
							x = slots[slot][1];
							y = slots[slot][2];
							w = slots[slot][3];
							h = slots[slot][4];
							
							int maxOpenW = -1;
							int maxOpenH = -1;
							
							// Closing: the counters climb to the step count that leaves only a
							// sliver of the box, and reaching it sets state 0 to free the slot.
							// State 3 needs both counters there, 7 only the horizontal and 8 only
							// the vertical. E.g. width 120 in state 3 gives 120 / 2 / 6 - 1 = 9
							// steps, an inset of 54 per side and 12 pixels left.
							for(int increment = 0; increment < frameCount; increment++)
							{
								int offsetX;
								int offsetY;
								
								if(slots[slot][0] == 3)
								{
									offsetX = slots[slot][6] * 6;
									offsetY = slots[slot][7] * 6;
									
									maxOpenW = slots[slot][3] / 2 / 6 - 1;
									maxOpenH = slots[slot][4] / 2 / 6 - 1;
								}
								else
								{
									offsetX = slots[slot][6] * 4;
									offsetY = slots[slot][7] * 4;
									
									maxOpenW = slots[slot][3] / 2 / 4 - 1;
									maxOpenH = slots[slot][4] / 2 / 4 - 1;
								}
								
								if(increment == frameCount - 1)
									drawFrame(g, slot, x + offsetX, y + offsetY, w - (offsetX * 2), h
											- (offsetY * 2));
								
								if(slots[slot][0] == 3)
								{
									if(slots[slot][6] < maxOpenW)
										slots[slot][6]++;
									if(slots[slot][7] < maxOpenH)
										slots[slot][7]++;
								}
								else if(slots[slot][0] == 7)
								{
									if(slots[slot][6] < maxOpenW)
										slots[slot][6]++;
								}
								else if(slots[slot][0] == 8)
								{
									if(slots[slot][7] < maxOpenH)
										slots[slot][7]++;
								}
								
								if(slots[slot][0] == 3)
								{
									if(slots[slot][6] == maxOpenW 
											&& slots[slot][7] == maxOpenH)
									{
										slots[slot][0] = 0;
									}
								}
								else if(slots[slot][0] == 7)
								{
									if(slots[slot][6] == maxOpenW)
									{
										slots[slot][0] = 0;
									}
								}
								else if(slots[slot][0] == 8)
								{
									if(slots[slot][7] == maxOpenH)
									{
										slots[slot][0] = 0;
									}
								}
								
							}
							break;
						default:
							break;
					}
				}
				else
					ErrorReporter.report();
			}
		}
	}
	
	/**
	 * Mode 0 draws fixed to the screen and mode 2 follows the camera scroll. Both extend the fill
	 * by borderInsetX/Y on every side and need images[0], otherwise nothing is drawn. Any other mode
	 * draws only the outline.
	 */
	private static void drawFrame(Graphics g, int slot, int x, int y, int w, int h)
	{
		if(slots[slot][13] == 0)
		{
			if(CollectionDrawer.images[0] != null)
			{
				int xx = x - borderInsetX;
				int yy = y - borderInsetY;
				int ww = w + (borderInsetX << 1);
				int hh = h + (borderInsetY << 1);
				
				CollectionDrawer.images[0].getWidth();
				CollectionDrawer.images[0].getHeight();
				
				GameUtil.fillRect(g, xx, yy, ww, hh, -14474720);

				// Passes the box without the inset back, because drawOutline adds borderInsetX/Y
				// itself.
				drawOutline(g, slot, xx + borderInsetX, yy + borderInsetY, ww - (borderInsetX << 1), hh - (borderInsetY << 1));
				
				// One corner image at each corner of the frame.
				g.drawImage(CollectionDrawer.images[0], xx, yy, 20);
				g.drawImage(CollectionDrawer.images[1], xx, yy + hh, 36);
				g.drawImage(CollectionDrawer.images[2], xx + ww, yy, 24);
				g.drawImage(CollectionDrawer.images[3], xx + ww, yy + hh, 40);
			}
		}
		else if(slots[slot][13] == 2)
		{
			if(CollectionDrawer.images[0] != null)
			{
				int xx = x - borderInsetX;
				int yy = y - borderInsetY;
				int ww = w + (borderInsetX << 1);
				int hh = h + (borderInsetY << 1);
				
				CollectionDrawer.images[0].getWidth();
				CollectionDrawer.images[0].getHeight();
				
				// Only mode 2 subtracts the camera scroll, so the box stays at its place in the
				// scrolled world.
				GameUtil.fillRect(g, xx - Camera.scrollX, yy
						- Camera.scrollY, ww, hh, -817670805);
				
				// drawOutline subtracts the scroll itself, so it gets coordinates without the
				// scroll.
				drawOutline(g, slot, xx + borderInsetX, yy + borderInsetY, ww - (borderInsetX << 1), hh - (borderInsetY << 1));
				
				g.drawImage(CollectionDrawer.images[0], xx - Camera.scrollX,
						yy - Camera.scrollY, 20);
				g.drawImage(CollectionDrawer.images[1], xx - Camera.scrollX,
						yy + hh - Camera.scrollY, 36);
				g.drawImage(CollectionDrawer.images[2], xx + ww - Camera.scrollX,
						yy - Camera.scrollY, 24);
				g.drawImage(CollectionDrawer.images[3], xx + ww - Camera.scrollX,
						yy + hh - Camera.scrollY, 40);
				
			}
		}
		else
			drawOutline(g, slot, x, y, w, h);
	}
	
	/**
	 * Modes 0 and 2 draw three nested one-pixel frames just outside the box, the outer one in the
	 * light colour and the two inner ones in black, with mode 2 shifted by the camera scroll. Mode
	 * 1 fills the box with fillColor, outlines it in outlineColor and may add the arrow. Other
	 * modes draw nothing here.
	 */
	private static void drawOutline(Graphics g, int slot, int x, int y, int w, int h)
	{
		if(slots[slot][13] == 2)
		{
			g.setColor(11182214);
			
			// Outer Frame
			g.drawLine(x - borderInsetX - Camera.scrollX
					, y - borderInsetY - Camera.scrollY
					, x + w + borderInsetX - Camera.scrollX
					, y - borderInsetY - Camera.scrollY);
			
			g.drawLine(x - borderInsetX - Camera.scrollX
					, y + h + borderInsetY - Camera.scrollY
					, x + w + borderInsetX - Camera.scrollX
					, y + h + borderInsetY - Camera.scrollY);
			
			g.drawLine(x - borderInsetX - Camera.scrollX
					, y - borderInsetY - Camera.scrollY
					, x - borderInsetX - Camera.scrollX
					, y + h - Camera.scrollY + borderInsetY);
			
			g.drawLine(x + w + borderInsetX - Camera.scrollX
					, y - Camera.scrollY - borderInsetY
					, x + w + borderInsetX - Camera.scrollX
					, y + h + borderInsetY - Camera.scrollY);
			
			g.setColor(0);
			
			// Inner Frame
			g.drawLine(x - borderInsetX - Camera.scrollX + 1
					, y - borderInsetY + 1 - Camera.scrollY
					, x + w + borderInsetX - 1 - Camera.scrollX
					, y - borderInsetY + 1 - Camera.scrollY);
			
			g.drawLine(x - borderInsetX + 1 - Camera.scrollX
					, y + h + borderInsetY - 1 - Camera.scrollY
					, x + w + borderInsetX - Camera.scrollX - 1
					, y + h + borderInsetY - Camera.scrollY - 1);
			
			g.drawLine(x - borderInsetX + 1 - Camera.scrollX
					, y - borderInsetY - Camera.scrollY + 1
					, x - borderInsetX + 1 - Camera.scrollX
					, y + h - Camera.scrollY + borderInsetY - 1);
			
			g.drawLine(x + w + borderInsetX - Camera.scrollX - 1
					, y - Camera.scrollY - borderInsetY + 1
					, x + w + borderInsetX - Camera.scrollX - 1
					, y + h + borderInsetY - Camera.scrollY - 1);
			
			
			g.setColor(0);
			
			// Innermost Frame
			g.drawLine(x - borderInsetX - Camera.scrollX + 2
					, y - borderInsetY + 2 - Camera.scrollY
					, x + w + borderInsetX - 2 - Camera.scrollX
					, y - borderInsetY + 2 - Camera.scrollY);
			
			g.drawLine(x - borderInsetX + 2 - Camera.scrollX
					, y + h + borderInsetY - 2 - Camera.scrollY
					, x + w + borderInsetX - Camera.scrollX - 2
					, y + h + borderInsetY - Camera.scrollY - 2);
			
			g.drawLine(x - borderInsetX + 2 - Camera.scrollX
					, y - borderInsetY - Camera.scrollY + 2
					, x - borderInsetX + 2 - Camera.scrollX
					, y + h - Camera.scrollY + borderInsetY - 2);
			
			g.drawLine(x + w + borderInsetX - Camera.scrollX - 2
					, y - Camera.scrollY - borderInsetY + 2
					, x + w + borderInsetX - Camera.scrollX - 2
					, y + h + borderInsetY - Camera.scrollY - 2);
			
		}
		else if(slots[slot][13] == 0)
		{
			g.setColor(11182214);
			
			// Outer Frame
			g.drawLine(x - borderInsetX, y - borderInsetY, x + w + borderInsetX, y
							- borderInsetY);
			
			g.drawLine(x - borderInsetX, y + h + borderInsetY, x + w + borderInsetX, y
							+ h + borderInsetY);
			
			g.drawLine(x - borderInsetX, y - borderInsetY, x - borderInsetX, y + h
							+ borderInsetY);
			
			g.drawLine(x + w + borderInsetX, y - borderInsetY, x + w + borderInsetX, y
							+ h + borderInsetY);
			
			g.setColor(0);
			
			// Inner Frame
			g.drawLine(x - borderInsetX + 1, y - borderInsetY + 1, x + w + borderInsetX
					- 1, y - borderInsetY + 1);
			
			g.drawLine(x - borderInsetX + 1, y + h + borderInsetY - 1, x + w + borderInsetX
					- 1, y + h + borderInsetY - 1);
			
			g.drawLine(x - borderInsetX + 1, y - borderInsetY + 1, x - borderInsetX + 1, y
					+ h + borderInsetY - 1);
			
			g.drawLine(x + w + borderInsetX - 1, y - borderInsetY + 1, x + w + borderInsetX
					- 1, y + h + borderInsetY - 1);
			
			
			g.setColor(0);
			
			// Innermost Frame
			g.drawLine(x - borderInsetX + 2, y - borderInsetY + 2, x + w + borderInsetX
					- 2, y - borderInsetY + 2);
			
			g.drawLine(x - borderInsetX + 2, y + h + borderInsetY - 2, x + w + borderInsetX
					- 2, y + h + borderInsetY - 2);
			
			g.drawLine(x - borderInsetX + 2, y - borderInsetY + 2, x - borderInsetX + 2, y
					+ h + borderInsetY - 2);
			
			g.drawLine(x + w + borderInsetX - 2, y - borderInsetY + 2, x + w + borderInsetX
					- 2, y + h + borderInsetY - 2);
			
		}
		else if(slots[slot][13] == 1)
		{
			g.setColor(fillColor);
			
			// 0xdf is OR-ed into the top byte as the fill's alpha, so fillColor's own top byte
			// must be 0 for that alpha to hold.
			GameUtil.fillRect(g, x, y, w + 0, h + 0, 0xdf000000 | fillColor);
			
			
			// This will outline the regions.
			g.drawLine(x, y, x + w + 0, y);
			g.drawLine(x, y + h + 0, x + w + 0, y + h + 0);
			g.drawLine(x, y, x, y + h + 0);
			g.drawLine(x + w + 0, y, x + w + 0, y + h + 0);
			
			
			g.setColor(0);
			
			
			g.drawLine(x, y - 1, x + w + 0, y - 1);
			g.drawLine(x, y + h + 0 + 1, x + w + 0, y + h + 0 + 1);
			g.drawLine(x - 1, y, x - 1, y + h + 0);
			g.drawLine(x + w + 0 + 1, y, x + w + 0 + 1, y + h + 0);
			
			g.setColor(0);
			
			g.drawLine(x, y - 1, x + w + 0, y - 1);
			g.drawLine(x, y + h + 0 + 1, x + w + 0, y + h + 0 + 1);
			g.drawLine(x - 1, y, x - 1, y + h + 0);
			g.drawLine(x + w + 0 + 1, y, x + w + 0 + 1, y + h + 0);
			
			
			
			g.setColor(outlineColor);
			g.drawRect(x, y, w + 0, h + 0);
			g.drawRect(x - 1, y - 1, w + 0 + 2, h + 0 + 2);
			
			// The arrow is drawn only for slots stored with arrowType false. It reads currentSlot,
			// so it matches the slot being drawn only when called through render().
			if(slots[currentSlot][12] == 1)
			{
				// Draw the Arrow From the target
				g.setColor(fillColor);
				
				int tx = slots[currentSlot][10];
				int ty = slots[currentSlot][11];
				
				arrowPoints[0] = tx;
				arrowPoints[1] = ty;
				
				// A target strictly between the box's left and right edges gets the arrow on the
				// top or bottom edge; any other target gets it on the left or right edge. The base
				// is arrowWidth long and centred on that edge: box x 100, width 200 and arrowWidth
				// 10 give 195..205.
				if(tx > slots[currentSlot][1] && tx < slots[currentSlot][1] + slots[currentSlot][3])
				{
					
					if(ty < slots[currentSlot][2])
					{
						arrowPoints[2] = slots[currentSlot][1] + ((slots[currentSlot][3] - arrowWidth) >> 1);
						arrowPoints[4] = arrowPoints[2] + arrowWidth;

						arrowPoints[3] = slots[currentSlot][2];
						arrowPoints[5] = arrowPoints[3];
						
						g.setColor(fillColor);
						// The base sits 2 pixels inside the box, over the outline drawn above.
						g.fillTriangle(arrowPoints[0], arrowPoints[1], arrowPoints[2],
								arrowPoints[3] + 2, arrowPoints[4], arrowPoints[5] + 2);
						
					}
					else
					{
						arrowPoints[2] = slots[currentSlot][1] + ((slots[currentSlot][3] - arrowWidth) >> 1);
						arrowPoints[4] = arrowPoints[2] + arrowWidth;

						arrowPoints[3] = slots[currentSlot][2] + slots[currentSlot][4];
						arrowPoints[5] = arrowPoints[3];
						
						g.setColor(fillColor);
						g.fillTriangle(arrowPoints[0], arrowPoints[1], arrowPoints[2],
								arrowPoints[3] - 2, arrowPoints[4], arrowPoints[5] - 2);
					}
				}
				else if(tx < slots[currentSlot][1])
				{
					arrowPoints[2] = slots[currentSlot][1];
					arrowPoints[4] = arrowPoints[2];

					arrowPoints[3] = slots[currentSlot][2] + ((slots[currentSlot][4] - arrowWidth) >> 1);
					arrowPoints[5] = arrowPoints[3] + arrowWidth;
				
					g.setColor(fillColor);
					g.fillTriangle(arrowPoints[0], arrowPoints[1], arrowPoints[2] + 2,
							arrowPoints[3], arrowPoints[4] + 2, arrowPoints[5]);
	
				}
				else
				{
					arrowPoints[2] = slots[currentSlot][1] + slots[currentSlot][3];
					arrowPoints[4] = arrowPoints[2];

					arrowPoints[3] = slots[currentSlot][2] + ((slots[currentSlot][4] - arrowWidth) >> 1);
					arrowPoints[5] = arrowPoints[3] + arrowWidth;
				
					g.setColor(fillColor);
					g.fillTriangle(arrowPoints[0], arrowPoints[1], arrowPoints[2] - 2,
							arrowPoints[3], arrowPoints[4] - 2, arrowPoints[5]);
					
				}
				
				g.setColor(outlineColor);
			}
		}
		
	}
}
