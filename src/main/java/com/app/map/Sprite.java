/*
 * Holds the state shared by map and HUD sprites: a Rect giving position and size, an optional
 * AnimSprite, frame selection fields, and a stepped move toward targetRect. moveTo or moveToRect
 * set the target and the step count. A subclass's draw then calls interpolate before drawing and
 * commitMove after, so rect carries the in-between position only while drawing and its resting
 * value at other times. The base draw does nothing, contains returns false and getKind returns 0,
 * and subclasses override them.
 */
package com.app.map;

import com.engine.sprite.AnimSprite;
import com.game.text.BitmapFont;
import platform.ui.graphics.Graphics;

public class Sprite
{
    /**
     * Shared by every sprite: interpolate stores the resting rect here and commitMove copies it
     * back, so one sprite's interpolate and commitMove pair must finish before another sprite's
     * starts.
     */
    public static Rect scratchRect;
    public Rect clipRect;
    BitmapFont labelFont;
    public Rect altRect;
    public AnimSprite image;
    public int imageIndex;
    public int frame;
    public int altFrame;
    public int frameOffset;
    public int variant;
    public Rect targetRect;
    int tempFlag;
    public int layer;
    public int offsetX;
    public int offsetY;
    public boolean paused;
    public short gridId;
    public short gridColumn;
    public short gridRow;
    /**
     * Step count set by moveTo and moveToRect; it is the divisor in interpolate, and a value of
     * zero keeps commitMove from restoring rect.
     */
    short totalSteps;
    /**
     * Counts down in interpolate. It is 0 before any move, then -1 once commitMove sees a finished
     * move, which is the value isFinished tests.
     */
    public short remainingSteps;
    public boolean enabled;
    public int tag;
    public int spriteId;
    public int priority;
    public int sortKey;
    public int anchor;
    public int scale;
    public int pressSound;
    public int releaseSound;
    public int dragSound;
    public Rect rect;
    public boolean active;
    public int pathIndex;
    
    static {
        Sprite.scratchRect = new Rect(0, 0, 0, 0);
    }
    
    public Sprite() {
        this.imageIndex = 0;
        this.frame = 0;
        this.altFrame = 0;
        this.frameOffset = 0;
        this.variant = 0;
        this.tempFlag = 0;
        this.layer = -1;
        this.offsetX = 0;
        this.offsetY = 0;
        this.paused = false;
        this.gridId = 0;
        this.gridColumn = 0;
        this.gridRow = 0;
        this.totalSteps = 0;
        this.remainingSteps = 0;
        this.enabled = true;
        this.tag = 0;
        this.spriteId = 0;
        this.priority = 0;
        this.sortKey = 0;
        this.anchor = -1;
        this.scale = 1;
        this.pressSound = -1;
        this.releaseSound = -1;
        this.dragSound = -1;
        this.rect = new Rect(0, 0, 0, 0);
        this.active = true;
        this.pathIndex = 3;
    }
    
    /**
     * After this, rect is null, so methods that read rect, such as setPosition or a subclass's
     * contains, must not be called again.
     */
    public void release() {
        if (this.image != null) {
            this.image.release();
            this.image = null;
        }
        if (this.rect != null) {
            this.rect = null;
        }
        if (this.altRect != null) {
            this.altRect = null;
        }
    }
    
    public void draw(final Graphics graphics) {
    }
    
    public final void setLabelFont(final BitmapFont labelFont) {
        this.labelFont = labelFont;
    }
    
    /**
     * Reuses an existing targetRect instead of allocating a new one; steps is cast to short, so
     * counts above 32767 wrap.
     */
    public final void moveTo(final Rect rect, final int steps) {
        if (this.targetRect == null) {
            this.targetRect = new Rect(rect);
        }
        else {
            this.targetRect.copyFrom(rect);
        }
        this.totalSteps = (short)steps;
        this.remainingSteps = this.totalSteps;
    }
    
    public final void moveToRect(final short left, final short top, final short width, final short height, final int steps) {
        if (this.targetRect == null) {
            this.targetRect = new Rect(left, top, width, height);
        }
        else {
            this.targetRect.setBounds(left, top, width, height);
        }
        this.totalSteps = (short)steps;
        this.remainingSteps = this.totalSteps;
    }
    
    public void setActive(final boolean active) {
        this.active = active;
    }
    
    public boolean contains(final int x, final int y, final byte type) {
        return false;
    }
    
    public void setLayer(final int layer) {
        this.layer = layer;
    }
    
    public int getKind() {
        return 0;
    }
    
    public final void setPosition(final int x, final int y) {
        // Moves the rect to x and y and keeps its current width and height.
        this.rect.setBounds(x, y, this.rect.width, this.rect.height);
    }
    
    public final void setGridCell(final int gridId, final int gridColumn, final int gridRow) {
        this.gridId = (short)gridId;
        this.gridColumn = (short)gridColumn;
        this.gridRow = (short)gridRow;
    }
    
    public final void setFrame(final int frame) {
        // Only changes the frame when an image is present, imageIndex is non-negative and the
        // current frame is non-negative; otherwise the call is ignored.
        if (this.image != null && this.imageIndex >= 0 && this.frame >= 0) {
            this.frame = frame;
            this.image.setFrame(this.frame);
            this.image.flush();
        }
    }
    
    public final void setPressSound(final int pressSound) {
        this.pressSound = pressSound;
    }
    
    public final int getLayer() {
        return this.layer;
    }
    
    public final void releaseIfDefault() {
        // Only kind 0 sprites are released here; FrameSprite reports kind 1 and is left untouched.
        switch (this.getKind()) {
            case 0: {
                this.release();
                break;
            }
        }
    }
    
    public final boolean isActive() {
        return this.active;
    }
    
    public final boolean isFinished() {
        // A sprite that was never moved has remainingSteps 0 and reports false.
        return this.remainingSteps == -1;
    }
    
    // Offsets rect from its resting position (kept in scratchRect) toward targetRect
    // in proportion to the steps left; commitMove restores the resting position.
    public final void interpolate() {
        // Example: rect left 100, target left 200, totalSteps 4. Successive frames draw at
        // 100*3/4+100 = 175, then 150, 125 and 100, because commitMove restores the left of 100
        // between frames; width and height come from targetRect while drawing.
        if (this.remainingSteps > 0) {
            Sprite.scratchRect.copyFrom(this.rect);
            final int left = this.targetRect.getLeft();
            final int dx = left - Sprite.scratchRect.getLeft();
            final int top = this.targetRect.getTop();
            final int dy = top - Sprite.scratchRect.getTop();
            --this.remainingSteps;
            // Both signs of dx use the same formula, and integer division truncates toward zero:
            // dx -100 with 3 of 4 steps left gives -75.
            if (dx != 0 && dy == 0) {
                if (dx > 0) {
                    final Rect rect = this.rect;
                    final short startLeft = Sprite.scratchRect.getLeft();
                    rect.setBounds(dx * this.remainingSteps / this.totalSteps + startLeft, this.targetRect.getTop(), this.targetRect.getWidth(), this.targetRect.getHeight());
                }
                else {
                    final Rect rect = this.rect;
                    final short startLeft = Sprite.scratchRect.getLeft();
                    rect.setBounds(dx * this.remainingSteps / this.totalSteps + startLeft, this.targetRect.getTop(), this.targetRect.getWidth(), this.targetRect.getHeight());
                }
            }
            else if (dx == 0 && dy != 0) {
                // Vertical-only move: left comes from targetRect, which equals the resting left
                // here, and only top is scaled.
                final Rect rect = this.rect;
                final short targetLeft = this.targetRect.getLeft();
                final short startTop = Sprite.scratchRect.getTop();
                rect.setBounds(targetLeft, dy * this.remainingSteps / this.totalSteps + startTop, this.targetRect.getWidth(), this.targetRect.getHeight());
            }
            else {
                // Diagonal moves, and a target equal to the resting position, scale both axes;
                // with dx and dy both zero, rect takes the target's size at the same place.
                final Rect rect = this.rect;
                final short startLeft = Sprite.scratchRect.getLeft();
                final int newLeft = dx * this.remainingSteps / this.totalSteps + startLeft;
                final short startTop = Sprite.scratchRect.getTop();
                rect.setBounds(newLeft, dy * this.remainingSteps / this.totalSteps + startTop, this.targetRect.getWidth(), this.targetRect.getHeight());
            }
        }
    }
    
    /**
     * Puts the resting position back into rect after drawing. On the call after the last step,
     * remainingSteps becomes -1, so later frames skip both this and interpolate. A move of zero
     * steps never ran interpolate, so rect is left as it is.
     */
    public final void commitMove() {
        if (this.remainingSteps >= 0 && this.targetRect != null) {
            if (this.remainingSteps == 0) {
                this.remainingSteps = -1;
            }
            if (this.totalSteps > 0) this.rect.copyFrom(Sprite.scratchRect);
        }
    }
}
