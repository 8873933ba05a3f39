/*
 * Tracks a press and drag on a rectangle and draws a knob: frames[0] at rest and frames[1] while
 * pressed. The knob follows the finger when the player's stats[37] is positive and stays centred
 * otherwise. handleTouch stores the touch point in centerX and centerY and returns codes for the
 * caller, while draw only reads that state.
 */
package com.app.map;

import app.GameCanvas;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class DragHandle extends Sprite {
    
    public int centerX;
    public int centerY;
    
    public boolean pressed;
    public int pressState;
    public int lastPressState;
    long pressTime;
    boolean debugDraw;
    Image frames[];
    
    @Override
    public final void draw(Graphics g) {
        if (active) {
            if (debugDraw) {
                g.setColor(0xFF0000);
                if (pressed) {
                    g.fillRect(rect.left, rect.top, rect.width, rect.height);
                } else {
                    g.drawRect(rect.left, rect.top, rect.width, rect.height);
                }
            } else if (pressed) {
                if (GameCanvas.player.stats[37] > 0) {
                    int x = centerX;
                    int y = centerY;
                    // The point is clamped so that half of frames[1].getWidth() fits on each side.
                    // Example: left 100, getWidth() 40, touch x 110 gives x 120.
                    if (x - (frames[1].getWidth() >> 1) < rect.left) {
                        x = rect.left + (frames[1].getWidth() >> 1);
                    }
                    if (x + (frames[1].getWidth() >> 1) > rect.right) {
                        x = rect.right - (frames[1].getWidth() >> 1);
                    }
                    if (y - (frames[1].getHeight() >> 1) < rect.top) {
                        y = rect.top + (frames[1].getHeight() >> 1);
                    }
                    if (y + (frames[1].getHeight() >> 1) > rect.bottom) {
                        y = rect.bottom - (frames[1].getHeight() >> 1);
                    }
                    g.drawImage(frames[1], x, y, 3);
                } else {
                    g.drawImage(frames[1], rect.anchorPoint(3)[0], rect.anchorPoint(3)[1], 3);
                }
            } else {
                g.drawImage(frames[0], rect.anchorPoint(3)[0], rect.anchorPoint(3)[1], 3);
            }
        }
    }
    
    /**
     * Returns 0 for a press inside and 1 for a move inside after more than a second of holding. A
     * move that leaves the rect returns 7 and a release inside returns 2. Everything else,
     * including a move inside during the first second, returns 99.
     */
    public final byte handleTouch(int x, int y, int type) {
        byte result = 0;
        if ((type != 0 && type != 3) || !rect.contains(x, y)) {
            if (type == 2 || type == 5) {
                if (!rect.contains(x, y)) {
                    pressed = false;
                    return 7;
                }
                pressed = true;
                centerX = x;
                centerY = y;
                if (System.currentTimeMillis() - pressTime > 1000L) {
                    return 1;
                }
            }
            if (type == 1 || type == 4) {
                if (rect.contains(x, y)) {
                    pressed = false;
                    // lastPressState keeps the ended press's type, 1 for type 0 and 2 for type 3,
                    // after pressState resets to -1.
                    lastPressState = pressState;
                    pressState = -1;
                    result = 2;
                } else {
                    result = 99;
                }
            } else {
                result = 99;
            }
        } else {
            if (type == 0) {
                pressState = 1;
            } else {
                pressState = 2;
            }
            lastPressState = -1;
            // Starts the one-second hold timer that moves check.
            pressTime = System.currentTimeMillis();
            pressed = true;
        }
        return result;
    }
    
    public DragHandle(Rect screenRect, Image drawSprite[]) {
        pressed = false;
        pressState = -1;
        lastPressState = -1;
        pressTime = 0L;
        debugDraw = false;
        active = true;
        rect = screenRect;
        debugDraw = false;
        frames = drawSprite;
        // The knob starts at the centre of the rect, and draw uses this point until the first
        // move.
        centerX = rect.getLeft() + (rect.getWidth() >> 1);
        centerY = rect.getTop() + (rect.getHeight() >> 1);
    }
}
