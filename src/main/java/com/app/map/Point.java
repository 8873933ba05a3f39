package com.app.map;

/**
 * 坐标点
 */
public final class Point {
    /**
     * A plain mutable coordinate pair. set changes both values at once, with no checks.
     */
    public int x;
    public int y;

    // Constructs a Point at (0,0).
    public Point() {
            x = 0;
            y = 0;
    }

    // Constructs a Point at the specified location in
    // (x,y) coordinate space. These coordinates are left
    // as is.
    public Point(int x, int y) {
            this.x = x;
            this.y = y;
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
