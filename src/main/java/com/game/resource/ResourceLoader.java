/*
 * Serves data files as in-memory DataInputStreams and tracks the one most recently opened. open
 * closes the previous stream before reading the next file, so callers read each file straight
 * through, then call close or just open the next.
 */
package com.game.resource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import app.GameUtil;

/**
 * Opens the game's data files from the assets. The whole file is read into memory, so reads and
 * skips are never short; one stream is current at a time and opening the next closes it.
 */
public final class ResourceLoader {

	private static DataInputStream current;

	/** Opens assets/&lt;name&gt; as the current stream (the previous one is closed). */
	public static DataInputStream open(String name) throws IOException {
		// The previous stream is closed before the new asset is read, so a missing asset also
		// leaves no stream current.
		close();
		byte[] data = GameUtil.readAsset(name);
		if (data == null) {
			throw new IOException("missing asset " + name);
		}
		current = new DataInputStream(new ByteArrayInputStream(data));
		return current;
	}

	/** Closes the current stream. */
	public static void close() throws IOException {
		if (current != null) {
			DataInputStream in = current;
			// current is cleared before close, so a close that throws still leaves no stream
			// current.
			current = null;
			in.close();
		}
	}

	/** Closes every stream still open. */
	public static void closeAll() {
		try {
			close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Called between long loading steps: lets the other threads run. */
	public static void tick() {
		// Only yields the CPU; there is no sleep.
		Thread.yield();
	}
}
