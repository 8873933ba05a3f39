/*
 * Base transition: start marks it active and records group and mode; update and draw do nothing
 * until a subclass overrides them.
 */
package com.game.transition;

import platform.ui.graphics.Graphics;

public class TransitionEffect {
    public boolean active = false;
    public byte group = -1;
    public byte mode = -1;

    public void update() {}

    public void start(byte group, byte mode) {
        this.active = true;
        this.group = group;
        this.mode = mode;
    }

    public void draw(Graphics graphics) {}
}
