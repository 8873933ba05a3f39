/*
 * Lays out a tooltip's content held in rawLines, where a "$" string stands for the next
 * FrameSprite in entries and other strings are text. measure puts everything on one row to get a
 * natural width and height. wrapLines uses that width to split text into pieces in wrappedLines,
 * with "&" row breaks between them, and rebuilds the per-piece colour tables and the per-row
 * heights that give the wrapped height. parseEntry builds the FrameSprites, and clear drops all
 * the arrays, so new ones are needed before the layout is used again.
 */
package com.app.map;

// 文本排版引擎
// 负责把原始文本行按面板宽度换行，并与图标项混排。
public final class TextLayout {

    /**
     * Each "$" in rawLines takes the next entry in order; clear and parseEntry use slots 0 to 4.
     */
    public FrameSprite[] entries;
    public int pendingIndex = -1;
    public String[] rawLines;  //原始数据
    public String[] wrappedLines;  //经过排版后的结果
    /**
     * Paired by slot with colorValues. Before wrapping, a slot names a raw line number; after
     * wrapping, it names a wrappedLines index, and a colour of -1 means no match was found.
     */
    public int[] colorSegments;
    public int[] colorValues;
    public int measuredWidth;
    public int measuredHeight;
    /**
     * One height per output row, filled by wrapLines; zero slots are skipped when summing.
     */
    public int[] lineHeights;
    public int lineLimit;
    /** Colours set in this line so far (colorSegments/colorValues entries). */
    public int colorCount;
    /** The line number of this layout in its panel. */
    public int index;
    public TooltipPanel owner;   //所属面板

    public TextLayout(TooltipPanel render) {
        owner = render;
    }
    //全部清理掉
    public final void clear() {
        int i;
        for (i = 0; i < 15; i++) {
            if (rawLines[i] != null) {
                rawLines[i] = null;
            }
        }
        for (i = 0; i < 20; i++) {
            if (wrappedLines[i] != null) {
                wrappedLines[i] = null;
            }
        }
        rawLines = null;
        wrappedLines = null;
        for (i = 0; i < 5; i++) {
            if (entries[i] != null) {
                entries[i] = null;
            }
        }
        entries = null;
        if (colorSegments != null) {
            colorSegments = null;
        }
        colorSegments = null;
        colorValues = null;
    }

    // 解析以逗号分隔的三个整数并生成图标项
    public final void parseEntry(String text, int type) {
        // The text needs one character before and one after the numbers: "[10,20,30]" yields 10,
        // 20 and 30. Each value is cut from just after the previous delimiter up to the current
        // one, which drops the final character. Missing values stay -1 and extra ones are ignored.
        // A parse error is printed and leaves entries[type] unchanged.
        try {
            int x = -1;
            int y = -1;
            int j = -1;
            int start = 0;
            int pos = 0;
            for (int k = 0, order = 0; k < text.length(); k++, pos++) {
                if (text.charAt(k) == ',' || k == text.length() - 1) {
                    String value = text.substring(start + 1, pos);
                    start = pos;
                    switch (order++) {
                    case 0:
                        x = Integer.parseInt(value);
                        break;
                    case 1:
                        y = Integer.parseInt(value);
                        break;
                    case 2:
                        j = Integer.parseInt(value);
                        break;
                    }
                }
            }
            entries[type] = new FrameSprite(x, y, j);
        } catch (Exception exc) {
            System.out.println(exc.toString());
        }
    }
    //按面板宽度换行
    public final void wrapLines() {
        // owner.wrapWidth is the wrap limit in pixels, and the layout only changes when the
        // measured width is above it.
        if (measuredWidth > 0 && measuredWidth > owner.wrapWidth) {
            // measure must run first, because measuredWidth comes from it. lineIndex is the next
            // colour slot, lineWidth the width used by entries on the current row, outIndex the
            // next wrappedLines slot and currentFirstSegment the next lineHeights slot.
            int lineIndex = 0;
            int lineWidth = 0;
            int entryIndex = 0;
            int outIndex = 0;
            int currentFirstSegment = 0;
            int maxHeight = 0;
            int lineCount = 0;
            // The first ten slots are copied here because colorSegments and colorValues are
            // rewritten in the loop while the old colours are still read.
            int[] originalSegments = new int[10];
            int[] originalColors = new int[10];
            for (int idx = 0; idx < 10; idx++) {
                originalSegments[idx] = colorSegments[idx];
                originalColors[idx] = colorValues[idx];
            }
            // Room for ten output rows.
            lineHeights = new int[10];
            for (lineCount = 0; lineCount < 16 && rawLines[lineCount] != null; lineCount++) {
                if (rawLines[lineCount] == "$") {
                    if (maxHeight < entries[entryIndex].rect.getHeight()) {
                        maxHeight = entries[entryIndex].rect.getHeight();
                    }
                    // An entry that overflows still stays on the current row, and the break is
                    // placed after it, so the next row starts empty.
                    if (entries[entryIndex].rect.getWidth() + lineWidth > owner.wrapWidth) {
                        wrappedLines[outIndex++] = "$";
                        wrappedLines[outIndex++] = "&";
                        lineHeights[currentFirstSegment++] = maxHeight;
                        lineWidth = 0;
                    } else {
                        wrappedLines[outIndex++] = "$";
                        lineWidth += entries[entryIndex].rect.getWidth();
                    }
                    maxHeight = 0;
                    entryIndex++;
                } else {
                    int n = 0, i = 0, j = 0, k = 0; //char width  line width  line start index current index
                    while (k < rawLines[lineCount].length()) {
                        n = TooltipPanel.font.charWidthAt(rawLines[lineCount], k);
                        //当前宽度超过面板宽度
                        if (lineWidth + i + n > owner.wrapWidth) {
                            // Character k is left out of the emitted piece and starts the next
                            // one, since j moves to k and i += n follows. With wrapWidth 50,
                            // 10-pixel characters and "abcdefg", k 5 overflows, giving "abcde",
                            // "&", then "fg", "&".
                            wrappedLines[outIndex++] = rawLines[lineCount].substring(j, k);
                            colorSegments[lineIndex] = outIndex - 1;
                            // The piece takes its colour as the last piece does below.
                            int color = -1;
                            for (int idx = 0; idx < originalSegments.length; idx++) {
                                if (originalSegments[idx] == lineCount) color = originalColors[idx];
                            }
                            colorValues[lineIndex++] = color;
                            wrappedLines[outIndex++] = "&";
                            lineWidth = 0;
                            i = 0;
                            if (maxHeight < TooltipPanel.font.getFontHeight()) {
                                maxHeight = TooltipPanel.font.getFontHeight();
                            }
                            // The row is at least one font height tall, or taller if an entry
                            // raised maxHeight earlier on this row.
                            lineHeights[currentFirstSegment++] = maxHeight;
                            j = k;
                        }
                        i += n;
                        // The last character closes the raw line with its piece and a "&", so each
                        // text line ends a row; an empty string emits nothing.
                        if (k == rawLines[lineCount].length() - 1 && j <= k) {
                            wrappedLines[outIndex++] = rawLines[lineCount].substring(j, k + 1);
                            colorSegments[lineIndex] = outIndex - 1;
                            int color = -1;
                            // The last piece takes its colour from the old slot whose first
                            // segment was this raw line. It is -1 if there is none, and the last
                            // match wins.
                            for (int idx = 0; idx < originalSegments.length; idx++) {
                                if (originalSegments[idx] == lineCount) {
                                    color = originalColors[idx];
                                }
                            }
                            colorValues[lineIndex] = color;
                            wrappedLines[outIndex++] = "&";
                            lineHeights[currentFirstSegment++] = TooltipPanel.font.getFontHeight();
                            lineIndex++;
                        }
                        k++;
                    }
                }
            }
            // Rows never filled stay 0 and add nothing.
            int totalHeight = 0;
            for (int idx = 0; idx < lineHeights.length; idx++) {
                if (lineHeights[idx] != 0) {
                    totalHeight += lineHeights[idx];
                }
            }
            measuredHeight = totalHeight;
            // After wrapping, the width is reported as the wrap limit, not as the widest row.
            measuredWidth = owner.wrapWidth;
        }
    }

    //计算面板尺寸
    public final void measure() {
        //高度  当前行宽度  实体下标
        int h = 0, currentLine = 0, entryIndex = 0;
        int i;
        // All raw lines are measured as one row: widths add across text, separators and entries,
        // and the height is the tallest item. Text 12 pixels wide in a 16-pixel font followed by a
        // 20 by 30 entry gives 32 by 30. Measuring stops at the first null or after 15 lines.
        for (i = 0; i < 15; i++) {
            if (rawLines[i] == null) {
                break;
            }
            if (rawLines[i] == "$") {
                if (h < entries[entryIndex].rect.height) {
                    h = entries[entryIndex].rect.height;
                }
                currentLine = entries[entryIndex].rect.width + currentLine;
                entryIndex++;
            } else if (rawLines[i].equals("-")) {
                currentLine += TooltipPanel.font.stringWidth(rawLines[i]);
                // A "-" line sets the height to 2 outright, replacing any taller value so far;
                // later items can raise it again.
                h = 2;
            } else {
                currentLine = TooltipPanel.font.stringWidth(rawLines[i]) + currentLine; //计算宽度
                if (h < TooltipPanel.font.getFontHeight()) {
                    h = TooltipPanel.font.getFontHeight();
                }
            }
        }
        measuredWidth = currentLine;
        measuredHeight = h;
    }
}
