/*
 * Draws short numeric strings from a sprite sheet laid out as 17 equal columns and a given number
 * of rows. Each character is mapped to a column, and the clip is narrowed to that character's cell
 * on screen. The whole sheet is then drawn shifted so only that cell shows, and the clip is reset
 * to the full canvas afterwards.
 */
package com.game.text;

import app.GameCanvas;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class GlyphRenderer {
    public Image sheet;
    int rows;
    int cellWidth;
    int cellHeight;

    public GlyphRenderer(Image sheet, int rows) {
        if (this.sheet == null) {
            this.sheet = sheet;
        }

        this.rows = rows;
        cellWidth = this.sheet.getWidth() / 17;
        cellHeight = this.sheet.getHeight() / this.rows;
    }

    public final int getCellWidth() {
        return cellWidth;
    }

    public final void drawString(Graphics graphics, String s, int x, int y, int row) {
        for (int i = 0; i < s.length(); i++) {
            int glyphIndex;

            switch (s.charAt(i)) {
                case ':':
                    glyphIndex = 16;
                    break;
                case '0':
                    glyphIndex = 9;
                    break;
                case '+':
                    glyphIndex = 10;
                    break;
                case '-':
                    glyphIndex = 11;
                    break;
                case '/':
                    glyphIndex = 12;
                    break;
                case '%':
                    glyphIndex = 13;
                    break;
                case '?':
                    glyphIndex = 14;
                    break;
                case '.':
                    glyphIndex = 15;
                    break;
                default:
                    // '1' is code 49, so '1' to '9' land in columns 0 to 8.
                    glyphIndex = s.charAt(i) - 49;
                    break;
            }

            graphics.setClip(cellWidth * i + x, y, cellWidth, cellHeight);
            // Shifting the sheet by glyphIndex cells and row rows puts the wanted cell under the
            // clip. With cellWidth 8 and x 10, the second character clips at 18.
            graphics.drawImage(sheet, cellWidth * i + x - glyphIndex * cellWidth, y - cellHeight * row, 0);
        }

        graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
    }

    public final int getCellHeight() {
        return cellHeight;
    }
}
