/*
 * Draws a vertical progress indicator inside a rectangle taken from HudData. setProgress stores a
 * position index out of count, and draw places a small square marker or the shared icon image at
 * that fraction of the rectangle's height. contains turns a pointer's y into the row under it and
 * stores it in hoverIndex.
 */
package com.app.map;

import app.GameUtil;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class IconItem extends Sprite {

    int index;
    int count;
    int color;
    int markerSize;
    public int hoverIndex;
    
    short imageWidth;
    short imageHeight;
	public IconItem(int i, int j, String imgPath) {
        color = 0x00ff0000;
        markerSize = 3;
        hoverIndex = 0;
		short[] rect = HudData.getRect(i, j);
		this.rect = new Rect(rect);
		// The image is static, so the first instance loads it and all later ones share it; imgPath
		// is not used after that.
		if(icon == null){
			icon = GameUtil.loadImage(imgPath);
		}
		imageWidth = (short) icon.getWidth();
		imageHeight = (short) icon.getHeight();
        active = true;
    }
    @Override
    public final void release() {
        super.release();
    }
    
    public static Image icon;
    public final void setProgress(int index, int count) {
        this.index = index;
        this.count = count;
    }

    @Override
    public final void draw(Graphics g) {
        if (active) {
            if (icon == null) {
                short[] point = rect.anchorPoint(17);
                g.setColor(color);
                if (count > 0)
                    g.fillRect(point[0] - (markerSize >> 1),
                           index * rect.height / count + rect.top - (markerSize >> 1),
                           markerSize, markerSize);
            } else if (count > 1 && rect.height > imageHeight) {
                // Steps over count positions so that index 0 sits at the top and count-1 at the
                // bottom: top 0, height 100, image height 20, count 5 and index 4 give y 80.
                g.drawImage(icon,
                                rect.left + (rect.width >> 1) - (imageWidth >> 1),
                                rect.top +
                                (rect.height - imageHeight) * index / (count - 1), 0);
            }
        }
    }

    @Override
    public final boolean contains(int x, int y, byte state) {
        boolean flag = false;
        // count 为 0 时无法按行计算
        if (rect.contains(x, y) && count > 0) {
            hoverIndex = (y - rect.top) / (rect.height / count);
            // Rows are height/count pixels with integer division, so leftover pixels at the bottom
            // give a row past the end: height 10, count 3 and offset 9 give 3, which is clamped to
            // 2.
            if (hoverIndex >= count)
                hoverIndex = count - 1;
            flag = true;
        }
        return flag;
    }
   
}
