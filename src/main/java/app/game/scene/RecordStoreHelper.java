/*
 * Wraps one named RMS record store behind small methods that each call execute with an operation
 * code. The constructor opens the store at once, and it stays open until closeStore or
 * deleteStore. After either of those, the next other operation reopens it. Every exception inside
 * execute is swallowed, so failures show only as a null read or a count that is not updated.
 */
package app.game.scene;

import javax.microedition.rms.RecordStore;

/* program name: RecordStoreHelper.java */
public class RecordStoreHelper
{
    /**
     * execute() takes one of the OP_ codes. OP_OPEN only opens the store.
     */
    public RecordStoreHelper(String recordName)
    {
        OP_COUNT = 0;
        OP_ADD = 1;
        OP_DELETE = 2;
        OP_READ = 3;
        OP_WRITE = 4;
        OP_CLOSE = 6;
        OP_DELETE_STORE = 7;
        OP_OPEN = 99;
        name = recordName;
        execute(0, null, 0, 0, OP_OPEN);
    }

    int getRecordCount()
    {
        execute(0, null, 0, 0, OP_COUNT);
        // If counting fails, the count read last is returned, or 0 if none has been read yet.
        return recordCount;
    }

    void addRecord(byte recordData[], int offset, int length)
    {
        execute(0, recordData, offset, length, OP_ADD);
    }

    void deleteRecord(int recordId)
    {
        execute(recordId, null, 0, 0, OP_DELETE);
    }

    void writeRecord(int recordId, byte recordData[], int offset, int length)
    {
        execute(recordId, recordData, offset, length, OP_WRITE);
    }

    byte[] readRecord(int recordId)
    {
        return execute(recordId, null, 0, 0, OP_READ);
    }

    void closeStore()
    {
        execute(0, null, 0, 0, OP_CLOSE);
    }

    void deleteStore()
    {
        execute(0, null, 0, 0, OP_DELETE_STORE);
    }

    // Runs one operation; 6 and 7 close the store (7 also deletes it),
    // every other operation opens the store first if needed
    private byte[] execute(int recordId, byte recordData[], int offset, int length, int operation)
    {
        try
        {
            if(operation == OP_DELETE_STORE || operation == OP_CLOSE)
            {
                if(store != null)
                {
                    store.closeRecordStore();
                    store = null;
                }
                if(operation == OP_DELETE_STORE)
                    RecordStore.deleteRecordStore(name);
                return null;
            }
            if(store == null)
                store = RecordStore.openRecordStore(name, true);
            // The cases use literal numbers, so the OP_ values set in the constructor have to stay
            // equal to them.
            switch(operation)
            {
            case 0: // '\0'
                recordCount = store.getNumRecords();
                break;

            case 1: // '\001'
                store.addRecord(recordData, offset, length);
                break;

            case 2: // '\002'
                store.deleteRecord(recordId);
                break;

            case 4: // '\004'
                store.setRecord(recordId, recordData, offset, length);
                break;

            case 3: // '\003'
                // Record ids are the ones handed out by addRecord, and in a new store they start
                // at 1.
                return store.getRecord(recordId);
            }
        }
        catch(Exception exception) { }
        // This is reached after successful writes and after any RMS exception, such as an invalid
        // record id or a full store.
        return null;
    }

    private String name;
    private RecordStore store;
    private int recordCount;
    private final byte OP_COUNT;
    private final byte OP_ADD;
    private final byte OP_DELETE;
    private final byte OP_READ;
    private final byte OP_WRITE;
    private final byte OP_CLOSE;
    private final byte OP_DELETE_STORE;
    private final byte OP_OPEN;
}
