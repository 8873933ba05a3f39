/*
 * Loads a graph of map nodes grouped into regions from a binary resource, then draws one region at
 * a time as a scrollable grid of node icons, connectors and markers, clipped to a viewport. load
 * must run first to fill nodes, regions and nodeToRegion, and setViewport must run before
 * selectRegion. selectRegion finds the region holding a node, reads that region's tile images,
 * sizes the region in pixels and sets offsetX and offsetY so the node sits near the viewport
 * centre. draw, handleKeys and handleDrag then share offsetX, offsetY, regionWidth, regionHeight
 * and the two scrollable flags. The static loaded flag is shared by every instance and gates draw
 * together with visible.
 */
package com.app.map;

import app.Drawing;
import app.GameCanvas;
import app.GameUtil;
import app.input.Input;
import com.game.resource.ResourceLoader;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class MiniMap {
	/**
	 * Read by both load and selectRegion; selectRegion reopens it to pull tile image bytes when a
	 * region is chosen.
	 */
	public static String mapInfoFile = "SmallMapInfo.bin";
	/**
	 * Static, so a selectRegion that finds no region, on any instance, hides draw on all instances
	 * until a later selection succeeds.
	 */
	public static boolean loaded = true;
	/**
	 * Screen y of the region's top edge; draw, handleKeys and handleDrag all read it, and the last
	 * two move it.
	 */
	public int offsetY;
	/**
	 * Next free slot in nodeFlags, advanced by appendZeroFlag.
	 */
	public int flagCount;
	public FrameSprite arrowLeft;
	public FrameSprite arrowRight;
	public FrameSprite arrowUp;
	public FrameSprite arrowDown;
	/**
	 * Indexed by node id: region nodeIds, node links and currentId all index into it.
	 */
	public MapNode[] nodes;
	public MapRegion[] regions;
	/**
	 * Maps a node id, written as a decimal string, to its region index, also a string; filled by
	 * load and read by selectRegion.
	 */
	public Hashtable nodeToRegion;
	public short currentId;
	/**
	 * One slot per tile in the resource; after selectRegion only the tiles the selected region
	 * lists are non-null.
	 */
	public Image[] tileImages;
	/**
	 * Byte size of each tile image, offset by one; filled at the end of load.
	 */
	int[] tileSizes;
	public Rect viewport;
	public int regionWidth;
	public int regionHeight;
	public int offsetX;
	public int fillColor;
	public boolean visible;
	public boolean scrollableX;
	public boolean scrollableY;
	public int lastNodeId;
	public int formatVersion;
	public FrameSprite unusedSprite;
	/**
	 * Index into regions of the selected region; -1 until selectRegion finds one, and draw indexes
	 * regions with it.
	 */
	public int regionIndex;
	/**
	 * Width and height of the selected region in grid steps, copied from its right and bottom.
	 */
	public int regionCellW;
	public int regionCellH;
	/**
	 * When true, draw lays every connector down before any node icon; when false, each node's
	 * connectors follow its own icon.
	 */
	public boolean showPaths;
	public int frameCounter;
	Image nodeIcon;
	Image dotIcon;
	Image currentMarker;
	Image badgeIcon;
	Image alertIcon;
	public int cellWidth;
	public int cellHeight;
	/**
	 * Half the dot icon's width; it is the gap between node cells on both axes, vertical included.
	 */
	public int halfStep;
	public int halfHeight;
	public short[] nodeFlags;

	/**
	 * Loads the five icons and derives cell and gap sizes from them, so these sizes hold for any
	 * layout unless load replaces cellWidth and cellHeight.
	 */
	public MiniMap() {
		this.fillColor = 0;
		this.visible = false;
		this.scrollableX = false;
		this.scrollableY = false;
		this.lastNodeId = -1;
		this.formatVersion = 0;
		this.unusedSprite = null;
		this.regionIndex = -1;
		this.regionCellW = -1;
		this.regionCellH = -1;
		this.showPaths = false;
		this.frameCounter = 0;
		if (this.nodeIcon == null) {
			this.nodeIcon = GameUtil.loadImage("xiaoditu");
			this.dotIcon = GameUtil.loadImage("jt");
			this.currentMarker = GameUtil.loadImage("H");
			this.badgeIcon = GameUtil.loadImage("B");
			this.alertIcon = GameUtil.loadImage("S");
		}
		// Cell size defaults to the node icon's size; load keeps it when the file gives 0.
		this.cellWidth = this.nodeIcon.getWidth();
		this.cellHeight = this.nodeIcon.getHeight();
		this.halfStep = this.dotIcon.getWidth() / 2;
		this.halfHeight = this.dotIcon.getHeight() / 2;
		// The 32 slots match the 32 bits of flagBits set in load; -1 marks the end of the list.
		this.nodeFlags = new short[32];
		for (int i = 0; i < this.nodeFlags.length; ++i) {
			this.nodeFlags[i] = -1;
		}
	}

	/**
	 * Selects the region holding nodeId and lays it out. Nothing happens when nodeId is already
	 * current; load resets currentId to -1, so the first call after it always runs. If no region
	 * holds the node, the static loaded flag is cleared and the layout fields keep their old
	 * values.
	 */
	public final void selectRegion(final int nodeId) {
		if (this.currentId != nodeId) {
			// currentId is stored before the lookup, so repeating a call with an unmapped id
			// returns at once without touching loaded.
			this.currentId = (short) nodeId;
			if (nodeToRegion.containsKey(String.valueOf(nodeId))) {
				loaded = true;
				if (this.arrowLeft == null) {
					this.arrowLeft = new FrameSprite(39, 3);
				}
				if (this.arrowRight == null) {
					this.arrowRight = new FrameSprite(39, 4);
				}
				if (this.arrowUp == null) {
					this.arrowUp = new FrameSprite(39, 2);
				}
				if (this.arrowDown == null) {
					this.arrowDown = new FrameSprite(39, 5);
				}
				// The map stores indices as strings, so the value is parsed back to an int.
				this.regionIndex = Integer.parseInt((String) nodeToRegion.get(String.valueOf(this.currentId)));
				final MapRegion region = regions[this.regionIndex];
				this.regionCellW = region.right;
				this.regionCellH = region.bottom;
				// Only formats 101 and 102 read tile images here.
				if ((this.formatVersion == 101 || this.formatVersion == 102) && region.tileIds != null) {
					final short[] tileIds = region.tileIds;
					int nextListed = 0;
					// This first pass drops every tile the region does not list, releasing images
					// from a previously selected region; listed tiles are read again below.
					// Example: with four tiles and tileIds {1, 3}, slots 0 and 2 become null.
					for (int i = 0; i < this.tileImages.length; ++i) {
						boolean unlisted = true;
						for (int j = 0; j < tileIds.length; ++j) {
							if (i == tileIds[j]) {
								unlisted = false;
							}
						}
						if (unlisted) {
							this.tileImages[i] = null;
						}
					}
					// A failure anywhere in this block is swallowed; tiles not yet read stay null,
					// and draw shows nodeIcon for those nodes.
					try {
						final DataInputStream in = ResourceLoader.open(mapInfoFile);
						// skip the header and offset table to reach the tile image data
						in.readShort();
						in.skip(8L);
						in.skip(in.readInt());
						// The shift binds after the addition, so (1 + n) * 4 bytes pass the tile
						// count int and the n size ints: 16 bytes for three tiles.
						in.skip(1 + this.tileImages.length << 2);
						// nextListed advances only on a match, so tileIds must be ascending, or later
						// listed tiles are passed over and stay null.
						for (int k = 0; k < this.tileImages.length && nextListed < tileIds.length; ++k) {
							if (tileIds[nextListed] == k) {
								// tileSizes[k + 1] is the byte size of tile k, not a position,
								// so it serves as both the read length and the skip length.
								final byte[] tileBytes = new byte[this.tileSizes[k + 1]];
								in.read(tileBytes);
								this.tileImages[k] = Image.createImage(tileBytes, tileBytes.length);
								++nextListed;
							} else {
								in.skip(this.tileSizes[k + 1]);
							}
						}
						ResourceLoader.close();
					} catch (Exception ex) {
					}
				}
				// Even grid steps are cells of cellWidth and odd steps are gaps of halfStep; right
				// is even after load, so the % 2 term is 0. With regionCellW 4, cellWidth 20 and
				// halfStep 5, three cells of 20 plus two gaps of 5 give 70.
				this.regionWidth = (this.regionCellW + 2) / 2 * this.cellWidth + (this.regionCellW / 2 + region.right % 2) * this.halfStep;
				// Vertical gaps also use halfStep, not halfHeight.
				this.regionHeight = (this.regionCellH + 2) / 2 * this.cellHeight + (this.regionCellH / 2 + region.bottom % 2) * this.halfStep;
				// A region narrower than the viewport is centred and cannot scroll; the shift
				// applies to the whole difference, so viewport width 100 and region width 70 give
				// left + 15.
				if (this.viewport.getWidth() > this.regionWidth) {
					this.offsetX = this.viewport.getLeft() + (this.viewport.getWidth() - this.regionWidth >> 1);
					this.scrollableX = false;
				} else {
					final short left = region.left;
					final int col = this.nodes[this.currentId].offsetX - left;
					// Pixel centre of the node's column inside the region: column 0 gives
					// cellWidth / 2, and column 2 gives cellWidth + halfStep + cellWidth / 2,
					// which is 35 with the numbers above.
					final int centerX = (col + 1) / 2 * this.cellWidth + (col / 2 + col % 2) * this.halfStep + (this.cellWidth >> 1);
					// Start with the node centred in the viewport.
					this.offsetX = this.viewport.getLeft() + (this.viewport.getWidth() >> 1) - centerX;
					// leftOfNode and rightOfNode are the region pixels on each side of the node's
					// cell.
					final int leftOfNode = centerX - (this.cellWidth >> 1);
					final int rightOfNode = this.regionWidth - (centerX - (this.cellWidth >> 1) + this.cellWidth);
					// If centring would show empty space left of the region, the offset works out
					// to exactly viewport left, putting the region's left edge on the viewport's.
					// The right branch likewise gives left + width - regionWidth. These are the
					// two ends handleKeys clamps to and draw tests for its arrows.
					if (this.viewport.getWidth() / 2 - (this.cellWidth >> 1) - leftOfNode > 0) {
						this.offsetX = this.offsetX - this.viewport.getWidth() / 2 + leftOfNode + (this.cellWidth >> 1);
					} else if (this.viewport.getWidth() / 2 - (this.cellWidth >> 1) - rightOfNode > 0) {
						this.offsetX += this.viewport.getWidth() / 2 - rightOfNode - (this.cellWidth >> 1);
					}
					this.scrollableX = true;
				}
				// The same rules apply vertically, though the top and bottom checks here are two
				// separate ifs rather than else-if.
				if (this.viewport.getHeight() > this.regionHeight) {
					this.offsetY = this.viewport.getTop() + (this.viewport.getHeight() - this.regionHeight >> 1);
					this.scrollableY = false;
				} else {
					final short top = region.top;
					final int row = this.nodes[this.currentId].offsetY - top;
					final int centerY = (row + 1) / 2 * this.cellHeight + (row / 2 + row % 2) * this.halfStep + (this.cellHeight >> 1);
					this.offsetY = this.viewport.getTop() + (this.viewport.getHeight() >> 1) - centerY;
					final int aboveNode = centerY - (this.cellHeight >> 1);
					final int belowNode = this.regionHeight - (centerY - (this.cellHeight >> 1) + this.cellHeight);
					if (this.viewport.getHeight() / 2 - (this.cellHeight >> 1) - aboveNode > 0) {
						// This works out to viewport top, aligning the region's top edge with the
						// viewport's.
						this.offsetY = aboveNode + (this.offsetY - this.viewport.getHeight() / 2) + (this.cellHeight >> 1);
					}
					if (this.viewport.getHeight() / 2 - (this.cellHeight >> 1) - belowNode > 0) {
						this.offsetY += this.viewport.getHeight() / 2 - belowNode - (this.cellHeight >> 1);
					}
					this.scrollableY = true;
				}
			} else {
				MiniMap.loaded = false;
			}
		}
	}

	/**
	 * Draws the selected region when loaded and visible. It relies on an earlier successful
	 * selectRegion, since it indexes regions with regionIndex and draws the four arrows. Each call
	 * advances frameCounter for the blinking marker, clips the map to the viewport, and restores a
	 * full-screen clip before the arrows.
	 */
	public final void draw(final Graphics graphics) {
		if (MiniMap.loaded && this.visible) {
			++this.frameCounter;
			final MapRegion region = this.regions[this.regionIndex];
			final short left = region.left;
			final short top = region.top;
			graphics.setClip(this.viewport.getLeft(), this.viewport.getTop(), this.viewport.getWidth(), this.viewport.getHeight());
			// Here every connector is drawn before any node icon, so icons cover the connector
			// ends; a link listed on both of its nodes is drawn once from each.
			if (this.showPaths) {
				for (int i = 0; i < region.nodeIds.length; ++i) {
					final int col = this.nodes[region.nodeIds[i]].offsetX - left;
					final int row = this.nodes[region.nodeIds[i]].offsetY - top;
					// links holds ids of linked nodes. A connector fills only the columns or
					// rows strictly between the two nodes.
					for (int j = 0; j < this.nodes[region.nodeIds[i]].links.length; ++j) {
						final int linkCol = this.nodes[this.nodes[region.nodeIds[i]].links[j]].offsetX - left;
						final int linkRow = this.nodes[this.nodes[region.nodeIds[i]].links[j]].offsetY - top;
						// Diagonal links fill a block of dots on a plain dot-size grid. Same-row
						// links use the cell and gap layout with transform 3 going right and 1
						// going left. Same-column links use transform 2 going down and a plain
						// drawImage going up.
						if (linkCol > col) {
							if (linkRow > row) {
								for (int k = row + 1; k < linkRow; ++k) {
									for (int l = col + 1; l < linkCol; ++l) {
										graphics.drawImage(this.dotIcon, this.offsetX + this.dotIcon.getWidth() * l + (this.dotIcon.getWidth() >> 1), this.offsetY + this.dotIcon.getHeight() * k + (this.dotIcon.getHeight() >> 1), 0);
									}
								}
							} else if (linkRow < row) {
								for (int k = linkRow + 1; k < row; ++k) {
									for (int l = col + 1; l < linkCol; ++l) {
										graphics.drawImage(this.dotIcon, this.offsetX + this.dotIcon.getWidth() * l, this.offsetY + this.dotIcon.getHeight() * k, 0);
									}
								}
							} else {
								for (int l = col + 1; l < linkCol; ++l) {
									// With cellWidth 20 and halfStep 5, a link from column 0 to
									// column 4 places dots at x offsets 22, 35 and 47: odd columns
									// centre in a gap, and column 2 centres on a cell.
									Drawing.drawTransformed(graphics, this.dotIcon, this.dotIcon.getWidth(), this.dotIcon.getHeight(), this.offsetX + (l + 1) / 2 * this.cellWidth + l / 2 * this.halfStep + ((l % 2 == 0) ? (this.cellWidth >> 1) : (this.halfStep >> 1)), this.offsetY + (row + 1) / 2 * this.cellHeight + row / 2 * this.halfStep + ((row % 2 == 0) ? (this.cellHeight >> 1) : (this.halfStep >> 1)), 3);
								}
							}
						} 
						else if (linkCol < col) {
							if (linkRow > row) {
								for (int k = row + 1; k < linkRow; ++k) {
									for (int l = linkCol + 1; l < col; ++l) {
										graphics.drawImage(this.dotIcon, this.offsetX + this.dotIcon.getWidth() * l, this.offsetY + this.dotIcon.getHeight() * k, 0);
									}
								}
							} else if (linkRow < row) {
								for (int k = linkRow + 1; k < row; ++k) {
									for (int l = linkCol + 1; l < col; ++l) {
										graphics.drawImage(this.dotIcon, this.offsetX + this.dotIcon.getWidth() * l, this.offsetY + this.dotIcon.getHeight() * k, 0);
									}
								}
							} else {
								for (int l = linkCol + 1; l < col; ++l) {
									Drawing.drawTransformed(graphics, this.dotIcon, this.dotIcon.getWidth(), this.dotIcon.getHeight(), this.offsetX + (l + 1) / 2 * this.cellWidth + l / 2 * this.halfStep + ((l % 2 == 0) ? (this.cellWidth >> 1) : (this.halfStep >> 1)), this.offsetY + (row + 1) / 2 * this.cellHeight + row / 2 * this.halfStep + ((row % 2 == 0) ? (this.cellHeight >> 1) : (this.halfStep >> 1)), 1);
								}
							}
						} else if (linkRow > row) {
							for (int k = row + 1; k < linkRow; ++k) {
								Drawing.drawTransformed(graphics, this.dotIcon, this.dotIcon.getWidth(), this.dotIcon.getHeight(), this.offsetX + (col + 1) / 2 * this.cellWidth + col / 2 * this.halfStep + ((col % 2 == 0) ? (this.cellWidth >> 1) : (this.halfStep >> 1)), this.offsetY + (k + 1) / 2 * this.cellHeight + k / 2 * this.halfStep + ((k % 2 == 0) ? (this.cellHeight >> 1) : (this.halfStep >> 1)), 2);
							}
						} else if (linkRow < row) {
							for (int k = linkRow + 1; k < row; ++k) {
								graphics.drawImage(this.dotIcon, this.offsetX + (col + 1) / 2 * this.cellWidth + col / 2 * this.halfStep + ((col % 2 == 0) ? (this.cellWidth >> 1) : (this.halfStep >> 1)), this.offsetY + (k + 1) / 2 * this.cellHeight + k / 2 * this.halfStep + ((k % 2 == 0) ? (this.cellHeight >> 1) : (this.halfStep >> 1)), 3);
							}
						}
					}
				}
			}
			// Each node in the region is drawn at its cell centre with the same layout as
			// selectRegion, so offsetX is the screen x of column 0's left edge; every layer uses
			// anchor 3 so the layers stack on one point.
			for (int i = 0; i < region.nodeIds.length; ++i) {
				final int col = this.nodes[region.nodeIds[i]].offsetX - left;
				final int row = this.nodes[region.nodeIds[i]].offsetY - top;
				final int centerX = this.offsetX + (col + 1) / 2 * this.cellWidth + (col / 2 + col % 2) * this.halfStep + (this.cellWidth >> 1);
				final int centerY = this.offsetY + (row + 1) / 2 * this.cellHeight + (row / 2 + row % 2) * this.halfStep + (this.cellHeight >> 1);
				// A node draws its own tile only when it has one (load stores -1 for none) and that
				// tile was loaded for this region; otherwise it draws nodeIcon.
				if ((this.formatVersion == 101 || this.formatVersion == 102) && this.nodes[region.nodeIds[i]].tileIndex >= 0 && this.tileImages[this.nodes[region.nodeIds[i]].tileIndex] != null) {
					graphics.drawImage(this.tileImages[this.nodes[region.nodeIds[i]].tileIndex], centerX, centerY, 3);
				} else {
					graphics.drawImage(this.nodeIcon, centerX, centerY, 3);
				}
				// The alert icon shows on marker 2 nodes only until they are marked visited.
				if (this.nodes[region.nodeIds[i]].marker == 2 && !this.nodes[region.nodeIds[i]].visited) {
					graphics.drawImage(this.alertIcon, centerX, centerY, 3);
				}
				// Marker 3 draws the badge whether or not the node is visited.
				if (this.nodes[region.nodeIds[i]].marker == 3) {
					graphics.drawImage(this.badgeIcon, centerX, centerY, 3);
				}
				// blink the marker of the current node
				if (region.nodeIds[i] == this.currentId && this.frameCounter % 10 < 5) {
					graphics.drawImage(this.currentMarker, centerX, centerY, 3);
				}
				// Without showPaths each node's connectors follow its own icon, so a later node's
				// icon can cover them; the placement rules match the first pass.
				if (!this.showPaths) {
					for (int j = 0; j < this.nodes[region.nodeIds[i]].links.length; ++j) {
						final int linkCol = this.nodes[this.nodes[region.nodeIds[i]].links[j]].offsetX - left;
						final int linkRow = this.nodes[this.nodes[region.nodeIds[i]].links[j]].offsetY - top;
						if (linkCol > col) {
							if (linkRow > row) {
								for (int k = row + 1; k < linkRow; ++k) {
									for (int l = col + 1; l < linkCol; ++l) {
										graphics.drawImage(this.dotIcon, this.offsetX + this.dotIcon.getWidth() * l + (this.dotIcon.getWidth() >> 1), this.offsetY + this.dotIcon.getHeight() * k + (this.dotIcon.getHeight() >> 1), 0);
									}
								}
							} else if (linkRow < row) {
								for (int k = linkRow + 1; k < row; ++k) {
									for (int l = col + 1; l < linkCol; ++l) {
										graphics.drawImage(this.dotIcon, this.offsetX + this.dotIcon.getWidth() * l, this.offsetY + this.dotIcon.getHeight() * k, 0);
									}
								}
							} else {
								for (int l = col + 1; l < linkCol; ++l) {
									Drawing.drawTransformed(graphics, this.dotIcon, this.dotIcon.getWidth(), this.dotIcon.getHeight(), this.offsetX + (l + 1) / 2 * this.cellWidth + l / 2 * this.halfStep + ((l % 2 == 0) ? (this.cellWidth >> 1) : (this.halfStep >> 1)), this.offsetY + (row + 1) / 2 * this.cellHeight + row / 2 * this.halfStep + ((row % 2 == 0) ? (this.cellHeight >> 1) : (this.halfStep >> 1)), 3);
								}
							}
						} else if (linkCol < col) {
							if (linkRow > row) {
								for (int k = row + 1; k < linkRow; ++k) {
									for (int l = linkCol + 1; l < col; ++l) {
										graphics.drawImage(this.dotIcon, this.offsetX + this.dotIcon.getWidth() * l, this.offsetY + this.dotIcon.getHeight() * k, 0);
									}
								}
							} else if (linkRow < row) {
								for (int k = linkRow + 1; k < row; ++k) {
									for (int l = linkCol + 1; l < col; ++l) {
										graphics.drawImage(this.dotIcon, this.offsetX + this.dotIcon.getWidth() * l, this.offsetY + this.dotIcon.getHeight() * k, 0);
									}
								}
							} else {
								for (int l = linkCol + 1; l < col; ++l) {
									Drawing.drawTransformed(graphics, this.dotIcon, this.dotIcon.getWidth(), this.dotIcon.getHeight(), this.offsetX + (l + 1) / 2 * this.cellWidth + l / 2 * this.halfStep + ((l % 2 == 0) ? (this.cellWidth >> 1) : (this.halfStep >> 1)), this.offsetY + (row + 1) / 2 * this.cellHeight + row / 2 * this.halfStep + ((row % 2 == 0) ? (this.cellHeight >> 1) : (this.halfStep >> 1)), 1);
								}
							}
						} else if (linkRow > row) {
							for (int k = row + 1; k < linkRow; ++k) {
								Drawing.drawTransformed(graphics, this.dotIcon, this.dotIcon.getWidth(), this.dotIcon.getHeight(), this.offsetX + (col + 1) / 2 * this.cellWidth + col / 2 * this.halfStep + ((col % 2 == 0) ? (this.cellWidth >> 1) : (this.halfStep >> 1)), this.offsetY + (k + 1) / 2 * this.cellHeight + k / 2 * this.halfStep + ((k % 2 == 0) ? (this.cellHeight >> 1) : (this.halfStep >> 1)), 2);
							}
						} else if (linkRow < row) {
							for (int k = linkRow + 1; k < row; ++k) {
								graphics.drawImage(this.dotIcon, this.offsetX + (col + 1) / 2 * this.cellWidth + col / 2 * this.halfStep + ((col % 2 == 0) ? (this.cellWidth >> 1) : (this.halfStep >> 1)), this.offsetY + (k + 1) / 2 * this.cellHeight + k / 2 * this.halfStep + ((k % 2 == 0) ? (this.cellHeight >> 1) : (this.halfStep >> 1)), 3);
							}
						}
					}
				}
			}
			// The arrows are drawn outside the viewport clip.
			graphics.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
			// Every arrow is switched off first, then each scrollable axis turns its pair back on.
			if (this.arrowUp != null) {
				this.arrowUp.setActive(false);
				this.arrowDown.setActive(false);
				this.arrowLeft.setActive(false);
				this.arrowRight.setActive(false);
			}
			if (this.scrollableX) {
				this.arrowLeft.setActive(true);
				this.arrowRight.setActive(true);
				// The test is an exact match with the end handleKeys snaps to, so any other
				// offset, such as one left by dragging, keeps both arrows on.
				if (this.offsetX == this.viewport.getWidth() - this.regionWidth + this.viewport.getLeft()) {
					this.arrowRight.setActive(false);
				}
				if (this.offsetX == this.viewport.getLeft()) {
					this.arrowLeft.setActive(false);
				}
			}
			if (this.scrollableY) {
				this.arrowUp.setActive(true);
				this.arrowDown.setActive(true);
				if (this.offsetY == this.viewport.getHeight() - this.regionHeight + this.viewport.getTop()) {
					this.arrowDown.setActive(false);
				}
				if (this.offsetY == this.viewport.getTop()) {
					this.arrowUp.setActive(false);
				}
			}
			this.arrowUp.draw(graphics);
			this.arrowDown.draw(graphics);
			this.arrowLeft.draw(graphics);
			this.arrowRight.draw(graphics);
		}
	}

	/**
	 * Must run before selectRegion, handleDrag and handleKeys, which all read viewport; changing
	 * it later leaves the offsets as they are until a selectRegion with a different node.
	 */
	public final void setViewport(final Rect rect) {
		if (this.viewport == null) {
			this.viewport = new Rect(rect);
		} else {
			this.viewport.copyFrom(rect);
		}
	}

	public final void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public final boolean isVisible() {
		return this.visible;
	}

	/**
	 * Only action value 2 inside the viewport moves the map. Both offsets shift by the pointer's
	 * motion since GameCanvas.lastPointer, on both axes even when scrollableX or scrollableY is
	 * false. It returns false in every case.
	 */
	public final boolean handleDrag(final int x, final int y, final byte action) {
		if (this.viewport.contains(x, y) && action == 2) {
			this.offsetX = x - GameCanvas.lastPointer.x + this.offsetX;
			this.offsetY = y - GameCanvas.lastPointer.y + this.offsetY;
			// These clamps keep the viewport's centre inside the region's span, a wider range than
			// handleKeys allows. With viewport left 0 and width 100, offsetX stays between 50 -
			// regionWidth and 50.
			if (this.offsetX >= this.viewport.getLeft() + (this.viewport.getWidth() >> 1)) {
				this.offsetX = this.viewport.getLeft() + (this.viewport.getWidth() >> 1);
			}
			if (this.offsetX + this.regionWidth <= this.viewport.getLeft() + (this.viewport.getWidth() >> 1)) {
				this.offsetX = this.viewport.getLeft() + (this.viewport.getWidth() >> 1) - this.regionWidth;
			}
			if (this.offsetY >= this.viewport.getTop() + (this.viewport.getHeight() >> 1)) {
				this.offsetY = this.viewport.getTop() + (this.viewport.getHeight() >> 1);
			}
			if (this.offsetY + this.regionHeight <= this.viewport.getTop() + (this.viewport.getHeight() >> 1)) {
				this.offsetY = this.viewport.getTop() + (this.viewport.getHeight() >> 1) - this.regionHeight;
			}
		}
		return false;
	}

	public final void clearBackground() {
		this.fillColor = 5592405;
	}

	/**
	 * Sets the flag that hides the alert icon on a marker 2 node; does nothing before load fills
	 * nodes.
	 */
	public final void markVisited(final int nodeId) {
		if (this.nodes != null && this.nodes[nodeId] != null) {
			this.nodes[nodeId].visited = true;
		}
	}

	/**
	 * Scrolls 5 pixels per call on each scrollable axis while a key is held or pressed. Keys 8 and
	 * 2 lower the offsets, revealing the region's right and bottom; keys 4 and 1 raise them. Once
	 * a step would pass an end, the offset snaps to it. Example: viewport left 0, width 100,
	 * regionWidth 203, offsetX -100: 200 < 203 so offsetX becomes -105; next, 205 is not below 203
	 * and it snaps to -103.
	 */
	public final void handleKeys() {
		if (this.scrollableX) {
			if (Input.isKeyDown(8) || Input.isPressed(8)) {
				// The left side is the region-relative x of the viewport's right edge.
				if (this.viewport.getLeft() - this.offsetX + this.viewport.getWidth() < this.regionWidth) {
					this.offsetX -= 5;
				} else {
					this.offsetX = this.viewport.getWidth() - this.regionWidth + this.viewport.getLeft();
				}
			}
			if (Input.isKeyDown(4) || Input.isPressed(4)) {
				if (this.viewport.getLeft() - this.offsetX > 0) {
					this.offsetX += 5;
				} else {
					this.offsetX = this.viewport.getLeft();
				}
			}
		}
		if (this.scrollableY) {
			if (Input.isKeyDown(2) || Input.isPressed(2)) {
				if (this.viewport.getTop() - this.offsetY + this.viewport.getHeight() < this.regionHeight) {
					this.offsetY -= 5;
				} else {
					this.offsetY = this.viewport.getHeight() - this.regionHeight + this.viewport.getTop();
				}
			}
			if (Input.isKeyDown(1) || Input.isPressed(1)) {
				if (this.viewport.getTop() - this.offsetY > 0) {
					this.offsetY += 5;
				} else {
					this.offsetY = this.viewport.getTop();
				}
			}
		}
	}

	/**
	 * Adds the tag value 0 to nodeFlags, so load sets bit flagCount - 1 of flagBits on nodes that
	 * carry tag 0. It only affects nodes read by a later load. Each call takes the next of the 32
	 * slots.
	 */
	public final void appendZeroFlag() {
		this.nodeFlags[this.flagCount++] = 0;
	}

	/**
	 * Reads the resource: a short format version, then nodes and regions for format 100. Formats
	 * 101 and 102 also carry cell sizes, per-node tile indices, per-region tile lists and the tile
	 * byte sizes, while the tile images wait for selectRegion. Any other version reads nothing
	 * more. Exceptions are swallowed, so a truncated file leaves whatever was read so far.
	 * Coordinates and ids are ints cast to short, keeping only their low 16 bits.
	 */
	public final void load() {
		this.currentId = -1;
		try {
			// A new map on each load, so entries from an earlier load do not survive.
			this.nodeToRegion = new Hashtable<>();
			final DataInputStream in = ResourceLoader.open(MiniMap.mapInfoFile);
			this.formatVersion = in.readShort();
			if (this.formatVersion == 100) {
				final int nodeCount = in.readInt();
				this.nodes = new MapNode[nodeCount];
				// Six ints per node: origin x and y, width, height, then the grid column and row
				// that draw and selectRegion use.
				for (int i = 0; i < nodeCount; ++i) {
					(this.nodes[i] = new MapNode(this)).originX = (short) in.readInt();
					this.nodes[i].originY = (short) in.readInt();
					this.nodes[i].width = (short) in.readInt();
					this.nodes[i].height = (short) in.readInt();
					this.nodes[i].offsetX = (short) in.readInt();
					this.nodes[i].offsetY = (short) in.readInt();
					final int linkCount = in.readInt();
					this.nodes[i].links = new short[linkCount];
					for (int j = 0; j < linkCount; ++j) {
						this.nodes[i].links[j] = (short) in.readInt();
					}
					final int tagCount = in.readInt();
					this.nodes[i].tags = new short[tagCount];
					for (int k = 0; k < tagCount; ++k) {
						this.nodes[i].tags[k] = (short) in.readInt();
						// A tag equal to nodeFlags[l] sets bit l. With flags {0, 7},
						// an entry of 7 sets bit 1, giving a value of 2.
						for (int l = 0; l < this.nodeFlags.length && this.nodeFlags[l] != -1; ++l) {
							if (this.nodes[i].tags[k] == this.nodeFlags[l]) {
								final MapNode node = this.nodes[i];
								node.flagBits |= 1 << l;
							}
						}
					}
				}
				final int regionCount = in.readInt();
				this.regions = new MapRegion[regionCount];
				for (int n = 0; n < regionCount; ++n) {
					(this.regions[n] = new MapRegion(this)).left = (short) in.readInt();
					this.regions[n].top = (short) in.readInt();
					this.regions[n].right = (short) in.readInt();
					this.regions[n].bottom = (short) in.readInt();
					// Odd right and bottom values are lowered by one, so 5 becomes 4 and
					// regionWidth's % 2 term is always zero.
					if (this.regions[n].right % 2 != 0) {
						final MapRegion region = this.regions[n];
						--region.right;
					}
					if (this.regions[n].bottom % 2 != 0) {
						final MapRegion region = this.regions[n];
						--region.bottom;
					}
					final int nodeIdCount = in.readInt();
					this.regions[n].nodeIds = new short[nodeIdCount];
					for (int j = 0; j < nodeIdCount; ++j) {
						this.regions[n].nodeIds[j] = (short) in.readInt();
						// A node listed by more than one region maps to the last one read.
						this.nodeToRegion.put(String.valueOf(this.regions[n].nodeIds[j]), String.valueOf(n));
					}
				}
			} else if (this.formatVersion == 101 || this.formatVersion == 102) {
				final int cellW = in.readInt();
				final int cellH = in.readInt();
				// Zero keeps the size taken from the icon.
				if (cellW != 0) {
					this.cellWidth = cellW;
				}
				if (cellH != 0) {
					this.cellHeight = cellH;
				}
				// Skipped here; selectRegion reads this int as the number of bytes to skip past
				// the node and region data.
				in.readInt();
				final int nodeCount = in.readInt();
				this.nodes = new MapNode[nodeCount];
				for (int i = 0; i < nodeCount; ++i) {
					(this.nodes[i] = new MapNode(this)).originX = (short) in.readInt();
					this.nodes[i].originY = (short) in.readInt();
					this.nodes[i].width = (short) in.readInt();
					this.nodes[i].height = (short) in.readInt();
					this.nodes[i].offsetX = (short) in.readInt();
					this.nodes[i].offsetY = (short) in.readInt();
					// markVisited sets visited and resetVisited clears it.
					this.nodes[i].visited = false;
					final int linkCount = in.readInt();
					this.nodes[i].links = new short[linkCount];
					for (int j = 0; j < linkCount; ++j) {
						this.nodes[i].links[j] = (short) in.readInt();
					}
					final int tagCount = in.readInt();
					this.nodes[i].tags = new short[tagCount];
					for (int k = 0; k < tagCount; ++k) {
						this.nodes[i].tags[k] = (short) in.readInt();
						for (int l = 0; l < this.nodeFlags.length && this.nodeFlags[l] != -1; ++l) {
							if (this.nodes[i].tags[k] == this.nodeFlags[l]) {
								final MapNode node = this.nodes[i];
								node.flagBits |= 1 << l;
							}
						}
					}
					// A false flag stores -1, which draw reads as no tile.
					if (in.readBoolean()) {
						this.nodes[i].tileIndex = in.readInt();
					} else {
						this.nodes[i].tileIndex = -1;
					}
					if (this.formatVersion == 102) {
						final int markerCount = in.readInt();
						// A count of -1 leaves markers null. marker rises to the largest entry,
						// cast to byte.
						if (markerCount != -1) {
							this.nodes[i].markers = new int[markerCount];
							for (int j = 0; j < markerCount; ++j) {
								this.nodes[i].markers[j] = in.readInt();
								if (this.nodes[i].markers[j] > this.nodes[i].marker) {
									this.nodes[i].marker = (byte) this.nodes[i].markers[j];
								}
							}
						}
					}
				}
				final int regionCount = in.readInt();
				this.regions = new MapRegion[regionCount];
				for (int n = 0; n < regionCount; ++n) {
					(this.regions[n] = new MapRegion(this)).left = (short) in.readInt();
					this.regions[n].top = (short) in.readInt();
					this.regions[n].right = (short) in.readInt();
					this.regions[n].bottom = (short) in.readInt();
					if (this.regions[n].right % 2 != 0) {
						final MapRegion region = this.regions[n];
						--region.right;
					}
					if (this.regions[n].bottom % 2 != 0) {
						final MapRegion region = this.regions[n];
						--region.bottom;
					}
					final int nodeIdCount = in.readInt();
					this.regions[n].nodeIds = new short[nodeIdCount];
					for (int j = 0; j < nodeIdCount; ++j) {
						this.regions[n].nodeIds[j] = (short) in.readInt();
						this.nodeToRegion.put(String.valueOf(this.regions[n].nodeIds[j]), String.valueOf(n));
					}
					final int tileIdCount = in.readInt();
					this.regions[n].tileIds = new short[tileIdCount];
					for (int j = 0; j < tileIdCount; ++j) {
						this.regions[n].tileIds[j] = (short) in.readInt();
					}
				}
				// tileSizes has one more slot than there are tiles: slot 0 stays 0 and slot k + 1
				// holds tile k's size, so three tiles use slots 1 to 3.
				this.tileImages = new Image[in.readInt()];
				(this.tileSizes = new int[this.tileImages.length + 1])[0] = 0;
				for (int i = 1; i < this.tileSizes.length; ++i) {
					this.tileSizes[i] = in.readInt();
				}
			}
			ResourceLoader.close();
		} catch (Exception ex) {}
	}

	/**
	 * Clears visited on every node so marker 2 alert icons show again; every entry in nodes must
	 * be non-null.
	 */
	public final void resetVisited() {
		if (this.nodes != null) {
			for (int i = 0; i < this.nodes.length; ++i) {
				this.nodes[i].visited = false;
			}
		}
	}
}
