/*
 * Plain holder with no behaviour; renderer is fixed at construction, and the edges and id lists
 * stay 0 or null until assigned.
 */
package com.app.map;

/**
 * One region of a MiniMap: its edge coordinates in the node grid and its lists of nodes and tiles.
 */
public final class MapRegion {
    final MiniMap renderer;
    public short left;
    public short top;
    public short right;
    public short bottom;
    public short[] nodeIds;
    public short[] tileIds;

    public MapRegion(MiniMap renderer) {
        this.renderer = renderer;
    }
}
