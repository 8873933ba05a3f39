/*
 * Runs a screen where a cursor moves over a row of paged tile grids (PagedGrid). initGame resets
 * counters and, on the first call only, builds the shared overlay panels and a star particle
 * emitter. update reads keys once per frame and moves the cursor. drawColumns renders each visible
 * grid with a scroll indicator. The cursor is columnIndex plus the active grid's pageRow and
 * pageColumn, and currentTile is re-read from cells after each move. Panels, currentTile and the
 * emitter are static, so every instance shares them, and columns must be assigned before update or
 * drawColumns runs.
 */
package app.screen2;

import app.Assets;
import app.GameCanvas;
import app.GameUtil;
import app.input.Input;
import com.engine.sprite.AnimData;
import com.app.map.HudData;
import com.app.map.PagedGrid;
import com.app.map.Rect;
import com.app.map.SpeechBubbles;
import com.app.map.Sprite;
import com.app.map.TooltipPanel;
import com.game.sprite.EmitterConfig;
import com.game.sprite.ParticleEmitter;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public class BoardController{
	public BoardController(){
		// boardSize is final, so this is its only assignment and every instance gets 10.
		boardSize = 10;
	}

	public final int boardSize;
	/**
	 * The grids the cursor moves among, in order; update indexes columns[columnIndex] without a
	 * null check, while drawing and release skip null entries.
	 */
	public PagedGrid[] columns;
	public int columnIndex;
	public int pendingMoveX, pendingMoveY;
	/**
	 * Counts frames with neither the pause nor the help panel open; initGame resets it, and so
	 * does dismissStartPanel, which every navigation key calls.
	 */
	public int idleTicks;
	/**
	 * Counters are reset on every call, but panels, textures and the emitter are built only when
	 * still null, so later calls reuse the ones from the first call.
	 */
	public void initGame(){
		AnimData.activeSet = HudData.hudSet;
		idleTicks = 0;
		columnIndex = 0;
		pendingMoveX = 0;
		pendingMoveY = 0;
		if ( startPanel == null ) {
			startPanel = new TooltipPanel( (byte) 0, 6 );
			startPanel.setTextStyle( (byte) 1 );
		}
		if ( pausePanel == null ) {
			pausePanel = new TooltipPanel( (byte) 1, 3 );
		}
		if( resultPanel == null ){
			resultPanel = new TooltipPanel( (byte) 2, 3 );
		}
		if( helpPanel == null ){
			helpPanel = new TooltipPanel( (byte) 1, 3 );
		}
		if( starTextures == null ){
			// Five star frames are loaded from particle/star/0 through particle/star/4, matching
			// the array length.
			starTextures = new Image[5];
			for ( int t = 0; t < 5; t++ ) {
				starTextures[t] = GameUtil.loadImage("particle/star/" + t);
			}
		}
		if ( starEmitter == null ) {
			starEmitter = new ParticleEmitter(100,2,1,50);
			// The emitter's config, spawn area and drift are set only when it is first created;
			// later initGame calls keep them.
			starEmitter.config = new EmitterConfig( starTextures, sizeCurve );
			starEmitter.spawnArea = new Rect( 0, GameCanvas.HEIGHT, GameCanvas.WIDTH, 0 );
			starEmitter.driftY = -2;
			starEmitter.driftX = 0;
		}
	}
	/**
	 * Draws the speech bubbles first and then the panels in a fixed order, so the help panel
	 * paints over the others; initGame must have run first so that no panel is null.
	 */
	public static void drawOverlays( Graphics g ) {
		SpeechBubbles.render(g);
		startPanel.draw(g);
		pausePanel.draw(g);
		resultPanel.draw(g);
		helpPanel.draw(g);
	}
	/**
	 * While the result panel is open, update closes it once holdCounter reaches this many frames,
	 * even if no key is pressed.
	 */
	public static int holdFrames = 12;
	public static int holdCounter = 0;
	/**
	 * Closing clears the panel's active flag and resets the SpeechBubbles slot keyed by its
	 * backgroundId, the same pairing that update and dismissStartPanel use.
	 */
	public static void closeHelpPanel(){
		helpPanel.active = false;
		SpeechBubbles.resetSlot(helpPanel.backgroundId);
	}
	public static void closePausePanel() {
		pausePanel.active = false;
		SpeechBubbles.resetSlot(pausePanel.backgroundId);
	}
	public void onTouch( int x, int y, byte actionType ) {
	}
	// 公開方法：選擇某個圖中的某一格
	// columnIndex 指出是在哪個圖，pageColumn, pageRow 指出要選哪一格
	public final void selectTile( int columnIndex, int pageColumn, int pageRow ) {
		// No bounds check is made here, and pageIndex is not changed, so the tile is taken from
		// whichever page is currently loaded into cells, indexed as [row][column].
		columns[columnIndex].pageColumn = pageColumn;
		columns[columnIndex].pageRow = pageRow;
		currentTile = columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn];
		this.columnIndex = columnIndex;
	}
	public void drawColumns(Graphics g){
		for(int c = 0; c < columns.length && columns != null;++c){
			if(columns[c] == null){
				continue;
			}
			// Only grids with wrapAround set are drawn; any other grid is skipped entirely,
			// including its extras and scroll indicator.
			if(!(columns[c] != null && columns[c].wrapAround)){
				continue;
			}
			// Extras are drawn before cells, and the indicator last, so cells paint over extras.
			if(columns[c].extras != null){
				for(int c2 = 0; c2 < columns[c].extras.length && columns[c].extras != null;++c2){
					if(columns[c].extras[c2] == null){
						continue;
					}
					columns[c].extras[c2].draw(g);
				}
			}
			for(int c2 = 0; c2 < columns[c].cells.length;++c2){
				for(int c3 = 0; columns[c].cells[c2] != null && c3 < columns[c].cells[c2].length;++c3){
					if(columns[c].cells[c2][c3] == null){
						continue;
					}
					columns[c].cells[c2][c3].draw(g);
				}
			}
			if(columns[c].iconItem == null){
				continue;
			}
			if(columns[c].items == null || columns[c].items.length == 0){
				continue;
			}
			// scrollMax is the number of scroll positions: item rows minus visible rows plus one,
			// with at least 1. For 14 items, 3 columns and 2 rows: 14/3=4, minus 2 gives 2, the
			// remainder adds 1 to give 3, and the final increment gives 4, so pageIndex runs 0..3.
			int scrollMax;
			if(columns[c].items != null){
				scrollMax = columns[c].items.length / columns[c].columns - columns[c].rows;
				if(columns[c].items.length % columns[c].columns != 0){
					++scrollMax;
				}
				++scrollMax;
				if(scrollMax <= 1){
					scrollMax = 1;
				}
			}else{
				scrollMax = 1;
			}
			// pageIndex is clamped to scrollMax before it is passed as progress, so the indicator
			// never shows past full.
			if(columns[c].pageIndex > scrollMax){
				columns[c].iconItem.setProgress(scrollMax,scrollMax);
			}else{
				columns[c].iconItem.setProgress(columns[c].pageIndex,scrollMax);
			}
			columns[c].iconItem.draw(g);
		}
	}
	/**
	 * For each non-null grid, this calls releaseIfDefault on every extras, cells and items sprite
	 * and nulls it, drops cellBounds and itemMap, and releases iconItem. It then nulls the grid
	 * slot and finally columns itself, which must be reassigned before update runs again.
	 */
	public void releaseColumns() {
		if ( columns != null ) {
			for ( int c = 0; c < columns.length; c++ ) {
				if ( columns[c] == null ) continue;

				// 釋放 extras
				if ( columns[c].extras != null ) {
					for ( int j = 0; j < columns[c].extras.length; j++ ) {
						if ( columns[c].extras[j] != null ) {
							columns[c].extras[j].releaseIfDefault();
							columns[c].extras[j] = null;
						}
					}
					columns[c].extras = null;
				}
				// 釋放 cells
				if ( columns[c].cells != null ) {
					for ( int j = 0; j < columns[c].cells.length; j++ ) {
						for ( int j2 = 0; j2 < columns[c].cells[j].length; j2++ ) {
							if ( columns[c].cells[j][j2] != null ) {
								columns[c].cells[j][j2].releaseIfDefault();
								columns[c].cells[j][j2] = null;
							}
						}
						columns[c].cells[j] = null;
					}
					columns[c].cells = null;
				}
				// 釋放 items
				if ( columns[c].items != null ) {
					for ( int j = 0; j < columns[c].items.length; j++ ) {
						if ( columns[c].items[j] != null ) {
							columns[c].items[j].releaseIfDefault();
							columns[c].items[j] = null;
						}
					}
				}
				columns[c].items = null;
				// 釋放 cellBounds
				if ( columns[c].cellBounds != null ) {
					for ( int j = 0; j < columns[c].cellBounds.length; j++ ){
						columns[c].cellBounds[j] = null;
					}
					columns[c].cellBounds = null;
				}
				columns[c].itemMap = null;
				// 釋放 popup
				if ( columns[c].iconItem != null ) {
					columns[c].iconItem.release();
				}

				columns[c] = null;
			}
		}
		columns = null;
	}
	/**
	 * Only one mode runs per frame: while the result panel is open, just its countdown runs.
	 * Otherwise navigation runs even when pause or help is open, since those panels only stop
	 * idleTicks from counting.
	 */
	public void update() {
		// The down key sets this to 0 when it can neither move a row nor page forward, which hands
		// the cursor to the next grid.
		int step = 1;
		if( resultPanel.active ) {
			holdCounter++;
			// 按鍵 20480 或停留夠久時關閉結果面板
			if ( Input.isPressed( 20480 ) || holdCounter >= holdFrames ) {
				// holdCounter is incremented before the test, so with holdFrames 12 the panel
				// closes on the twelfth frame; the reset makes the next showing start from zero.
				resultPanel.active = false;
				holdCounter = 0;
				SpeechBubbles.resetSlot( resultPanel.backgroundId );
			}
		}else{
			if ( pausePanel.active || helpPanel.active ) {
			} else {
				idleTicks++;
			}
			// 檢查目前 column/滾動狀態中是否可以選取
			if ( columns[columnIndex].cells != null ) {
				// 按鍵 1：往前一行，到頂則翻回上一頁或前一個圖
				if ( Input.isPressed( 1 ) ) {
					dismissStartPanel();
					PagedGrid active = columns[columnIndex];
					int moved;
					// The while loop walks pageColumn left until the row above has an active cell.
					// Example: pageRow 2, pageColumn 3, cells[1][3] null and cells[1][2] active
					// gives pageColumn 2, and then pageRow becomes 1. At column 0 with no active
					// cell, it may skip one extra row when the row two above is active there.
					if ( active.pageRow != 0 ) {
						while ( active.cells[active.pageRow - 1][active.pageColumn] == null || !active.cells[active.pageRow - 1][active.pageColumn].isActive() ) {
							active.pageColumn--;
							if ( active.pageColumn <= 0 ) {
								active.pageColumn = 0;
							}
							if ( active.cells[active.pageRow - 1][active.pageColumn] == null ? active.pageColumn > 0 : active.cells[active.pageRow - 1][active.pageColumn].isActive() ) {
								continue;
							}
							if ( active.pageRow > 1 && active.cells[active.pageRow - 2][active.pageColumn] != null && active.cells[active.pageRow - 2][active.pageColumn].isActive() ) {
								active.pageRow--;
							}
							break;
						}
						active.pageRow--;
						moved = 1;
					} else if ( active.pageIndex == 0 ) {
						moved = 0;
					} else {
						// 換到上一頁，重新填入格子
						active.pageIndex--;
						// The refill starts at pageIndex*columns, so each page step scrolls by one
						// row of items. With 3 columns, 2 rows and pageIndex 1, items 3..8 fill
						// slots 0..5. Slots past the end of items get a blank Sprite placed at
						// their cellBounds, and the loop stops at the first null slot.
						int itemIndex = active.pageIndex * active.columns;
						for ( int slot = 0; itemIndex < active.pageIndex * active.columns + active.columns * active.rows
								&& active.cells[slot / active.columns][slot % active.columns] != null; slot++, itemIndex++ ) {
							if ( itemIndex >= active.items.length ) {
								active.cells[slot / active.columns][slot % active.columns] = null;
								active.cells[slot / active.columns][slot % active.columns] = new Sprite();
								active.cells[slot / active.columns][slot % active.columns].rect.copyFrom( active.cellBounds[slot] );
							} else {
								active.cells[slot / active.columns][slot % active.columns] = null;
								active.cells[slot / active.columns][slot % active.columns] = active.items[itemIndex];
								active.cells[slot / active.columns][slot % active.columns].rect.copyFrom( active.cellBounds[slot] );
								active.cells[slot / active.columns][slot % active.columns].setLayer( active.items[itemIndex].getLayer() );
							}
						}
						moved = 1;
					}
					// 確定方向該動作是否可以移動
					if ( moved == 0 ){
						// This return ends the whole update, so keys 2, 4, 8 and 8192 are not
						// handled this frame.
						if ( columnIndex == 0 ) return;
						columnIndex--;
						columns[columnIndex].pageRow = 0;
						columns[columnIndex].pageColumn = 0;
						while( columnIndex > 0 && columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn].isActive() == false ) {
							--columnIndex;
						}
						if(columnIndex < 0) columnIndex = 0;
					}

					// 更新目前選到的小圖
					refreshCurrentTile();
				}
				// 按鍵 2：往後一行，到底則翻到下一頁或下一個圖
				if ( Input.isPressed( 2 ) ) {
					dismissStartPanel();
					PagedGrid active = columns[columnIndex];
					if ( active.pageRow != active.cells.length - 1 ) {
						while ( true ) {
							if ( active.cells[active.pageRow + 1][active.pageColumn] == null || !active.cells[active.pageRow + 1][active.pageColumn].isActive() ) {
								if ( active.pageColumn == 0 && active.cells[active.pageRow + 1][active.pageColumn] != null && active.cells[active.pageRow + 1][active.pageColumn].isActive() ) {
									break;
								}
								active.pageColumn--;
								if ( active.pageColumn <= 0 ) {
									active.pageColumn = 0;
								}
								if ( active.cells[active.pageRow + 1][active.pageColumn] == null ? active.pageColumn > 0 : active.cells[active.pageRow + 1][active.pageColumn].isActive() ) {
									continue;
								}
								if ( active.cells.length > active.pageRow + 2 && active.cells[active.pageRow + 2][active.pageColumn] != null
										&& active.cells[active.pageRow + 2][active.pageColumn].isActive() ) {
									active.pageRow++;
								}
							}
							if ( active.cells[active.pageRow + 1][active.pageColumn] == null || !active.cells[active.pageRow + 1][active.pageColumn].isActive() ) {
								step = 0;
								break;
							}
							active.pageRow++;
							break;
						}
					} else {
						// partialRow is 1 when the last item row is only partly filled. The paging
						// limit below then equals drawColumns' scrollMax minus one; with 14 items,
						// 3 columns and 2 rows, pageIndex stops at 1+4-2=3.
						int partialRow = active.items != null && active.items.length % active.columns != 0 ? 1 : 0;
						// Only wrapAround grids page forward. On the bottom row of any other grid,
						// step stays 1, so the cursor does not move.
						if ( active.wrapAround ) {
							if ( active.items != null && active.rows != 0 ) {
								if ( active.pageIndex >= partialRow + ( active.items.length / active.columns - active.rows ) ) {
									step = 0;
								} else {
									// 換到下一頁，重新填入格子
									active.pageIndex++;
									int itemIndex = active.pageIndex * active.columns;
									for ( int slot = 0; itemIndex < active.pageIndex * active.columns + active.columns * active.rows
											&& active.cells[slot / active.columns][slot % active.columns] != null; slot++, itemIndex++ ) {
										if ( itemIndex >= active.items.length ) {
											active.cells[slot / active.columns][slot % active.columns] = null;
											active.cells[slot / active.columns][slot % active.columns] = new Sprite();
											active.cells[slot / active.columns][slot % active.columns].rect.copyFrom( active.cellBounds[slot] );
										} else {
											active.cells[slot / active.columns][slot % active.columns] = null;
											active.cells[slot / active.columns][slot % active.columns] = active.items[itemIndex];
											active.cells[slot / active.columns][slot % active.columns].rect.copyFrom( active.cellBounds[slot] );
											active.cells[slot / active.columns][slot % active.columns].setLayer( active.items[itemIndex].getLayer() );
										}
									}
								}
							} else {
								step = 0;
							}
						}
					}
					// 確定方向該動作是否可以移動
					if ( step == 0 ) {
						// The cursor moves to the next grid only if one exists and has wrapAround
						// set; either return ends this frame's update and skips the remaining
						// keys.
						if ( columnIndex + 1 >= columns.length) {
							return;
						}
						if ( columns[columnIndex+1].wrapAround == false ) {
							return;
						}
						columnIndex++;
						columns[columnIndex].pageColumn = 0;
						columns[columnIndex].pageRow = 0;

						// Grids whose (0,0) cell is inactive are skipped, stopping at the last
						// grid.
						while( columnIndex < columns.length - 1 && columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn].isActive() == false ) {
							++columnIndex;
						}
						if(columnIndex>=columns.length){
							columnIndex = columns.length-1;
						}
					}
					// 更新目前選到的小圖
					refreshCurrentTile();
				}
				// 按鍵 4：往前一格，必要時翻到上一頁
				if ( Input.isPressed( 4 ) ) {
					dismissStartPanel();
					// At column 0, or when the cell to the left is null, this pages back and takes
					// the rightmost active cell in the row, scanning down from columns-1. It then
					// moves pageRow up until that cell is active. Otherwise it steps left past
					// inactive cells.
					if ( columns[columnIndex].pageColumn - 1 < 0
							|| columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn - 1] == null ) {
						columns[columnIndex].previousPage();
						int j = columns[columnIndex].columns - 1;
						for ( ; ; ) {
							if ( columns[columnIndex].cells[columns[columnIndex].pageRow][j] == null || columns[columnIndex].cells[columns[columnIndex].pageRow][j].isActive() == false ) {
								j -= 1;
								if ( j >= 0) continue;
								j = 0;
								break;
							}
							break;
						}
						columns[columnIndex].pageColumn = j;
						while( true ) {
							if ( columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn] != null && columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn].isActive() != false ) {
								break;
							}
							columns[columnIndex].pageRow -= 1;
						}
					} else {
						columns[columnIndex].pageColumn -= 1;
						while( columns[columnIndex].pageColumn > 0 ) {
							if ( columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn] != null && columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn].isActive()) {
								break;
							}
							columns[columnIndex].pageColumn -= 1;
						}
						// Landing on an inactive column 0 pages back and picks the rightmost
						// non-null cell; this scan checks only for null, not for isActive.
						if ( columns[columnIndex].pageColumn == 0 && ( columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn] == null || columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn].isActive() == false ) ) {
							columns[columnIndex].previousPage();
							int i;
							for ( i = columns[columnIndex].columns - 1; columns[columnIndex].cells[columns[columnIndex].pageRow][i] == null; --i ) {
							}
							columns[columnIndex].pageColumn = i;
						}
					}

					// 更新目前選到的小圖
					refreshCurrentTile();
				}
				// 按鍵 8：往後一格，必要時翻到下一頁
				if ( Input.isPressed( 8 ) ) {
					dismissStartPanel();
					// At the last column, or when the cell to the right is null, this pages
					// forward and takes the leftmost active cell. The scan has no upper bound, so
					// the row must hold at least one active cell.
					if ( columns[columnIndex].pageColumn + 1 >= columns[columnIndex].columns || columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn + 1] == null ) {
						columns[columnIndex].nextPage();

						int m;
						for ( m = 0; columns[columnIndex].cells[columns[columnIndex].pageRow][m] == null || columns[columnIndex].cells[columns[columnIndex].pageRow][m].isActive() == false; m++ ) {
						}
						columns[columnIndex].pageColumn = m;
					} else {
						columns[columnIndex].pageColumn += 1;
						while( columns[columnIndex].pageColumn < columns[columnIndex].columns - 1 ) {
							if ( columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn] != null && columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn].isActive() ) {
								break;
							}
							columns[columnIndex].pageColumn += 1;
						}
						// Reaching an inactive last column pages forward the same way, scanning
						// from column 0.
						if ( columns[columnIndex].pageColumn == columns[columnIndex].columns - 1 && ( columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn] == null || columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn].isActive() == false ) ) {
							columns[columnIndex].nextPage();
							int l;
							for ( l = 0; columns[columnIndex].cells[columns[columnIndex].pageRow][l] == null || columns[columnIndex].cells[columns[columnIndex].pageRow][l].isActive() == false; l++ ) {
							}
							columns[columnIndex].pageColumn = l;
						}
					}

					// 更新目前選到的小圖
					refreshCurrentTile();
				}
				// 按鍵 8192：回到前一個圖，已在第一個圖時切換到畫面 101
				if( Input.isPressed( 8192 ) ) {
					// From the first grid this restores the map animation set and switches to
					// screen 101. Otherwise it moves to the previous grid and selects its
					// cells[0][0] while leaving that grid's pageRow and pageColumn unchanged, so
					// the next refreshCurrentTile reads the stored position instead.
					if ( columnIndex == 0 ) {
						AnimData.activeSet = Assets.mapAnim;
						dismissStartPanel();
						GameCanvas.gotoScreen(101);
					} else {
						dismissStartPanel();
						columnIndex -= 1;
						currentTile = columns[columnIndex].cells[0][0];
					}
				}
			}
		}
	}
	/**
	 * Every navigation key calls this before moving, so idleTicks measures frames since the last
	 * key press.
	 */
	public final void dismissStartPanel() {
		idleTicks = 0;
		startPanel.active = false;
		SpeechBubbles.resetSlot( startPanel.backgroundId );
	}

	/** Drops the focus: no tile is current until a touch or a key picks one. */
	public final void resetFocus() {
		currentTile = null;
	}

	/**
	 * This re-reads the cell at the active grid's stored page position; the result is null if that
	 * slot holds no sprite.
	 */
	final void refreshCurrentTile() {
		currentTile = columns[columnIndex].cells[columns[columnIndex].pageRow][columns[columnIndex].pageColumn];
	}
	public static TooltipPanel startPanel, pausePanel, resultPanel, helpPanel;
	public static Sprite currentTile;
	public static ParticleEmitter starEmitter;
	public static Image starTextures[];
	/**
	 * This ten-entry sequence, rising and falling symmetrically, is handed to EmitterConfig
	 * together with the star textures.
	 */
	public static int sizeCurve[] = { 0, 1, 2, 3, 4, 4, 3, 2, 1, 0 };
	public static Sprite lastTile = null;

}
