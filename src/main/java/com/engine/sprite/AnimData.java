/*
 * Holds one parsed animation, plus the static loaders that fill arrays owned by the caller from an
 * asset file. load reads the id table at the head of the file and then, for each requested id,
 * parses only that entry's byte range with read, which also stores the entry's sheets into the
 * caller's sheet array. releaseAnims undoes this for chosen ids by releasing each sheet the
 * animation brought. getSprite resolves sheet indices against the static activeSet, so what a draw
 * shows depends on which set is active at that moment.
 */
package com.engine.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import app.GameUtil;

/**
 * An animation definition (actions, frames, parts) and the loaders of animation.bin.
 * File form (big-endian, written by tools/anim.py, described at its top): short count, count x
 * (int offset, int length) with length 0 for a missing id, then the entries that {@link #read} reads.
 */
public final class AnimData {

	/** The sheet set that getSprite (and so every draw) uses now; widgets swap it around a draw. */
	public static AnimationData[] activeSet = new AnimationData[0];

	public short[] actionOffsets;
	public short[] actionLengths;
	/** Two ints per step: frame index (bits 0-9) and duration (10-14); palette/alpha/layer/priority nibbles. */
	public int[] frameRefs;
	public short[] frameCount;
	public short[] frameStart;
	/** Per placed part: part ref (bits 18-27), x (9-17), y (0-8), orientation (28-30). */
	public int[] frameData;
	/** Sheet index in the active set (high 16 bits) and part in that sheet (low 16 bits). */
	public int[] partRefs;
	public byte[] attachTable;
	public short[] tableA;
	public short[] tableB;
	public short[] paletteOffsets;
	public byte[] paletteBytes;
	public int partCount;
	/** High byte: part image (0 base, n partAlt[n-1]); low byte: palette. */
	public short[] partIndices;
	public short[] partBase;
	/**
	 * Starts as a copy of partBase, so changing it leaves partBase intact.
	 */
	public short[] partCurrent;
	public short[][] partAlt;
	/** The sheet indices whose sheets came with this animation. */
	public short[] sheetIds;

	public AnimationData getSprite(int index) {
		// Returns null for a negative or out-of-range index, or while activeSet is null, so
		// callers must check the result.
		return activeSet != null && index >= 0 && index < activeSet.length ? activeSet[index] : null;
	}

	/** A copy of the part selection, to be changed per actor and passed to draw. */
	public short[] getSuitInfo() {
		// Each actor gets its own array; read leaves every entry at 0, which selects the base
		// image and palette 0.
		return partIndices == null ? null : partIndices.clone();
	}

	private static short[] readShorts(DataInputStream in) throws IOException {
		// The length is masked to 16 bits, so a count up to 65535 stays positive instead of
		// turning negative; readInts and readBytes do the same.
		short[] a = new short[in.readShort() & 0xffff];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readShort();
		}
		return a;
	}

	private static int[] readInts(DataInputStream in) throws IOException {
		int[] a = new int[in.readShort() & 0xffff];
		for (int i = 0; i < a.length; i++) {
			a[i] = in.readInt();
		}
		return a;
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] a = new byte[in.readShort() & 0xffff];
		// readFully throws if the entry ends early, and read passes that exception to its caller.
		in.readFully(a);
		return a;
	}

	/**
	 * Reads one entry: short sheetCount, sheetCount x (short index, sheet as AnimationData.read),
	 * then the arrays, each a short length and its items: actionOffsets, actionLengths (short),
	 * frameRefs (int), frameCount, frameStart (short), frameData, partRefs (int), attachTable (byte),
	 * tableA, tableB, paletteOffsets (short), paletteBytes (byte), partBase (short), and one short
	 * array of alternatives per part. The sheets go into sheets[index].
	 */
	public static AnimData read(DataInputStream in, AnimationData[] sheets) throws IOException {
		AnimData data = new AnimData();
		int sheetCount = in.readShort();
		data.sheetIds = new short[sheetCount];
		for (int i = 0; i < sheetCount; i++) {
			data.sheetIds[i] = in.readShort();
			AnimationData sheet = AnimationData.read(in);
			// A sheet whose index lies beyond the given array is still parsed, which keeps the
			// stream aligned, but it is not stored.
			if (sheets != null && data.sheetIds[i] < sheets.length) {
				sheets[data.sheetIds[i]] = sheet;
			}
		}
		data.actionOffsets = readShorts(in);
		data.actionLengths = readShorts(in);
		data.frameRefs = readInts(in);
		data.frameCount = readShorts(in);
		data.frameStart = readShorts(in);
		data.frameData = readInts(in);
		data.partRefs = readInts(in);
		data.attachTable = readBytes(in);
		data.tableA = readShorts(in);
		data.tableB = readShorts(in);
		data.paletteOffsets = readShorts(in);
		data.paletteBytes = readBytes(in);
		data.partBase = readShorts(in);
		// partCount follows the length of partBase, and one alternatives array is read per part
		// after it.
		data.partCount = data.partBase.length;
		data.partCurrent = data.partBase.clone();
		data.partIndices = new short[data.partCount];
		data.partAlt = new short[data.partCount][];
		for (int i = 0; i < data.partCount; i++) {
			data.partAlt[i] = readShorts(in);
		}
		return data;
	}

	/**
	 * Loads the animations ids from file into anims[id] and their sheets into sheets; ids already
	 * loaded are kept.
	 */
	public static void load(String file, int[] ids, AnimData[] anims, AnimationData[] sheets) {
		byte[] bytes = GameUtil.readAsset(file);
		if (bytes == null || ids == null) {
			return;
		}
		try {
			DataInputStream header = new DataInputStream(new ByteArrayInputStream(bytes));
			int count = header.readShort();
			for (int i = 0; i < ids.length; i++) {
				int id = ids[i];
				// count is the number of ids in the header; ids at or past it, past the anims
				// array, or already loaded are skipped.
				if (id < 0 || id >= count || id >= anims.length || anims[id] != null) {
					continue;
				}
				// Each header entry is 8 bytes and follows the 2-byte count: for id 3 the offset
				// sits at byte 26 and the length at byte 30.
				int offset = readInt(bytes, 2 + id * 8);
				int length = readInt(bytes, 6 + id * 8);
				// A zero length marks an id missing from the file and leaves anims[id] null.
				if (length > 0) {
					anims[id] = read(new DataInputStream(new ByteArrayInputStream(bytes, offset, length)), sheets);
				}
			}
		} catch (IOException e) {
			// An IOException ends the loop; ids loaded before it stay loaded.
			e.printStackTrace();
		}
	}

	private static int readInt(byte[] b, int at) {
		// Big-endian: bytes 00 00 01 2C give 300; each byte is masked so a set high bit does not
		// sign-extend.
		return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
	}

	/** Same as load. */
	public static void loadAnim(String file, int[] ids, AnimData[] anims, AnimationData[] sheets) {
		load(file, ids, anims, sheets);
	}

	/** Same as load. */
	public static void loadAnims(String file, int[] ids, AnimData[] anims, AnimationData[] sheets) {
		load(file, ids, anims, sheets);
	}

	/** Drops the animations ids and the sheets that came with them. */
	public static void releaseAnims(int[] ids, AnimData[] anims, AnimationData[] sheets) {
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			if (id < 0 || id >= anims.length || anims[id] == null) {
				continue;
			}
			short[] owned = anims[id].sheetIds;
			for (int j = 0; owned != null && j < owned.length; j++) {
				// Every sheet the animation brought is released and its slot set to null, so a
				// later load stores a freshly parsed sheet there.
				if (sheets != null && owned[j] < sheets.length && sheets[owned[j]] != null) {
					sheets[owned[j]].release();
					sheets[owned[j]] = null;
				}
			}
			// anims[id] is set to null last, so load parses the entry again if it is requested.
			anims[id] = null;
		}
	}
}
