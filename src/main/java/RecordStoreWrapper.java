/*
 * Forwards each RecordStore2 operation to one MIDP RecordStore opened in the constructor, keeping
 * the store's name in the inherited name field. Exceptions pass through unchanged, except in
 * getNumRecords.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The primary store: a MIDP record store.
 */
public final class RecordStoreWrapper extends RecordStore2
{
	private RecordStore store;

	public RecordStoreWrapper(String name, boolean createIfNecessary)
	throws RecordStoreNotFoundException, RecordStoreException, RecordStoreFullException
	{
		// name is set before opening, so it is filled in even if the open throws.
		this.name = name;
		// With createIfNecessary false, a missing store throws RecordStoreNotFoundException.
		store = RecordStore.openRecordStore(name, createIfNecessary);
	}

	public void close() throws RecordStoreException
	{
		store.closeRecordStore();
	}

	public int addRecord(byte[] data, int offset, int numBytes)
	throws RecordStoreFullException, RecordStoreException
	{
		return store.addRecord(data, offset, numBytes);
	}

	public void setRecord(int recordId, byte[] data, int offset, int numBytes)
	throws InvalidRecordIDException, RecordStoreException
	{
		store.setRecord(recordId, data, offset, numBytes);
	}

	public byte[] getRecord(int recordId)
	throws InvalidRecordIDException, RecordStoreException
	{
		return store.getRecord(recordId);
	}

	public int getNumRecords()
	{
		try {
			return store.getNumRecords();
		} catch (RecordStoreException e) {
			// Failure returns 0, so a caller cannot tell a failed count from an empty store.
			return 0;
		}
	}
}
