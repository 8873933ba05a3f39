package com.game.sprite;

import platform.ui.graphics.Graphics;

/**
 * Base sprite object with position, velocity, and life tracking.
 * Updates linear motion each frame and toggles visibility.
 */
public class Sprite
{
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int life;
    public boolean visible;

    public Sprite()
    {
        this.visible = true;
    }

    /**
     * Advances position and velocity based on acceleration.
     */
    public void update()
    {
        // Position moves by the old velocity before acceleration is applied, so acceleration
        // reaches position one frame late. Example: velX 2 and accelX 1 move the sprite 2, then 3.
        this.posX += this.velX;
        this.velX += this.accelX;
        this.posY += this.velY;
        this.velY += this.accelY;
    }

    /**
     * Sets remaining life and enables visibility when alive.
     */
    public final void setLife(int life)
    {
        this.life = life;

        // This only ever turns visibility on. Zero or negative life leaves visibility unchanged,
        // and hiding is left to draw.
        if (this.life > 0)
        {
            this.visible = true;
        }
    }

    /**
     * Sets per-axis acceleration.
     */
    public final void setAcceleration(int accelX, int accelY)
    {
        this.accelX = accelX;
        this.accelY = accelY;
    }

    /**
     * Disables visibility when life is exhausted.
     */
    public void draw(Graphics graphics)
    {
        // The base version only hides the sprite. graphics is unused here and exists for
        // subclasses that draw.
        if (this.life <= 0)
        {
            this.visible = false;
        }
    }

    /**
     * Sets per-axis velocity.
     */
    public final void setVelocity(int velX, int velY)
    {
        this.velX = velX;
        this.velY = velY;
    }

    /**
     * Disables visibility when life is exhausted.
     */
    public void drawOnScreen(Graphics graphics)
    {
        if (this.life <= 0)
        {
            this.visible = false;
        }
    }

    /**
     * Sets world position.
     */
    public final void setPosition(int posX, int posY)
    {
        this.posX = posX;
        this.posY = posY;
    }
}
