/*
 * Parses hud.bin into a per-group table of layout fields plus an index of image entries, and
 * parses the images themselves later from the file bytes it keeps. load reads the table and
 * records each image's byte offset and length without parsing the image. init then parses the
 * images of groups not marked on demand, and loadGroups and unloadGroups add or drop images by
 * group as screens need them. Images are parsed with hudSet as their sheet array, so their sheets
 * are stored there and released from there.
 */
package com.app.map;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import app.GameUtil;
import com.engine.sprite.AnimData;
import com.engine.sprite.AnimationData;

/**
 * The HUD layout: rect, image and frames of each (group, variant), and the HUD's animation sheets.
 * hud.bin (big-endian, written by tools/hud.py): short groupCount; per group byte onDemand, short
 * variantCount, per variant 8 shorts x, y, w, h, imageIndex, frame, altFrame, frameOffset; short
 * sheetCount; short imageCount; per image short group, int length and an AnimData entry
 * (AnimData.read, sheets indexed in hudSet). Groups marked onDemand load with loadGroups only.
 */
public final class HudData {

	/** The HUD animations, by image index. */
	public static AnimData[] sprites = new AnimData[0];
	/** The HUD sheets, swapped into AnimData.activeSet while a HUD image draws. */
	public static AnimationData[] hudSet = new AnimationData[0];

	/** [group][variant * 8 + field] with the fields x, y, w, h, imageIndex, frame, altFrame, frameOffset. */
	private static short[][] table = new short[0][];
	private static boolean[] onDemand = new boolean[0];
	private static short[] imageGroup = new short[0];
	private static int[] imageOffset = new int[0];
	private static int[] imageLength = new int[0];
	/**
	 * The whole of hud.bin, kept after load because images are parsed from it later.
	 */
	private static byte[] file;

	private static int field(int group, int variant, int f) {
		if (group < 0 || group >= table.length || variant < 0 || variant * 8 >= table[group].length) {
			// Out-of-range lookups give -1 for imageIndex, frame and altFrame (no image, no
			// action) and 0 for the rect and frameOffset; for example, group 99 in a 10-group file
			// gives a rect of 0,0,0,0 and an image index of -1.
			return f >= 4 && f <= 6 ? -1 : 0;
		}
		return table[group][variant * 8 + f];
	}

	/** x, y, width and height of (group, variant), as a new array. */
	public static short[] getRect(int group, int variant) {
		// A new array is built on each call, so callers may keep or change it.
		return new short[] { (short) field(group, variant, 0), (short) field(group, variant, 1),
				(short) field(group, variant, 2), (short) field(group, variant, 3) };
	}

	/** The index in sprites, or -1 when (group, variant) has no image. */
	public static int getImageIndex(int group, int variant) {
		return field(group, variant, 4);
	}

	/** The action to play, or -1 to draw the alternate frame. */
	public static int getFrame(int group, int variant) {
		return field(group, variant, 5);
	}

	/** The frame drawn when there is no action, or -1. */
	public static int getAltFrame(int group, int variant) {
		return field(group, variant, 6);
	}

	public static int getFrameOffset(int group, int variant) {
		return field(group, variant, 7);
	}

	/** Reads the layout table of hud.bin. */
	public static void load() {
		file = GameUtil.readAsset("hud.bin");
		// Without hud.bin every table stays empty, so the getters return defaults and init loads
		// nothing.
		if (file == null) {
			return;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
			int groups = in.readShort();
			table = new short[groups][];
			onDemand = new boolean[groups];
			for (int g = 0; g < groups; g++) {
				onDemand[g] = in.readByte() != 0;
				// Each variant holds 8 shorts, so a group of 3 variants reads 24 values.
				table[g] = new short[in.readShort() * 8];
				for (int i = 0; i < table[g].length; i++) {
					table[g][i] = in.readShort();
				}
			}
			hudSet = new AnimationData[in.readShort()];
			int images = in.readShort();
			sprites = new AnimData[images];
			imageGroup = new short[images];
			imageOffset = new int[images];
			imageLength = new int[images];
			// at is the absolute position in the file reached so far, found from how many bytes
			// the stream has left.
			int at = file.length - in.available();
			for (int i = 0; i < images; i++) {
				imageGroup[i] = in.readShort();
				imageLength[i] = in.readInt();
				// The 6 bytes passed over are the short group and the int length; with at 100 and
				// a 500-byte image, imageOffset is 106 and the next entry starts at 606.
				imageOffset[i] = at + 6;
				in.skipBytes(imageLength[i]);
				at += 6 + imageLength[i];
			}
		} catch (IOException e) {
			// On a read error, the arrays already replaced stay as they are.
			e.printStackTrace();
		}
	}

	/** Loads the images of every group that is not loaded on demand. */
	public static void init() {
		for (int i = 0; i < sprites.length; i++) {
			int g = imageGroup[i];
			// An image whose group lies outside the table is treated as always loaded.
			if (g < 0 || g >= onDemand.length || !onDemand[g]) {
				loadImage(i);
			}
		}
	}

	/** Brings the HUD back to its state after init: images of the always-loaded groups are loaded again. */
	public static void reset() {
		init();
	}

	private static void loadImage(int i) {
		// Images already parsed are not read again, so repeated init or loadGroups calls do no
		// work; reset therefore parses only images that unloadGroups dropped.
		if (sprites[i] != null || file == null) {
			return;
		}
		try {
			// The image is parsed from its own window of the file bytes, and its sheets are stored
			// into hudSet.
			sprites[i] = AnimData.read(new DataInputStream(new ByteArrayInputStream(file, imageOffset[i], imageLength[i])), hudSet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Loads the images of the given groups. */
	public static void loadGroups(int[] groups) {
		for (int i = 0; i < sprites.length; i++) {
			for (int j = 0; j < groups.length; j++) {
				// A group listed twice does no harm, because loadImage skips images that are
				// already loaded.
				if (imageGroup[i] == groups[j]) {
					loadImage(i);
				}
			}
		}
	}

	/** Releases the images (and their sheets) of the given groups. */
	public static void unloadGroups(int[] groups) {
		for (int i = 0; i < sprites.length; i++) {
			for (int j = 0; j < groups.length; j++) {
				if (imageGroup[i] == groups[j]) {
					// releaseAnims nulls sprites[i] and the sheets it brought, so a later
					// loadGroups parses it again; a repeated listing finds it null and skips it.
					AnimData.releaseAnims(new int[] { i }, sprites, hudSet);
				}
			}
		}
	}
}
