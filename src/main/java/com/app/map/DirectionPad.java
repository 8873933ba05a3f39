/*
 * Turns touches on a rectangle into direction codes. A touch picks the side whose two corners are
 * nearest: 3 left, 4 right, 5 top, 6 bottom. A second press on the same side within
 * doubleTapWindow milliseconds yields a double-tap code instead. handleTouch is the entry point,
 * and it updates the down, last, selected and direction state that draw reads to choose a sprite.
 * pickDirection writes into the static cornerDistances array, so every pad shares that scratch
 * space.
 */
package com.app.map;

import app.GameUtil;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class DirectionPad extends Sprite {
    
    /**
     * When true, draw shows a red outline and a touch dot instead of the sprites. The constructor
     * sets it false.
     */
    boolean held;
    public boolean selected;
    public byte direction;
    public byte lastDirection;
    public int downX;
    public int downY;
    public int lastX;
    public int lastY;
    public int pressType;
    long lastTime;
    int doubleTapWindow;
    public boolean doubleTap;
    Image sprites[];
    /**
     * Scratch space for pickDirection. After each call it holds the four squared corner distances,
     * smallest first.
     */
    public static int cornerDistances[] = new int[4];
    
    @Override
    public final void draw(Graphics g) {
        if (active) {
            if (held) {
                g.setColor(0xFF0000);
                g.drawRect(rect.left, rect.top, rect.width, rect.height);
                if (selected) {
                    // The dot is a third of the pad's width and height, placed around the last
                    // touch point.
                    g.fillOval(lastX - rect.width / 6, lastY - rect.height / 6, rect.width / 3, rect.height / 3);
                }
            } else {
                if (sprites != null) {
                    if (selected) {
                        // Left 3 shows sprites[3], right 4 shows sprites[1], top 5 shows
                        // sprites[4] and bottom 6 shows sprites[2]. sprites[0] is the idle pad.
                        switch(direction) {
                            case 3:
                                g.drawImage(sprites[3], rect.anchorPoint(3)[0], rect.anchorPoint(3)[1], 3);
                                break;

                            case 4:
                                g.drawImage(sprites[1], rect.anchorPoint(3)[0], rect.anchorPoint(3)[1], 3);
                                break;

                            case 5:
                                g.drawImage(sprites[4], rect.anchorPoint(3)[0], rect.anchorPoint(3)[1], 3);
                                break;

                            case 6:
                                g.drawImage(sprites[2], rect.anchorPoint(3)[0], rect.anchorPoint(3)[1], 3);
                                break;

                            default:
                                break;
                        }
                    } else {
                        g.drawImage(sprites[0], rect.anchorPoint(3)[0], rect.anchorPoint(3)[1], 3);
                    }
                }
                return;
            }
        }
    }
    
    // Picks the side whose two corners are nearest to the touch point.
    private byte pickDirection(int x, int y) {
        // Example: a 100 by 100 rect at the origin, touched at (50, 10). Both top corners give
        // 2600 and both bottom corners give 10600, so the top test returns 5.
        byte r = 99;
        cornerDistances[0] = GameUtil.pow(x - rect.left, 2) + GameUtil.pow(y - rect.top, 2);
        cornerDistances[1] = GameUtil.pow(x - rect.right, 2) + GameUtil.pow(y - rect.top, 2);
        cornerDistances[2] = GameUtil.pow(x - rect.right, 2) + GameUtil.pow(y - rect.bottom, 2);
        cornerDistances[3] = GameUtil.pow(x - rect.left, 2) + GameUtil.pow(y - rect.bottom, 2);
        for (int i = 0; i < cornerDistances.length; i++) {
            for (int j = i + 1; j < cornerDistances.length; j++) {
                if (cornerDistances[i] <= cornerDistances[j]) {
                    continue;
                }
                // Swaps the two ints with XOR and no temporary. Together the nested loops leave
                // the array sorted smallest first.
                cornerDistances[i] ^= cornerDistances[j];
                cornerDistances[j] ^= cornerDistances[i];
                cornerDistances[i] ^= cornerDistances[j];
            }

        }
        // Each test matches the two smallest sorted distances against one side's two corner
        // distances, in either order. The sides are checked top, right, bottom, left, and the
        // first match wins.
        if (cornerDistances[0] == GameUtil.pow(x - rect.left, 2) + GameUtil.pow(y - rect.top, 2) && cornerDistances[1] == GameUtil.pow(x - rect.right, 2) + GameUtil.pow(y - rect.top, 2) || cornerDistances[1] == GameUtil.pow(x - rect.left, 2) + GameUtil.pow(y - rect.top, 2) && cornerDistances[0] == GameUtil.pow(x - rect.right, 2) + GameUtil.pow(y - rect.top, 2)) {
            r = 5;
        } else if (cornerDistances[0] == GameUtil.pow(x - rect.right, 2) + GameUtil.pow(y - rect.bottom, 2) && cornerDistances[1] == GameUtil.pow(x - rect.right, 2) + GameUtil.pow(y - rect.top, 2) || cornerDistances[1] == GameUtil.pow(x - rect.right, 2) + GameUtil.pow(y - rect.bottom, 2) && cornerDistances[0] == GameUtil.pow(x - rect.right, 2) + GameUtil.pow(y - rect.top, 2)) {
            r = 4;
        } else if (cornerDistances[0] == GameUtil.pow(x - rect.right, 2) + GameUtil.pow(y - rect.bottom, 2) && cornerDistances[1] == GameUtil.pow(x - rect.left, 2) + GameUtil.pow(y - rect.bottom, 2) || cornerDistances[1] == GameUtil.pow(x - rect.right, 2) + GameUtil.pow(y - rect.bottom, 2) && cornerDistances[0] == GameUtil.pow(x - rect.left, 2) + GameUtil.pow(y - rect.bottom, 2)) {
            r = 6;
        } else if (cornerDistances[0] == GameUtil.pow(x - rect.left, 2) + GameUtil.pow(y - rect.top, 2) && cornerDistances[1] == GameUtil.pow(x - rect.left, 2) + GameUtil.pow(y - rect.bottom, 2) || cornerDistances[1] == GameUtil.pow(x - rect.left, 2) + GameUtil.pow(y - rect.top, 2) && cornerDistances[0] == GameUtil.pow(x - rect.left, 2) + GameUtil.pow(y - rect.bottom, 2)) {
            r = 3;
        }
        return r;
    }
    
    // A repeated tap on the same side within the time window reports a double tap (8 to 11).
    public final byte handleTouch(int x, int y, int type) {
        // Result codes: 3 to 6 for a side, and 8 to 11 for a double tap on left, right, top or
        // bottom. 2 means a release and 99 means an ignored touch.
        byte result = 8;
        // Types 0 and 3 inside the rect are presses and types 2 and 5 inside are moves. Types 1
        // and 4 are releases, checked against where the press began.
        if ((type != 0 && type != 3) || !rect.contains(x, y)) {
            if ((type == 2 || type == 5) && rect.contains(x, y)) {
                lastX = x;
                lastY = y;
                long curTime = System.currentTimeMillis();
                // During moves, a double tap expires once twice the window has passed since the
                // press, and lastTime then moves up. Example: with a window of 500, a move 1000 ms
                // after the press reports a plain side.
                if (curTime - lastTime >= doubleTapWindow * 2 && doubleTap) {
                    doubleTap = false;
                    lastTime = curTime;
                }
                direction = pickDirection(x, y);
                if (doubleTap) {
                    switch (direction) {
                        case 3:
                            return result;

                        case 4:
                            return 9;

                        case 5:
                            return 10;

                        case 6:
                            return 11;

                        default:
                            break;
                    }
                }
                result = direction;
            } else if ((type == 1 || type == 4) && rect.contains(downX, downY)) {
                downX = -1;
                downY = -1;
                lastX = -1;
                lastY = -1;
                selected = false;
                doubleTap = false;
                result = direction = 2;
            } else {
                result = 99;
            }
        } else {
            // pressType records 1 for type 0 and 2 for type 3.
            long curTime = System.currentTimeMillis();
            if (type == 0) {
                pressType = 1;
            } else {
                pressType = 2;
            }
            downX = x;
            downY = y;
            lastX = x;
            lastY = y;
            selected = true;
            direction = pickDirection(x, y);
            // A double tap needs a press less than doubleTapWindow ms after the previous press, on
            // the same side. Example: left at 0 ms and left again at 300 ms gives 8, while at 600
            // ms it gives 3.
            if (curTime - lastTime < doubleTapWindow && lastDirection == direction) {
                doubleTap = true;
            } else {
                doubleTap = false;
            }
            lastDirection = direction;
            lastTime = curTime;
            if (doubleTap) {
                switch (direction) {
                    case 3:
                        return result;

                    case 4:
                        return 9;

                    case 5:
                        return 10;

                    case 6:
                        return 11;

                    default:
                        break;
                }
            }
            result = direction;
        }
        return result;
    }
    
    /**
     * drawSprites may be null, and then draw shows nothing unless held. Otherwise draw reads
     * indices up to 4.
     */
    public DirectionPad(Rect screenRect, Image drawSprites[]) {
        held = false;
        selected = false;
        direction = 99;
        lastDirection = -1;
        pressType = -1;
        lastTime = 0L;
        // The window is in milliseconds, compared against differences of System.currentTimeMillis.
        doubleTapWindow = 500;
        doubleTap = false;
        active = true;
        held = false;
        rect = screenRect;
        sprites = drawSprites;
    }
}
