/*
 * Animates a Sprite by stepping an index through frames directly, or through frameOrder, whose
 * entries index frames. update moves it with Sprite.update and advances the index once every
 * frameDelay + 1 calls, wrapping to 0 past the end of whichever list is in use. Both draw methods
 * first let Sprite hide it when life is 0 or less, then draw the current image with anchor 3 and
 * count life down by one; drawOnScreen also subtracts the camera scroll.
 */
package com.game.sprite;

import app.screen.Camera;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

/**
 * Animated sprite that advances frames on a fixed delay.
 * Uses either a sequential frame array or an explicit frame order list.
 */
public final class AnimatedSprite extends Sprite
{
    int frameIndex;
    int frameDelay;
    /**
     * Calls since the last frame step. With frameDelay 2, the index steps on every third update:
     * ticks 0, 1, 2, then a step.
     */
    int frameTick;
    int[] frameOrder;
    Image[] frames;

    public AnimatedSprite(Image[] frames, int[] frameOrder)
    {
        // frameDelay starts at 0, so the frame steps on every update until it is changed.
        this.frameIndex = 0;
        this.frameDelay = 0;
        this.frameTick = 0;
        this.frames = frames;
        this.frameOrder = frameOrder;
    }

    /**
     * Advances position and frame animation with wraparound on the active list.
     */
    @Override
    public final void update()
    {
        super.update();
        if (this.frameOrder == null)
        {
            if (this.frameTick >= this.frameDelay)
            {
                this.frameTick = 0;
                ++this.frameIndex;
            }
            else
            {
                ++this.frameTick;
            }

            if (this.frames != null && this.frameIndex > this.frames.length - 1)
            {
                this.frameIndex = 0;
            }
        }
        else
        {
            if (this.frameTick >= this.frameDelay)
            {
                this.frameTick = 0;
                ++this.frameIndex;
            }
            else
            {
                ++this.frameTick;
            }

            if (this.frameOrder != null && this.frameIndex > this.frameOrder.length - 1)
            {
                this.frameIndex = 0;
            }
        }
    }

    /**
     * Draws the current frame and decrements life while visible.
     */
    @Override
    public final void draw(Graphics graphics)
    {
        super.draw(graphics);
        // Life counts down only while the sprite is drawn. With life 1 it draws once and reaches
        // 0, and the next draw hides it before drawing.
        if (this.visible && this.frames != null)
        {
            if (this.frameOrder == null)
            {
                if (this.frameIndex <= this.frames.length - 1)
                {
                    graphics.drawImage(this.frames[this.frameIndex], this.posX, this.posY, 3);
                }

                --this.life;
            }
            else
            {
                if (this.frameIndex <= this.frameOrder.length - 1)
                {
                    // frameOrder entries must be valid indices into frames.
                    graphics.drawImage(this.frames[this.frameOrder[this.frameIndex]], this.posX, this.posY, 3);
                }

                --this.life;
            }
        }
    }

    /**
     * Draws the current frame with camera offset and decrements life while visible.
     */
    @Override
    public final void drawOnScreen(Graphics graphics)
    {
        // Uses Sprite.draw for the life check, which hides the sprite exactly as
        // Sprite.drawOnScreen would.
        super.draw(graphics);
        if (this.visible && this.frames != null)
        {
            if (this.frameOrder == null)
            {
                if (this.frameIndex <= this.frames.length - 1)
                {
                    graphics.drawImage(this.frames[this.frameIndex], this.posX - Camera.scrollX, this.posY - Camera.scrollY, 3);
                }

                --this.life;
            }
            else
            {
                if (this.frameIndex <= this.frameOrder.length - 1)
                {
                    graphics.drawImage(this.frames[this.frameOrder[this.frameIndex]], this.posX - Camera.scrollX, this.posY - Camera.scrollY, 3);
                }

                --this.life;
            }
        }
    }
}
