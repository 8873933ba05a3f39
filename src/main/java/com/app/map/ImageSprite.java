/*
 * Draws a single image centred on its rect plus offset, clipped to where the rect overlaps the
 * current viewport unless noClip is set.
 */
package com.app.map;

import app.GameCanvas;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

/**
 * 图片精灵
 */
public final class ImageSprite extends Sprite {
	
	public Image picture = null;
	
	public boolean noClip = false; 
	
	public int counter  = 0;
	
	/**
	 * Starts with the zero-size rect from HudData.getRect(0, 0). A null image leaves picture
	 * null, so draw then does nothing.
	 */
	public ImageSprite(Image image) {
		
		super.rect = new Rect(HudData.getRect(0, 0));
		super.pathIndex = 3;
		super.active = true;
		super.layer = -1;

		if (this.picture != null) {
			this.picture = null;
		}
		if (image != null) {
			this.picture = image;
		}
	}
	
	@Override
	public final void draw(Graphics g) {
		
		if ( picture != null && super.active) {
			interpolate();
			
			if ( !noClip) {
				Rect clipRect;
				short[] viewport;

				viewport = Graphics.getViewport();
				
				if ( super.clipRect == null) {
					super.clipRect = new Rect(viewport);
				} else {
					super.clipRect = null;
					super.clipRect = new Rect(viewport);
				}
				
				// The clip is the overlap of the viewport and the sprite's rect, and a fresh Rect
				// is built from the viewport on every draw.
				clipRect = super.clipRect.intersect(super.rect);
				
				g.setClip(clipRect.getLeft(), clipRect.getTop(), clipRect.getWidth(), clipRect.getHeight());
			}

			// x and y are the rect centre plus the offset.
			g.drawImage(this.picture, super.rect.left + super.rect.width / 2 + super.offsetX, 
					super.rect.top + super.rect.height / 2 + super.offsetY, 3);

			if ( !noClip) {
				// Reset the clip to the whole canvas so later drawing is not confined to this
				// sprite.
				g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
			}
			super.commitMove();
		}
	}

}
