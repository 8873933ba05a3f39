/*
 * Draws one image at a rect's anchor point, taking both from either the HUD tables in HudData or
 * the shared animation assets in Assets. The constructor used decides the source and the mode. The
 * two-argument one reads everything from HudData by id and variant with mode 0. The three-argument
 * one builds the image from Assets for mode 2 or from HudData.sprites for mode 3, and sizes the
 * rect from the image. The four-argument one pairs an Assets image with a HudData rect in mode 1.
 * Each draw runs interpolate, adds offsetX and offsetY to the anchor, skips off-screen positions,
 * swaps AnimData.activeSet to the mode's data set around the draw call, and ends with commitMove.
 */
package com.app.map;

import app.Assets;
import com.engine.sprite.AnimationData;
import com.engine.sprite.AnimData;
import com.engine.sprite.AnimSprite;
import platform.ui.graphics.Graphics;

public final class FrameSprite extends Sprite
{
    /**
     * Selects the drawing path in draw: 0 and 3 draw with HudData.hudSet active, and 1 and 2 with
     * Assets.defaultSet active. Any other value draws nothing, though interpolate and commitMove
     * still run.
     */
    public int mode;
    
    public FrameSprite(int id, int variant) {
        this.imageIndex = HudData.getImageIndex(id, variant);
        // A negative image index leaves image null, so draw returns at once and the frame fields
        // keep the base defaults; rect is still read from HudData below.
        if (this.imageIndex >= 0) {
            this.frame = HudData.getFrame(id, variant);
            this.altFrame = HudData.getAltFrame(id, variant);
            this.frameOffset = HudData.getFrameOffset(id, variant);
            this.variant = variant;
            this.image = new AnimSprite(HudData.sprites[this.imageIndex]);
        }
        final short[] hudBounds = HudData.getRect(id, variant);
        this.rect = new Rect(hudBounds);
        this.pathIndex = 3;
        // Shows the starting frame now and leaves AnimData.activeSet pointing at HudData.hudSet
        // once the constructor ends.
        if (this.imageIndex >= 0 && this.frame >= 0) {
            this.image.setFrame(this.frame);
            this.image.flush();
            AnimData.activeSet = HudData.hudSet;
        }
        this.mode = 0;
        this.active = true;
    }
    
    public FrameSprite(int mode, int index, int subIndex) {
        if (mode == 2) {
            this.image = new AnimSprite(Assets.animData[index]);
            this.image.setFrameIndex(subIndex);
            // The rect sits at the origin and takes the size of the image's bounds: bounds {-10,
            // -20, 30, 5} give width 40 and height 25.
            this.rect = new Rect(0, 0, this.image.bounds[2] - this.image.bounds[0], this.image.bounds[3] - this.image.bounds[1]);
        }
        else if (mode == 3) {
            this.image = new AnimSprite(HudData.sprites[index]);
            this.image.setFrameIndex(subIndex);
            this.rect = new Rect(0, 0, this.image.bounds[2] - this.image.bounds[0], this.image.bounds[3] - this.image.bounds[1]);
        }
        else {
            // Any mode other than 2 or 3 builds only the rect, so image stays null and draw
            // returns without drawing.
            final short[] hudBounds = HudData.getRect(index, subIndex);
            this.rect = new Rect(hudBounds);
        }
        this.pathIndex = 3;
        this.mode = mode;
        this.active = true;
    }
    
    /**
     * Mixes sources: the image comes from Assets.animData while the rect comes from HudData, and
     * mode 1 makes draw use the default set with drawIndexed.
     */
    public FrameSprite(int id, int variant, int animIndex, int frameIndex) {
        this.image = new AnimSprite(Assets.animData[animIndex]);
        this.image.setFrameIndex(frameIndex);
        final short[] hudBounds = HudData.getRect(id, variant);
        this.rect = new Rect(hudBounds);
        this.pathIndex = 3;
        this.mode = 1;
        this.active = true;
    }
    
    @Override
    public final void release() {
        super.release();
    }
    
    public final void setSpriteFrame(final int frameByIndex) {
        if (this.image != null) {
            this.image.setSpriteFrame(frameByIndex);
        }
    }
    
    public final void setColors(final short[] colors) {
        this.image.setColors(colors);
    }
    
    @Override
    public final void draw(final Graphics graphics) {
        if (this.image == null || !this.active) {
            return;
        }
        // Applies any pending stepped move to rect before the anchor is read; commitMove at the
        // end undoes it, and it runs even when a case breaks early for culling.
        this.interpolate();
        switch (this.mode) {
            case 0:
            case 3: {
                final short[] anchorPoint = this.rect.anchorPoint(this.pathIndex);
                anchorPoint[0] += this.offsetX;
                anchorPoint[1] += this.offsetY;
                // skip sprites lying entirely outside the 640-pixel-wide screen
                if (anchorPoint[0] - (this.rect.getWidth() >> 1) >= 640 || anchorPoint[0] + (this.rect.getWidth() >> 1) < 0) {
                    // With width 100, an anchor x of 700 gives 650 >= 640 and an anchor x of -60
                    // gives -10 < 0, so both are skipped; break still leads to commitMove.
                    break;
                }
                if (this.image != null) {
                    this.image.setPosition(anchorPoint[0], anchorPoint[1]);
                }
                this.image.flush();
                // The global active set is swapped for the HUD set while drawing and restored at
                // the end, so code drawing afterwards sees its own set.
                final AnimationData[] previousSet = AnimData.activeSet;
                this.image.flush();
                AnimData.activeSet = HudData.hudSet;
                // A non-negative frame draws the current animation frame; otherwise altFrame is
                // drawn directly, and with both negative nothing is drawn.
                if (this.frame >= 0) {
                    this.image.prepare();
                    this.image.draw(graphics);
                }
                else if (this.altFrame >= 0) {
                    this.image.drawFrame(graphics, this.altFrame);
                }
                this.image.flush();
                AnimData.activeSet = previousSet;
                break;
            }
            case 1:
            case 2: {
                if (this.image == null) {
                    break;
                }
                final short[] anchorPoint = this.rect.anchorPoint(this.pathIndex);
                anchorPoint[0] += this.offsetX;
                anchorPoint[1] += this.offsetY;
                if (anchorPoint[0] - (this.rect.getWidth() >> 1) >= 640 || anchorPoint[0] + (this.rect.getWidth() >> 1) < 0) {
                    break;
                }
                this.image.flush();
                final AnimationData[] previousSet = AnimData.activeSet;
                this.image.flush();
                // Asset-backed images draw with Assets.defaultSet active, using the draw index the
                // image reports instead of plain draw.
                AnimData.activeSet = Assets.defaultSet;
                this.image.setPosition(anchorPoint[0], anchorPoint[1]);
                if (this.frame >= 0) {
                    this.image.prepare();
                    this.image.drawIndexed(graphics, this.image.getDrawIndex());
                }
                else if (this.altFrame >= 0) {
                    this.image.drawFrame(graphics, this.altFrame);
                }
                this.image.flush();
                AnimData.activeSet = previousSet;
                break;
            }
        }
        this.commitMove();
    }
    
    @Override
    public final boolean contains(final int x, final int y, final byte type) {
        // The touch type is ignored; a hit is any point inside rect.
        return this.rect.contains(x, y);
    }
    
    @Override
    public final int getKind() {
        // Returning 1 keeps releaseIfDefault in Sprite from releasing this sprite.
        return 1;
    }
    
    public final void setImageMode(final int mode) {
        if (this.image != null) {
            this.image.setMode(mode);
        }
    }
    
    public final void setFrameIndex(final int frameIndex) {
        if (this.image != null) {
            // Also records the index in frame, which decides the branch in draw: a negative value
            // switches draw to altFrame.
            this.frame = frameIndex;
            if (this.image != null) {
                this.image.setFrameIndex(frameIndex);
            }
        }
    }
}
