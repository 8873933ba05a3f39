/*
 * Holds the single shared tile map: three per-cell byte layers, sprite and animation reference
 * tables, and the sprite chunks they point into. load reads everything for one map id from one
 * packed stream in a fixed order: section pointers, the map's size and layers, then the slab of
 * sprite groups and references the map names, then its entry set of animation frames. Along the
 * way it marks each chunk id those groups and entries name in a bit set, then reads each marked
 * chunk file into the static chunks array. clear drops the per-map arrays and releases the loaded
 * chunks. MapRenderer reads the layers, tables and chunks directly.
 */
package com.game.world.map;

import app.Assets;
import com.game.resource.ResourceLoader;
import com.engine.sprite.AnimationData;

import java.io.DataInputStream;

/**
 * Holds all data for one tile map, and loads from file
 */
public final class TileMap {
	/**
	 * Created on first getInstance; the constructor is private.
	 */
	private static TileMap instance;
	public int width;
	public int height;
	// three byte arrays for the different layers of the map
	public byte[] layer0;
	public byte[] layer1;
	public byte[] layer2;
	protected byte groupCount;
	protected short[] groupIds;
	protected short[][] groupMembers;
	protected byte[] spriteRefs;// pairs of chunk index and sprite index
	protected byte[] spriteFlags;// pairs of spriteRefs index and draw flags
	protected byte entryCount;
	protected short[] entryIds;
	protected short[][] entryMembers;
	/**
	 * Pairs of chunk index and sprite index, addressed by twice the first byte of a tileFrames
	 * piece.
	 */
	protected byte[] animRefs;
	protected byte[][] tileFrames;
	public int pixelWidth;
	public int pixelHeight;
	public int layerCount = 3;
	/**
	 * One slot per chunk id up to Assets.mapChunkCount, shared by every load.
	 */
	public static AnimationData[] chunks;
	/**
	 * Tile size in pixels read by each load; static, so MapRenderer always sees the last map
	 * loaded.
	 */
	static byte tileScaleX;
	static byte tileScaleY;
	/**
	 * Only its length is used here, to size the per-load chunk bit set.
	 */
	public static long[] loadedFlags;
	
	private TileMap(){}
	
	public static TileMap getInstance(){
		if (instance == null){
			instance = new TileMap();
		}
		return instance;
	}
	
	/**
	 * Gets the layer2 value at the given tile, or 11 outside the map.
	 */
	public final int getTile(final int tileX, final int tileY) {
		if (tileX < 0 || tileX >= width || tileY < 0 || tileY >= height) {
			return 11;
		}
		// The 7-bit mask ignores the top bit, e.g. byte -118 (0x8A) reads as 10.
		return layer2[tileY * width + tileX] & 0x7F;
	}
	
	public final TileMap load(final int mapID) {
		try {
			if (loadedFlags == null) {
				// One long per 64 chunk ids plus one, e.g. 100 chunks give 2.
				loadedFlags = new long[Assets.mapChunkCount / 64 + 1];
			}
			if (chunks == null) {
				// One slot per chunk id, filled as maps need them.
				chunks = new AnimationData[Assets.mapChunkCount];
			}
			final long[] chunksLoaded = new long[loadedFlags.length];
			// Data stream for level files
			final DataInputStream mapStream = ResourceLoader.open("map/map.m");
			// Reads a count byte + 1 and that many ints, which load does not use further.
			final int[] nMaps = new int[mapStream.readByte() + 1];
			for (int i = 0; i < nMaps.length; i++){
				nMaps[i] = mapStream.readInt();
			}
			int nSections;
			nSections = mapStream.readUnsignedByte() + 1;
			final int[] sectionPtrs = new int[nSections];
			for (int i = 0; i < sectionPtrs.length; i++) {
				sectionPtrs[i] = mapStream.readInt();
			}
			// Skip to the data for a current map slab,
			// given by mapID
			mapStream.skip(sectionPtrs[mapID]);
			width = mapStream.readShort();
			height = mapStream.readShort();
			tileScaleX = mapStream.readByte();
			tileScaleY = mapStream.readByte();
			// Pixel size is truncated to a short, e.g. 100 tiles of 16 pixels give 1600.
			pixelWidth = (short)(width * tileScaleX);
			pixelHeight = (short)(height * tileScaleY);
			final byte slabIndex = mapStream.readByte();
			final byte entryIndex = mapStream.readByte();
			// Read map layer data into
			// their respective tiles
			layer0 = new byte[width * height];
			mapStream.read(layer0);
			layer1 = new byte[width * height];
			mapStream.read(layer1);
			layer2 = new byte[width * height];
			mapStream.read(layer2);
			// Remap tile values 12 and 13
			for (int i = 0; i < layer2.length; i++) {
				if (layer2[i] == 0) {
					layer2[i] = 0;
				} else {
					if (layer2[i] == 12) {
						layer2[i] = 10;
					} else {
						if (layer2[i] == 13) {
							layer2[i] = 6;
						}
					}
				}
			}
			
			// Assumes the read ended at section mapID + 1 and moves to the last pointer, where the
			// slab table starts; e.g. pointers 0, 500, 900 and map 0 skip 400. Needs mapID + 1 <
			// nSections.
			mapStream.skip(sectionPtrs[nSections - 1] - sectionPtrs[mapID + 1]);
			final int nSlabs = (mapStream.readByte() & 255) + 1;
			final int[] slabPtrs = new int[nSlabs];
			for (int i = 0; i < slabPtrs.length; i++) {
				slabPtrs[i] = mapStream.readInt();
			}
			// Skip to the slab given by slabIndex
			mapStream.skip(slabPtrs[slabIndex]);
			groupCount = mapStream.readByte();
			groupIds = new short[groupCount];
			groupMembers = new short[groupCount][];
			for (int i = 0; i < groupCount; i++) {
				groupIds[i] = mapStream.readShort();
				// Marks the group's chunk id, e.g. id 70 sets bit 6 of word 1.
				chunksLoaded[groupIds[i] / 64] |= 1L << (groupIds[i] % 64);
			}
			for (int i = 0; i < groupCount; i++) {
				final short groupNMems = mapStream.readShort();
				groupMembers[i] = new short[groupNMems];
				for (int j = 0; j < groupNMems; j++) {
					groupMembers[i][j] = mapStream.readShort();
				}
			}
			// The count byte, read unsigned, is a number of pairs, so it is doubled.
			spriteRefs = new byte[(mapStream.readByte() & 255) << 1];
			mapStream.read(spriteRefs);
			spriteFlags = new byte[(mapStream.readByte() & 255) << 1];
			mapStream.read(spriteFlags);
			// Skip past the remaining slabs
			mapStream.skip(slabPtrs[nSlabs - 1] - slabPtrs[slabIndex + 1]);
			// Entry count is a signed byte + 1.
			final int[] entryPtrs = new int[mapStream.readByte() + 1];
			for (int i = 0; i < entryPtrs.length; i++) {
				entryPtrs[i] = mapStream.readInt();
			}
			// Skip to the entry given by entryIndex
			mapStream.skip(entryPtrs[entryIndex]);
			entryCount = mapStream.readByte();
			entryIds = new short[entryCount];
			entryMembers = new short[entryCount][];
			
			for (int i = 0; i < entryCount; i++) {
				entryIds[i] = mapStream.readShort();
				chunksLoaded[entryIds[i] / 64] |= 1L << (entryIds[i] % 64);
			}
			for (int i = 0; i < entryCount; i++) {
				final short entryLength = mapStream.readShort();
				entryMembers[i] = new short[entryLength];
				for (int j = 0; j < entryLength; j++) {
					entryMembers[i][j] = mapStream.readShort();
				}
			}
			animRefs = new byte[mapStream.readByte() << 1];
			mapStream.read(animRefs);
			tileFrames = new byte[mapStream.readByte()][];
			for (int i = 0; i < tileFrames.length; i++) {
				// 4 bytes per frame piece, matching the reads in render.
				tileFrames[i] = new byte[mapStream.readByte() << 2];
				mapStream.read(tileFrames[i]);
			}
			ResourceLoader.tick();
			// Load the sprite chunks referenced by this map
			for (int i = 0; i < Assets.mapChunkCount; i++) {
				// Only marked ids are read, each replacing whatever that slot held.
				if ((chunksLoaded[i / 64] & (1L << i % 64)) == 0) {
					continue;
				} else {
					final DataInputStream chunkIn = ResourceLoader.open("map/" + i + ".mm");
					chunks[i] = AnimationData.read(chunkIn);
					ResourceLoader.tick();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Needs chunks allocated by an earlier load; released chunks are nulled so a later load reads
	 * them again.
	 */
	public final void clear() {
		width = 0;
		height = 0;
		layer0 = null;
		layer1 = null;
		layer2 = null;
		groupIds = null;
		spriteRefs = null;
		spriteFlags = null;
		groupCount = 0;
		entryIds = null;
		animRefs = null;
		tileFrames = null;
		entryCount = 0;
		int i;
		for (i = 0; i < TileMap.chunks.length; i++) {
			if (TileMap.chunks[i] == null) {
				continue;
			} else {
				TileMap.chunks[i].release();
				TileMap.chunks[i] = null;
			}
		}
	}
}
