package com.app.map;

/**
 * Holds drawing state for one MiniMap. Every field except the owning renderer is public and is set
 * from outside this class.
 */
public final class RenderState {
    final MiniMap renderer;
    public byte alpha;
    public int frameCount;
    public int[] indexes;
    public short originX;
    public short originY;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
    public short[] xPositions;
    public short[] yPositions;
    public int flags;
    public boolean visible;

    public RenderState(MiniMap renderer) {
        this.renderer = renderer;
    }
}
