package com.game.sprite;

import platform.ui.graphics.Image;

/**
 * Stores emitter construction data and particle type configuration.
 * Used by particle systems to instantiate typed sprite particles.
 */
public final class EmitterConfig
{
    public byte type;
    Image spareFrame;
    Image[] frames;
    int[] frameOrder;

    /**
     * Initializes from frame assets and marks as animated type.
     */
    public EmitterConfig(Image[] frames, int[] frameOrder)
    {
        // These defaults are overwritten at once. After construction type is always 1, the only
        // type ParticleEmitter turns into a particle.
        this.type = -1;
        this.spareFrame = null;
        this.frames = null;
        this.frameOrder = null;
        this.frames = frames;
        this.frameOrder = frameOrder;
        this.type = 1;
    }
}
