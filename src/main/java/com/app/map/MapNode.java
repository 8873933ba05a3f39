/*
 * Plain holder with no behaviour: only renderer is set here, fixed at construction, and every
 * other field keeps the Java default (0, false, null) until it is assigned.
 */
package com.app.map;

/**
 * One node of a MiniMap, as MiniMap.load reads it. Every field except the owning renderer is public
 * and is set from outside this class.
 */
public final class MapNode {
    final MiniMap renderer;
    public byte marker;
    public int flagBits;
    public int[] markers;
    public short originX;
    public short originY;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
    public short[] links;
    public short[] tags;
    public int tileIndex;
    public boolean visited;

    public MapNode(MiniMap renderer) {
        this.renderer = renderer;
    }
}
