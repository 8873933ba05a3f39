/*
 * A HUD switch whose image, frames and bounds come from group's entry in HudData table 9. A touch
 * in state 1 inside its rectangle flips on, and draw shows animation state 1 when on and 0 when
 * off. Drawing puts HudData.hudSet in the global animation set for its duration and then restores
 * the previous set.
 */
package com.app.map;

import com.engine.sprite.AnimationData;
import com.engine.sprite.AnimData;
import com.engine.sprite.AnimSprite;
import platform.ui.graphics.Graphics;

public final class ToggleWidget extends Sprite {

    private boolean on;

    public ToggleWidget(int group) {
        on = false;
        // A negative image index means no image is built, and draw then does nothing.
        imageIndex = HudData.getImageIndex(9, group);
        if (imageIndex >= 0) {
            frame = HudData.getFrame(9, group);
            altFrame = HudData.getAltFrame(9, group);
            frameOffset = HudData.getFrameOffset(9, group);
            variant = group;
            image = new AnimSprite(HudData.sprites[imageIndex]);
        }
        short args[] = HudData.getRect(9, group);
        rect = new Rect(args);
        pathIndex = 3;
        if (imageIndex >= 0 && frame >= 0) {
            image.setAnimation(frame);
            image.getData();
        }

        active = true;
        // Without an image index there is no image to set up; the widget keeps its bounds only.
        if (image == null) return;
        image.setMode(1);
        if (on) {
            image.setState(0);
        } else {
            image.setState(1);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void draw(Graphics g) {
        if (imageIndex >= 0) {
            int af = altFrame;
            short spt[] = rect.anchorPoint(pathIndex);
            // offsetX and offsetY let a parent such as ScrollPanel shift the widget without
            // changing its rect.
            spt[0] += offsetX;
            spt[1] += offsetY;
            if (image != null) {
                image.setPosition(spt[0], spt[1]);
            }
            image.getData();
            // AnimData.activeSet is global; the previous set is saved here and put back after
            // drawing, so other sprites keep their own data.
            AnimationData previousSet[] = AnimData.activeSet;
            image.getData();
            // Draw with the HUD animation data, then restore the previous set.
            AnimData.activeSet = HudData.hudSet;
            if (frame >= 0) {
                if (on) {
                    image.setState(1);
                } else {
                    image.setState(0);
                }
                image.draw(g);
            } else if (af >= 0) {
                image.drawFrame(g, af);
            }
            image.getData();
            AnimData.activeSet = previousSet;
        }
    }

    @Override
    public boolean contains(int x, int y, byte state) {
        boolean result = false;
        // Each qualifying touch flips on once and is reported as handled. Touches in any other
        // state are ignored.
        if (rect.contains(x, y) && state == 1) {
            on = !on;
            result = true;
        }
        return result;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public boolean isOn() {
        return on;
    }
}
