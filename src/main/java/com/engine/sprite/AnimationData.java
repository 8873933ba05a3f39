/*
 * Holds one sprite sheet: a list of part rectangles read from a stream, plus the image they are
 * cut from. read builds the sheet with its base image. draw cuts each part out once per
 * orientation and caches the crop. applyPalette points a sheet at another sheet's parts and one of
 * its palette images, and it rebuilds the crop cache because old crops belong to the old image.
 * release drops the image and the crops.
 */
package com.engine.sprite;

import java.io.DataInputStream;
import java.io.IOException;

import app.GameUtil;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

/**
 * A sprite sheet: an image and the rectangles of its parts. Stream form (big-endian, see
 * tools/anim.py): short partCount, partCount x (short x, y, w, h), byte imageCount, imageCount x
 * UTF asset name (without ".png"); image 0 is the base palette, image n the palette n variant.
 */
public final class AnimationData {

	/** Part rectangles: x, y, w, h per part, in the image. */
	public short[] parts;
	/** The image names of every palette; 0 is the base. */
	public String[] imageNames;
	/** The image drawn now (base or the palette that applyPalette chose). */
	public Image image;
	/** Crops of each part per orientation (0..7), made on first use. */
	private Image[][] crops;
	private AnimationData paletteSource;
	private int paletteIndex;

	/** Reads one sheet and loads its base image. */
	public static AnimationData read(DataInputStream in) throws IOException {
		AnimationData sheet = new AnimationData();
		int count = in.readShort();
		sheet.parts = new short[count * 4];
		for (int i = 0; i < sheet.parts.length; i++) {
			sheet.parts[i] = in.readShort();
		}
		int images = in.readByte();
		sheet.imageNames = new String[images];
		for (int i = 0; i < images; i++) {
			sheet.imageNames[i] = in.readUTF();
		}
		if (images > 0) {
			sheet.image = GameUtil.loadImage(sheet.imageNames[0]);
		}
		// There is one crop slot per part. Each slot's array of 8 orientations is made only when
		// that part is first drawn.
		sheet.crops = new Image[count][];
		// The sheet starts as its own palette source, at index 0.
		sheet.paletteSource = sheet;
		return sheet;
	}

	public int getWidth(int part) {
		return parts[part * 4 + 2];
	}

	public int getHeight(int part) {
		return parts[part * 4 + 3];
	}

	/**
	 * Draws a part with its top-left corner at x, y. Orientation is the J2ME transform
	 * (0 none, 1 rot180 mirrored, 2 mirror, 3 rot180, 4 mirror rot270, 5 rot90, 6 rot270, 7 mirror rot90).
	 */
	public void draw(Graphics g, int part, int x, int y, int orientation) {
		// A sheet with no image draws nothing. This happens after read found no image names, or
		// after release.
		if (image == null || parts == null || part < 0 || part * 4 >= parts.length) {
			return;
		}
		int w = parts[part * 4 + 2];
		int h = parts[part * 4 + 3];
		// A zero-sized part is skipped before any crop is made from it.
		if (w <= 0 || h <= 0) {
			return;
		}
		// Only the low 3 bits count, so 9 gives the same crop as 1.
		orientation &= 7;
		if (crops[part] == null) {
			crops[part] = new Image[8];
		}
		Image crop = crops[part][orientation];
		if (crop == null) {
			crop = Image.createImage(image, parts[part * 4], parts[part * 4 + 1], w, h, orientation);
			crops[part][orientation] = crop;
		}
		g.drawImage(crop, x, y, 20);
	}

	/**
	 * Makes this sheet show base's parts in palette n (the n-th image of base); nothing changes
	 * when it already does.
	 */
	public void applyPalette(AnimationData base, int palette) {
		if (base == null || base.imageNames == null) {
			return;
		}
		if (palette >= base.imageNames.length) {
			palette = 0;
		}
		// The image is checked too, so calling this after release reloads it even for the same
		// base and palette.
		if (paletteSource == base && paletteIndex == palette && image != null) {
			return;
		}
		paletteSource = base;
		paletteIndex = palette;
		parts = base.parts;
		// Palette 0 shares base's already loaded image; any other palette loads its image by name.
		image = palette == 0 ? base.image : GameUtil.loadImage(base.imageNames[palette]);
		// The old crops were cut from the previous image, so a new, empty cache is sized from the
		// new parts (4 shorts each).
		crops = new Image[parts.length / 4][];
	}

	/** Drops the image and the crops. */
	public void release() {
		if (crops != null) {
			for (int i = 0; i < crops.length; i++) {
				// The crops array keeps its length so that draw can refill it.
				crops[i] = null;
			}
		}
		image = null;
	}
}
