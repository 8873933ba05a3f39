/*
 * Draws a TileMap in two passes. The base layer, and optional debug colours for collision values,
 * are pre-rendered into a 656x384 off-screen buffer that wraps around in both axes like a ring.
 * The overlay layer's animated tiles are queued and drawn straight to the target each frame. init
 * must run first to create the buffer and its graphics. select keeps the buffer in step with the
 * view by redrawing only the strips of tiles that scrolled in, tracked in the static selection
 * bounds. render then copies the visible 640x360 window out of the ring in up to four pieces and
 * draws the overlay queue. Nearly all state is static, so every instance shares one buffer, queue
 * and selection.
 */
package com.game.world.map;

import app.ErrorReporter;
import app.GameCanvas;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

/**
 * This class handles map draw operations
 */
public final class MapRenderer {
	/**
	 * When true, select and render rescale the incoming position by (touchBase - view size) / (map
	 * pixel size - view size) before using it.
	 */
	public static boolean scaled = false;//拡大縮小
	public TileMap map;
	/**
	 * Layer numbers compared with the layer loop counter in drawArea; the third one reads its
	 * values through TileMap.getTile.
	 */
	public static byte layerBase = 0;
	public static byte layerOverlay = 1;
	public static byte layerFlags = 2;

	/**
	 * Number of drawFlash calls a flash lasts; an outline is drawn on every other call, so 30
	 * calls show 15 outlines.
	 */
	public static int flashDuration = 30;
	/**
	 * When false, render skips copying the buffer but still draws the overlay queue.
	 */
	public static boolean drawLayers = true;
	// Triples of -(tile + 1), x and y; the constructor makes room for every cell of the map
	private static short[] drawQueue = new short[600];
	/**
	 * Negative sub-tile remainder of the view position, e.g. x = 37 with 16-pixel tiles gives -5,
	 * so queued overlay tiles scroll by single pixels.
	 */
	private static int pixelOffsetX;
	private static int pixelOffsetY;
	int lastState;
	private static int endColumn;
	private static int endRow;
	public static int tileOffsetX;
	public static int tileOffsetY;
	/**
	 * Number of shorts in use in drawQueue, always a multiple of 3.
	 */
	private static short drawCount;
	/**
	 * Overlay cells greater than this are queued; at -1 that means cell values 0 to 127.
	 */
	byte minTileId;
	public static int viewWidth;
	public static int viewHeight;
	public static Image buffer;
	static Graphics screen;
	/**
	 * Inclusive tile range currently held in the buffer, as last set by select.
	 */
	static int selectStartX;
	static int selectEndX;
	static int selectStartY;
	static int selectEndY;
	public static int touchBaseX;
	public static int touchBaseY;
	/**
	 * While set, render draws nothing unless collision map mode is on.
	 */
	public static boolean hidden = false;
	public static boolean flashActive = false;
	public static int flashTimer;
	
	public MapRenderer(final TileMap map) {
		this.minTileId = -1;
		this.map = map;
		// The queue is static, so the most recently constructed renderer sets its size for all of
		// them.
		MapRenderer.drawQueue = new short[map.width * map.height * 3];
	}
	
	/**
	 * Sets draw area
	 */
	public static void init() {
		// 41 columns by 24 rows of 16-pixel tiles, exactly the tile range select keeps in the
		// buffer.
		MapRenderer.viewWidth = 656;
		MapRenderer.viewHeight = 384;
		// drawArea draws through screen, so init must run before select.
		MapRenderer.screen = (buffer = Image.createImage(MapRenderer.viewWidth, MapRenderer.viewHeight)).getGraphics();
	}
	
	/**
	 * Draws the given area into the off-screen buffer.
	 * The calculations are using tiles, not pixels.
	 */
	private void drawArea(int leftX, int topY, int rightX, int bottomY) {
		int tileRef = 0;

		// Clamps the request to the map, since select asks for 41 columns and 24 rows starting at
		// the view's corner, whatever the map's size.
		if (leftX < 0){leftX=0;}
		if (topY < 0){topY=0;}
		if (rightX >= this.map.width){rightX = map.width - 1;}
		if (bottomY >= this.map.height){bottomY = map.height - 1;}
		
		// Tile rows land at (row * 16) mod viewHeight, e.g. row 25 goes to 400 - 384 = 16; the
		// position is stepped and wrapped rather than recomputed, and topY itself serves as the
		// row counter.
		for(int pixY = (topY*16)%viewHeight; topY <= bottomY; topY++,pixY=(pixY+16>=viewHeight?pixY+16-viewHeight:pixY+16)){
			// Columns wrap the same way, e.g. column 42 goes to 672 - 656 = 16.
			for(int pixX = (leftX*16)%viewWidth,tileX = leftX; tileX <= rightX; tileX++,pixX=(pixX+16>=viewWidth?pixX+16-viewWidth:pixX+16)){
				for (int layer = 0; layer < map.layerCount; layer++) {
					if (layer == MapRenderer.layerBase) {
						// Layer bytes below -1 are masked to 0..255 so they act as unsigned tile
						// ids (byte -2 becomes 254), while -1 stays the empty marker.
						tileRef = this.map.layer0[topY * this.map.width + tileX];
						if(tileRef < -1) {
							tileRef &= (1 << 8) - 1;
						}
					} else if (layer == MapRenderer.layerOverlay) {
						if (this.map.layer1 == null) {
							// Skips the missing layer of this cell only.
							continue;
						}
						tileRef = this.map.layer1[topY * this.map.width + tileX];
						if (tileRef < -1) {
							tileRef &= (1 << 8) - 1;
						}
					} else if (layer == MapRenderer.layerFlags) {
						// getTile masks to 7 bits, so this value is never negative.
						tileRef = this.map.getTile(tileX, topY);
					}

					// If cell is not empty
					if (tileRef >= 0) {
						if(layer == 0){
							// Any failure, such as an index past a table or an empty chunk slot,
							// is printed and only this cell is left undrawn.
							try {
								// spriteFlags holds two bytes per tile and spriteRefs two per
								// sprite; e.g. tile 3 reads spriteFlags[6] and [7], and if [6] is
								// 2 the chunk and sprite come from spriteRefs[4] and [5].
								final int spSetRef = this.map.spriteFlags[tileRef << 1] & 255;
								final byte spFlags = this.map.spriteFlags[(tileRef << 1) + 1];
								final int spsId = this.map.spriteRefs[spSetRef << 1];
								final int spId = this.map.spriteRefs[(spSetRef << 1) + 1] & 255;
								TileMap.chunks[spsId].draw(MapRenderer.screen, spId, pixX, pixY, spFlags);

							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}else if(layer == 1){
							
						}else if(layer == 2){
							// Collision values are drawn only while the debug flag is set; values
							// other than 1, 3, 5 and 10 draw nothing.
							if (ErrorReporter.drawCollision) {
								MapRenderer.screen.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
								switch (tileRef) {
								case 1:{
									MapRenderer.screen.setColor(0x123456);
									// A 15x15 fill inside a 16-pixel cell leaves a one-pixel gap,
									// so neighbouring cells stay apart.
									MapRenderer.screen.fillRect(pixX, pixY, 15, 15);
									break;
								}
								case 3:{
									MapRenderer.screen.setColor(0xFF);
									MapRenderer.screen.fillRect(pixX, pixY, 15, 15);
									MapRenderer.screen.setColor(0);
									MapRenderer.screen.drawString(String.valueOf(tileX), pixX, pixY, 0x14);
									break;
								}
								case 5:{
									MapRenderer.screen.setColor(0xFF);
									MapRenderer.screen.fillRect(pixX, pixY, 15, 15);
									break;
								}
								case 10:{
									MapRenderer.screen.setColor(0xFF00);
									MapRenderer.screen.fillRect(pixX, pixY, 15, 15);
									MapRenderer.screen.setColor(0);
									MapRenderer.screen.drawString(String.valueOf(tileX), pixX, pixY, 0x14);
									break;
								}
								}
							}
						}
					}// end of if tileref is not -1
					
				}//end of sublayers
			}//end of x stack
		}//end of y stack
	}//end of method
	
	/**
	 * While flashActive is set, draws three nested outlines on alternate calls, then clears itself
	 * once flashTimer reaches flashDuration.
	 */
	public static void drawFlash(final Graphics g) {
		if (MapRenderer.flashActive) {
			// Post-increment, so calls that see 0, 2, 4 and so on draw, which makes the outline
			// blink.
			if (MapRenderer.flashTimer++ % 2 == 0) {
				g.setColor(8782081);
				g.drawRect(0, 0, 640, 360);
				g.setColor(12517890);
				g.drawRect(1, 1, 638, 358);
				g.setColor(16711680);
				g.drawRect(2, 2, 636, 356);
			}
			if (MapRenderer.flashTimer >= MapRenderer.flashDuration) {
				MapRenderer.flashTimer = 0;
				MapRenderer.flashActive = false;
			}
		}
	}
	
	/**
	 * Draws given offsets of the off-screen buffer
	 */
	private static void drawRegion(final Graphics g, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
		
		// Clips to the destination rectangle and draws the whole buffer shifted so buffer point
		// (srcX, srcY) lands on (destX, destY); e.g. src (600, 0) at dest (0, 0) draws the buffer
		// at x = -600.
		g.setClip(destX, destY, width, height);
		g.drawImage(MapRenderer.buffer, destX - srcX, destY - srcY, 0x14);
	}
	
	/**
	 * Updates the off-screen buffer for the view at the given pixel
	 * position, redrawing only the tiles that scrolled into view
	 * unless newSelection is set.
	 */
	public final void select(int x, int y, final boolean newSelection) {
		// Collision map mode draws straight from the map in render, so the buffer is left alone.
		if (ErrorReporter.collisionMapMode) {
			return;
		}
		// E.g. touchBaseX 1280, pixelWidth 1920 and x 640 give rangeX 1280 and x = 640 * 640 /
		// 1280 = 320; a zero range is replaced to avoid division by zero.
		if (MapRenderer.scaled) {
			int rangeX = this.map.pixelWidth - 640;
			if (rangeX == 0) {
				rangeX = 640;
			}
			int rangeY = this.map.pixelHeight - 360;
			if (rangeY == 0) {
				rangeY = 360;
			}
			x = (MapRenderer.touchBaseX - 640) * x / rangeX;
			y = (MapRenderer.touchBaseY - 360) * y / rangeY;
		}
		final int curSelStartX = x / 16;
		final int curSelStartY = y / 16;
		// Inclusive ends give 41 columns and 24 rows, filling the buffer.
		final int curSelEndX = curSelStartX + 40;
		final int curSelEndY = curSelStartY + 22 + 1;
		int stripStart;
		int stripEnd;
		// A full redraw records the new bounds, so both comparisons below then find nothing to
		// draw.
		if (newSelection) {
			this.drawArea(curSelStartX, curSelStartY, curSelEndX, curSelEndY);
			MapRenderer.selectStartX = curSelStartX;
			MapRenderer.selectStartY = curSelStartY;
			MapRenderer.selectEndX = curSelEndX;
			MapRenderer.selectEndY = curSelEndY;
		}
		// Scrolling right draws from the old end + 1 to the new end, scrolling left from the new
		// start to the old start - 1; e.g. old 10..50 and new 12..52 redraw columns 51 and 52 over
		// the new row range.
		if (MapRenderer.selectStartX != curSelStartX || MapRenderer.selectEndX != curSelEndX) {
			if (MapRenderer.selectStartX < curSelStartX) {
				stripStart = MapRenderer.selectEndX + 1;
				stripEnd = curSelEndX;
			} else {
				stripEnd = MapRenderer.selectStartX - 1;
				stripStart = curSelStartX;
			}
			this.drawArea(stripStart, curSelStartY, stripEnd, curSelEndY);
			MapRenderer.selectStartX = curSelStartX;
			MapRenderer.selectEndX = curSelEndX;
		}
		if (MapRenderer.selectStartY != curSelStartY || MapRenderer.selectEndY != curSelEndY) {
			if (MapRenderer.selectStartY < curSelStartY) {
				stripStart = MapRenderer.selectEndY + 1;
				stripEnd = curSelEndY;
			} else {
				stripEnd = MapRenderer.selectStartY - 1;
				stripStart = curSelStartY;
			}
			// Uses the new column range, so a diagonal move also covers the corner.
			this.drawArea(curSelStartX, stripStart, curSelEndX, stripEnd);
			MapRenderer.selectStartY = curSelStartY;
			MapRenderer.selectEndY = curSelEndY;
		}
	}
	
	public final void render(final Graphics g, int x, int y) {
		if (ErrorReporter.collisionMapMode) {
			g.setClip(0, 0, 640, 360);
			g.setColor(0x9F9F9F);
			g.fillRect(0, 0, 640, 360);
			
			// Spans x / 16 to (x + 640) / 16 inclusive; cells off the map read as 11 and draw
			// nothing.
			for (int startTileX = x / 16, endTileX = (x + 640) / 16, tileY = y / 16, tileYBottom = (y + 360) / 16; tileY <= tileYBottom; ++tileY) {
				for (int tileX = startTileX; tileX <= endTileX; ++tileX) {
					final int curX = tileX * 16;
					final int curY = tileY * 16;
					g.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
					final int tileProps = this.map.getTile(tileX, tileY);
					switch (tileProps) {
						case 5: {
							g.setColor(65262);
							g.fillRect(curX - x, curY - y, 15, 15);
							break;
						}
						case 10: {
							
							if ((GameCanvas.mapRenderer.map.getTile(tileX, tileY) & 64) == 64) {
								g.setColor(11141290);
								g.fillRect(curX - x, curY - y, 15, 15);
							} else {
								g.setColor(11141120);
								g.fillRect(curX - x, curY - y, 15, 15);
							}
							g.setColor(0);
							
							g.drawString(String.valueOf(tileX), curX - x, curY - y, 0x14);
							break;
						}
						default: {
							break;
						}
					}
				}
			}
			return;
		}
		if (MapRenderer.hidden) {
			return;
		}
		MapRenderer.tileOffsetY = y / TileMap.tileScaleY;
		MapRenderer.tileOffsetX = x / TileMap.tileScaleX;
		// The overlay scan below runs from the view's top-left tile across a full map's size,
		// widened and clipped to the map later.
		MapRenderer.endRow = MapRenderer.tileOffsetY + this.map.height;
		MapRenderer.endColumn = MapRenderer.tileOffsetX + this.map.width;
		MapRenderer.pixelOffsetY = -(y % TileMap.tileScaleY);
		MapRenderer.pixelOffsetX = -(x % TileMap.tileScaleX);
		
		// Scaling comes after the tile and pixel offsets, so the overlay uses the unscaled
		// position and only the buffer copy uses the scaled one.
		if (MapRenderer.scaled) {
			int rangeX = this.map.pixelWidth - 640;
			if (rangeX == 0) {
				rangeX = 640;
			}
			int rangeY = this.map.pixelHeight - 360;
			if (rangeY == 0) {
				rangeY = 360;
			}
			x = (MapRenderer.touchBaseX - 640) * x / rangeX;
			y = (MapRenderer.touchBaseY - 360) * y / rangeY;
		}
		
		// Source offsets in the wrapping off-screen buffer
		int k = x % MapRenderer.viewWidth;
		// l is the buffer column of the view's right edge; l > k only when x mod 656 < 16. E.g. x
		// = 100 gives k = 100 and l = 84, so columns 100..655 fill 556 pixels and columns 0..83
		// fill the rest.
		int l = (x + 640) % MapRenderer.viewWidth;
		int m;
		int n;
		int srcBottom=0;
		// Likewise srcBottom > m means the 360 rows do not wrap; e.g. y = 50 gives m = 50 and
		// srcBottom = 26, so 334 rows come from row 50 and 26 from row 0.
		if (MapRenderer.scaled) {
			// Past the bottom limit the view is held at the limit.
			if (y >= MapRenderer.touchBaseY - 360) {
				// At the limit, the copy starts at the limit's row and ends at touchBaseY wrapped
				// into the buffer.
				m = (MapRenderer.touchBaseY - 360) % MapRenderer.viewHeight;
				srcBottom = MapRenderer.touchBaseY % MapRenderer.viewHeight;
			} else {
				m = y % MapRenderer.viewHeight;
				n = (y + 360) % MapRenderer.viewHeight;
				srcBottom = n;
			}
		} else {
			m = y % MapRenderer.viewHeight;
			n = (y + 360) % MapRenderer.viewHeight;
			srcBottom=n;
		}
		
		if (MapRenderer.drawLayers) {
			// One piece when neither axis wraps, two when one does, four when both do.
			if (l > k) {
				if (srcBottom > m) {
					MapRenderer.drawRegion(g, k, m, 640, 360, 0, 0);
				} else {
					MapRenderer.drawRegion(g, k, m, 640, 360 - srcBottom, 0, 0);
					MapRenderer.drawRegion(g, k, 0, 640, srcBottom, 0, 360 - srcBottom);
				}
			} else if (srcBottom > m) {
				MapRenderer.drawRegion(g, k, m, 640 - l, 360, 0, 0);
				MapRenderer.drawRegion(g, 0, m, l, 360, 640 - l, 0);
			} else {
				MapRenderer.drawRegion(g, k, m, 640 - l, 360 - srcBottom, 0, 0);
				MapRenderer.drawRegion(g, k, 0, 640 - l, srcBottom, 0, 360 - srcBottom);
				MapRenderer.drawRegion(g, 0, m, l, 360 - srcBottom, 640 - l, 0);
				MapRenderer.drawRegion(g, 0, 0, l, srcBottom, 640 - l, 360 - srcBottom);
			}
		}
		
		// The queue is rebuilt from scratch each frame.
		MapRenderer.drawCount = 0;
		this.lastState = 0;
		final int startRow = MapRenderer.tileOffsetY;
		final int startColumn = MapRenderer.tileOffsetX;
		// Widens the scan by 8 tiles on each side, so a cell off the view whose frame pieces are
		// shifted by their dx and dy still gets queued; the loops below clip it to the map.
		MapRenderer.tileOffsetY -= 8;
		MapRenderer.endRow += 8;
		MapRenderer.tileOffsetX -= 8;
		MapRenderer.endColumn += 8;
		int yOff;
		
		// Queue the overlay tiles of layer1 around the view
		for (yOff = MapRenderer.tileOffsetY; yOff < MapRenderer.endRow; ++yOff) {
				if (yOff < 0) {
					continue;
				}
				// A missing layer1, or the first row past the map, ends the whole scan.
				if (yOff >= this.map.height || this.map.layer1 == null) {
					break;
				}
				final int rowStart = yOff * this.map.width;
				
				for (int xOff = MapRenderer.tileOffsetX; xOff < MapRenderer.endColumn; ++xOff) {
					if (xOff < 0) {
						continue;
					}
					if (xOff >= this.map.width) {
						break;
					}
					final int cell = map.layer1[rowStart + xOff];
					if (cell > this.minTileId) {
						final int xOffset = (xOff - startColumn) * TileMap.tileScaleX + MapRenderer.pixelOffsetX;
						final int yOffset = (yOff - startRow) * TileMap.tileScaleY + MapRenderer.pixelOffsetY;
						// Stored as -(cell + 1), so every entry is negative (cell 0 gives -1, cell
						// 5 gives -6); the draw loop reverses this.
						MapRenderer.drawQueue[MapRenderer.drawCount++] = (short)-(cell + 1);
						MapRenderer.drawQueue[MapRenderer.drawCount++] = (short)xOffset;
						MapRenderer.drawQueue[MapRenderer.drawCount++] = (short)yOffset;
					}
				}
			}
			// Draw queued tiles
			for (yOff = 0; yOff < MapRenderer.drawCount; yOff += 3) {
				if (MapRenderer.drawQueue[yOff] < 0) {
					final short xOffset = MapRenderer.drawQueue[yOff + 1];
					final short yOffset = MapRenderer.drawQueue[yOff + 2];
					final int entry = -(MapRenderer.drawQueue[yOff] + 1);
					// tileFrames[entry] holds 4 bytes per piece (animRefs pair index, flip, dx,
					// dy); e.g. 8 bytes draw 2 pieces.
					final int frameLengthSum = this.map.tileFrames[entry].length >> 2;
					for (int i = 0; i < frameLengthSum; ++i) {
						final int offset = i << 2;
						final int setRef = this.map.tileFrames[entry][offset] << 1;
						final byte flip = this.map.tileFrames[entry][offset + 1];
						final byte dx = this.map.tileFrames[entry][offset + 2];
						final byte dy = this.map.tileFrames[entry][offset + 3];
						final byte chunkIndex = this.map.animRefs[setRef];
						final byte spriteRef = this.map.animRefs[setRef + 1];
						TileMap.chunks[chunkIndex].draw(g, spriteRef, xOffset + dx, yOffset + dy, flip);
					}
				}
			}
	}// end of method
}
