/*
 * Shows a string inside a rect using the bitmap font, first splitting it into lines and then
 * drawing them in one of four ways. splitLines breaks the text at '|' or where the rect width runs
 * out; in fixed layout it keeps the text as one line; and for centred text it also counts pages.
 * draw chooses between auto-scroll, static lines, a single line that bounces when too wide, and
 * paged columns. It temporarily changes the font's colour and outline colour and restores them
 * before it returns. fixedLayout and centered are read only when text is split, so changes to them
 * take effect on the next setText.
 */
package com.app.map;

import app.GameCanvas;
import com.game.text.BitmapFont;
import platform.ui.graphics.Graphics;

public final class TextBlock
        extends Sprite {
    /**
     * Static and shared by all instances. It is the least size of lines when the array is
     * allocated; a longer text gets a slot per character, as each character ends at most one line.
     */
    public static int maxLines = 15;
    /**
     * Filled by splitLines. The slots after the last line stay null, and the draw loops stop
     * there.
     */
    public String[] lines;
    public String text;
    public int textColor;
    /**
     * Auto-scroll adds scrollSpeed * scrollStep to scrollOffset each frame, and the bouncing line
     * flips its sign at each end. The default of -1 moves text up or left.
     */
    public int scrollSpeed;
    /**
     * Pixel shift of the text: vertical in auto-scroll, horizontal for a bouncing fixed line. It
     * is a short, so each sum is cast back.
     */
    public short scrollOffset;
    /**
     * Measured only in fixed layout, where it decides whether the line must bounce.
     */
    public int contentWidth;
    /**
     * -1 draws with drawText. Any other value is passed to drawTextColored.
     */
    public byte wrapMode;
    public int pauseFrames;
    public int scrollStep;
    public int backgroundColor;
    public int lineSpacing;
    /**
     * Index of the page shown by the column draw. columnCount holds the number of pages.
     */
    public int currentColumn;
    public int columnCount;
    public int lineCount;
    /**
     * Starts as the GameCanvas font object, so the colour changes made in draw land on that object
     * until draw restores them.
     */
    public BitmapFont font;
    private String tag;
    /**
     * Lines per page in the column draw.
     */
    int columns;
    boolean centered;
    boolean fixedLayout;
    boolean autoScroll;

    /**
     * The rect is zero-sized and text stays null, so draw shows nothing until setText.
     */
    public TextBlock() {
        tag = "";
        centered = false;
        fixedLayout = false;
        scrollSpeed = -1;
        scrollOffset = 0;
        contentWidth = 0;
        wrapMode = -1;
        textColor = -1;
        pauseFrames = 0;
        scrollStep = 3;
        backgroundColor = -1;
        lineSpacing = 0;
        currentColumn = 0;
        columnCount = 1;
        autoScroll = false;
        font = GameCanvas.font;
        rect = new Rect(0, 0, 0, 0);
        pathIndex = 3;
        active = true;
        layer = -1;
        lineCount = 0;
    }

    public TextBlock(int imageIndex, int layoutIndex) {
        tag = "";
        centered = false;
        fixedLayout = false;
        scrollSpeed = -1;
        scrollOffset = 0;
        contentWidth = 0;
        wrapMode = -1;
        textColor = -1;
        pauseFrames = 0;
        scrollStep = 3;
        backgroundColor = -1;
        lineSpacing = 0;
        currentColumn = 0;
        columnCount = 1;
        autoScroll = false;
        font = GameCanvas.font;
        short[] rect = HudData.getRect(imageIndex, layoutIndex);
        this.rect = new Rect(rect);
        pathIndex = 3;
        active = true;
        layer = -1;
        lineCount = 0;
    }

    /**
     * Splits at once with the default flags, so the text is wrapped. setFixedLayout called
     * afterwards needs a fresh setText to take effect.
     */
    public TextBlock(int imageIndex, int layoutIndex, String text) {
        tag = "";
        centered = false;
        fixedLayout = false;
        scrollSpeed = -1;
        scrollOffset = 0;
        contentWidth = 0;
        wrapMode = -1;
        textColor = -1;
        pauseFrames = 0;
        scrollStep = 3;
        backgroundColor = -1;
        lineSpacing = 0;
        currentColumn = 0;
        columnCount = 1;
        autoScroll = false;
        font = GameCanvas.font;
        short[] rect = HudData.getRect(imageIndex, layoutIndex);
        this.rect = new Rect(rect);
        pathIndex = 3;
        active = true;
        this.text = text;
        layer = -1;
        lineCount = 0;
        splitLines(text);
    }

    private void splitLines(String text) {
        // Allocates only when lines is null. setText ensures that, so the array fits the new text.
        if (lines == null) lines = new String[text == null ? maxLines : Math.max(maxLines, text.length())];
        if (text == null) return;
        // length marks where the current line starts, start is the next slot, charWidth is the
        // width so far, and current keeps pace with i. lineCount is not reset here, so callers
        // start it from 0.
        if (!fixedLayout) {
            // wrap at the rect width; '|' forces a line break
            int charWidth = 0;
            int length = 0;
            int start = 0;
            int current = 0;
            for (int i = 0; i < text.length(); ++i) {
                // A '|' ends the line before itself, and the next line starts after it. At the
                // last character current is bumped first so that character is included.
                if (text.charAt(i) == '|' || i == text.length() - 1) {
                    if (i == text.length() - 1) ++current;
                    lines[start] = text.substring(length, current);
                    ++lineCount;
                    length = current + 1;
                    ++start;
                    charWidth = 0;
                } else {
                    int glyphWidth = font.charWidthAt(text, i);
                    // Breaks before the glyph that would overflow, so wrapping is per character.
                    // With a 30 px rect and 8 px glyphs, "ABCDE" gives "ABC" and then "DE": D
                    // would reach 32, so it starts the new line at width 8.
                    if (charWidth + glyphWidth > rect.width) {
                        lines[start] = text.substring(length, current);
                        ++lineCount;
                        length = current;
                        charWidth = glyphWidth;
                        ++start;
                    } else charWidth += glyphWidth;
                } 
                ++current;
            }
            // Counts how many rect heights the lines fill. columnCount ends as that number, and
            // columns ends as the line count of the first column. Height 40 with a 12 px font fits
            // 3 lines, so columns is 3.
            if (centered) {
                int totalHeight = 0;
                int columns = 1;
                int columnCount = 0;
                boolean newColumn = false;
                // The locals hide the fields. this.columns follows the running count only until
                // the first page fills, and this.columnCount is written only when a new page
                // starts, so text that fits one page leaves columnCount at its earlier value.
                for (int i = 0; i < lines.length && lines[i] != null; ++i) {
                    if (font.getFontHeight() + totalHeight > rect.height) {
                        ++columns;
                        this.columnCount = columns;
                        totalHeight = 0;
                        newColumn = true;
                    }
                    totalHeight += font.getFontHeight();
                    if (!newColumn) {
                        ++columnCount;
                        this.columns = columnCount;
                    }
                }
            }
        } else {
            // Keeps the text whole and resets scrolling, so a bounce starts from the centre moving
            // left.
            lines[0] = text;
            lineCount = 1;
            contentWidth = font.stringWidth(text);
            scrollSpeed = -1;
            scrollOffset = 0;
        }
    }

    @Override
    public final void release() {
        super.release();
        if (lines != null) {
            for (int i = 0; i < lines.length; ++i) lines[i] = null;
            lines = null;
        }
    }

    public final void setTextColor(int color) {
        textColor = color;
    }

    @Override
    public final void draw(Graphics g) {
        int oldOutline;
        if (!active) return;
        // A null text returns before any colour is swapped.
        if (text == null || text == "") return;
        // The outline color is swapped for textColor and put back at the end of the draw, or when
        // the block is skipped as off screen.
        if (textColor != -1) {
            oldOutline = font.getOutlineColor();
            font.setOutlineColor(textColor);
        } else oldOutline = 0;
        interpolate();
        // Skips a rect that, shifted by offsetX, starts at least one rect width beyond x 640 or
        // ends left of x 0. The outline colour swapped above has to be restored on this early
        // return.
        if (rect.getLeft() + offsetX - rect.getWidth() >= 640 || rect.getLeft() + offsetX + rect.getWidth() < 0) {
            if (textColor != -1) font.setOutlineColor(oldOutline);
            return;
        }
        if (backgroundColor != -1 && text != " ") {
            g.setColor(backgroundColor);
            g.fillRect(rect.left + offsetX, rect.top + offsetY, rect.width, rect.height);
        }
        // A layer of -1 calls setLayer with a default colour. Any layer other than -1 becomes the
        // font colour for this draw, and the previous colour is restored near the end.
        if (layer == -1) setLayer(16770143);
        int oldColor = 0;
        if (layer != -1) {
            oldColor = font.getColor();
            font.setColor(layer);
        }
        // Auto-scroll is tested before the other layouts. It clips to the rect, so lines scrolled
        // outside it are cut.
        if (autoScroll) {
            g.setClip(rect.left + offsetX, rect.top + offsetY, rect.width, rect.height);
            int totalWidth = 0;
            for (int i = 0; i < lines.length && lines[i] != null && i <= lineCount; ++i) {
                // pathIndex 3 centres each line horizontally. Otherwise lines start at rect.left.
                if (pathIndex == 3) {
                    totalWidth = font.stringWidth(lines[i]);
                    int stringX = rect.left + (rect.width - totalWidth) / 2;
                    int lineStep = font.getFontHeight() + lineSpacing;
                    // A single line is centred vertically. Several lines are stacked from the rect
                    // top, lineStep apart, and all of them move with scrollOffset.
                    if (lineCount == 1) {
                        int startY = rect.top + (rect.height - lineStep) / 2 + offsetY;
                        if (wrapMode == -1) {
                            font.drawText(g, lines[i], stringX + offsetX, startY + font.getFontHeight() * i + scrollOffset);
                            continue;
                        }
                        font.drawTextColored(g, lines[i], stringX + offsetX, startY + font.getFontHeight() * i + scrollOffset, 0, wrapMode);
                        continue;
                    }
                    if (wrapMode == -1) {
                        font.drawText(g, lines[i], stringX + offsetX, rect.top + offsetY + lineStep * i + scrollOffset);
                        continue;
                    }
                    font.drawTextColored(g, lines[i], stringX + offsetX, rect.top + offsetY + lineStep * i + scrollOffset, 0, wrapMode);
                    continue;
                }
                if (wrapMode == -1) font.drawText(g, lines[i], rect.left, rect.top + offsetY + font.getFontHeight() * i + scrollOffset);
                else font.drawTextColored(g, lines[i], rect.left, rect.top + offsetY + font.getFontHeight() * i + scrollOffset, 0, wrapMode);
            }
            // After pauseScroll the text holds still. Then each frame adds scrollSpeed *
            // scrollStep, which is 3 px upward with the defaults.
            if (pauseFrames > 0) {
                --pauseFrames;
            } else {
                scrollOffset = (short)(scrollOffset + scrollSpeed * scrollStep);
            }
            // restart from below once the text has scrolled out at the top
            if (scrollOffset <= -(lineCount * font.getFontHeight() + 5)) scrollOffset = (short)rect.getHeight();
            g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        } else if (!centered && !fixedLayout) {
            int totalWidth = 0;
            for (int i = 0; i < lines.length && lines[i] != null && i <= lineCount; ++i) {
                if (pathIndex == 3) {
                    totalWidth = font.stringWidth(lines[i]);
                    int stringX = rect.left + (rect.width - totalWidth) / 2;
                    int lineStep = font.getFontHeight() + lineSpacing;
                    // Centres the block of lines vertically: a height of 60, 3 lines and a
                    // lineStep of 14 give startY = top + (60 - 42) / 2 = top + 9.
                    int startY = rect.top + (rect.height - lineCount * lineStep) / 2;
                    if (lineCount == 1) {
                        startY = rect.top + (rect.height - lineStep) / 2;
                        if (wrapMode == -1) {
                            font.drawText(g, lines[i], stringX + offsetX, startY + offsetY + font.getFontHeight() * i);
                            continue;
                        }
                        font.drawTextColored(g, lines[i], stringX + offsetX, startY + offsetY + font.getFontHeight() * i, 0, wrapMode);
                        continue;
                    }
                    if (wrapMode == -1) {
                        font.drawText(g, lines[i], stringX + offsetX, startY + offsetY + lineStep * i);
                        continue;
                    }
                    font.drawTextColored(g, lines[i], stringX + offsetX, startY + offsetY + lineStep * i, 0, wrapMode);
                    continue;
                }
                if (wrapMode == -1) font.drawText(g, lines[i], rect.left, rect.top + offsetY + font.getFontHeight() * i);
                else font.drawTextColored(g, lines[i], rect.left, rect.top + offsetY + font.getFontHeight() * i, 0, wrapMode);
            }
        } else if (!centered && fixedLayout) {
            int totalWidth = 0;
            int stringX = 0;
            // Only lines[0] is drawn. It is centred when pathIndex is 3 and shifted sideways by
            // scrollOffset.
            if (pathIndex == 3) {
                totalWidth = font.stringWidth(lines[0]);
                stringX = (rect.width - totalWidth) / 2;
            }
            int startY = rect.top + (rect.height - font.getFontHeight() * lineCount) / 2;
            if (wrapMode == -1) {
                font.drawText(g, lines[0], stringX + (rect.left + offsetX) + scrollOffset, startY + offsetY);
            } else {
                font.drawTextColored(g, lines[0], stringX + (rect.left + offsetX) + scrollOffset, startY + offsetY, 0, wrapMode);
            }
            // single line wider than the rect bounces back and forth
            if (contentWidth > rect.width) {
                int overflow = contentWidth - rect.width;
                // The check runs before the step. Content of 130 px in a 100 px rect allows ±30.
                // Moving left by 3 from 0, the offset reaches -33, the sign flips, and it returns
                // through -30 toward +33.
                if (rect.left + scrollOffset < rect.left - overflow || rect.right + scrollOffset > rect.right + overflow) {
                    scrollSpeed = -scrollSpeed;
                }
                scrollOffset = (short)(scrollOffset + scrollStep * scrollSpeed);
            }
        } else {
            int row = 0;
            // Page currentColumn shows columns lines starting at currentColumn * columns. Lines
            // past lineCount are skipped, so the last page may run short.
            for (int startIndex = currentColumn * columns; startIndex < currentColumn * columns + columns; ++startIndex) {
                if (startIndex < lineCount && lines[startIndex] != null) {
                    if (wrapMode == -1) {
                        font.drawText(g, lines[startIndex], rect.left + offsetX, rect.top + offsetY + font.getFontHeight() * row);
                    } else {
                        font.drawTextColored(g, lines[startIndex], rect.left + offsetX, rect.top + offsetY + font.getFontHeight() * row, 0, wrapMode);
                    }
                }
                // row advances even for skipped slots, so each line keeps its place on the page.
                ++row;
            }
        }
        if (layer != -1) font.setColor(oldColor);
        g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
        commitMove();
        if (textColor != -1) font.setOutlineColor(oldOutline);
    }

    /**
     * A label kept for callers. No drawing reads it.
     */
    public final void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public final int getKind() {
        return 6;
    }

    public final void setText(String text) {
        // Drops the old array so the split fills a fresh one sized to this text. The split uses
        // the current fixedLayout and centered values.
        lineCount = 0;
        this.text = text;
        lines = null;
        if (lines == null) lines = new String[text == null ? maxLines : Math.max(maxLines, text.length())];
         splitLines(this.text);
    }

    public final String getTag() {
        return tag;
    }

    public final void enableCentering() {
        // Sets wrapMode to 0: every text draw goes through drawTextColored (outlined), anchored top-left
        // at the x that the draw has already centred.
        wrapMode = 0;
    }

    /**
     * With the default scrollSpeed of -1, auto-scroll then moves 1 px per frame instead of 3.
     */
    public final void setScrollStep() {
        scrollStep = 1;
    }

    public final void pauseScroll() {
        // Holds auto-scroll still for the next 20 draws. The countdown runs only in the
        // auto-scroll branch of draw.
        pauseFrames = 20;
    }

    public final void setFixedLayout() {
        // Affects only text split after this call. It also resets the static maxLines, which
        // changes array sizing for every TextBlock.
        fixedLayout = true;
        maxLines = 15;
    }

    public final String getText() {
        return text;
    }

    public final void enableAutoScroll() {
        // Auto-scroll is checked first in draw, so it overrides the fixed and column layouts.
        autoScroll = true;
    }
}
