/*
 * Draws a bar that fills in proportion to value / maxValue: left to right in mode 0, and from the
 * bottom up in any other mode. It uses a single fill image if one is set, otherwise a looping set
 * of frame images, and otherwise a rectangle in the tint colour. With a cover image, a second
 * layer trails behind the fill: displayedValue eases down toward value on each draw and shows the
 * part just lost. When coverEnabled is set, touch events inside the rect set value from the touch
 * position.
 */
package com.app.map;

import app.GameCanvas;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class ProgressBar
        extends Sprite {
    /**
     * Gates only the touch input in contains. The trailing cover is drawn whenever coverImage is
     * set.
     */
    public boolean coverEnabled = false;
    public Image overlayImage = null;
    /**
     * The level the cover is clipped to. It moves only downward, one step per draw, while it is
     * above value.
     */
    public int displayedValue = 0;
    public int mode = 0;
    Image[] images;
    Image coverImage;
    Image fillImage;
    /**
     * Each frame image stays on screen for framesPerStep + 1 draws.
     */
    int framesPerStep = 1;
    int frameIndex = 0;
    int frameCounter = 0;
    private int value;
    private int maxValue;
    private int tint;

    public ProgressBar(int spriteIndex, int variant, int value, int maxValue, Image fillImg) {
        short[] rect = HudData.getRect(spriteIndex, variant);
        this.rect = new Rect(rect);
        this.value = value;
        this.maxValue = maxValue;
        tint = 0;
        fillImage = fillImg;
    }

    public ProgressBar(int spriteIndex, int variant, int value, int maxValue, Image[] animImages, int framesPerStep) {
        short[] rect = HudData.getRect(spriteIndex, variant);
        this.rect = new Rect(rect);
        this.value = value;
        this.maxValue = maxValue;
        tint = 0;
        images = animImages;
        this.framesPerStep = framesPerStep;
    }

    @Override
    public final void release() {
        super.release();
        fillImage = null;
    }

    /**
     * Leaves displayedValue alone, so a drop in value lets the cover trail down from the old
     * level. setValueAndMax instead snaps displayedValue to the new value, so there is no trail.
     */
    public final void setValue(int value) {
        this.value = value;
    }

    public final void setValueAndMax(int value, int maxValue) {
        this.value = value;
        displayedValue = this.value;
        this.maxValue = maxValue;
    }

    @Override
    public final void draw(Graphics g) {
        if (!active) return;
        // Saved so the tint branches can put the caller's colour back.
        int savedColor = g.getColor();
        int offsetX;
        int offsetY;
        if (mode == 0) {
            // horizontal fill, clipped to the current value
            if (maxValue > 0) {
                if (fillImage != null) {
                    // The image is centred in the rect and then shifted by the sprite's own
                    // offsetX/offsetY. The locals hide those fields.
                    offsetX = rect.getLeft() + ((rect.getWidth() - fillImage.getWidth()) >> 1) + this.offsetX;
                    offsetY = rect.getTop() + ((rect.getHeight() - fillImage.getHeight()) >> 1) + this.offsetY;
                    if (coverImage != null) {
                        // An eighth of the gap rounds to 0 below 8. Going from 100 toward 60, the
                        // steps are 5, then 4, and so on. A gap of 1 still takes a step of 2,
                        // which leaves displayedValue 1 below value, where it stops.
                        if (displayedValue != value && displayedValue > value) if ((displayedValue - value) / 8 <= 0) displayedValue -= 2;
                         else displayedValue -= (displayedValue - value) / 8;
                         // The cover is drawn first, clipped to displayedValue, so the fill drawn
                         // over it hides everything except the strip between value and
                         // displayedValue.
                         g.setClip(offsetX, offsetY, displayedValue * fillImage.getWidth() / maxValue, fillImage.getHeight());
                        g.drawImage(coverImage, offsetX, offsetY, 0);
                        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
                    } 
                    // value 30, maxValue 120 and an 80 px image give a clip width of 30 * 80 / 120
                    // = 20 px. The clip is reset to the full canvas after each layer so later
                    // drawing is not cut.
                    g.setClip(offsetX, offsetY, value * fillImage.getWidth() / maxValue, fillImage.getHeight());
                    g.drawImage(fillImage, offsetX, offsetY, 0);
                    g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
                    // Placed at the fill's right edge and the image's vertical middle, with anchor
                    // 3.
                    if (overlayImage != null) g.drawImage(overlayImage, offsetX + value * fillImage.getWidth() / maxValue, offsetY + (fillImage.getHeight() >> 1), 3); 
                } else if (images != null) {
                    offsetX = rect.getLeft() + ((rect.getWidth() - images[frameIndex].getWidth()) >> 1) + this.offsetX;
                    offsetY = rect.getTop() + ((rect.getHeight() - images[frameIndex].getHeight()) >> 1) + this.offsetY;
                    g.setClip(offsetX, offsetY, value * images[frameIndex].getWidth() / maxValue, images[frameIndex].getHeight());
                    g.drawImage(images[frameIndex], offsetX, offsetY, 0);
                    g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
                    // The frame advances only when the bar is drawn. With framesPerStep 1, the
                    // counter must reach 2, so the image changes every second draw.
                    frameCounter++;
                    if (frameCounter > framesPerStep) {
                        frameCounter = 0;
                        frameIndex++;
                        if (frameIndex >= images.length) frameIndex = 0;
                    } 
                } else {
                    g.setColor(tint);
                    g.fillRect(rect.left, rect.top, value * rect.width / maxValue, rect.height);
                    g.setColor(savedColor);
                }
            } 
        } else if (fillImage != null) {
            // vertical fill, growing from the bottom
            offsetX = rect.getLeft() + ((rect.getWidth() - fillImage.getWidth()) >> 1) + this.offsetX;
            offsetY = rect.getTop() + ((rect.getHeight() - fillImage.getHeight()) >> 1) + this.offsetY;
            if (coverImage != null) {
                // Steps as in mode 0: an eighth of the gap, or 2 once the gap is under 8. It is
                // placed and clipped as the fill is. maxValue must be nonzero in this mode.
                if (displayedValue != value && displayedValue > value) if ((displayedValue - value) / 8 <= 0) displayedValue -= 2;
                 else displayedValue -= (displayedValue - value) / 8;
                // The clip top sits h * displayedValue / maxValue above the image bottom. It keeps
                // the full image height, so everything below that top shows.
                g.setClip(offsetX, fillImage.getHeight() - fillImage.getHeight() * displayedValue / maxValue + offsetY, fillImage.getWidth(), fillImage.getHeight());
                g.drawImage(coverImage, offsetX, offsetY, 0);
                g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
            } 
            // A 60 px image with value 20 of 60 is clipped from offsetY + 40 downward, which shows
            // the bottom third.
            g.setClip(offsetX, fillImage.getHeight() - fillImage.getHeight() * value / maxValue + offsetY, fillImage.getWidth(), fillImage.getHeight());
            g.drawImage(fillImage, offsetX, offsetY, 0);
            g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        } else if (images != null) {
            offsetX = rect.getLeft() + ((rect.getWidth() - images[frameIndex].getWidth()) >> 1) + this.offsetX;
            offsetY = rect.getTop() + ((rect.getHeight() - images[frameIndex].getHeight()) >> 1) + this.offsetY;
            // Uses the same bottom-up clip as the still image, sized by the current frame,
            // followed by the same frame stepping as mode 0.
            g.setClip(offsetX, images[frameIndex].getHeight() - images[frameIndex].getHeight() * value / maxValue + offsetY, images[frameIndex].getWidth(), images[frameIndex].getHeight());
            g.drawImage(images[frameIndex], offsetX, offsetY, 0);
            g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
            frameCounter++;
            if (frameCounter > framesPerStep) {
                frameCounter = 0;
                frameIndex++;
                if (frameIndex >= images.length) frameIndex = 0;
            } 
        } else {
            g.setColor(tint);
            g.fillRect(rect.left, rect.top + (rect.height - value * rect.height / maxValue), rect.width, rect.height);
            g.setColor(savedColor);
        } 
    }

    public final void setOverlay(Image image) {
        overlayImage = image;
    }

    @Override
    public final boolean contains(int x, int y, byte eventType) {
        // Once coverEnabled is set, any event inside the rect is a hit, but only eventType 2 or 0
        // moves value. fillImage must be set. The bounds are found as in draw, but without the
        // sprite offsets. In vertical mode, a touch 15 px above the bottom of a 60 px image with
        // max 100 gives 25.
        if (coverEnabled && rect.contains(x, y)) {
            if (eventType == 2 || eventType == 0) {
                int offsetX = rect.getLeft() + ((rect.getWidth() - fillImage.getWidth()) >> 1);
                int offsetY = rect.getTop() + ((rect.getHeight() - fillImage.getHeight()) >> 1);
                int endX = offsetX + fillImage.getWidth();
                int endY = offsetY + fillImage.getHeight();
                if (mode == 0) {
                    // Value is clamped to 0..maxValue. For example, 20 px into an 80 px image with
                    // max 100 gives 25. The vertical branch measures from the image bottom upward,
                    // as its fill grows.
                    if (x <= offsetX) value = 0;
                    else if (x >= endX) value = maxValue;
                    else value = (x - offsetX) * maxValue / fillImage.getWidth();
                } else if (y <= offsetY) value = maxValue;
                else if (y >= endY) value = 0;
                else value = (endY - y) * maxValue / fillImage.getHeight();
            }
            return true;
        }
        return false;
    }

    /**
     * Here the layer setter only sets tint, the colour of the rectangle fill.
     */
    @Override
    public final void setLayer(int color) {
        tint = color;
    }

    @Override
    public final int getKind() {
        return 3;
    }

    public final void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public final void setCover(Image cover) {
        coverImage = cover;
    }

    public final void enableCover() {
        coverEnabled = true;
    }

    public final int getValue() {
        return value;
    }

    public final int getMaxValue() {
        return maxValue;
    }

    public final void resetMode() {
        mode = 0;
        if (mode > 1) mode = 1;
    }
}
