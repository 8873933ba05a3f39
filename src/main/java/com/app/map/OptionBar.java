/*
 * Lays out up to four buttons around a parent sprite, one for each '|'-separated label, and draws
 * and hit-tests them. layout creates each HudSprite only once and reuses it afterwards. Labelled
 * slots get the active sizes and empty slots get the idle ones with no label, then each button's
 * moveToRect is called with the parent's bounds. Every slot rectangle comes from one static Rect
 * that slotRect overwrites on each call, so its result must be copied at once, as layout does.
 */
package com.app.map;

import app.GameUtil;
import app.sound.SoundManager;
import com.game.text.BitmapFont;
import platform.ui.graphics.Graphics;

public final class OptionBar {

    public boolean enabled;

    public HudSprite[] buttons;

    /**
     * The active pair goes to the HudSprite constructor for labelled slots, and activeHeight alone
     * goes to setFrame when a button is reused. The idle pair does the same for empty slots.
     */
    public int activeWidth;
    public int activeHeight;

    public int idleWidth;
    public int idleHeight;

    BitmapFont labelFont;

    /**
     * Shared result of slotRect, overwritten by every call.
     */
    static Rect sharedRect = new Rect(0, 0, 0, 0);

    public OptionBar(BitmapFont font) {
        enabled = true;
        buttons = new HudSprite[4];
        activeWidth = 21;
        activeHeight = 3;
        idleWidth = 21;
        idleHeight = 4;
        labelFont = font;
    }

    public void layout(String options, Sprite parent) {
        String[] parts = GameUtil.split(options, "|");
        for (int i = 0; i < 4; i++) {
            // Example: "Yes|No" gives labelled slots 0 and 1, while slots 2 and 3 get the idle
            // frame with a null label.
            if (i <= parts.length - 1) {
                if (buttons[i] == null) {
                    buttons[i] = new HudSprite(activeWidth, activeHeight, (char)0);
                    buttons[i].rect.copyFrom(slotRect(parent, i));
                    buttons[i].setLabel(parts[i]);
                    buttons[i].setLabelFont(labelFont);
                    buttons[i].setPressSound(SoundManager.SFX_BUTTON);
                } else {
                    buttons[i].setFrame(activeHeight);
                    buttons[i].rect.copyFrom(slotRect(parent, i));
                    buttons[i].setLabelFont(labelFont);
                    buttons[i].setLabel(parts[i]);
                    buttons[i].setPressSound(SoundManager.SFX_BUTTON);
                }
            } else if (buttons[i] == null) {
                buttons[i] = new HudSprite(idleWidth, idleHeight, (char)0);
                buttons[i].rect.copyFrom(slotRect(parent, i));
                buttons[i].setLabel(null);
                buttons[i].setLabelFont(labelFont);
                buttons[i].setPressSound(SoundManager.SFX_BUTTON);
            } else {
                buttons[i].setFrame(idleHeight);
                buttons[i].rect.copyFrom(slotRect(parent, i));
                buttons[i].setLabel(null);
                buttons[i].setLabelFont(labelFont);
                buttons[i].setPressSound(SoundManager.SFX_BUTTON);
            }
            switch (i) {
                case 0:
                case 1:
                case 2:
                case 3:
                    buttons[i].moveToRect(parent.rect.left, parent.rect.top, parent.rect.width, parent.rect.height, 5);
                    break;
                default:
                    break;
            }
        }
    }

    // Slot above, right of, below and left of the parent, in that order.
    private static Rect slotRect(Sprite parent, int position) {
        // Each slot has the parent's size and is shifted by one parent width or height. Example: a
        // parent at (100, 50) sized 40 by 30 gives slot 1 at (140, 50) and slot 0 at (100, 20).
        switch (position) {
            case 0:
                sharedRect.setBounds(parent.rect.left, parent.rect.top - parent.rect.height, parent.rect.width, parent.rect.height);
                break;

            case 1:
                sharedRect.setBounds(parent.rect.left + parent.rect.width, parent.rect.top, parent.rect.width, parent.rect.height);
                break;

            case 2:
                sharedRect.setBounds(parent.rect.left, parent.rect.top + parent.rect.height, parent.rect.width, parent.rect.height);
                break;

            case 3:
                sharedRect.setBounds(parent.rect.left - parent.rect.width, parent.rect.top, parent.rect.width, parent.rect.height);
                break;

            default:
                return sharedRect;
        }
        return sharedRect;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Tests buttons in index order and returns the first hit, or -1 for none. Every slot must
     * already have been created by layout.
     */
    public int hitButton(int x, int y, byte state) {
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                if (buttons[i].contains(x, y, state)) {
                    return i;
                }
            }

        }
        return -1;
    }

    public void drawButtons(Graphics g) {
        if (buttons != null) {
            // A disabled bar draws nothing, but hitButton still tests its buttons.
            if (enabled) {
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i] != null) {
                        buttons[i].draw(g);
                    }
                }

            }
        }
    }

}
