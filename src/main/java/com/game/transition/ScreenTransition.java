/*
 * A static, one-at-a-time transition that covers the 640 by 360 area with a 20 by 15 grid of black
 * rectangles. Bit 2 of flags marks it running. start ORs in the given flag and sets the mode,
 * rewinding the frame whenever bit 2 is then set. renderTransition, called once per frame, draws
 * one step. Mode 0 shrinks each 32 by 24 cell to nothing and clears the bit when done. Mode 1
 * grows rectangles from each cell centre and leaves the bit set.
 */
package com.game.transition;

import app.GameCanvas;

import platform.ui.graphics.Graphics;

public final class ScreenTransition
{
    public static int flags = 0;
    public static byte mode = 0;
    private static int frame = 0;

    public static void renderTransition(Graphics graphics)
    {
        graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);

        if (!isActive()) {
            return;
        }

        switch (mode) {
            case 0:
                if (drawFrame(graphics, false)) {
                    flags &= ~2;
                }

                break;
            case 1:
                drawFrame(graphics, true);
                break;
        }
    }

    public static void start(short flag, byte newMode) {
        flags |= flag;
        mode = newMode;

        if (isActive()) {
            frame = 0;
        }
    }

    private static boolean isActive() {
        return (flags & 2) != 0;
    }

    // Draws one step of black cells over a 20x15 grid; returns true once the step sequence is finished.
    private static final boolean drawFrame(Graphics graphics, boolean reverse) {
        graphics.setColor(0);

        int clipX;
        int clipY;
        int clipW;
        int clipH;

        if (reverse) {
            clipX = 16 - frame;
            clipY = 12 - frame;
            clipW = frame * 2;
            clipH = frame * 2;

            // For the growing rectangles, at frame 16 the corner reaches (0, -4), and the step
            // ends without drawing.
            if (clipX <= 0 && clipY <= 0) {
                return true;
            }
        } else {
            clipX = frame;
            clipY = frame;
            clipW = 32 - frame * 2;
            clipH = 24 - frame * 2;

            if (clipW <= 0 && clipH <= 0) {
                return true;
            }
        }

        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 20; col++) {
                graphics.fillRect(col * 32 + clipX, row * 24 + clipY, clipW, clipH);
            }
        }

        frame++;
        graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        return false;
    }
}
