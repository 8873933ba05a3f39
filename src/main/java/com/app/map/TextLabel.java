/*
 * Draws a text string with a glyph renderer at its rect position plus offset, centred in the rect
 * when pathIndex is 3 as both constructors set it. Drawing is skipped when the label is inactive,
 * when text is null, or when the rect lies outside a 640-pixel-wide strip.
 */
package com.app.map;

import com.game.text.GlyphRenderer;
import platform.ui.graphics.Graphics;

/**
 * 文字标签
 */
public final class TextLabel extends Sprite {

    public String text;
    public int color;

    public GlyphRenderer font;

    /**
     * The size comes from HudData.getRect(group, variant). pathIndex 3 makes draw centre the text
     * inside the rect.
     */
    public TextLabel(int group, int variant, GlyphRenderer font, int color) {
        this.font = font;
        this.rect = new Rect(HudData.getRect(group, variant));
        this.pathIndex = 3;
        this.active = true;
        this.color = color;
    }

    /**
     * Same as the first constructor, but also sets the initial text.
     */
    public TextLabel(int group, int variant, GlyphRenderer font, String content, int color) {
        this.font = font;
        this.rect = new Rect(HudData.getRect(group, variant));
        this.pathIndex = 3;
        this.active = true;
        this.text = content;
        this.color = color;
    }

    @Override
    public final void release() {
        super.release();

        // Cleared after the base release, so draw skips this label until setText is called.
        this.text = null;
    }

    @Override
    public final void draw(Graphics g) {

        if ((this.active) && (this.text != null) && (this.text != "")) {
            			
            int finalX = this.rect.left + this.offsetX;
            int finalY = this.rect.top + this.offsetY;
            // Culling treats finalX as the horizontal centre: width 100 and finalX 680 give 630,
            // below 640, so the label still draws.
            if (finalX - (this.rect.getWidth() >> 1) < 640
                && finalX + (this.rect.getWidth() >> 1) >= 0) {


                switch (this.pathIndex) {

                    case 3:
                        // Centring assumes every character is one cell wide: width 100 and 5
                        // characters of width 8 give (100-40)>>1 = 30.
                        int textX = (this.rect.width - (this.text.length() * this.font.getCellWidth())) >> 1;
                        int textY = (this.rect.height - this.font.getCellHeight()) >> 1;

                        finalX += textX;
                        finalY += textY;
                        break;
                    default:
                        break;

                }
                this.font.drawString(g, this.text, finalX, finalY, this.color);
            }
        }
    }

    public final void setText(String content) {
        this.text = content;
    }

    @Override
    public final int getKind() {
        return 7;
    }
}
