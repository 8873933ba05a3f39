/*
 * Shows a horizontal row of options with one of them selected. It draws in one of two styles: a
 * HUD animation, whose mode is the selected index, with a highlight rectangle (altRect) that
 * slides to that option; or, with no sprite data, plain boxes with text labels. The constructor
 * picks the style, and imageIndex stays negative for the box style. The selection can change
 * through select, through touch in contains, or through left/right keys in moveSelection, and each
 * of them keeps selected, the animation mode and the highlight position in step.
 */
package com.app.map;

import app.input.Input;
import com.engine.sprite.AnimData;
import com.engine.sprite.AnimSprite;
import platform.ui.graphics.Graphics;

public final class OptionList
        extends Sprite {
    public String[] items;
    public int selectedColor;
    public int normalColor;
    public int borderColor;
    public int textColor;
    public int itemCount;
    public int rowHeight;
    public int startX;
    public int itemWidth;
    private int selected;

    public OptionList(int spriteIndex, int variant, int count, int size) {
        items = new String[10];
        selected = 0;
        // If spriteIndex and variant are both at or below zero, the box style is used. Otherwise
        // HudData is asked for an image, and a negative index also falls back to the box colours.
        if (spriteIndex <= 0 && variant <= 0) {
            rect = new Rect(0, 0, 0, 0);
            rect.setBounds(0, 0, 0, 0);
            selectedColor = 5592405;
            normalColor = 16777215;
            borderColor = 16711680;
            textColor = 255;
            itemCount = 0;
            selected = 0;
            rowHeight = 0;
            imageIndex = -1;
        } else {
            imageIndex = HudData.getImageIndex(spriteIndex, variant);
            if (imageIndex >= 0) {
                frame = HudData.getFrame(spriteIndex, variant);
                altFrame = HudData.getAltFrame(spriteIndex, variant);
                frameOffset = HudData.getFrameOffset(spriteIndex, variant);
                this.variant = variant;
                image = new AnimSprite(HudData.sprites[imageIndex]);
                short[] rect = HudData.getRect(spriteIndex, variant);
                this.rect = new Rect(rect);
                pathIndex = 3;
                altRect = new Rect(this.rect);
                startX = size;
                // The first option takes size px, and each later one starts itemWidth further
                // right. A width of 200, size 40 and count 5 give (200 - 40) / 4 = 40, so option 4
                // sits at left + 160 and ends at the right edge. count must be above 1.
                itemWidth = (this.rect.width - size) / (count - 1);
                altRect.setLeft(this.rect.left + itemWidth * 0);
                altRect.setWidth(startX);
                if (frame >= 0) image.setAnimation(frame);
                // Writes a static field of AnimData, so every later reader of activeSet sees the
                // HUD set.
                AnimData.activeSet = HudData.hudSet;
                selected = 0;
                itemCount = count;
                image.setSpeed(1);
                image.setMode(0);
                // The step is the option shown, so it is held (flag 1) and does not play on to the next option.
                image.setSpriteFrame(1);
            } else {
                rect.setBounds(0, 0, 0, 0);
                selectedColor = 5592405;
                normalColor = 16777215;
                borderColor = 16711680;
                textColor = 255;
                itemCount = 0;
                selected = 0;
                rowHeight = 0;
            }
        }
        active = true;
    }

    @Override
    public final void release() {
        super.release();
        if (items != null) {
            for (int i = 0; i < items.length; ++i) items[i] = null;
            items = null;
        }
    }

    /**
     * index is used as given for both the animation mode and the highlight offset, so callers keep
     * it within 0..itemCount - 1. Unlike moveSelection, it leaves the highlight width alone.
     */
    public final void select(int index) {
        selected = index;
        if (image != null) image.setMode(selected);
        if (altRect != null) altRect.setLeft(rect.left + selected * itemWidth);
    }

    @Override
    public final void draw(Graphics g) {
        if (!active) return;
        if (imageIndex >= 0) {
            short[] point = rect.anchorPoint(pathIndex);
            image.setPosition(point[0], point[1]);
            if (frame >= 0) {
                image.update();
                image.draw(g);
            } else if (altFrame >= 0) image.drawFrame(g, altFrame);
        } else if (rect.width > 0) {
            // fallback: plain boxes with one label per item
            g.setColor(selectedColor);
            // The whole strip is filled with selectedColor. The selected item differs only in its
            // border, which is drawn in borderColor instead of normalColor.
            g.fillRect(rect.left, rect.top, rect.width, rect.height);
            // This local hides the field and splits the rect evenly. A width of 200 with 4 items
            // gives 50 px boxes, with labels centred at left + 25, left + 75 and so on.
            int itemWidth = rect.width / itemCount;
            for (int i = 0; i < itemCount; ++i) {
                int itemLeft = rect.left + itemWidth * i;
                int itemCenter = itemLeft + (itemWidth >> 1);
                if (i == selected) {
                    g.setColor(borderColor);
                    g.drawRect(itemLeft, rect.top, itemWidth - 1, rect.height - 2);
                    g.setColor(textColor);
                    g.drawString(items[i], itemCenter, rect.top + 1, 17);
                    continue;
                }
                g.setColor(normalColor);
                g.drawRect(itemLeft, rect.top, itemWidth - 1, rect.height - 2);
                g.setColor(textColor);
                g.drawString(items[i], itemCenter, rect.top + 1, 17);
            }
        } 
    }

    @Override
    public final boolean contains(int x, int y, byte eventType) {
        // Every event inside the rect counts as a hit, but only eventType 1 changes the selection.
        // The index comes from the even split: a width of 200 with 5 items and x = left + 130
        // picks 130 / 40 = 3. The clamp keeps a result past the end on the last item.
        if (rect.contains(x, y)) {
            int itemWidth = rect.width / itemCount;
            int itemIndex = (x - rect.left) / itemWidth;
            if (eventType == 1) {
                if (itemIndex >= itemCount - 1) itemIndex = itemCount - 1;
                select(itemIndex);
            }
            return true;
        }
        return false;
    }

    @Override
    public final int getKind() {
        return 5;
    }

    public final int getSelected() {
        return selected;
    }

    public final void moveSelection() {
        // Both keys are tested in one call, so holding both steps back and then forward and leaves
        // the selection unchanged. This needs the sprite style, because altRect and image are used
        // without null checks.
        if (Input.isKeyDown(4)) {
            if (selected - 1 < 0) selected = itemCount - 1;
            else --selected;
            altRect.setLeft(rect.left + selected * itemWidth);
            altRect.setWidth(startX);
            image.setMode(selected);
        }
        if (Input.isKeyDown(8)) {
            if (selected + 1 >= itemCount) selected = 0;
            else ++selected;
            altRect.setLeft(rect.left + selected * itemWidth);
            altRect.setWidth(startX);
            image.setMode(selected);
        }
    }
}
