package com.app.map;

/**
 * Edge coordinates and point lists kept for one MiniMap renderer.
 */
public final class RenderBounds {
    final MiniMap renderer;
    public short left;
    public short top;
    public short right;
    public short bottom;
    public short[] xPoints;
    public short[] yPoints;

    public RenderBounds(MiniMap renderer) {
        this.renderer = renderer;
    }
}
