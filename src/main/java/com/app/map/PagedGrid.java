/*
 * Shows a long list of item sprites through a fixed rows-by-columns grid of cell sprites, with the
 * visible window starting at item pageIndex*columns, so each page step scrolls by one row. Cells
 * are placed with addCell or setCell, then layoutCells records their rects in cellBounds, which
 * every fill routine copies onto the sprite it puts in a cell, so layoutCells must run first. The
 * list comes from the mission table, a Hashtable of Equipment or a Vector of achievements.
 * handleTouch, nextPage, previousPage and refresh redraw the window, while pageRow and pageColumn
 * keep a cursor inside it.
 */
package com.app.map;

import app.Achievement;
import app.GameCanvas;
import app.mission.Mission;
import app.mission.MissionTable;
import com.game.buff.Equipment;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 分页网格
 */
public final class PagedGrid {
    /**
     * Passed together with the cell position to setGridCell for every cell and extra.
     */
    public short gridId;
    /**
     * The full list; the cells show a window of it.
     */
    public Sprite[] items;
    /**
     * Rects of the cells as laid out, indexed row*columns+column; captured once by layoutCells and
     * used to position whatever sprite is put in a slot.
     */
    public Rect[] cellBounds;

    /**
     * Index of the first visible row of items: the window shows up to columns*rows items starting
     * at pageIndex*columns.
     */
    public int pageIndex;

    public int columns;
    public int rows;
    /**
     * Cursor column and row inside the visible window, moved by nextPage and previousPage.
     */
    public int pageColumn = 0;
    public int pageRow = 0;

    /**
     * Last Hashtable given to setItemsFromTable; compared by reference to skip rebuilding when the
     * same table is passed again.
     */
    public Hashtable itemMap;
    /**
     * Indexed [row][column]; the fill routines either replace these sprites or copy content into
     * them.
     */
    public Sprite[][] cells;

    public Sprite[] extras;

    /**
     * nextPage consults this; with false, moving on from the bottom row does nothing.
     */
    public boolean wrapAround = true;
    /**
     * Copied into showOverlay of every CardSprite built by setItemsFromTable.
     */
    public boolean sortEnabled = true;
    public boolean dirty;
    public boolean initialized;
    /**
     * Union of all cell rects, grown by layoutCells.
     */
    public Rect bounds;

    public IconItem iconItem;

    public PagedGrid(int gridIdentifier, int maxColumns, int maxRows, int maxExtras) {
        this.gridId = (short) gridIdentifier;
        this.columns = maxColumns;
        this.rows = maxRows;

        // Every cell starts null; until cells are added, cellAt finds nothing and the page fill
        // loops stop at the first slot.
        this.cells = new Sprite[this.rows][this.columns];
        // extras stays null when maxExtras is 0 or less.
        if (maxExtras > 0) {
            this.extras = new Sprite[maxExtras];
        }

        this.dirty = false;
        this.pageIndex = 0;

        this.initialized = true;
    }

    /**
     * Scans row by row and returns the first non-null cell whose rect contains the point, so with
     * overlapping cells the earlier one wins; null when no cell matches.
     */
    public final Sprite cellAt(int worldX, int worldY) {

        if (this.cells != null) {
            for (int y = 0; y < this.cells.length; ++y) {
                for (int x = 0; x < this.cells[y].length; ++x) {
                    if (this.cells[y][x] != null && this.cells[y][x].rect.contains(worldX, worldY)) {
                        return this.cells[y][x];
                    }
                }
            }
        }

        return null;
    }

    /**
     * Puts the sprite in the first empty slot in row-major order and passes column x then row y;
     * when the grid is full the sprite is not stored and null is returned.
     */
    public final Sprite addCell(Sprite sprite) {
        for (int y = 0; y < this.cells.length; ++y) {
            for (int x = 0; x < this.cells[y].length; ++x) {
                if (this.cells[y][x] == null) {
                    this.cells[y][x] = sprite;
                    this.cells[y][x].setGridCell(this.gridId, x, y);
                    return sprite;
                }
            }
        }

        return null;
    }

    /**
     * Here x is the row index and y the column, so setGridCell receives (y, x), the same
     * column-then-row order addCell uses.
     */
    public final Sprite setCell(Sprite sprite, int x, int y) {
        this.cells[x][y] = sprite;
        this.cells[x][y].setGridCell(this.gridId,y, x);

        return sprite;
    }

    public final void layoutCells() {

        // Captured only while cellBounds is still null, so later calls never recapture moved
        // cells. Slot numb maps to row numb/columns and column numb%columns; with 4 columns, slot
        // 6 is row 1, column 2. Empty cells leave their slot null.
        if (cellBounds == null) {
            cellBounds = new Rect[rows * columns];
            for ( int numb = 0; numb< cellBounds.length; numb++) {
                if ( cells[numb/columns][numb % columns] != null) {
                    cellBounds[numb] = new Rect(cells[numb/columns][numb % columns].rect);
                }
            }
        }

        if (this.cells != null) {
            for (int y = 0; y < cells.length; ++y) {
                for (int x = 0; x < cells[y].length; ++x) {
                    if (cells[y][x] != null && bounds == null) {
                        bounds = new Rect(cells[y][x].rect);
                    } else if (cells[y][x] != null && bounds != null) {
                        // copyFrom keeps the same bounds object; bounds is never cleared, so
                        // repeated calls keep growing the union.
                        bounds.copyFrom(bounds.union(cells[y][x].rect));
                    }
                }
            }
        }


    }

    public final void rebuildItems(int missionType) {	
        // Each rebuild starts from the first window.
        this.pageIndex = 0;
        // Counts must be refreshed before they size the items array below.
        GameCanvas.missionTable.refreshCounts();
        Mission[] missionList = null;
        int index = 0;
        switch (missionType) {

            case 0:
                missionList = MissionTable.mainMissions;
                break;
            case 1:
                missionList = MissionTable.sideMissions;
                break;
        }

        // Exchange sort, ascending by getRank. It works in place on the static MissionTable
        // array, so the new order is visible to every other reader of that array.
        for (int i=0; missionList != null && i< missionList.length; ++i) {
            for (int j=i+1; j < missionList.length; ++j) {
                if (missionList[i].getRank() > missionList[j].getRank()) {
                    Mission tempItem = missionList[j];
                    missionList[j] = missionList[i];
                    missionList[i] = tempItem;
                }
            }
        }

        index =0;

        // The array size is the sum of three per-type counts filled in by refreshCounts. It must
        // be at least the number of missions with a nonzero getRank, or the fill loop below runs
        // past the end.
        switch (missionType) {

            case 0:
                index = GameCanvas.missionTable.mainUnderwayCount + GameCanvas.missionTable.mainRewardDueCount 
                + GameCanvas.missionTable.mainFinishedCount;
                break;
            case 1:
                index = GameCanvas.missionTable.sideUnderwayCount + GameCanvas.missionTable.sideRewardDueCount 
                + GameCanvas.missionTable.sideFinishedCount;
                break;
        }
        this.items = null;
        this.items = new Sprite[index];

        index =0;
        switch (missionType) {

            case 0:
                missionList = MissionTable.mainMissions;
                break;
            case 1:
                missionList = MissionTable.sideMissions;
                break;
        }
        int position =0;	
        // Only missions with a nonzero rank get a TextBlock, in sorted order, carrying title,
        // colour and layer.
        for (int i=0; i < missionList.length; ++i) {

            if (missionList[i].getRank() != 0) {
                this.items[position] = new TextBlock(0,0);
                ((TextBlock)this.items[position]).setFixedLayout();
                ((TextBlock)this.items[position]).setText(missionList[i].getTitle());
                ((TextBlock)this.items[position]).setTextColor(missionList[i].getColor());
                ((TextBlock)this.items[position]).setLayer(missionList[i].getLayer());
                position++;
            }
        }





        // Unlike the page fill loops, this keeps the existing cell sprites and copies content into
        // them: the image for all, the card for kind 4, and text, tag and layer for kind 6. Every
        // cell must be non-null, since there is no null check. Slots past the end of items are
        // blanked instead. With pageIndex reset to 0 above, cell k shows items[k].
        int itemPos =0;
        for (int i = 0; i < this.rows; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                if(this.pageIndex * this.columns + itemPos >= items.length) {
                    if ( this.cells[i][j].getKind() == 4 ) {
                        ((CardSprite)this.cells[i][j]).card = null;
                    } else if ( this.cells[i][j].getKind() == 6 ) {
                        ((TextBlock)this.cells[i][j]).setText(null);
                        ((TextBlock)this.cells[i][j]).setTag(null);
                    }
                    this.cells[i][j].image = null;
                } else {															
                    this.cells[i][j].image = this.items[ this.pageIndex * this.columns + itemPos].image;
                    if ( this.cells[i][j].getKind() == 4 ) {
                        ((CardSprite)this.cells[i][j]).card = ((CardSprite)this.items[ this.pageIndex * this.columns + itemPos]).getCard();
                    } else if ( this.cells[i][j].getKind() == 6 ) {
                        ((TextBlock)this.cells[i][j]).setFixedLayout();
                        ((TextBlock)this.cells[i][j]).setText(((TextBlock)this.items[ this.pageIndex * this.columns + itemPos]).text);
                        ((TextBlock)this.cells[i][j]).setTag( ((TextBlock)this.items[ this.pageIndex * this.columns + itemPos]).getTag());
                        ((TextBlock)this.cells[i][j]).setLayer( ((TextBlock)this.items[ this.pageIndex * this.columns + itemPos]).getLayer());
                    }


                    // Each filled cell goes back to its recorded rect.
                    this.cells[i][j].rect.copyFrom(this.cellBounds[itemPos]);
                }
                itemPos += 1;
            }
        }		
    }

    /**
     * Replaces any earlier scrollbar. Its hoverIndex later becomes pageIndex in handleTouch.
     */
    public final void setScrollbar(int group, int variant, String imagePath) {

        if (this.iconItem == null) {
            this.iconItem = new IconItem(group, variant, imagePath);
        } else {
            this.iconItem = null;
            this.iconItem = new IconItem(group, variant, imagePath);
        }
    }

    public final void setItemsFromTable(Hashtable latestItemMap, boolean forceUpdate, boolean showDetails) {

        int itemPosition = 0;

        // Rebuilds only for a different table reference or when forced, so a table changed in
        // place and passed as the same object needs forceUpdate.
        if ( this.itemMap != latestItemMap || forceUpdate) {
            this.pageIndex =0;
            if (latestItemMap != null) {
                this.itemMap = latestItemMap;
                this.items = null;

                int itemCounter;
                Sprite[] itemBuffer;
                String itemCodeKey;
                Equipment equipData;

                itemCounter = 0;
                // Hashtable enumeration order is not fixed, so the sprites are built into a buffer
                // first and then copied into items by key order.
                itemBuffer = new Sprite[ this.itemMap.size() ];
                this.items = new Sprite[this.itemMap.size()];

                for ( Enumeration itemEnum = this.itemMap.keys(); itemEnum.hasMoreElements();) {

                    itemCodeKey = (String) itemEnum.nextElement();
                    equipData 	= (Equipment) this.itemMap.get(itemCodeKey);

                    // Each Equipment value becomes a CardSprite whose overlay and name display
                    // follow sortEnabled and showDetails.
                    itemBuffer[itemCounter] = new CardSprite(1,8, equipData);
                    ((CardSprite)itemBuffer[itemCounter]).showOverlay = this.sortEnabled;
                    ((CardSprite)itemBuffer[itemCounter]).setShowName(showDetails);
                    itemCounter += 1;
                }

                itemCounter = 0;

                // selection sort by key; the paused flag marks entries already taken
                for (int i = 0; i < itemBuffer.length; ++i) {
                    // Each pass picks the smallest key among untaken entries, and ties go to the
                    // earlier buffer entry because the test is strict. Keys 30, 10, 20 give items
                    // in the order 10, 20, 30. If no untaken key is below the start value,
                    // selectedIndex stays 0 and buffer entry 0 is taken again.
                    int smallestKey = 268435455;
                    int selectedIndex = 0;
                    for (int j = 0; j < itemBuffer.length; ++j) {
                        if (!itemBuffer[j].paused) {
                            int key = ((CardSprite)itemBuffer[j]).card.getKey();
                            if (key < smallestKey) {
                                smallestKey = key;
                                selectedIndex = j;
                            }
                        }
                    }

                    this.items[itemCounter] = itemBuffer[selectedIndex];
                    // Left true after sorting; nothing here clears it.
                    this.items[itemCounter].paused = true;
                    itemCounter += 1;
                }


                itemPosition =0;
                // Page fill: itemPosition walks cells and cellBounds, while fillIndex walks items
                // from the window start. The loop stops at the first null cell, so only the
                // leading run of cells is used. Past the end of items a cell gets a new blank
                // Sprite; otherwise the item sprite itself goes in the cell, so cells share
                // references with items. With 3 columns, 2 rows and pageIndex 1, cells 0..5 take
                // items 3..8; here pageIndex was just reset to 0.
                for ( int fillIndex = this.pageIndex * this.columns; fillIndex < (this.pageIndex * this.columns) + (this.columns * this.rows); fillIndex++) {
                    if ( this.cells[itemPosition/this.columns][itemPosition % this.columns] == null) {
                        break;
                    }			

                    // pageIndex*columns+itemPosition equals fillIndex, so this is the end-of-list
                    // test.
                    if(this.pageIndex * this.columns + itemPosition >= this.items.length) {
                        this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                        this.cells[itemPosition/this.columns][itemPosition % this.columns] = new Sprite();
                        this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);
                    } else {
                        this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                        this.cells[itemPosition/this.columns][itemPosition % this.columns] = this.items[fillIndex];
                        this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);
                        this.cells[itemPosition/this.columns][itemPosition % this.columns].setLayer(this.items[fillIndex].getLayer());
                    }

                    itemPosition += 1;

                }




            } else {
                // A null table clears itemMap and blanks every leading cell, while items keeps the
                // earlier list.
                this.itemMap = null;

                itemPosition =0;
                for ( int fillIndex = this.pageIndex * this.columns; fillIndex < (this.pageIndex * this.columns) + (this.columns * this.rows); fillIndex++) {
                    if ( this.cells[itemPosition/this.columns][itemPosition % this.columns] == null) {
                        break;
                    }

                    this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                    this.cells[itemPosition/this.columns][itemPosition % this.columns] = new Sprite();
                    this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);

                    itemPosition += 1;
                }		
            }
        }

    }

    public final void setItemsFromVector(Vector achievementList){


        this.items = null;


        // One TextBlock per achievement in Vector order, with progress text plus one of two
        // suffixes chosen by achieved, the achievement colour and a fixed layer.
        this.items = new Sprite[achievementList.size()];

        Achievement achievement;

        int position =0;
        for (int i=0; i < achievementList.size(); ++i) {
            String tip = "";
            achievement = (Achievement) achievementList.elementAt(i);
            this.items[position] = new TextBlock(0,0);				
            if (achievement.achieved) {
                tip = "(\u5df2\u8fbe\u6210)";
            } else {
                tip = "(\u672a\u8fbe\u6210)";
            }
            ((TextBlock)this.items[position]).setFixedLayout();
            ((TextBlock)this.items[position]).setText(achievement.progress + tip );
            ((TextBlock)this.items[position]).setTextColor(achievement.color);
            ((TextBlock)this.items[position]).setLayer( 0x333333);
            position++;


        }		
        // Same copy-into-existing-cells loop as rebuildItems, but pageIndex is not reset here, so
        // the current window offset applies: with 2 columns and pageIndex 1, cell 0 shows
        // items[2].
        int itemPos =0;
        for (int i = 0; i < this.rows; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                if(this.pageIndex * this.columns + itemPos >= items.length) {
                    if ( this.cells[i][j].getKind() == 4 ) {
                        ((CardSprite)this.cells[i][j]).card = null;
                    } else if ( this.cells[i][j].getKind() == 6 ) {
                        ((TextBlock)this.cells[i][j]).setText(null);
                        ((TextBlock)this.cells[i][j]).setTag(null);
                    }
                    this.cells[i][j].image = null;
                } else {															
                    this.cells[i][j].image = this.items[ this.pageIndex * this.columns + itemPos].image;
                    if ( this.cells[i][j].getKind() == 4 ) {

                        ((CardSprite)this.cells[i][j]).card = ((CardSprite)this.items[ this.pageIndex * this.columns + itemPos]).getCard();
                    } else if ( this.cells[i][j].getKind() == 6 ) {
                        ((TextBlock)this.cells[i][j]).setFixedLayout();
                        ((TextBlock)this.cells[i][j]).setText(((TextBlock)this.items[ this.pageIndex * this.columns + itemPos]).text);
                        ((TextBlock)this.cells[i][j]).setTag( ((TextBlock)this.items[ this.pageIndex * this.columns + itemPos]).getTag());
                        ((TextBlock)this.cells[i][j]).setLayer( ((TextBlock)this.items[ this.pageIndex * this.columns + itemPos]).getLayer());
                    }


                    this.cells[i][j].rect.copyFrom(this.cellBounds[itemPos]);
                }
                itemPos += 1;
            }
        }		
    }

    /**
     * Returns true whenever the scrollbar accepts the touch, even if the page does not change; the
     * window is refilled only when hoverIndex differs from pageIndex. hoverIndex is used as is, so
     * a value past the list fills the cells with blanks.
     */
    public final boolean handleTouch(int touchX, int touchY, byte touchAction ){
        boolean useable = false;

        if (this.iconItem != null && this.iconItem.contains(touchX, touchY, touchAction)) {
            int chosen = this.iconItem.hoverIndex;
            int itemPosition =0;

            if (this.pageIndex != chosen) {
                this.pageIndex = chosen;
                for ( int fillIndex = this.pageIndex * this.columns; fillIndex < (this.pageIndex * this.columns) + (this.columns * this.rows); fillIndex++) {
                    if ( this.cells[itemPosition/this.columns][itemPosition % this.columns] == null) {
                        break;
                    }			

                    if(this.pageIndex * this.columns + itemPosition >= this.items.length) {
                        this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                        this.cells[itemPosition/this.columns][itemPosition % this.columns] = new Sprite();
                        this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);
                    } else {
                        this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                        this.cells[itemPosition/this.columns][itemPosition % this.columns] = this.items[fillIndex];
                        this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);
                        this.cells[itemPosition/this.columns][itemPosition % this.columns].setLayer(this.items[fillIndex].getLayer());	
                    }

                    itemPosition += 1;
                }
            }
            useable = true;
        }


        return useable;
    }

    /**
     * Stores the sprite in the first free extras slot as (i, 0); unlike addCell, it returns the
     * sprite even when every slot is taken and it was not stored.
     */
    public final Sprite addExtra(Sprite sprite){
        for (int i = 0; i < this.extras.length; ++i) {
            if (this.extras[i] == null) {
                this.extras[i] = sprite;
                this.extras[i].setGridCell(this.gridId, i, 0);
                break;
            }
        }

        return sprite;	
    }

    /**
     * Refills the current window from items with the page fill loop; does nothing while items is
     * null.
     */
    public final void refresh() {
        int itemPosition =0;

        if (this.items != null) {
            for ( int fillIndex = this.pageIndex * this.columns; 
            fillIndex < (this.pageIndex * this.columns) + (this.columns * this.rows); fillIndex++) {
                if ( this.cells[itemPosition/this.columns][itemPosition % this.columns] == null) {
                    break;
                }

                if(this.pageIndex * this.columns + itemPosition >= this.items.length) {
                    this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                    this.cells[itemPosition/this.columns][itemPosition % this.columns] = new Sprite();
                    this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);
                } else {
                    this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                    this.cells[itemPosition/this.columns][itemPosition % this.columns] = this.items[fillIndex];
                    this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);
                    this.cells[itemPosition/this.columns][itemPosition % this.columns].setLayer(this.items[fillIndex].getLayer());
                }

                itemPosition += 1;
            }

        }


    }

    public final boolean nextPage() {
        boolean flag = true;
        int itemPosition =0;

        // When the cursor is on the bottom row, the window scrolls by one row instead of moving
        // the cursor.
        if( this.pageRow == this.cells.length -1) {
            int pageCount;
            // pageCount adds one for a partial last row, so the last valid window start is
            // ceil(items/columns) - rows. With 10 items, 3 columns and 2 rows that is 1+3-2 = 2:
            // pageIndex 0 and 1 advance, and at 2 it wraps to 0, returns false and puts the cursor
            // on the top row.
            if ( this.items != null && this.items.length % this.columns != 0 ) {
                pageCount = 1;
            } else {
                pageCount = 0;
            }
            // With wrapAround false nothing changes here and true is returned.
            if(this.wrapAround) {
                if (this.items != null && rows != 0) {
                    if (pageIndex >=  (pageCount + ((this.items.length/this.columns) - this.rows))) {
                        this.pageIndex = 0;
                        flag = false;


                        // Wrap: refill from the top of the list.
                        for ( int fillIndex = this.pageIndex * this.columns; 
                        fillIndex < (this.pageIndex * this.columns) + (this.columns * this.rows); fillIndex++) {
                            if ( this.cells[itemPosition/this.columns][itemPosition % this.columns] == null) {
                                break;
                            }			

                            if(this.pageIndex * this.columns + itemPosition >= this.items.length) {

                                if (this.items != null) {
                                    this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                                    this.cells[itemPosition/this.columns][itemPosition % this.columns] = new Sprite();
                                }
                                this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(cellBounds[itemPosition]);
                            } else {


                                this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                                this.cells[itemPosition/this.columns][itemPosition % this.columns] = this.items[fillIndex];

                                this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);
                                this.cells[itemPosition/this.columns][itemPosition % this.columns].setLayer( this.items[fillIndex].getLayer());
                            }

                            itemPosition += 1;
                        }

                        this.pageRow = 0;
                    } else {


                        int fillIndex;

                        // Advance the window one row and refill.
                        this.pageIndex += 1;

                        itemPosition =0;
                        for ( fillIndex = this.pageIndex * this.columns; 
                        fillIndex < (this.pageIndex * this.columns) + (this.columns * this.rows); fillIndex++) {
                            if ( this.cells[itemPosition/this.columns][itemPosition % this.columns] == null) {
                                break;
                            }
                            if(this.pageIndex * this.columns + itemPosition >= this.items.length) {

                                this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                                this.cells[itemPosition/this.columns][itemPosition % this.columns] = new Sprite();

                                this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);
                            } else {

                                this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                                this.cells[itemPosition/this.columns][itemPosition % this.columns] = this.items[fillIndex];
                                this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);
                                this.cells[itemPosition/this.columns][itemPosition % this.columns].setLayer(this.items[fillIndex].getLayer());

                            }

                            itemPosition += 1;
                        }
                    }
                } else {
                    // With no items or zero rows, the cursor returns to the top row and false is
                    // returned.
                    this.pageRow = 0;
                    flag = false;
                }
            }
        } else {
            // The cursor moves down within the window. If the cell below is empty or inactive, the
            // column steps left once, not below 0. If the cell below is still unusable there but
            // the one two rows down is active, the cursor skips the gap. Then the cursor moves
            // down one more row if an active cell is below it, else false is returned, with
            // pageColumn left changed.
            while ( this.cells[this.pageRow + 1][this.pageColumn] == null || 
                    this.cells[this.pageRow + 1][this.pageColumn].isActive() == false) {
                if ( this.pageColumn ==0) {
                    if (this.cells[this.pageRow + 1][this.pageColumn] != null && this.cells[this.pageRow + 1][this.pageColumn].isActive()) {
                        return flag;
                    }
                }
                this.pageColumn--;
                if (this.pageColumn <= 0) {
                    this.pageColumn = 0;
                }
                if (this.cells[this.pageRow + 1][this.pageColumn] != null && this.cells[this.pageRow + 1][this.pageColumn].isActive()) {
                    continue;
                }
                if ( this.cells.length > this.pageRow + 2 && 
                        this.cells[this.pageRow + 2][this.pageColumn] != null && 
                        this.cells[this.pageRow + 2][this.pageColumn].isActive()) {
                    this.pageRow++;
                }
                break;
            }
            if (this.cells[this.pageRow + 1][this.pageColumn] != null && this.cells[this.pageRow + 1][this.pageColumn].isActive()) {

                this.pageRow++;
            } else {
                flag = false;
            }
        }

        return flag;
    }

    public final boolean previousPage() {
        boolean flag = false;

        // Single-row grids never move and return false.
        if (this.rows > 1 ) {

            int itemPosition;
            int fillIndex;

            if ( this.pageRow != 0) {
                // Steps the column left until the cell above is active or column 0 is reached; the
                // cursor then moves up one row and true is returned, even if the cell above is
                // still unusable.
                while ( this.cells[this.pageRow - 1][this.pageColumn] == null || 
                        this.cells[this.pageRow - 1][this.pageColumn].isActive() == false) {
                    if (this.pageColumn > 0) {
                        this.pageColumn--;
                    }
                    if (this.pageColumn == 0) {
                        break;
                    }

                }
                this.pageRow--;
                flag = true;
            } else {
                if ( this.pageIndex != 0 ) {


                    this.pageIndex--;
                    itemPosition =0;
                    // Scroll back one row. This fill has no null-cell check, so every slot,
                    // including one left null, gets an item or a blank Sprite.
                    for ( fillIndex = this.pageIndex * this.columns; 
                    fillIndex < (this.pageIndex * this.columns) + (this.columns * this.rows); fillIndex++) {
                        if(this.pageIndex * this.columns + itemPosition >= this.items.length) {

                            this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                            this.cells[itemPosition/this.columns][itemPosition % this.columns] = new Sprite();
                            this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);
                        } else {

                            this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                            this.cells[itemPosition/this.columns][itemPosition % this.columns] = this.items[fillIndex];
                            this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);
                            this.cells[itemPosition/this.columns][itemPosition % this.columns].setLayer(this.items[fillIndex].getLayer());
                        }

                        itemPosition += 1;
                    }

                    flag = true;
                } else {
                    // wrap around to the last page
                    if (this.items == null) {
                        this.pageIndex = 0;
                    } else {
                        // Same last window start as in nextPage: 10 items, 3 columns and 2 rows
                        // give 3-2+1 = 2. A list shorter than the window makes it 0 or negative (4
                        // items give 0, 2 items give -1), which the next step clamps to 0.
                        int pageNumber = (this.items.length/this.columns) - this.rows;
                        if ( this.items.length % this.columns != 0) {
                            pageNumber+=1;
                        }
                        this.pageIndex = pageNumber;
                    }

                    this.pageIndex = (this.pageIndex < 0) ? 0 :this.pageIndex;


                    itemPosition =0;
                    for ( fillIndex = this.pageIndex * this.columns; 
                    fillIndex < (this.pageIndex * this.columns) + (this.columns * this.rows); fillIndex++) {
                        if ( this.cells[itemPosition/this.columns][itemPosition % this.columns] == null) {
                            break;
                        }

                        // When items is null, the existing cell sprites stay and only their rects
                        // are reset.
                        if(this.items != null && fillIndex < this.items.length) {

                            this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                            this.cells[itemPosition/this.columns][itemPosition % this.columns] = this.items[fillIndex];
                            this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);
                            this.cells[itemPosition/this.columns][itemPosition % this.columns].setLayer(this.items[fillIndex].getLayer());

                        } else {
                            if (this.items != null) {
                                this.cells[itemPosition/this.columns][itemPosition % this.columns] = null;
                                this.cells[itemPosition/this.columns][itemPosition % this.columns] = new Sprite();
                            }
                            this.cells[itemPosition/this.columns][itemPosition % this.columns].rect.copyFrom(this.cellBounds[itemPosition]);

                        }

                        itemPosition += 1;
                    }

                    // The cursor lands on the bottom row, and flag stays false for this wrap.
                    this.pageRow = this.rows - 1;
                }
            }	
        }
        return flag;

    }
}
