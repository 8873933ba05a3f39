/*
 * Holds at most one transition, a SlideTransition created fresh in group 0 by each start. It
 * forwards update and draw only while that effect stays active.
 */
package com.game.transition;

import platform.ui.graphics.Graphics;

public final class TransitionManager {
    TransitionEffect effect = null;

    public final void update() {
        if (effect != null && effect.active) {
            effect.update();
        }
    }

    public final void start(byte mode) {
        if (effect != null) {
            effect = null;
        }

        effect = new SlideTransition();
        effect.start((byte) 0, mode);
    }

    public final void draw(Graphics graphics) {
        if (effect != null && effect.active) {
            effect.draw(graphics);
        }
    }
}
