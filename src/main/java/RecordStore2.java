import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * This class is abstraction for rms storage API.
 * It supports primary and secondary storage.
 *
 */
public abstract class RecordStore2
{
	/**
	 * open() compares storeType against the current values of these fields.
	 */
	public static int STORE_TYPE_PRIMARY = 1;
	public static int STORE_TYPE_SECONDARY = 2;


	public String name = null;

    /**
     * Opens a record store of the given type.
     * @param name, record store name
     * @param createIfNecessary boolean flag on whether to create the record store in case it's not there.
     * @param storeType, values as STORE_TYPE_PRIMARY, STORE_TYPE_SECONDARY
     * @return the store, or null for an unknown store type
     */

	public static RecordStore2 open(String name,boolean createIfNecessary,int storeType)
	throws RecordStoreNotFoundException, RecordStoreException, RecordStoreFullException, IOException
	{

		// A null name throws before the type is checked, even for an unknown type.
		if(name == null)
		{
			throw new NullPointerException();
		}

		if (storeType == STORE_TYPE_PRIMARY)
		{
			return new RecordStoreWrapper(name,createIfNecessary);
		}
		else if (storeType == STORE_TYPE_SECONDARY)
		{
			//RecordFileStore here points to secondary store.
			return new RecordFileStore(name,createIfNecessary);
		}
		else
		{
			// An unknown store type returns null, so callers must check the result.
			return null;
		}
	}

    /**
     * Close the record store.
     */
	public abstract void close() throws RecordStoreException;

    /**
     * Adds a record.
     * @param data, the data byte array
     * @param offset
     * @param numBytes
     */
	public abstract int addRecord(byte[] data, int offset, int numBytes)
	throws RecordStoreFullException, RecordStoreException, IOException;

    /**
     * Sets the record data.
     * @param recordId, the record id
     * @param data, the data byte array
     * @param offset
     * @param numBytes
     */
	public abstract void setRecord(int recordId, byte[] data, int offset, int numBytes)
	throws InvalidRecordIDException, RecordStoreException, IOException;

    /**
     * Get the data for this record.
     * @param recordId the record id
     */
	public abstract byte[] getRecord(int recordId)
	throws InvalidRecordIDException, RecordStoreException, IOException;

    /**
     * @return number of records
     */
	public abstract int getNumRecords();
}
