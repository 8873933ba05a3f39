/*
 * Keeps a fixed-size pool of particle sprites and refills it in timed rounds. Each update counts
 * the cooldown down. On a round where spawning is allowed, it fills up to spawnPerFrame slots that
 * are empty or hold hidden particles, while visible particles get the drift added and their own
 * update. Each spawned particle takes its position from spawnArea, and its life, velocity and
 * acceleration from the min/max ranges, each computed into shared fields just before it is
 * applied. spawnX and spawnY are static, so every emitter writes the same pair.
 */
package com.game.sprite;

import app.GameUtil;

import platform.ui.graphics.Graphics;

import com.app.map.Rect;

/**
 * Manages a pool of particle sprites and their spawn/update lifecycle.
 * Handles range-driven randomization and constrained spawning bursts.
 */
public final class ParticleEmitter
{
    /**
     * Spawning happens only on an update where this is 0. It is then set to interval and
     * decremented at the end of the update, so interval 3 spawns on updates 1, 4, 7 and so on.
     * With interval 0 it drops below zero after the first round and never returns to 0, so only
     * the first update spawns.
     */
    public int cooldown;
    /**
     * Counts spawning rounds while maxBurst is positive; no method in this class resets it.
     */
    public int burstCount;
    /**
     * Spawning is skipped while this is null, and only type 1 yields a new particle for an empty
     * slot.
     */
    public EmitterConfig config;
    public int spareCounter;
    public Rect spawnArea;
    public int minLife;
    public int maxLife;
    public int life;
    public int minVelX;
    public int maxVelX;
    public int minVelY;
    public int maxVelY;
    public int minAccelX;
    public int maxAccelX;
    public int minAccelY;
    public int maxAccelY;
    public int accelX;
    public int accelY;
    public int velX;
    public int velY;
    public int driftX;
    public int driftY;
    public Sprite[] particles;
    public int capacity;
    public int interval;
    /**
     * The most slots filled in one spawning round; further free slots wait for a later round.
     */
    public int spawnPerFrame;
    /**
     * A value of 0 means no limit on spawning rounds.
     */
    public int maxBurst;
    /**
     * Added to the random life from computeLife.
     */
    public int baseLife;
    /**
     * Scratch output of computeSpawnArea, valid only right after that call; -1, -1 when there is
     * no spawn area.
     */
    public static int spawnX;
    public static int spawnY;

    /**
     * Initializes emitter timing, capacity, and particle buffer.
     */
    public ParticleEmitter(int capacity, int interval, int spawnPerFrame, int baseLife)
    {
        this.cooldown = 0;
        this.burstCount = 0;
        this.spareCounter = 0;
        this.minLife = 0;
        this.maxLife = 0;
        this.life = 0;
        this.minVelX = 0;
        this.maxVelX = 0;
        this.minVelY = 0;
        this.maxVelY = 0;
        this.minAccelX = 0;
        this.maxAccelX = 0;
        this.minAccelY = 0;
        this.maxAccelY = 0;
        this.capacity = capacity;
        this.interval = interval;
        this.spawnPerFrame = spawnPerFrame;
        this.maxBurst = 0;
        this.baseLife = baseLife;
        // particles is still null here, so the pool is always allocated, with every slot null.
        this.resizeParticles(capacity);
    }

    private void resizeParticles(int newCapacity)
    {
        // Reallocates when there is no pool or the capacity changes, which discards every existing
        // particle.
        boolean needToResize = false;
        if (this.particles == null)
        {
            needToResize = true;
        }
        else if (this.capacity != newCapacity && this.particles != null)
        {
            needToResize = true;
        }

        if (needToResize)
        {
            this.capacity = newCapacity;
            this.particles = null;
            this.particles = new Sprite[this.capacity];
        }
    }

    private void computeLife()
    {
        // Both bounds zero give 0, and equal bounds give that value. Otherwise a random offset is
        // added to min: min 5, max 10 gives randomInt(0, 5) + 5.
        if (this.minLife == 0 && this.maxLife == 0)
        {
            this.life = 0;
        }
        else if (this.minLife == this.maxLife)
        {
            this.life = this.minLife;
        }
        else
        {
            this.life = GameUtil.randomInt(0, this.maxLife - this.minLife) + this.minLife;
        }
    }

    private void computeVelocity()
    {
        // Each axis follows computeLife's rule: min -2 and max 2 give randomInt(0, 4) - 2.
        if (this.minVelX == 0 && this.maxVelX == 0)
        {
            this.velX = 0;
        }
        else if (this.minVelX == this.maxVelX)
        {
            this.velX = this.minVelX;
        }
        else
        {
            this.velX = GameUtil.randomInt(0, this.maxVelX - this.minVelX) + this.minVelX;
        }

        if (this.minVelY == 0 && this.maxVelY == 0)
        {
            this.velY = 0;
        }
        else if (this.minVelY == this.maxVelY)
        {
            this.velY = this.minVelY;
        }
        else
        {
            this.velY = GameUtil.randomInt(0, this.maxVelY - this.minVelY) + this.minVelY;
        }
    }

    private void computeAcceleration()
    {
        if (this.minAccelX == 0 && this.maxAccelX == 0)
        {
            this.accelX = 0;
        }
        else if (this.minAccelX == this.maxAccelX)
        {
            this.accelX = this.minAccelX;
        }
        else
        {
            this.accelX = GameUtil.randomInt(0, this.maxAccelX - this.minAccelX) + this.minAccelX;
        }

        if (this.minAccelY == 0 && this.maxAccelY == 0)
        {
            this.accelY = 0;
        }
        else if (this.minAccelY == this.maxAccelY)
        {
            this.accelY = this.minAccelY;
        }
        else
        {
            this.accelY = GameUtil.randomInt(0, this.maxAccelY - this.minAccelY) + this.minAccelY;
        }
    }

    private void computeSpawnArea()
    {
        // A zero-size area fixes the point at its top-left; otherwise each nonzero side is
        // randomized between its edge and edge plus size.
        if (this.spawnArea == null)
        {
            spawnX = -1;
            spawnY = -1;
        }
        else
        {
            if (this.spawnArea.getWidth() == 0 && this.spawnArea.getHeight() == 0)
            {
                spawnX = this.spawnArea.getLeft();
                spawnY = this.spawnArea.getTop();
            }
            else if (this.spawnArea.getWidth() == 0)
            {
                spawnX = this.spawnArea.getLeft();
                // Zero width fixes x at the left edge: a rect at (50, 20) sized 0 by 30 gives x 50
                // and y from randomInt(20, 50).
                spawnY = GameUtil.randomInt(this.spawnArea.getTop(), this.spawnArea.getTop() + this.spawnArea.getHeight());
            }
            else if (this.spawnArea.getHeight() == 0)
            {
                spawnY = this.spawnArea.getTop();
                spawnX = GameUtil.randomInt(this.spawnArea.getLeft(), this.spawnArea.getLeft() + this.spawnArea.getWidth());
            }
            else
            {
                spawnY = GameUtil.randomInt(this.spawnArea.getTop(), this.spawnArea.getTop() + this.spawnArea.getHeight());
                spawnX = GameUtil.randomInt(this.spawnArea.getLeft(), this.spawnArea.getLeft() + this.spawnArea.getWidth());
            }
        }
    }

    /**
     * Advances particle updates and spawns new particles based on cooldown/burst rules.
     */
    public final void update()
    {
        if (this.particles != null)
        {
            boolean allowSpawn = true;
            // When maxBurst is set, each round uses up one of its rounds, and once they are used
            // up no round spawns. The cooldown restarts either way.
            if (this.cooldown == 0)
            {
                if (this.maxBurst > 0)
                {
                    if (this.burstCount < this.maxBurst)
                    {
                        ++this.burstCount;
                    }
                    else
                    {
                        allowSpawn = false;
                    }
                }

                this.cooldown = this.interval;
            }
            else
            {
                allowSpawn = false;
            }

            int spawnCount = 0;

            // One pass handles every slot: empty and hidden slots may be filled, and visible ones
            // move.
            for (int i = 0; i < this.particles.length; ++i)
            {
                if (this.particles[i] == null)
                {
                    if (allowSpawn && spawnCount < this.spawnPerFrame && this.config != null)
                    {
                        EmitterConfig emitterConfig = this.config;
                        AnimatedSprite particle = null;

                        // Only the animated type (1) produces a particle
                        switch (emitterConfig.type)
                        {
                            case 1:
                                particle = new AnimatedSprite(emitterConfig.frames, emitterConfig.frameOrder);
                                break;
                            default:
                                break;
                        }

                        // Position, life, velocity and acceleration are applied in that order,
                        // each from shared fields filled just before.
                        this.particles[i] = particle;
                        this.computeSpawnArea();
                        this.particles[i].setPosition(spawnX, spawnY);
                        this.computeLife();
                        // setLife turns visibility on only for a positive total, so a particle
                        // whose total is 0 or less is hidden at its first draw.
                        this.particles[i].setLife(this.baseLife + this.life);
                        this.computeVelocity();
                        this.particles[i].setVelocity(this.velX, this.velY);
                        this.computeAcceleration();
                        this.particles[i].setAcceleration(this.accelX, this.accelY);
                        ++spawnCount;
                    }
                }
                else if (!this.particles[i].visible)
                {
                    // A hidden particle is reused in place, keeping its frames and frame index;
                    // only position, life and motion are set again.
                    if (allowSpawn && spawnCount < this.spawnPerFrame && this.config != null)
                    {
                        this.computeSpawnArea();
                        this.particles[i].setPosition(spawnX, spawnY);
                        this.computeLife();
                        this.particles[i].setLife(this.baseLife + this.life);
                        this.computeVelocity();
                        this.particles[i].setVelocity(this.velX, this.velY);
                        this.computeAcceleration();
                        this.particles[i].setAcceleration(this.accelX, this.accelY);
                        ++spawnCount;
                    }
                }
                else
                {
                    // Drift is added to the position on top of the particle's own velocity, and
                    // only for visible particles.
                    this.particles[i].posX += this.driftX;
                    this.particles[i].posY += this.driftY;
                    this.particles[i].update();
                }
            }

            --this.cooldown;
        }
    }

    /**
     * Sets the min/max particle life range.
     */
    public final void setLifeRange(int minLife, int maxLife)
    {
        this.minLife = minLife;
        this.maxLife = maxLife;
    }

    /**
     * Sets velocity ranges for X and Y axes.
     */
    public final void setVelocityRange(int minVelX, int maxVelX, int minVelY, int maxVelY)
    {
        this.minVelX = minVelX;
        this.maxVelX = maxVelX;
        this.minVelY = minVelY;
        this.maxVelY = maxVelY;
    }

    /**
     * Draws all visible particles.
     */
    public final void drawParticles(Graphics graphics)
    {
        if (this.particles != null)
        {
            for (int i = 0; i < this.particles.length; ++i)
            {
                if (this.particles[i] != null)
                {
                    // This uses draw, which draws without camera offset and counts life
                    // down. Particles only hide, and so only get recycled, while this is called.
                    this.particles[i].draw(graphics);
                }
            }
        }
    }

    /**
     * Resets drift and all randomization ranges.
     */
    public final void reset()
    {
        // Leaves config, spawnArea, cooldown, burstCount and the pool untouched.
        this.driftX = 0;
        this.driftY = 0;
        this.setAccelRange(0, 0);
        this.setLifeRange(0, 0);
        this.setVelocityRange(0, 0, 0, 0);
    }

    /**
     * Sets vertical acceleration range.
     */
    public final void setAccelRange(int minAccelY, int maxAccelY)
    {
        // Also zeroes the horizontal acceleration range, so computeAcceleration then always gives
        // accelX 0.
        this.minAccelX = 0;
        this.maxAccelX = 0;
        this.minAccelY = minAccelY;
        this.maxAccelY = maxAccelY;
    }

    /**
     * Releases particle array and reallocates empty slots.
     */
    public final void clear()
    {
        // Drops every particle, visible ones included, and allocates an empty pool of the same
        // capacity.
        this.particles = null;
        this.resizeParticles(this.capacity);
    }
}
