/*
 * An opening wipe that starts with the 640 by 360 screen fully black and pushes the black area out
 * past one edge at increasing speed. start picks the direction by mode: 0 recedes rightwards, 1
 * leftwards, 2 downwards, 3 upwards. update moves the edge x or y with acceleration 6 per frame,
 * and a trailing offset with half that. draw paints the black area with a notch between edge and
 * offset, plus a coloured centre line. It clears active once the offset is 20 past the far edge.
 */
package com.game.transition;

import platform.ui.graphics.Graphics;

public final class SlideTransition extends TransitionEffect {
    int x;
    int y;
    int offset;
    int velocity = 0;
    int acceleration = 6;
    int offsetVelocity = 0;
    int offsetAcceleration = 6;

    @Override
    public final void update() {
        if (!active) {
            return;
        }

        switch (mode) {
            case 0:
            case 1:
                // After n updates the edge has moved 3n(n + 1) pixels and the offset half that. In
                // mode 0 the offset first passes 660 at n = 21, where it reaches 693.
                velocity += acceleration;
                x += velocity;
                offsetVelocity += offsetAcceleration;
                offset += offsetVelocity;
                break;
            case 2:
            case 3:
                velocity += acceleration;
                y += velocity;
                offsetVelocity += offsetAcceleration;
                offset += offsetVelocity;
                break;
        }
    }

    @Override
    public final void start(byte group, byte mode) {
        super.start(group, mode);

        switch (mode) {
            case 0:
                x = 0;
                y = 180;
                velocity = 0;
                acceleration = 6;
                offsetVelocity = 0;
                offsetAcceleration = acceleration >> 1;
                offset = x;
                break;
            case 1:
                x = 640;
                y = 180;
                velocity = 0;
                acceleration = -6;
                offsetVelocity = 0;
                // -6 >> 1 is -3, so in the negative modes the offset still trails the edge by half
                // its distance.
                offsetAcceleration = acceleration >> 1;
                offset = x;
                break;
            case 2:
                x = 320;
                y = 0;
                velocity = 0;
                acceleration = 6;
                offsetVelocity = 0;
                offsetAcceleration = acceleration >> 1;
                offset = y;
                break;
            case 3:
                x = 320;
                y = 360;
                velocity = 0;
                acceleration = -6;
                offsetVelocity = 0;
                offsetAcceleration = acceleration >> 1;
                offset = y;
                break;
        }
    }

    @Override
    public final void draw(Graphics graphics) {
        if (!active) {
            return;
        }

        switch (mode) {
            case 0:
                graphics.setColor(0);
                graphics.fillRect(x, 0, 640 - x, 360);
                // The two triangles run from the middle of the edge out to offset at the top and
                // bottom. They fill the band between offset and x, so the black edge is cut in at
                // its centre.
                graphics.fillTriangle(x, 180, offset, 0, x, 0);
                graphics.fillTriangle(x, 180, offset, 360, x, 360);
                graphics.setColor(16745472);
                graphics.drawLine(x, 180, 640, 180);

                // The check comes after painting, so the final frame is still drawn. Only draw
                // ends the effect; update never does.
                if (offset > 660) {
                    active = false;
                }
                break;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, x, 360);
                graphics.fillTriangle(x, 180, offset, 0, x, 0);
                graphics.fillTriangle(x, 180, offset, 360, x, 360);
                graphics.setColor(16745472);
                graphics.drawLine(0, 180, x, 180);

                if (offset < -20) {
                    active = false;
                }
                break;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, y, 640, 360 - y);
                graphics.fillTriangle(320, y, 0, offset, 0, y);
                graphics.fillTriangle(320, y, 640, offset, 640, y);
                graphics.setColor(16745472);
                graphics.drawLine(320, 360, 320, y);

                // The vertical modes need 16 updates: 1.5 * 16 * 17 = 408, which exceeds 380.
                if (offset > 380) {
                    active = false;
                }
                break;
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 640, y);
                graphics.fillTriangle(320, y, 0, offset, 0, y);
                graphics.fillTriangle(320, y, 640, offset, 640, y);
                graphics.setColor(16745472);
                graphics.drawLine(320, y, 320, 0);

                if (offset < -20) {
                    active = false;
                }
                break;
        }
    }
}
