/*
 * A horizontal pager that is pages × 640 wide and slides left so that one 640 by 360 page is in
 * view. Its children are drawn offset by the panel's left and top. contains turns drags into
 * movement and page steps, or reads a tap on the PageIndicator. updateScroll clamps the page and
 * moves the panel a sixth of the way toward it on each call. settled reports whether the slide has
 * finished.
 */
package com.app.map;

import app.GameCanvas;
import app.GameUtil;
import platform.ui.graphics.Graphics;

import java.util.Enumeration;
import java.util.Vector;

public final class ScrollPanel extends Sprite {

    public Vector children;
    public PageIndicator indicator;
    public int pageCount;
    public int currentPage;
    public int lastPage;
    public boolean settled;

    public ScrollPanel(int pages) {
        children = new Vector();
        pageCount = 0;
        currentPage = 0;
        lastPage = 0;
        settled = true;
        // Example: three pages give a 1920 by 360 rect, and page 1 sits at left -640.
        rect.setBounds(0, 0, pages * 640, 360);
        if (altRect == null) {
            altRect = new Rect(rect);
        }
        pageCount = pages;
        currentPage = 0;
        active = true;
    }

    @Override
    public void draw(Graphics g) {
        if (active) {
            interpolate();
            Enumeration e = children.elements();
            while (e.hasMoreElements()) {
                Sprite spr = (Sprite)e.nextElement();
                if (spr != null) {
                    short left = rect.getLeft();
                    short top = rect.getTop();
                    // Children keep their own coordinates. The panel's position is passed as an
                    // offset, so they scroll with it.
                    spr.offsetX = left;
                    spr.offsetY = top;
                    spr.draw(g);
                }
            }

            if (indicator != null) {
                indicator.draw(g);
            }
            commitMove();
        }
    }

    public void addChild(Sprite child) {
        children.addElement(child);
    }

    @Override
    public boolean contains(int x, int y, byte state) {
        boolean result = false;
        if (indicator != null && indicator.contains(x, y, state)) {
            currentPage = indicator.selectedIndex;
            result = true;
        } else if (rect.contains(x, y) && state == 2) {
            // Past 10 pixels, the panel's left shifts by the whole distance from touchStart on
            // each call. Past 50 pixels it also steps one page, with a leftward drag going to the
            // next page.
            if (GameUtil.abs(GameCanvas.touchStart.x - x) > 10) {
                rect.setLeft(rect.getLeft() + (x - GameCanvas.touchStart.x));
            }
            if (GameUtil.abs(GameCanvas.touchStart.x - x) > 50) {
                if (GameCanvas.touchStart.x - x > 0) {
                    currentPage++;
                    if (currentPage >= pageCount - 1) {
                        currentPage = pageCount - 1;
                    }
                } else {
                    currentPage--;
                    if (currentPage < 0) {
                        currentPage = 0;
                    }
                }
            }
        }
        return result;
    }

    public void createIndicator() {
        indicator = new PageIndicator(this);
    }

    // Eases the panel toward the current page and snaps once it is close enough.
    public void updateScroll() {
        if (currentPage < 0) {
            currentPage = 0;
        }
        if (currentPage >= pageCount - 1) {
            currentPage = pageCount - 1;
        }
        if (indicator != null) {
            indicator.selectOption(currentPage);
        }
        // Overscroll past either end is pulled back by a sixth of the excess on each call.
        if (rect.getLeft() > 0) {
            settled = false;
            rect.setLeft(rect.getLeft() - rect.getLeft() / 6);
        }
        // k is the left edge of the last page. Example: 3 pages with width 1920 give -1280.
        int k = -(rect.getWidth() * (pageCount - 1)) / pageCount;
        if (rect.getLeft() < k) {
            settled = false;
            rect.setLeft((k - rect.getLeft()) / 6 + rect.getLeft());
        }
        if (lastPage != currentPage || rect.getLeft() % 640 != 0) {
            settled = false;
            // Moves a sixth of the remaining gap toward -(currentPage × 640) and snaps once within
            // 6 pixels. Example: going from 0 toward -640, the first step lands at -106.
            rect.setLeft(rect.getLeft() + (-(currentPage * rect.getWidth() / pageCount) - rect.getLeft()) / 6);
            if (GameUtil.abs(-(currentPage * rect.getWidth() / pageCount) - rect.getLeft()) <= 6) {
                settled = true;
                lastPage = currentPage;
                rect.setLeft(-(currentPage * rect.getWidth() / pageCount));
            }
        }
    }
}
