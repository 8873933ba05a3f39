/*
 * Builds, lays out and draws a multi-line text panel from a small markup, with optional line
 * selection and a speech-bubble background. setText, showAt, showAtItem and showCompact each clear
 * the old content with reset, parse the markup into the 20-entry lines array with parseMarkup,
 * size it with measureLayout, then place the origin and, unless alignment is 3, reserve a
 * SpeechBubbles slot whose id is kept in backgroundId. draw walks the stored layouts each frame,
 * while handleInput, selectNext and selectPrevious move the highlighted line through
 * selectionSlots. The static font is shared by every panel, and draw changes its colour
 * temporarily and restores it per part and per line.
 */
package com.app.map;

import app.GameCanvas;
import app.input.Input;
import app.screen2.WindowManager;
import com.game.buff.Equipment;
import com.app.item.ItemStats;
import com.game.text.BitmapFont;
import platform.ui.graphics.Graphics;

/**
 * Panel sprite whose lines are TextLayout objects that point back to it through their owner field,
 * so layouts read its padding, origin, border colour, text style and item while parsing and
 * drawing.
 */
public final class TooltipPanel extends Sprite {

    /**
     * Placement mode: 3 pins the origin to rect's top-left and allocates no bubble, 0 and 2
     * allocate a bubble, and any other value also resets selectionIndex. draw fills the selected
     * line's background only when this is 1.
     */
    public byte alignment;
    /**
     * Passed as the style argument of every drawTextAligned call made for this panel's text parts.
     */
    byte textStyle = 0;
    /**
     * Top-left point where draw starts the first line; set by the show methods and replaced by
     * rect's corner whenever alignment is 3.
     */
    public int originX;
    public int originY;
    /**
     * Point given to the show methods; the origin is centred horizontally on it or taken from the
     * bubble placed around it.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Widest line plus paddingX on both sides, set by measureLayout; used to centre lines in
     * layoutMode 3 and to size separator lines.
     */
    public int contentWidth;
    /**
     * Sum of all line heights plus 2 * paddingY per line, matching how far draw advances after
     * each line.
     */
    public int contentHeight;
    /**
     * showCompact sets these to 5 and 3, and nothing in this class sets them back, so later calls
     * on the same panel keep the larger padding.
     */
    public int paddingX = 2;
    public int paddingY = 1;
    public int lineCount;
    public boolean drawBorder;
    /**
     * Index into lines of the highlighted line; parseMarkup sets it to the first selectable line,
     * or -1 when slots exist but this text marked none, which matches no line in draw.
     */
    private int selectedLine;
    /**
     * Line numbers of '@' lines in text order, -1 for unused entries. Created with 10 entries on
     * the first '@' and kept across reset, which only refills it with -1.
     */
    public int[] selectionSlots;
    public int selectionIndex;
    /**
     * Number of '@' markers in the current text; handleInput compares it with selectionIndex to
     * tell whether the last choice is selected.
     */
    public int selectableCount;
    /**
     * Fixed at 20 layouts; every loop over it stops at the first null, so lines must be filled
     * from index 0 without gaps.
     */
    TextLayout[] lines = new TextLayout[20];
    /**
     * Both constructors overwrite this default before the panel is used.
     */
    public int wrapWidth = 620;

    /**
     * SpeechBubbles slot id of this panel's background, -1 until a show method allocates one; hide
     * checks for -1 before releasing it.
     */
    public int backgroundId = -1;
    /**
     * When not -1, the first line is drawn in this colour and the font colour is restored
     * afterwards; only showAtItem sets it.
     */
    public int highlightColor = -1;
    /**
     * Shared by all panels and loaded by whichever constructor runs first; each constructor also
     * resets its colour.
     */
    public static BitmapFont font;

    public int lineIndex;
    public int frameColor;
    public int backgroundColor;

    /**
     * Size argument passed to SpeechBubbles.addBubble when alignment is 0 in showAt and
     * showAtItem.
     */
    public static int maxWidth = 20;

    /**
     * Colour of the separator drawn for a "-" part.
     */
    public int borderColor = 0x650407;

    public int flags = 0;

    /**
     * When 3, draw centres each line horizontally within the content or rect width; any other
     * value left-aligns lines at originX.
     */
    public int layoutMode;
    /**
     * Equipment read by the stat tags in parseMarkup; when null they read the equipment of the
     * current ItemScreen instead.
     */
    public Equipment item = null;


    /**
     * Builds a free-floating panel that stays inactive until a show method runs. wrapWidth becomes
     * eleven font heights, so a 12-pixel font gives 132.
     */
    public TooltipPanel(byte alignment, int layoutMode) {
        if (font == null) {
            font = new BitmapFont("font.bin");
        }
        font.setColor(0xC0A482);
        wrapWidth = font.getFontHeight() * 11;
        lineIndex = 0;
        this.frameColor = 0x7f7f7f7f;
        this.backgroundColor = 0xffffff;
        this.active = false;
        this.alignment = alignment;
        this.layoutMode = layoutMode;
    }

    /**
     * Builds a panel bound to the HUD rectangle of the given group and index; alignment is forced
     * to 3 so the origin always follows that rectangle, and wrapWidth takes its width.
     */
    public TooltipPanel(int group, int index, int layoutMode) {
        this.rect = new Rect(HudData.getRect(group, index));
        if (font == null) {
            font = new BitmapFont("font.bin");
        }
        font.setColor(0xC0A482);
        wrapWidth = rect.getWidth();
        lineIndex = 0;
        this.frameColor = 0x7f7f7f7f;
        this.backgroundColor = 0xffffff;
        this.active = false;
        this.alignment = 3;
        this.layoutMode = layoutMode;
    }

    // Lines are separated by '|', '@' marks a selectable line and "#tag#" inserts a value, a colour or an icon.
    private void parseMarkup(String text) {
        // Count of '@' markers met so far, used both as the next free selectionSlots index and, at
        // the end, as selectableCount.
        int selectable = 0;
        int lineStart = 0;
        int lineEnd = 0;
        int lineNo = 0;

        // lineEnd is incremented at the end of every pass, so at the start of each pass it equals
        // i. For "Hi|@Buy|@Sell" the lines become "Hi", "Buy" and "Sell", selectionSlots starts
        // {1, 2, -1, ...} and selectedLine is 1.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '@') {
                // On the first line the start moves past the '@'; on later lines it moves onto the
                // '@' and the lineStart++ at the next '|' then skips it. Either way the '@' and
                // any text before it on the same line are dropped.
                lineStart = lineNo == 0 ? lineEnd + 1 : lineEnd;
                if (selectionSlots == null) {
                    selectionSlots = new int[10];
                    for (int j = 0; j < 10; j++) {
                        selectionSlots[j] = -1;
                    }
                }
                selectionSlots[selectable] = lineNo;
                selectable++;
            }
            // The last character also closes a line, so the text needs no trailing '|'.
            if (text.charAt(i) == '|' || i == text.length() - 1) {
                // From the second line on, lineStart still points at the previous '|', which this
                // step skips.
                if (lineNo > 0) {
                    lineStart++;
                }
                // The closing character is not a '|' here, so the end moves past it to keep it in
                // the line.
                if (i == text.length() - 1) {
                    lineEnd++;
                }

                String line = text.substring(lineStart, lineEnd);
                lines[lineNo] = new TextLayout(this);
                TextLayout layout = lines[lineNo];
                // Each line holds at most 15 parts, 5 icons and 10 coloured parts; the colour
                // arrays start at -1 so draw's lookup ignores unused entries.
                layout.entries = new FrameSprite[5];
                layout.rawLines = new String[15];
                layout.wrappedLines = new String[20];
                layout.index = lineNo;
                layout.colorSegments = new int[10];
                layout.colorValues = new int[10];
                for (int j = 0; j < 10; j++) {
                    layout.colorSegments[j] = -1;
                    layout.colorValues[j] = -1;
                }
                layout.colorCount = 0;

                int iconCount = 0;
                int partCount = 0;
                boolean inTag = false;
                int segmentStart = 0;
                // Text between tags becomes a part of its own and each tag first reserves a "$"
                // placeholder part, which the closing '#' then replaces with a value, removes or
                // keeps for an icon.
                for (int pos = 0; pos < line.length(); pos++) {
                    if (line.charAt(pos) == '#') {
                        if (!inTag) {
                            // A tag at the start of the line or straight after another tag has no
                            // text to flush, so only the placeholder is added.
                            if (segmentStart == pos) {
                                layout.rawLines[partCount] = "$";
                                inTag = true;
                                segmentStart = pos;
                                partCount++;
                                continue;
                            }
                            layout.rawLines[partCount++] = line.substring(segmentStart, pos);
                            inTag = true;
                            layout.rawLines[partCount++] = "$";
                            segmentStart = pos;
                        } else {
                            // segmentStart points at the opening '#', so tag keeps both '#'
                            // characters and key is the text between them.
                            String tag = line.substring(segmentStart, pos + 1);
                            String key = tag.substring(1, tag.length() - 1);
                            // slot of the "$" placeholder to clear, or -1 when the tag is an icon
                            int slot;
                            if (key.equals("lv")) {
                                // With no item set, stat tags read the equipment of the current
                                // screen, so the cast needs WindowManager.currentScreen to be an
                                // ItemScreen. setText, showAt and showCompact always clear item,
                                // so they rely on that screen.
                                int level = ItemStats.getLevel(layout.owner.item == null ? ((ItemScreen) WindowManager.currentScreen).equipment : layout.owner.item);
                                int playerLevel = GameCanvas.player.stats[19];
                                // The value replaces the placeholder and also gets its own colour
                                // entry: one colour when the player's stats[19] is at least the
                                // item level, another otherwise.
                                layout.rawLines[partCount - 1] = Integer.toString(level);
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                if (playerLevel >= level) {
                                    layout.colorValues[layout.colorCount++] = 65280;
                                } else {
                                    layout.colorValues[layout.colorCount++] = 16711680;
                                }
                                // slot equal to partCount clears an entry past the last part, so
                                // the value stays in place as a normal part.
                                slot = partCount;
                            } else if (key.equals("def")) {
                                Equipment target;
                                if (layout.owner.item == null) {
                                    target = ((ItemScreen) WindowManager.currentScreen).equipment;
                                } else {
                                    target = layout.owner.item;
                                }
                                // A target whose stats[9] equals 1000 shows "???" instead of the
                                // computed value; every other stat tag below follows the same
                                // rule.
                                layout.rawLines[partCount - 1] = target.stats[9] == 1000 ? "???" : Integer.toString(ItemStats.getDefense(target));
                                slot = partCount;
                            } else if (key.equals("atk")) {
                                Equipment target;
                                if (layout.owner.item == null) {
                                    target = ((ItemScreen) WindowManager.currentScreen).equipment;
                                } else {
                                    target = layout.owner.item;
                                }
                                layout.rawLines[partCount - 1] = target.stats[9] == 1000 ? "???" : Integer.toString(ItemStats.getAttack(target));
                                slot = partCount;
                            } else if (key.equals("hit")) {
                                Equipment target;
                                if (layout.owner.item == null) {
                                    target = ((ItemScreen) WindowManager.currentScreen).equipment;
                                } else {
                                    target = layout.owner.item;
                                }
                                layout.rawLines[partCount - 1] = target.stats[9] == 1000 ? "???" : Integer.toString(ItemStats.getHit(target));
                                slot = partCount;
                            } else if (key.equals("cri")) {
                                Equipment target;
                                if (layout.owner.item == null) {
                                    target = ((ItemScreen) WindowManager.currentScreen).equipment;
                                } else {
                                    target = layout.owner.item;
                                }
                                String value;
                                if (target.stats[9] == 1000) {
                                    value = "???";
                                } else {
                                    // the value is in tenths of a percent
                                    String digits = Integer.toString(ItemStats.getCritical(target));
                                    // Example: 5 gives "0.5%" and 125 gives "12.5%", by placing a
                                    // point before the last digit.
                                    value = digits.length() <= 1 ? "0." + digits + "%"
                                            : digits.substring(0, digits.length() - 1) + "." + digits.substring(digits.length() - 1) + "%";
                                }
                                layout.rawLines[partCount - 1] = value;
                                slot = partCount;
                            } else if (key.equals("hp")) {
                                Equipment target;
                                if (layout.owner.item == null) {
                                    target = ((ItemScreen) WindowManager.currentScreen).equipment;
                                } else {
                                    target = layout.owner.item;
                                }
                                if (target.stats[9] == 1000) {
                                    layout.rawLines[partCount - 1] = "???";
                                } else {
                                    layout.rawLines[partCount - 1] = Integer.toString(ItemStats.getHp(target));
                                }
                                slot = partCount;
                            } else if (key.equals("mp")) {
                                Equipment target;
                                if (layout.owner.item == null) {
                                    target = ((ItemScreen) WindowManager.currentScreen).equipment;
                                } else {
                                    target = layout.owner.item;
                                }
                                if (target.stats[9] == 1000) {
                                    layout.rawLines[partCount - 1] = "???";
                                } else {
                                    layout.rawLines[partCount - 1] = Integer.toString(ItemStats.getMp(target));
                                }
                                slot = partCount;
                            } else if (key.equals("dge")) {
                                Equipment target;
                                if (layout.owner.item == null) {
                                    target = ((ItemScreen) WindowManager.currentScreen).equipment;
                                } else {
                                    target = layout.owner.item;
                                }
                                if (target.stats[9] == 1000) {
                                    layout.rawLines[partCount - 1] = "???";
                                } else {
                                    layout.rawLines[partCount - 1] = Integer.toString(ItemStats.getDodge(target));
                                }
                                slot = partCount;
                            } else if (key.equals("Equip_1")) {
                                // A colour tag records the placeholder's index and then removes
                                // the placeholder, so the colour applies to the next part written
                                // to that index; "#Equip_Red#Sword" draws "Sword" as part 0 in
                                // that colour.
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                layout.colorValues[layout.colorCount++] = 16777214;
                                slot = partCount - 1;
                            } else if (key.equals("Equip_2")) {
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                layout.colorValues[layout.colorCount++] = 1172968;
                                slot = partCount - 1;
                            } else if (key.equals("Equip_3")) {
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                layout.colorValues[layout.colorCount++] = 12660479;
                                slot = partCount - 1;
                            } else if (key.equals("Equip_4")) {
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                layout.colorValues[layout.colorCount++] = 15770712;
                                slot = partCount - 1;
                            } else if (key.equals("Equip_5")) {
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                layout.colorValues[layout.colorCount++] = 16745472;
                                slot = partCount - 1;
                            } else if (key.equals("Equip_Damnation")) {
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                layout.colorValues[layout.colorCount++] = 6710886;
                                slot = partCount - 1;
                            } else if (key.equals("Equip_Suit")) {
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                layout.colorValues[layout.colorCount++] = 840716;
                                slot = partCount - 1;
                            } else if (key.equals("Equip_Common")) {
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                layout.colorValues[layout.colorCount++] = 16028459;
                                slot = partCount - 1;
                            } else if (key.equals("Equip_Red")) {
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                layout.colorValues[layout.colorCount++] = 16711680;
                                slot = partCount - 1;
                            } else if (key.equals("Equip_Green")) {
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                layout.colorValues[layout.colorCount++] = 65280;
                                slot = partCount - 1;
                            } else if (key.equals("INFO")) {
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                layout.colorValues[layout.colorCount++] = 16737677;
                                slot = partCount - 1;
                            } else if (key.equals("BLACK")) {
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                layout.colorValues[layout.colorCount++] = 0;
                                slot = partCount - 1;
                            } else if (key.equals("BROWN")) {
                                layout.colorSegments[layout.colorCount] = partCount - 1;
                                layout.colorValues[layout.colorCount++] = 4473924;
                                slot = partCount - 1;
                            } else {
                                // Any other key keeps its "$" placeholder and becomes an icon
                                // entry; draw consumes icon entries in the order their
                                // placeholders appear.
                                slot = -1;
                            }
                            // Setting partCount back to slot makes the next part overwrite the
                            // cleared index.
                            if (slot != -1) {
                                layout.rawLines[slot] = null;
                                partCount = slot;
                            } else {
                                layout.parseEntry(tag, iconCount);
                                iconCount++;
                            }
                            segmentStart = pos + 1;
                            inTag = false;
                        }
                    }
                    // Flushes the text after the last tag; segmentStart <= pos fails when the line
                    // ends right after a closing '#'.
                    if (pos == line.length() - 1 && segmentStart <= pos) {
                        layout.rawLines[partCount] = line.substring(segmentStart, pos + 1);
                        partCount++;
                    }
                }
                // Sizing and wrapping run only after all parts, colours and icons of the line are
                // known.
                layout.measure();
                layout.wrapLines();
                lineNo++;
                // Leaves lineStart on this line's '|', which the next line skips with lineStart++.
                lineStart = lineEnd;
            }
            lineEnd++;
        }
        lineCount = lineNo;
        selectableCount = selectable;
        if (selectionSlots != null) {
            // Selection starts on the first selectable line, and selectionIndex is left for the
            // show methods to reset.
            selectedLine = selectionSlots[0];
        }
    }

    /**
     * Clears every stored layout and the selection state before a new text is parsed;
     * selectionSlots keeps its array and is only refilled with -1.
     */
    private void reset() {
        GameCanvas.resetDrawColor();
        for (int i = 0; i < 20 && lines[i] != null; i++) {
            lines[i].clear();
            lines[i] = null;
        }
        lineCount = 0;
        selectableCount = 0;
        selectedLine = 0;
        if (selectionSlots != null) {
            for (int j = 0; j < selectionSlots.length; j++) {
                selectionSlots[j] = -1;
            }
        }
    }

    /**
     * Example: line widths 40 and 60, heights 12 and 12, paddingX 2, paddingY 1 give contentWidth
     * 60 + 4 = 64 and contentHeight 24 + 2 * 2 = 28.
     */
    private void measureLayout() {
        int peakWidth = 0;
        int totalHeight = 0;
        for (int i = 0; i < 20 && lines[i] != null; i++) {
            if (peakWidth < lines[i].measuredWidth) {
                peakWidth = lines[i].measuredWidth;
            }
            totalHeight += lines[i].measuredHeight;
        }
        contentWidth = peakWidth;
        contentHeight = totalHeight;
        contentWidth += paddingX << 1;
        contentHeight += lineCount * (paddingY << 1);
    }

    @Override
    public final void release() {
        for (int i = 0; i < 20; i++) {
            if (lines[i] != null) {
                lines[i].clear();
                lines[i] = null;
            }
        }
        lines = null;
    }

    public final void setTextStyle(byte style) {
        this.textStyle = style;
    }

    @Override
    public final void draw(Graphics g) {
        if (!active) {
            return;
        }
        interpolate();

        // Re-reads the rectangle every frame so a panel tied to it follows any move of that
        // rectangle.
        if (alignment == 3) {
            originY = rect.getTop();
            originX = rect.getLeft();
        }

        if (drawBorder) {
            rect.draw(g);
        }
        int contentLeft = originX;
        int contentTop = originY + paddingY + 1;

        int lineY = contentTop;

        for (int i = 0; i < 20 && lines[i] != null; i++) {
            int lineX;
            if (layoutMode == 3) {
                if (alignment == 3) {
                    // Subtraction binds tighter than the shift, so this is half the free width: a
                    // 64-pixel area and a 40-pixel line give an offset of 12.
                    lineX = contentLeft + (rect.width - lines[i].measuredWidth >> 1);
                } else {
                    lineX = contentLeft + (contentWidth - lines[i].measuredWidth >> 1);
                }
            } else {
                lineX = contentLeft;
            }
            // The background fill marks the selected line only for alignment 1 and uses
            // backgroundColor.
            if (selectedLine == i && alignment == 1) {
                g.setColor(backgroundColor);
                g.fillRect(lineX, lineY, lines[i].measuredWidth, lines[i].measuredHeight);
            }
            int savedColor = 0;

            // The first line is drawn in highlightColor and savedColor restores the shared font
            // colour after that line.
            if (highlightColor != -1 && i == 0) {
                savedColor = font.getColor();
                font.setColor(highlightColor);
            }

            if (lines[i].lineHeights != null) {
                int breakIdx = 0;
                int iconIdx = 0;
                int partIdx = 0;
                int curX = lineX;
                int curY = lineY;
                // Walks the wrapped parts: "-" draws a separator and moves down 3 pixels, "&"
                // starts the next row at the line's left edge, "$" draws the next icon entry and
                // any other part is text.
                while (partIdx < 15 && lines[i].wrappedLines[partIdx] != null) {
                    if (lines[i].wrappedLines[partIdx].equals("-")) {
                        int currentColor = g.getColor();
                        g.setColor(lines[i].owner.borderColor);

                        g.drawLine(lines[i].owner.originX + lines[i].owner.paddingX, curY, lines[i].owner.originX + lines[i].owner.paddingX + lines[i].owner.contentWidth - 9, curY);

                        g.setColor(currentColor);
                        curY += 3;
                    }
                    else if (lines[i].wrappedLines[partIdx] == "&") {
                        curX = lineX;
                        // Each "&" moves down by the height of the row it closes and advances
                        // breakIdx to the next row height.
                        curY = curY + lines[i].lineHeights[breakIdx];
                        breakIdx++;
                    }
                    else if (lines[i].wrappedLines[partIdx] != "$") {
                        boolean found = false;
                        int originalColor = 0;
                        // Uses the first colour entry recorded for this part index with a
                        // non-negative value; the font colour is restored right after the part is
                        // drawn.
                        for (int k = 0; k < 10; k++) {
                            if (lines[i].colorSegments[k] != partIdx || lines[i].colorValues[k] < 0) {
                                continue;
                            }
                            originalColor = font.getColor();
                            font.setColor(lines[i].colorValues[k]);
                            found = true;
                            break;
                        }
                        // Text is centred vertically within the current row by half of the row
                        // height minus the font height.
                        font.drawTextAligned(g, lines[i].wrappedLines[partIdx], curX, curY + (lines[i].lineHeights[breakIdx] - font.getFontHeight() >> 1), 20, lines[i].owner.textStyle);
                        curX += font.stringWidth(lines[i].wrappedLines[partIdx]);

                        if (found) {
                            font.setColor(originalColor);
                        }
                    }
                    else {
                        // The icon's rect is moved to the current pen position before drawing, and
                        // its width advances the pen.
                        lines[i].entries[iconIdx].rect.left = (short) curX;
                        lines[i].entries[iconIdx].rect.top = (short) curY;
                        lines[i].entries[iconIdx].setPosition(curX, curY);
                        lines[i].entries[iconIdx].draw(g);
                        curX += lines[i].entries[iconIdx].rect.width;
                        iconIdx++;
                    }
                    partIdx++;
                }
            } else {
                int iconIdx = 0;
                // Without wrapping, all parts of the line share one baseline row at lineY and
                // advance only horizontally.
                for (int k = 0; k < 15 && lines[i].rawLines[k] != null; k++) {
                    if (lines[i].rawLines[k].equals("-")) {
                        int currentColor = g.getColor();
                        g.setColor(lines[i].owner.borderColor);
                        // With alignment 3 the separator spans the rectangle width rather than the
                        // measured content width.
                        if (lines[i].owner.alignment == 3) {
                            g.drawLine(lines[i].owner.originX + lines[i].owner.paddingX, lineY, lines[i].owner.originX + lines[i].owner.paddingX + lines[i].owner.rect.width - 9, lineY);
                        } else {
                            g.drawLine(lines[i].owner.originX + lines[i].owner.paddingX, lineY, lines[i].owner.originX + lines[i].owner.paddingX + lines[i].owner.contentWidth - 9, lineY);
                        }

                        g.setColor(currentColor);
                    }
                    else if (lines[i].rawLines[k] != "$") {
                        boolean colorChangedInner = false;
                        int originalColorInner = 0;
                        for (int j = 0; j < 10; j++) {
                            if (lines[i].colorSegments[j] != k || lines[i].colorValues[j] < 0) {
                                continue;
                            }
                            originalColorInner = font.getColor();
                            font.setColor(lines[i].colorValues[j]);
                            colorChangedInner = true;
                            break;
                        }
                        font.setOutlineColor(0);

                        // Text is centred vertically within the line's measured height.
                        font.drawTextAligned(g, lines[i].rawLines[k], lineX, lineY + (lines[i].measuredHeight - font.getFontHeight() >> 1), 20, lines[i].owner.textStyle);
                        lineX += font.stringWidth(lines[i].rawLines[k]);

                        if (colorChangedInner) {
                            font.setColor(originalColorInner);
                        }
                    }
                    else {
                        lines[i].entries[iconIdx].rect.left = (short) lineX;
                        lines[i].entries[iconIdx].rect.top = (short) lineY;
                        lines[i].entries[iconIdx].draw(g);
                        lineX += lines[i].entries[iconIdx].rect.width;
                        iconIdx++;
                    }
                }
            }
            if (highlightColor != -1 && i == 0) {
                font.setColor(savedColor);
            }
            // Same per-line step that measureLayout uses for contentHeight, so the drawn lines
            // fill that height.
            lineY += lines[i].measuredHeight + (paddingY << 1);
        }
        commitMove();
    }

    /**
     * Shows text centred on the point (320, 180): contentWidth 64 and contentHeight 28 give
     * originX 288 and originY 166. Stat tags read the current ItemScreen because item is cleared
     * first.
     */
    public final void setText(String text) {
        item = null;
        reset();
        lineCount = 0;
        parseMarkup(text);
        measureLayout();

        originY = 180 - (contentHeight >> 1);
        originX = 320 - (contentWidth >> 1);

        active = true;
        if (alignment == 0) {
            // The bubble slot starts 3 pixels above and left of the origin and is 1 pixel larger
            // than the content.
            backgroundId = SpeechBubbles.allocateSlot(originX - 3, originY - 3, originX - 3, originY - 3, contentWidth + 1, contentHeight + 1, SpeechBubbles.BUBBLE_YELLOW, true, 1);
        }
        else if (alignment == 3) {
            originY = rect.getTop();
            originX = rect.getLeft();
        }
        else if (alignment == 2) {
            backgroundId = SpeechBubbles.allocateSlot(originX - 3, originY - 3, originX - 3, originY - 3, contentWidth + 1, contentHeight + 1, SpeechBubbles.BUBBLE_YELLOW, true, 1);
        }
        else {
            backgroundId = SpeechBubbles.allocateSlot(originX - 3, originY - 3, originX - 3, originY - 3, contentWidth + 1, contentHeight + 1, SpeechBubbles.BUBBLE_YELLOW, true, 1);
            // Only this branch resets selectionIndex, so a fresh selectable list starts on its
            // first slot.
            selectionIndex = 0;
        }
    }

    /**
     * Shows text centred horizontally on (x, y); for alignment 0 and the fallback branch the
     * bubble decides the final origin, which is read back from SpeechBubbles.slots.
     */
    public final void showAt(String text, int x, int y) {
        item = null;
        reset();
        lineCount = 0;
        parseMarkup(text);
        anchorX = x;
        anchorY = y;
        measureLayout();
        originY = anchorY;
        originX = anchorX - (contentWidth >> 1);

        active = true;
        if (alignment == 0) {
            backgroundId = SpeechBubbles.addBubble(anchorX, anchorY, contentWidth, contentHeight, maxWidth, SpeechBubbles.BUBBLE_YELLOW, false, 1);

            // Entries 1 and 2 of the slot are used as its left and top; the 3-pixel inset keeps
            // the text inside the bubble, while the fallback branch below uses no inset.
            originX = SpeechBubbles.slots[backgroundId][1] + 3;
            originY = SpeechBubbles.slots[backgroundId][2] + 3;
        }
        else if (alignment == 3) {
            originY = rect.getTop();
            originX = rect.getLeft();
        }
        else if (alignment == 2) {
            backgroundId = SpeechBubbles.allocateSlot(originX - 3, originY - 3, originX - 3, originY - 3, contentWidth + 1, contentHeight + 1, SpeechBubbles.BUBBLE_YELLOW, true, 1);
        }
        else {
            backgroundId = SpeechBubbles.addBubble(anchorX, anchorY, contentWidth, contentHeight, 5, SpeechBubbles.BUBBLE_YELLOW, false, 1);
            selectionIndex = 0;

            originX = SpeechBubbles.slots[backgroundId][1];
            originY = SpeechBubbles.slots[backgroundId][2];
        }
    }

    /**
     * Same placement as showAt, but item is set before parsing so stat tags read the given
     * equipment; a null item makes them read the current ItemScreen.
     */
    public final void showAtItem(String text, int x, int y, Equipment item) {
        this.item = null;
        if (item != null) {
            this.item = item;
        }
        reset();
        lineCount = 0;
        parseMarkup(text);
        anchorX = x;
        anchorY = y;
        measureLayout();
        originY = anchorY;
        originX = anchorX - (contentWidth >> 1);

        active = true;
        if (alignment == 0) {
            backgroundId = SpeechBubbles.addBubble(anchorX, anchorY, contentWidth, contentHeight, maxWidth, SpeechBubbles.BUBBLE_YELLOW, false, 1);

            originX = SpeechBubbles.slots[backgroundId][1] + 3;
            originY = SpeechBubbles.slots[backgroundId][2] + 3;
        }
        else if (alignment == 3) {
            originY = rect.getTop();
            originX = rect.getLeft();
        }
        else if (alignment == 2) {
            backgroundId = SpeechBubbles.allocateSlot(originX - 3, originY - 3, originX - 3, originY - 3, contentWidth + 1, contentHeight + 1, SpeechBubbles.BUBBLE_YELLOW, true, 1);
        }
        else {
            backgroundId = SpeechBubbles.addBubble(anchorX, anchorY, contentWidth, contentHeight, 5, SpeechBubbles.BUBBLE_YELLOW, false, 1);
            selectionIndex = 0;

            originX = SpeechBubbles.slots[backgroundId][1];
            originY = SpeechBubbles.slots[backgroundId][2];
        }
        // For kind 10 the top four bits of the key choose the first-line colour: key 0x2345 gives
        // (0x2000 >> 12) = 2 and so 0xff5400. Other kinds and values above 4 leave highlightColor
        // as it was.
        if (item != null && item.getKind() == 10) {
            switch ((item.getKey() & 0xf000) >> 12) {
                case 0:
                    highlightColor = 0xffffff;
                    break;

                case 1:
                    highlightColor = 0xff00;
                    break;

                case 2:
                    highlightColor = 0xff5400;
                    break;

                case 3:
                    highlightColor = 0xa800ff;
                    break;

                case 4:
                    highlightColor = 0xc39100;
                    break;
            }
        }

    }

    @Override
    public final void setActive(boolean active) {
        super.setActive(active);
        if (!active) {
            SpeechBubbles.resetSlot(backgroundId);
        }
    }

    /**
     * Same placement as showAt with larger padding; the padding is set before parsing and
     * measuring so contentWidth and contentHeight include it. The bubble origin is taken without
     * an inset.
     */
    public final void showCompact(String text, int x, int y) {
        item = null;
        reset();
        paddingX = 5;
        paddingY = 3;
        lineCount = 0;
        parseMarkup(text);
        anchorX = x;
        anchorY = y;
        measureLayout();
        originY = anchorY;
        originX = anchorX - (contentWidth >> 1);

        active = true;
        if (alignment == 0) {
            backgroundId = SpeechBubbles.addBubble(anchorX, anchorY, contentWidth, contentHeight, 20, SpeechBubbles.BUBBLE_YELLOW, false, 1);
            originX = SpeechBubbles.slots[backgroundId][1];
            originY = SpeechBubbles.slots[backgroundId][2];
        }
        else if (alignment == 3) {
            originY = rect.getTop();
            originX = rect.getLeft();
        }
        else if (alignment == 2) {
            backgroundId = SpeechBubbles.allocateSlot(originX - 3, originY - 3, originX - 3, originY - 3, contentWidth + 1, contentHeight + 1, SpeechBubbles.BUBBLE_YELLOW, true, 1);
        }
        else {
            backgroundId = SpeechBubbles.addBubble(anchorX, anchorY, contentWidth, contentHeight, 5, SpeechBubbles.BUBBLE_YELLOW, true, 1);
            selectionIndex = 0;
            originX = SpeechBubbles.slots[backgroundId][1];
            originY = SpeechBubbles.slots[backgroundId][2];
        }
    }

    /**
     * Returns the first raw part of the selected line, which is the text after its '@' unless the
     * line starts with a tag; it needs at least one '@' in the current text.
     */
    public final String getSelectedText() {
        return lines[selectionSlots[selectionIndex]].rawLines[0];
    }

    /**
     * Moves the selection forward; draw highlights the new selectedLine on the next frame.
     */
    public final void selectNext() {
        // A text without '@' lines leaves nothing to select.
        if (selectionSlots == null) return;
        selectionIndex++;
        // Past the last used slot, or the last of the ten, the selection wraps to slot 0.
        if (selectionIndex < selectionSlots.length && selectionSlots[selectionIndex] != -1) {
            selectedLine = selectionSlots[selectionIndex];
        } else {
            selectionIndex = 0;
            selectedLine = selectionSlots[selectionIndex];
        }
    }

    /**
     * Moves the selection back, wrapping from the first slot to the last used one.
     */
    public final void selectPrevious() {
        if (selectionSlots == null) return;
        selectionIndex--;
        if (selectionIndex < 0 || selectionSlots[selectionIndex] == -1) {
            int cursor;
            for (cursor = 9; selectionSlots[cursor] == -1 && --cursor != 0;) {}
            selectionIndex = cursor;
            selectedLine = selectionSlots[selectionIndex];
        } else {
            selectedLine = selectionSlots[selectionIndex];
        }
    }

    /**
     * Deactivates the panel and releases its bubble when one was allocated; backgroundId keeps its
     * value.
     */
    public final void hide() {
        active = false;
        if (backgroundId != -1) {
            SpeechBubbles.resetSlot(backgroundId);
        }
    }

    /**
     * Returns true when this panel consumed the input and false when it is inactive or no handled
     * code is pressed. Codes 1 and 2 move the selection, 4 and 8 are consumed with no action, and
     * 8192 closes the panel.
     */
    public final boolean handleInput() {
        if (!active) {
            return false;
        }
        if (Input.isPressed(1)) {
            selectPrevious();
            return true;
        }
        if (Input.isPressed(2)) {
            selectNext();
            return true;
        }
        if (Input.isPressed(4) || Input.isPressed(8)) {
            return true;
        }
        if (Input.isPressed(8192)) {
            active = false;
            SpeechBubbles.resetSlot(backgroundId);
            return true;
        }
        // Code 16384 closes the panel only while the last selectable line is selected; on any
        // other line it is not consumed.
        if (Input.isPressed(16384) && selectableCount - 1 == selectionIndex) {
            active = false;
            SpeechBubbles.resetSlot(backgroundId);
            return true;
        }
        return false;
    }

}
