/*
 * Draws a short chain of images that chase a target sprite. Each draw eases the head point toward
 * the target's anchor, and each later point copies the one before it, so the chain trails by one
 * draw per point. The image is a strip of tileCount frames, cycled by a shared static counter that
 * holdFrames can slow. init must run before draw, because draw reads trail points that only init
 * creates.
 */
package com.app.map;

import app.GameCanvas;
import app.GameUtil;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class FollowTrail
{

    /**
     * trail[0] is the head, and higher indices hold older positions.
     */
    Point trail[];
    int trailLength;
    /**
     * On each draw the head moves 1/followDivisor of its remaining gap.
     */
    int followDivisor;
    Sprite target;
    Point cursor;
    Image image;
    public int tileWidth;
    public int tileHeight;
    public int tileCount;
    public int holdFrames;
    public int holdLeft;
    static int frameCounter = 0;
    boolean visible;

    public FollowTrail(String strImage)
    {
        visible = true;
        trailLength = 6;
        trail = new Point[trailLength];
        followDivisor = 2;
        tileCount = 1;
        holdFrames = 0;
        holdLeft = 0;
        image = GameUtil.loadImage(strImage);
        // This assignment sets tileCount to 2, so the image is cut into two frames of equal width.
        tileCount = 2;
        tileWidth = image.getWidth() / tileCount;
        tileHeight = image.getHeight();
    }

    public void init()
    {
        for(int i = 0; i < trail.length; i++)
            trail[i] = new Point(320, 180);

        cursor = new Point(320, 180);
    }

    public void draw(Graphics g)
    {
        if(visible)
        {
            if(target != null)
            {
                // Prefers the anchor of altRect when it is set. A target with no rect is chased
                // toward (0, 0).
                short targetPoint[];
                if(target != null && target.rect != null)
                    if(target.altRect != null)
                        targetPoint = target.altRect.anchorPoint(3);
                    else
                        targetPoint = target.rect.anchorPoint(3);
                else
                    targetPoint = (new short[] {
                        0, 0
                    });

                if(trail[0].x != targetPoint[0])
                {
                    // Integer division can stop short, so a zero step snaps to the target.
                    // Example: a gap of 5 with divisor 2 gives steps of 2, 1 and 1, then a snap.
                    int dx = (targetPoint[0] - trail[0].x) / followDivisor;
                    if(dx == 0)
                        trail[0].x = targetPoint[0];
                    else
                        trail[0].x += dx;
                }
                if(trail[0].y != targetPoint[1])
                {
                    int dy = (targetPoint[1] - trail[0].y) / followDivisor;
                    if(dy == 0)
                        trail[0].y = targetPoint[1];
                    else
                        trail[0].y += dy;
                }
                // Runs from the tail toward the head, so each point copies its neighbour before
                // this pass overwrites that neighbour.
                for(int t = trail.length - 1; t > 0; t--)
                {
                    Point p1 = trail[t];
                    Point p2 = trail[t - 1];
                    boolean eq = p1.x == p2.x && p1.y == p2.y;
                    if(!eq)
                        trail[t].set(trail[t - 1].x, trail[t - 1].y);
                }

            }
            if(tileCount != 1)
            {
                // With holdFrames set, the counter advances once every holdFrames + 1 draws.
                // frameCounter is static, so every trail shares it and advances it.
                if(holdFrames > 0)
                {
                    if(holdLeft > 0)
                    {
                        holdLeft--;
                    } else
                    {
                        holdLeft = holdFrames;
                        frameCounter++;
                    }
                } else
                {
                    frameCounter++;
                }
                for(int t = trail.length - 1; t >= 0; t--)
                {
                    // A point sitting on its predecessor is skipped so overlapping points draw
                    // once. The head is always drawn.
                    if(t <= 0 || trail[t].x != trail[t - 1].x || trail[t].y != trail[t - 1].y)
                    {
                        g.setClip(trail[t].x, trail[t].y, tileWidth, tileHeight);
                        // Each point is offset by ((frameCounter + t) % tileCount) tiles, so
                        // neighbouring points show different frames. Example: tileCount 2, counter
                        // 5, t 0 gives a shift of one tileWidth.
                        g.drawImage(image, trail[t].x - (frameCounter + t) % tileCount * tileWidth, trail[t].y, 0);
                        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
                    }
                }

            } else
            {
                for(int t = trail.length - 1; t >= 0; t--)
                    g.drawImage(image, trail[t].x, trail[t].y, 0);

            }
        }
    }

    public void setTarget(Sprite sprite)
    {
        if(target == sprite)
        {
            return;
        } else
        {
            target = sprite;
            return;
        }
    }

    public void setVisible(boolean v)
    {
        visible = v;
    }

    /**
     * Slows the animation to one frame step per three draws.
     */
    public void triggerDelay()
    {
        holdFrames = 2;
    }
}
