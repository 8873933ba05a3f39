// Stand-in written for this project for the platform's graphics/storage layer:
// J2ME-style record stores kept as one file per store in the app's files folder.
package platform.io.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import platform.ui.core.Platform;

public final class RecordStore {
    private static final Object LOCK = new Object();

    private final File file;
    private final ArrayList<byte[]> records = new ArrayList<>();

    private RecordStore(File file) {
        this.file = file;
    }

    /** Opens the store, creating an empty one if it does not exist yet. */
    public static RecordStore open(String name) throws IOException {
        synchronized (LOCK) {
            Platform.init();
            if (Platform.context == null) {
                throw new IOException("no application context");
            }
            RecordStore rs = new RecordStore(new File(Platform.context.getFilesDir(), "rms_" + name));
            if (rs.file.exists()) {
                try (DataInputStream in = new DataInputStream(
                        new BufferedInputStream(new FileInputStream(rs.file)))) {
                    int count = in.readInt();
                    for (int i = 0; i < count; i++) {
                        byte[] rec = new byte[in.readInt()];
                        in.readFully(rec);
                        rs.records.add(rec);
                    }
                }
            } else {
                rs.save();
            }
            return rs;
        }
    }

    public int getRecordCount() {
        synchronized (LOCK) {
            return records.size();
        }
    }

    /** Copy of record 1, or null if there is no record or it is empty. */
    public byte[] getData() {
        synchronized (LOCK) {
            if (records.isEmpty() || records.get(0).length == 0) {
                return null;
            }
            return records.get(0).clone();
        }
    }

    /** Appends the first n bytes of data (all of it if n <= 0); returns the new id. */
    public int addRecord(byte[] data, int n) throws IOException {
        synchronized (LOCK) {
            byte[] rec = data == null ? new byte[0] : n > 0 ? Arrays.copyOf(data, n) : data.clone();
            records.add(rec);
            save();
            return records.size();
        }
    }

    /** Replaces record id with the first numBytes bytes of data (empty if numBytes is 0). */
    public void setRecord(int id, byte[] data, int numBytes) throws IOException {
        synchronized (LOCK) {
            if (id < 1 || id > records.size()) {
                throw new IllegalArgumentException("invalid record id " + id);
            }
            records.set(id - 1, data == null || numBytes <= 0 ? new byte[0] : Arrays.copyOf(data, numBytes));
            save();
        }
    }

    public void close() {
        // Every change is already on disk.
    }

    /** Writes all records to a temporary file, then renames it over the store file. */
    private void save() throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeInt(records.size());
            for (byte[] rec : records) {
                out.writeInt(rec.length);
                out.write(rec);
            }
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }
}
