/*
 * Keeps one shared instance that buffers primitive values in memory and moves them to and from
 * record 1 of a named RecordStore. To write, call openWrite, then any mix of writeInt, writeFloat
 * and writeBoolean, then commitWrite. To read, call openRead, then the read methods in the same
 * order and with the same types as they were written, then closeRead. Errors are caught inside
 * each method, so callers see false or default values rather than exceptions.
 */
package app.savedata;

import platform.io.storage.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class RecordStream {
    private static RecordStream instance;
    ByteArrayInputStream readBuffer;
    ByteArrayOutputStream writeBuffer;
    String recordName;
    String readRecordName;
    DataInputStream dataIn;
    DataOutputStream dataOut;

    private RecordStream() {
    }

    public static RecordStream getInstance() {
        if (instance == null) {
            instance = new RecordStream();
        }
        return instance;
    }

    /**
     * Returns true only when the store opens, holds at least one record and getData returns
     * non-null; an empty array still counts as present, and any exception counts as absent.
     */
    public static boolean recordExists(String recordName) {
        boolean exists = false;
        byte[] data = null;
        try {
            RecordStore store = RecordStore.open(recordName);
            if (store != null && store.getRecordCount() > 0) {
                data = store.getData();
            }
            if (store != null) {
                store.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data != null) {
            exists = true;
        }
        return exists;
    }

    /**
     * Each writer appends big-endian bytes to dataOut and needs openWrite first; without it the
     * NullPointerException is caught and the value is discarded with no signal.
     */
    public final void writeFloat(float value) {
        try {
            dataOut.writeFloat(value);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void writeInt(int value) {
        try {
            dataOut.writeInt(value);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void writeBoolean(boolean value) {
        try {
            dataOut.writeBoolean(value);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Starts a fresh buffer, so anything written since the last commitWrite is dropped.
     */
    public final void openWrite(String recordName) {
        writeBuffer = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(writeBuffer);
        this.recordName = recordName;
    }

    /**
     * Stores everything buffered since openWrite as record 1; after writeInt(5) and
     * writeBoolean(true) that is 5 bytes. Streams and fields are reset only on success; if the
     * store is null or a call throws, the buffer stays and false is returned.
     */
    public final boolean commitWrite() {
        boolean success = false;
        try {
            byte[] data = writeBuffer.toByteArray();
            RecordStore store = RecordStore.open(recordName);
            if (store != null) {
                // An empty store has no record 1 yet, so a one-byte placeholder is added first to
                // give setRecord a target.
                if (store.getRecordCount() <= 0) {
                    store.addRecord(new byte[1], 0);
                }
                store.setRecord(1, data, data.length);
                store.close();
                dataOut.close();
                writeBuffer.close();
                dataOut = null;
                writeBuffer = null;
                recordName = "";
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * If openRead loaded nothing, dataIn is null and the resulting exception is only printed.
     */
    public final void closeRead() {
        try {
            dataIn.close();
            readBuffer.close();
            dataIn = null;
            readBuffer = null;
            readRecordName = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the whole record into memory; when the store is empty or missing, the streams and
     * readRecordName keep their earlier values.
     */
    public final void openRead(String recordName) {
        try {
            RecordStore store = RecordStore.open(recordName);
            if (store != null && store.getRecordCount() > 0) {
                byte[] data = store.getData();
                readBuffer = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(readBuffer);
                readRecordName = recordName;
            }
            if (store != null) {
                store.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Readers return false, 0 or 0.0f on any failure, including end of data or no open read, so a
     * stored zero looks the same as missing data.
     */
    public final boolean readBoolean() {
        boolean value = false;
        try {
            value = dataIn.readBoolean();
            return value;
        } catch (Exception e) {
            return value;
        }
    }

    public final int readInt() {
        int value = 0;
        try {
            value = dataIn.readInt();
            return value;
        } catch (Exception e) {
            return value;
        }
    }

    public final float readFloat() {
        float value = 0.0f;
        try {
            value = dataIn.readFloat();
            return value;
        } catch (Exception e) {
            return value;
        }
    }
}
