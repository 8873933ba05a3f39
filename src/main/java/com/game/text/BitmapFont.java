/*
 * Loads a bitmap font from a resource stream and renders strings by painting each glyph into an
 * int pixel buffer, which is then passed to drawRgb. The constructor fills a code table and the
 * 1-bit glyph bitmaps, plus per-glyph advances for proportional fonts. measure and all four draw
 * modes find a glyph through the binary search in charIndex. Every public draw call ends in
 * drawTextFull, which measures the text, offsets the origin by the anchor bits, and lets
 * resetBuffer allocate the buffer and set the colour fields before the chosen mode paints. The
 * colour fields persist between calls, so setters and styled draws affect later plain draws.
 */
package com.game.text;

import app.ErrorReporter;

import platform.ui.graphics.Graphics;

import java.io.DataInputStream;
import java.io.IOException;

public final class BitmapFont {
    /**
     * Width of the most recent string measured by drawTextFull. It is static, so every font
     * instance shares and overwrites it.
     */
    private static int textWidth;
    /**
     * One colour per glyph row for mode 2, indexed by row 0 to 11 from the top. The values go into
     * the buffer as they are, without passing through toOpaqueColor.
     */
    private static final int[] gradientColors = {-4456704, -5570799, -6684894, -7798989, -8913084, -10027179, -11141274, -12255369, -13369464, -14483559, -15597654, -16711749};
    /**
     * Bytes per glyph row, fontSize rounded up to whole bytes: a 12-pixel font needs ((12 - 1) >>
     * 3) + 1 = 2.
     */
    public byte bytesPerRow;
    /**
     * True when the font file carries an advance per glyph; otherwise widths come from the fixed
     * rule in measure.
     */
    boolean proportional = false;
    public byte fontSize = 12;
    /**
     * Per-glyph advance widths, parallel to codes. They are left null for fixed-width fonts, where
     * only the proportional branches would read them.
     */
    private short[] advances = null;
    /**
     * Glyph character codes in file order. Because charIndex binary-searches this table, the file
     * must list codes in ascending signed 16-bit order.
     */
    private short[] codes;
    /**
     * All glyph bitmaps back to back, fontSize * bytesPerRow bytes each, rows top to bottom, with
     * the leftmost column in the most significant bit.
     */
    private byte[] bitmaps;
    private int lastOffset;
    private byte style;
    /**
     * Current text colour. After a draw it holds the toOpaqueColor form of the colour that was
     * used.
     */
    private int color;
    /**
     * Outline colour in mode 1 and cell background in mode 3, converted the same way as color.
     */
    private int outlineColor;
    /**
     * Pixel buffer of the last drawn string, reallocated on each draw. It is null at construction,
     * so the loading block in the constructor always runs.
     */
    private int[] pixels;
    private int length;
    /**
     * When set, toOpaqueColor passes colours through unchanged instead of forcing full alpha.
     */
    private boolean outlined;

    public BitmapFont(String path) {
        if (pixels == null) {
            DataInputStream reader;
            byte header;

            try {
                // The stream is released through ResourceLoader.close in the finally block,
                // whether loading succeeds or fails.
                reader = com.game.resource.ResourceLoader.open(path);
                header = reader.readByte();

                // A header byte in [9, 200] is the size of a fixed-width font; otherwise a proportional font follows.
                if (header <= 200 && header >= 9) {
                    fontSize = header;
                    bytesPerRow = (byte) ((fontSize - 1 >> 3) + 1);

                    // Fixed-width layout: glyph count, then that many codes, then all bitmaps.
                    short numGlyphs = reader.readShort();
                    codes = new short[numGlyphs];

                    int i = 0;

                    while (true) {
                        if (i >= numGlyphs) {
                            // Each glyph takes fontSize rows of bytesPerRow bytes; a 12-pixel font
                            // with 100 glyphs needs 12 * 2 * 100 = 2400 bytes.
                            bitmaps = new byte[fontSize * ((fontSize - 1 >> 3) + 1) * numGlyphs];
                            i = 0;

                            while (i < numGlyphs) {
                                // Glyph i is read to offset i times the per-glyph size. readFully
                                // reads the whole slice or throws at end of stream.
                                reader.readFully(bitmaps, i * (bitmaps.length / numGlyphs), bitmaps.length / numGlyphs);
                                i++;
                            }

                            break;
                        }

                        codes[i] = reader.readShort();
                        i++;
                    }
                } else {
                    // Proportional layout: a size byte after the marker byte, the glyph count, all
                    // codes, then for each glyph its advance followed by its bitmap.
                    proportional = true;
                    header = reader.readByte();
                    fontSize = header;
                    bytesPerRow = (byte) ((fontSize - 1 >> 3) + 1);

                    short numGlyphs = reader.readShort();
                    advances = new short[numGlyphs];
                    codes = new short[numGlyphs];

                    int i = 0;

                    while (true) {
                        if (i >= numGlyphs) {
                            int bitmapSize = fontSize * ((fontSize - 1 >> 3) + 1) * numGlyphs;
                            bitmaps = new byte[bitmapSize];

                            i = 0;
                            int n;
                            int byteIndex = 0;
                            int bytesPerChar = fontSize * ((fontSize - 1 >> 3) + 1);

                            while (i < numGlyphs) {
                                n = i + 1;

                                // The advance also sets how many bitmap columns the draw loops
                                // read for this glyph.
                                short charWidth = reader.readShort();
                                advances[i] = charWidth;
                                int glyphByte = 0;

                                while (true) {
                                    if (glyphByte >= bytesPerChar) {
                                        i = n;
                                        break;
                                    }

                                    // byteIndex runs on across glyphs, so glyph i starts at i *
                                    // bytesPerChar, the same layout the fixed-width branch
                                    // produces.
                                    bitmaps[byteIndex] = reader.readByte();
                                    glyphByte++;
                                    byteIndex++;
                                }
                            }

                            break;
                        }

                        codes[i] = reader.readShort();
                        i++;
                    }
                }
            } catch (Exception e) {
                // Any read or allocation failure, including a file that ends early, is reported
                // once. Arrays already assigned keep their partial contents.
                ErrorReporter.report("字库初始化失败！");
            } finally {
                try {
                    com.game.resource.ResourceLoader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        lastOffset = 0;
        style = 0;
        // Default colours are red 0xFF0000 text with a white 0xFFFFFF outline; toOpaqueColor adds
        // alpha at draw time.
        color = 16711680;
        outlineColor = 16777215;
    }

    /**
     * Without outlined, the alpha byte is forced to 0xFF and the RGB kept, so 0x00FF0000 becomes
     * 0xFFFF0000. With outlined, the value passes through unchanged.
     */
    private int toOpaqueColor(int color) {
        return !outlined ? 0xff000000 | 0xffffff & color : color;
    }

    /**
     * Sums widths from the last character to the first. Fixed-width fonts count fontSize / 2 + 1
     * for codes below 0x7F and fontSize for the rest: at size 12, "A中" gives 7 + 12 = 19.
     * Proportional fonts add each glyph's advance. The total is a short, so it wraps past 32767.
     */
    private short measure(String s) {
        short totalWidth = 0;

        for (int i = s.length() - 1; i >= 0; i--) {
            if (!proportional) {
                if (s.charAt(i) < '\u007f') {
                    totalWidth = (short) ((short) (totalWidth + (fontSize >> 1)) + 1);
                } else {
                    totalWidth += fontSize;
                }
            } else {
                short code = (short) s.charAt(i);

                int idx = charIndex(code);
                // A code absent from the table still gets an index from charIndex, so a
                // neighbouring glyph's advance is used.
                totalWidth += advances[idx];
            }
        }

        return totalWidth;
    }

    public final int getColor() {
        return color;
    }

    public final int stringWidth(String text) {
        return (int) measure(text);
    }

    /**
     * Width of the single character at charIndex; an index outside the string makes substring
     * throw.
     */
    public final int charWidthAt(String text, int charIndex) {
        return (int) measure(text.substring(charIndex, charIndex + 1));
    }

    public final void setColor(int newColor) {
        this.color = newColor;
    }

    /**
     * Both colours are stored in the fields before drawing, so later plain draws keep using them.
     * mode selects the rendering path in drawTextFull.
     */
    public final void drawTextStyled(Graphics graphics, int mode, String text, int x, int y, int textColor, int strokeColor, int anchor) {
        color = textColor;
        outlineColor = strokeColor;
        drawTextFull(graphics, text, x, y, anchor, color, outlineColor, (byte) mode);
    }

    /**
     * Plain fill (mode 0), anchored at the top-left corner, using the stored colours.
     */
    public final void drawText(Graphics graphics, String text, int x, int y) {
        drawTextFull(graphics, text, x, y, 0, color, outlineColor, (byte) 0);
    }

    public final void drawTextAligned(Graphics graphics, String text, int x, int y, int anchor, byte mode) {
        drawTextFull(graphics, text, x, y, anchor, color, outlineColor, mode);
    }

    /**
     * Outlined draw (mode 1) with a fixed outline colour, which also replaces the stored outline
     * colour.
     */
    public final void drawTextColored(Graphics graphics, String text, int x, int y, int colorArg, int anchor) {
        color = colorArg;
        int fixedOutlineColor = 6432559;
        outlineColor = fixedOutlineColor;
        drawTextFull(graphics, text, x, y, anchor, color, fixedOutlineColor, (byte) 1);
    }

    /**
     * Paints text into a buffer exactly as wide as measure reports and fontSize high (fontSize + 2
     * in mode 1), then blits it. Modes 0 to 3 are plain fill, outline, row gradient and filled
     * cell. Any other mode draws nothing but still updates textWidth. An exception inside a glyph
     * loop skips the blit and is only printed.
     */
    public final void drawTextFull(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor, byte mode) {
        try {
            length = text.length();

            // Empty text returns before measuring, so textWidth keeps its previous value.
            if (length == 0) {
                return;
            }

            textWidth = (int) measure(text);
            int drawWidth = textWidth;
            int drawHeight = fontSize;

            int offsetX;
            // Anchor bits: 1 centres horizontally, otherwise 8 right-aligns; 2 or 64 shift up by
            // half the height, 32 by the full height. With width 40, size 12 and anchor 1 | 32 at
            // (100, 50), the buffer is drawn at (80, 38).
            if ((anchor & 1) != 0) {
                offsetX = drawWidth >> 1;
            } else {
                offsetX = 0;
                if ((anchor & 8) != 0) {
                    offsetX = drawWidth;
                }
            }

            int drawX = x - offsetX;
            int offsetY = 0;

            if ((anchor & 2) != 0) {
                offsetY = drawHeight >> 1;
            } else if ((anchor & 32) != 0) {
                offsetY = drawHeight;
            } else if ((anchor & 64) != 0) {
                offsetY = drawHeight >> 1;
            }

            int drawY = y - offsetY;
            int charX = 0;
            int charY;
            int charIndex;
            int charW;
            int advance;
            int rowStart;
            int pixelIndex;
            int colBit;
            int bitIndex;

            switch (mode) {
                case 0:
                    // resetBuffer overwrites the colour fields, and the loop paints from those
                    // fields, not from the color parameter. The outline colour keeps its value.
                    resetBuffer(drawWidth * drawHeight, color, this.outlineColor);

                    if (pixels != null) {
                        try {
                            advance = 0;
                            charX = 0;

                            while (advance < length) {
                                char charCode = text.charAt(advance);
                                charIndex = charIndex((short) charCode);

                                if (proportional) {
                                    charW = advances[charIndex];
                                } else {
                                    // This is the same width rule as measure, so the glyphs
                                    // exactly fill the measured buffer width.
                                    charW = charCode < '\u007f' ? (fontSize >> 1) + 1 : fontSize;
                                }

                                charY = fontSize - 1;

                                while (true) {
                                    if (charY < 0) {
                                        advance++;
                                        charX += charW;
                                        break;
                                    }

                                    // Byte offset of row charY in glyph charIndex. At size 12,
                                    // glyph 3, row 5, it is 12 * 2 * 3 + 2 * 5 = 82.
                                    rowStart = fontSize * bytesPerRow * charIndex + bytesPerRow * charY;

                                    colBit = charW - 1;
                                    while (colBit >= 0) {
                                        bitIndex = rowStart + (colBit >> 3);
                                        // Column colBit lives in byte colBit >> 3 under mask 0x80
                                        // >> (colBit & 7); column 9 uses the second byte with mask
                                        // 0x40. Clear bits leave the pixel at 0.
                                        if ((bitmaps[bitIndex] & 128 >> (colBit & 7)) != 0) {
                                            // The buffer index is the row times the buffer width,
                                            // plus the glyph's left edge charX, plus the column.
                                            pixels[charY * drawWidth + colBit + charX] = this.color;
                                        }
                                        colBit--;
                                    }

                                    charY--;
                                }
                            }

                            drawPixels(graphics, pixels, drawWidth, drawX, drawY, drawWidth, fontSize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1:
                    // Two extra rows give the outline room above the first glyph row and below the
                    // last.
                    drawHeight = fontSize + 2;
                    resetBuffer(drawWidth * drawHeight, color, outlineColor);

                    if (pixels != null) {
                        try {
                            // Glyphs start one row down so the outline fits above them.
                            charX = drawWidth;
                            advance = 0;

                            while (advance < length) {
                                char charCode = text.charAt(advance);
                                charIndex = charIndex((short) charCode);

                                if (proportional) {
                                    charW = advances[charIndex];
                                } else {
                                    charW = charCode < '\u007f' ? (fontSize >> 1) + 1 : fontSize;
                                }

                                charY = fontSize - 1;
                                while (charY >= 0) {
                                    rowStart = fontSize * bytesPerRow * charIndex + bytesPerRow * charY;

                                    colBit = charW - 1;
                                    while (colBit >= 0) {
                                        bitIndex = rowStart + (colBit >> 3);
                                        if ((bitmaps[bitIndex] & 128 >> (colBit & 7)) != 0) {
                                            pixelIndex = charY * drawWidth + colBit + charX;
                                            pixels[pixelIndex] = this.color;

                                            // Outline only fills empty pixels, so it never covers
                                            // glyph pixels already painted, though glyph pixels
                                            // painted later overwrite it. Left and right
                                            // neighbours are limited to the glyph's own columns.
                                            if (colBit > 0 && pixels[pixelIndex - 1] == 0) {
                                                pixels[pixelIndex - 1] = this.outlineColor;
                                            }
                                            if (colBit < charW - 1 && pixels[pixelIndex + 1] == 0) {
                                                pixels[pixelIndex + 1] = this.outlineColor;
                                            }
                                            // Above and below stay in range: the one-row start
                                            // offset keeps index - drawWidth at or above 0, and
                                            // the last glyph row still has the padding row beneath
                                            // it.
                                            if (pixels[pixelIndex - drawWidth] == 0) {
                                                pixels[pixelIndex - drawWidth] = this.outlineColor;
                                            }
                                            if (pixels[drawWidth + pixelIndex] == 0) {
                                                pixels[drawWidth + pixelIndex] = this.outlineColor;
                                            }
                                        }
                                        colBit--;
                                    }

                                    charY--;
                                }

                                advance++;
                                charX += charW;
                            }

                            // The height fontSize + 2 matches the padded buffer.
                            drawPixels(graphics, pixels, drawWidth, drawX, drawY, drawWidth, fontSize + 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    // Both colour fields keep their values. The gradient ignores them.
                    resetBuffer(drawWidth * drawHeight, this.color, this.outlineColor);

                    if (pixels != null) {
                        try {
                            advance = 0;
                            charX = 0;

                            while (advance < length) {
                                char charCode = text.charAt(advance);
                                charIndex = charIndex((short) charCode);

                                if (proportional) {
                                    charW = advances[charIndex];
                                } else {
                                    charW = charCode < '\u007f' ? (fontSize >> 1) + 1 : fontSize;
                                }

                                charY = fontSize - 1;
                                while (charY >= 0) {
                                    rowStart = fontSize * bytesPerRow * charIndex + bytesPerRow * charY;

                                    colBit = charW - 1;
                                    while (colBit >= 0) {
                                        bitIndex = rowStart + (colBit >> 3);
                                        if ((bitmaps[bitIndex] & 128 >> (colBit & 7)) != 0) {
                                            // The colour depends only on the row, so every glyph
                                            // shares the same top-to-bottom gradient. The table
                                            // has 12 entries, matching the default size of 12.
                                            pixels[charY * drawWidth + colBit + charX] = gradientColors[charY];
                                        }
                                        colBit--;
                                    }

                                    charY--;
                                }

                                advance++;
                                charX += charW;
                            }

                            drawPixels(graphics, pixels, drawWidth, drawX, drawY, drawWidth, fontSize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 3:
                    resetBuffer(drawWidth * drawHeight, color, outlineColor);

                    if (pixels != null) {
                        advance = 0;

                        try {
                            charX = 0;

                            while (advance < length) {
                                char charCode = text.charAt(advance);
                                charIndex = charIndex((short) charCode);

                                if (proportional) {
                                    charW = advances[charIndex];
                                } else {
                                    charW = charCode < '\u007f' ? (fontSize >> 1) + 1 : fontSize;
                                }

                                charY = fontSize - 1;
                                while (charY >= 0) {
                                    rowStart = fontSize * bytesPerRow * charIndex + bytesPerRow * charY;

                                    colBit = charW - 1;
                                    while (colBit >= 0) {
                                        bitIndex = rowStart + (colBit >> 3);
                                        // Every pixel of each glyph cell is written, with clear
                                        // bits in the outline colour, so the text sits on a solid
                                        // box of its measured size.
                                        if ((bitmaps[bitIndex] & 128 >> (colBit & 7)) != 0) {
                                            pixels[charY * drawWidth + colBit + charX] = this.color;
                                        } else {
                                            pixels[charY * drawWidth + colBit + charX] = this.outlineColor;
                                        }
                                        colBit--;
                                    }

                                    charY--;
                                }

                                advance++;
                                charX += charW;
                            }

                            drawPixels(graphics, pixels, drawWidth, drawX, drawY, drawWidth, fontSize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setOutlined(boolean outlined) {
        this.outlined = outlined;
    }

    /**
     * Binary search over codes. On a match it returns that index. When the code is absent, it
     * returns the last midpoint probed; it returns -1 only for an empty table. Searching 5 in {1,
     * 3, 7}: mid 1 holds 3, below 5, then mid 2 holds 7, above 5, so the result is 2.
     */
    private final int charIndex(short i) {
        int lo = 0;
        int hi = codes.length - 1;

        int index = -1;
        while (lo <= hi) {
            // + binds tighter than >>, so this is (lo + hi) / 2.
            index = lo + hi >> 1;

            if (codes[index] == i) {
                break;
            } else if (codes[index] > i) {
                hi = index - 1;
            } else if (codes[index] < i) {
                lo = index + 1;
            }
        }

        return index;
    }

    public final int getOutlineColor() {
        return outlineColor;
    }

    public final void setOutlineColor(int color) {
        outlineColor = color;
    }

    public final boolean isOutlined() {
        return outlined;
    }

    public final int getFontSize() {
        return fontSize;
    }

    public final int getFontHeight() {
        return fontSize;
    }

    /**
     * Each call gets a new zero-filled array, so unpainted pixels stay 0. Both colours go through
     * toOpaqueColor before being stored.
     */
    private final void resetBuffer(int totalPixels, int fg, int bg) {
        pixels = null;
        pixels = new int[totalPixels];
        color = toOpaqueColor(fg);
        outlineColor = toOpaqueColor(bg);
    }

    /**
     * Passes the buffer with its row stride to drawRgb. A failure is printed, and the frame then
     * lacks the text.
     */
    private static final void drawPixels(Graphics g, int[] rgbData, int scanLength, int x, int y, int width, int height) {
        try {
            g.drawRgb(rgbData, scanLength, x, y, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
