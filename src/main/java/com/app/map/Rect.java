/*
 * Axis-aligned rectangle stored in shorts as left, top, width and height, plus right and bottom
 * edges that each setter recomputes so both views agree. intersect and union write into shared
 * static Rects and return them, so each call overwrites the previous result; a caller that keeps
 * one must copy it with copyFrom or the copy constructor. anchorPoint turns an anchor code into a
 * point on the rectangle, and draw paints it opaque black with a one-pixel outline.
 */
package com.app.map;

import app.config.GameConfig;
import app.GameUtil;
import platform.ui.graphics.Graphics;

public final class Rect {
    short left;
    short top;
    short right;
    short bottom;
    short width;
    short height;
	/**
	 * Reused by every intersect call, on any Rect, as its return value.
	 */
	public static Rect intersection = new Rect(0, 0, 0, 0);
	/**
	 * Reused by every union call as its return value.
	 */
	static Rect union = new Rect(0, 0, 0, 0);
	
	/**
	 * Arguments are cast to short, so coordinates or sums outside -32768 to 32767 wrap around.
	 */
	public Rect(int _x, int _y, int _w, int _h) {
        this.left = (short) _x;
        this.top = (short) _y;
        this.right = (short) (_x + _w);
        this.bottom = (short) (_y + _h);
        this.width = (short) _w;
        this.height = (short) _h;
    }

    /**
     * Rebuilds right and bottom from the source's left plus width and top plus height rather than
     * copying its edge fields.
     */
    public Rect(Rect rect) {
        this.left = rect.left;
        this.top = rect.top;
        this.right = (short) (rect.left + rect.width);
        this.bottom = (short) (rect.top + rect.height);
        this.width = rect.width;
        this.height = rect.height;
    }
    
    /**
     * arr holds x, y, width and height in that order, and at least four elements are read.
     */
    public Rect(short[] arr)
    {
        this.left = arr[0];
        this.top = arr[1];
        this.right = (short) (arr[0] + arr[2]);
        this.bottom = (short) (arr[1] + arr[3]);
        this.width = arr[2];
        this.height = arr[3];
    }
    public final short getLeft() {
        return this.left;
    }
    
    public final void setLeft(int x) {
        this.left = (short) x;
        this.right = (short) (this.left + this.width);
    }
    
    public final void setBounds(int x, int y, int w, int h) {
        this.left = (short) x;
        this.top = (short) y;
        this.width = (short) w;
        this.height = (short) h;
        this.right = (short) (x + w);
        this.bottom = (short) (y + h);
    }
    
    /**
     * A null source leaves this rectangle unchanged instead of throwing.
     */
    public final void copyFrom(Rect rect) {
        if(rect == null)
            return;
        this.left = rect.left;
        this.top = rect.top;
        this.width = rect.width;
        this.height = rect.height;
        this.right = rect.right;
        this.bottom = rect.bottom;
    }
    
    public final void setFromArray(short[] arr)
    {
        this.left = arr[0];
        this.top = arr[1];
        this.right = (short) (arr[0] + arr[2]);
        this.bottom = (short) (arr[1] + arr[3]);
        this.width = arr[2];
        this.height = arr[3];
    }
    /**
     * Strict comparisons exclude the edges: a 10 by 10 rect at 0,0 contains x and y from 1 to 9,
     * not 0 or 10.
     */
    public final boolean contains(int x, int y) {
        return x > this.left && x < this.left + this.width &&
               y > this.top && y < this.top + this.height;
    }
    
    /**
     * Takes the larger left and top and the smaller right and bottom. setLeft runs before setWidth
     * because the width is measured from the new left. With no overlap the width or height comes
     * out zero or negative: spans 0..10 and 20..30 give left 20 and width -10.
     */
    public final Rect intersect(Rect rect) {
        intersection.setLeft(this.left > rect.left ? this.left : rect.left);
        intersection.setTop(this.top > rect.top ? this.top : rect.top);
        short edge;
        if (this.right < rect.right) {
            edge = this.right;
        } else {
            edge = rect.right;
        }
        intersection.setWidth(edge - intersection.left);
        if (this.bottom < rect.bottom) {
            edge = this.bottom;
        } else {
            edge = rect.bottom;
        }
        // Height and bottom are set directly because the class has no height setter.
        intersection.height = (short) (edge - intersection.top);
        intersection.bottom = (short) (intersection.top + intersection.height);
        return intersection;
    }

    public final short getTop() {
        return this.top;
    }

    public final void setTop(int y) {
        this.top = (short) y;
        this.bottom = (short) (this.top + this.height);
    }

    /**
     * Smallest rectangle covering both; width and height come from the chosen edges, so 0..10 and
     * 20..30 give left 0 and width 30.
     */
    public final Rect union(Rect target) {
        if (this.left < target.left) {
            union.left = this.left;
        } else {
            union.left = target.left;
        }
        if (this.top < target.top) {
            union.top = this.top;
        } else {
            union.top = target.top;
        }
        if (this.bottom > target.bottom) {
            union.bottom = this.bottom;
        } else {
            union.bottom = target.bottom;
        }
        if (this.right > target.right) {
            union.right = this.right;
        } else {
            union.right = target.right;
        }
        union.width = (short) (union.right - union.left);
        union.height = (short) (union.bottom - union.top);
        return union;
    }

    public final short getWidth() {
        return this.width;
    }
    
    public final void setWidth(int width) {
        this.width = (short) width;
        this.right = (short) (this.left + this.width);
    }

    public final short getHeight() {
        return this.height;
    }
    
    /**
     * Starts at the top-left corner and shifts by a full or half width or height for each known
     * code; any other code returns the top-left corner. Halves use >>1, so odd sizes round down:
     * width 7 with code 17 gives left+3. Code 65 also adds GameConfig.anchorOffsetY to the
     * vertical centre. Each call returns a new array.
     */
    public final short[] anchorPoint(int anchor) {
        short[] rect = { left, top };
        switch (anchor) {
        default:
            break;
        case 10:
            rect[0] += width;
            rect[1] += height >> 1;
            break;
        case 17:
            rect[0] += width >> 1;
            break;
        case 24:
            rect[0] += width;
            break;
        case 33:
            rect[0] += width >> 1;
            rect[1] += height;
            break;
        case 36:
            rect[1] += height;
            break;
        case 40:
            rect[0] += width;
            rect[1] += height;
            break;
        case 65:
            rect[0] += width >> 1;
            rect[1] += (height >> 1) + GameConfig.anchorOffsetY;
            break;
        case 3:
            rect[0] += width >> 1;
            rect[1] += height >> 1;
            break;
        case 6:
            rect[1] += height >> 1;
            break;
        }
        return rect;
    }
        
    /**
     * Fills the area with opaque black through GameUtil, then outlines it in colour 0 one pixel
     * outside each edge.
     */
    public final void draw(Graphics g) {
		
		GameUtil.fillRect(g, 
			left, 
			top, 
			width, 
			height, 
			0xFF000000);
		
		g.setColor(0);
		g.drawRect(left - 1, top - 1, width + 2, height + 2);
    }
	
}
