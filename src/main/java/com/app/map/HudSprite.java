/*
 * Builds a sprite whose image, frames and rectangle come from HudData tables, then draws it and
 * hit-tests it against pointer input. contains() sets pressState, plays the matching sound and
 * switches linkedSprite on or off. draw() reads that state to pick the image mode and the label
 * colour. While drawing, AnimData.activeSet points at HudData.hudSet, and linkMode decides whether
 * linkedSprite is drawn over this image, instead of it, or not at all.
 */
package com.app.map;

import app.GameUtil;
import app.sound.SoundManager;
import com.engine.sprite.AnimationData;
import com.engine.sprite.AnimData;
import com.engine.sprite.AnimSprite;
import com.game.text.BitmapFont;
import platform.ui.graphics.Graphics;

public final class HudSprite extends Sprite {

	public FrameSprite linkedSprite;

	/**
	 * Only the (element, variant) constructor sets this to 0; the other two leave -1, so draw()
	 * takes the plain image-and-label path for them.
	 */
	byte linkMode = -1;
	
	 /**
	  * Becomes 1 when contains() sees a press or drag inside the rect, and 0 on a release or a
	  * miss. In draw() it serves as the image mode and picks activeColor over inactiveColor.
	  */
	 public int pressState;
	 /**
	  * -1 means no override; any other value replaces pressState as the image mode, but only in
	  * the linkMode < 0 path of draw().
	  */
	 public int overrideFrame;
	 public String label;

	 public int activeColor;
	 public int inactiveColor;
	
	public HudSprite(int element, int variant)
	{
		pressState = 0;
		overrideFrame = -1;
		label = null;
		activeColor = 0xb6ffff;
		inactiveColor = 0x00ffff;
		initFromData(element, variant);
		linkMode = 0;
	}
	
	public HudSprite(int element, int variant, byte buffer)
	{
		pressState = 0;
		overrideFrame = -1;
		label = null;
		activeColor = 0xb6ffff;
		inactiveColor = 0x00ffff;
		initFromData(element, variant);
	}
	
	/**
	 * Takes the sprite set index directly instead of looking it up in HudData, uses variant as the
	 * animation frame, and starts with a zero-size rect.
	 */
	public HudSprite(int slot, int variant, char buffer)
	{
		pressState = 0;
		overrideFrame = -1;
		label = null;
		activeColor = 0xb6ffff;
		inactiveColor = 0x00ffff;
		
		imageIndex = slot;
		frame = variant;
		altFrame = 0;
		frameOffset = 0;
		this.variant = 0;

		image = new AnimSprite(HudData.sprites[imageIndex]);
		rect = new Rect(0, 0, 0, 0);
		pathIndex = 3;
		
		if(imageIndex >= 0 && frame >= 0)
		{
			image.setAnimation(frame);
			image.refresh();
		}
		active = true;
		image.setFlag(1);
		image.setMode(pressState);
	}

	/**
	 * On a negative image index, frame, altFrame, frameOffset, variant and image keep their
	 * current values, so image may still be null here; the rect is built either way.
	 */
	private void initFromData(int element, int variant)
	{
		imageIndex = HudData.getImageIndex(element, variant);

		if(imageIndex >= 0)
		{
			frame = HudData.getFrame(element, variant);
			altFrame = HudData.getAltFrame(element, variant);
			frameOffset = HudData.getFrameOffset(element, variant);
			this.variant = variant;

			image = new AnimSprite(HudData.sprites[imageIndex]);
		}
		short[] position = HudData.getRect(element, variant);
		rect = new Rect(position);
		pathIndex = 3;
		
		if(imageIndex >= 0 && frame >= 0)
		{
			image.setAnimation(frame);
			image.refresh();
		}
		active = true;
		
		pressState = 0;
		if(image != null)
		{
			image.setFlag(1);
			image.setMode(pressState);
		}
	}

	public final void setOverrideFrame(int frame)
	{
		overrideFrame = frame;
	}

	@Override
	public final void draw(Graphics graphics)
	{
		if(active && imageIndex >= 0)
		{
			interpolate();

			int tmpAltFrame = altFrame;

			short[] position = rect.anchorPoint(pathIndex);

			position[0] += offsetX;
			position[1] += offsetY;

			// Skips drawing when the horizontal span lies outside 0..640; e.g. centre 650 with
			// width 40 spans 630..670 and is drawn, while centre 670 is skipped.
			if(position[0] - (rect.getWidth() >> 1) < 640
					&& position[0] + (rect.getWidth() >> 1) >= 0)
			{
				if(image != null)
				{
					image.setPosition(position[0], position[1]);
				}

				image.refresh();

				// Saved here and put back at the end, so sprites drawn afterwards still see their
				// own animation set.
				AnimationData[] previousSet = AnimData.activeSet;

				image.refresh();

				AnimData.activeSet = HudData.hudSet;

				if(frame >= 0) // It will draw this.
				{
					if(linkMode < 0)
					{
						if(overrideFrame != -1)
						{
							image.setMode(overrideFrame);
						}
						else
						{
							image.setMode(pressState);
						}
						
						int color = -1;
						
						if(pressState == 1)
						{
							color = activeColor; 
						}
						else
						{
							color = inactiveColor;
						}
						
						image.draw(graphics);

						if(label != null)
						{
							BitmapFont font = labelFont;
							String textToDraw = label;
							int x = rect.getLeft() + (rect.getWidth() >> 1) + offsetX;
							int y = rect.getTop() + (rect.getHeight() >> 1) + offsetY;

							int anchor = 3;

							GameUtil.drawString(graphics, font, 0, textToDraw, x, y, anchor, color, 0);
						}
					}
					else if(linkMode == 1)
					{
						if(linkedSprite != null)
						{
							linkedSprite.rect.copyFrom(rect);

							linkedSprite.draw(graphics);

							if(linkedSprite.active)
							{
								// Once the linked image raises flag 4, the linked sprite is
								// hidden, reset to mode 0 and the flag cleared, so a later press
								// in contains() can show it again.
								if(linkedSprite.image.hasFlags(4))
								{
									linkedSprite.setActive(false);
									linkedSprite.setImageMode(0);
									linkedSprite.image.clearFlags(4);
								}
							}
						}

						image.draw(graphics);
					}
					else if(linkMode == 0)
					{
						if(linkedSprite != null && linkedSprite.active)
						{
							linkedSprite.rect.copyFrom(rect);

							linkedSprite.draw(graphics);
						}
						else
						{
							// With no active linked sprite, the low four flags are cleared and the
							// animation restarted before every draw of this image.
							image.clearFlags(15);
							image.restart();
							image.draw(graphics);
						}
					}
				}
				else if(tmpAltFrame >= 0)
				{
					// A negative frame means no animation, so altFrame, when non-negative, is
					// drawn as a single still frame.
					image.drawFrame(graphics, tmpAltFrame);
				}

				image.refresh();

				AnimData.activeSet = previousSet;
			}
			// Runs for every active sprite with an image, including those skipped as off screen.
			commitMove();
		}
	}

	public final void setLabel(String data)
	{
		label = data;
	}

	/**
	 * Type 0 plays pressSound, 2 dragSound and 1 releaseSound; any type but 1 sets pressState to
	 * 1. Returns true only for a hit on an active sprite. A miss resets pressState and, in
	 * linkMode 0 only, hides the linked sprite.
	 */
	@Override
	public final boolean contains(int mouseX, int mouseY, byte type)
	{
		boolean toReturn = false;

		if(rect.contains(mouseX, mouseY) && active)
		{
		 if(type != 1)
		 {
			if(type == 0 && pressSound != -1)
			{
				SoundManager.getInstance().play(pressSound);
			}
			if(type == 2 && dragSound != -1)
			{
				SoundManager.getInstance().play(dragSound);
			}
			
			if(linkedSprite != null)
			{
				linkedSprite.setActive(true);
			}
			pressState = 1;
		 }
		 else
		 {
			if(type == 1 && releaseSound != -1)
			{
				SoundManager.getInstance().play(releaseSound);
			}
			pressState = 0;
		 }

			toReturn = true;
		}
		else
		{
			if(linkedSprite != null && linkMode == 0)
			{
				linkedSprite.setActive(false);
			}
			pressState = 0; // This sprite is inactive.
		}
		return toReturn;
	}

	@Override
	public final int getKind()
	{
		return 2;
	}

	public final String getLabel()
	{
		return label;
	}
}
