/*
 * Stores variable-length byte records in files on the first file-system root that opens. A master
 * file holds record lengths, and data files are named by a number put in front of the base name.
 * Opening reads the master file's chained blocks into segments, one int array per data file, and
 * counts the live records. addRecord appends to the newest data file, or starts a new data file
 * and chains a new master block when the 4096-byte limit would be passed. getRecord and setRecord
 * turn a global id into a data file and a byte offset by summing lengths, then reuse one
 * forward-only reader whose offset is tracked in readPosition.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/*
 * Record data is spread over numbered data files ("1name", "2name", ...).
 * The master file holds one block of ints per data file: the first int is the
 * master file offset of the next block (0 for the last block), followed by the
 * length of each record in that data file (-1 for a deleted record).
 */
public final class RecordFileStore extends RecordStore2
{
    /**
     * Set on the first openFile call and shared by all instances; holds the URI prefix plus the
     * file-system root that first opened.
     */
    private static String rootPath = null;
    private static String uriPrefix = "file:///";
    /**
     * Byte limit for a data file: addRecord starts a new file when the current size plus the new
     * record would pass it, e.g. 4000 + 200 > 4096.
     */
    private final long fileSize = 4096;
    /**
     * One int[] per data file, in file order: element 0 mirrors the master block's link int, and
     * elements 1.. hold record lengths, with -1 for a deleted record; element i belongs to data
     * file (i+1)+baseName.
     */
    private Vector segments = new Vector(10);
    private FileConnection masterFile = null, currentFile = null;
    /**
     * currentReader only moves forward through currentFile, so going back to an earlier offset
     * means closing and reopening it.
     */
    private DataInputStream currentReader = null, masterReader = null;
    private String currentFileName = null, baseName = null;
    /**
     * readPosition is the byte offset of currentReader within currentFile and goes back to 0
     * whenever that file is closed.
     */
    private long readPosition,masterBytes;
    
    /**
     * fileCount is the number of segments and numbers the newest data file; recordCount counts
     * entries that are not -1.
     */
    public int fileCount = 0,recordCount = 0;

    /**
     * Opens or creates the store; if openFile returns null nothing more happens and segments stays
     * empty, while a missing master file with createIfNecessary false is closed and reported as
     * RecordStoreNotFoundException.
     */
    public RecordFileStore(final String name, final boolean createIfNecessary) throws RecordStoreNotFoundException, IOException {
        boolean exists = false;
        this.baseName = name;
        this.masterFile = openFile(name);
        if (this.masterFile != null) {
            if (this.masterFile.exists()) {
                exists = true;
            }
            else if (!createIfNecessary) {
                this.masterFile.close();
                this.masterFile = null;
                throw new RecordStoreNotFoundException();
            }
            // exists chooses between reading the master file's blocks and writing a fresh empty
            // block.
            this.openOrCreate(exists);
        }
    }
    
    /**
     * Appends a record and returns the number of entries across all segments, deleted ones
     * included, which is the global id readRecord resolves for it: with segments of 3 and 2
     * entries before the call, the record becomes the sixth and 6 is returned.
     */
    public final int addRecord(final byte[] data, final int offset, final int length) throws RecordStoreFullException, RecordStoreException, IOException {
        int total = 0;
        int blockBytes = 4;
        try {
            // A read or set may have left another data file current; new records go to the newest.
            final String newestFileName = this.fileCount + this.baseName;
            if (this.currentFile != null && !newestFileName.equalsIgnoreCase(this.currentFileName)) {
                closeCurrentFile();
            }
            this.currentFileName = newestFileName;
            if (this.currentFile == null) {
                this.currentFile = openFile(this.currentFileName);
                if (!this.currentFile.exists()) {
                    this.currentFile.create();
                }
            }
            long fileSize;
            // When the record fits, it is appended to the data file and its length is appended to
            // the master file, which extends the last block because that block always ends the
            // file.
            if ((fileSize = this.currentFile.fileSize()) + length <= this.fileSize) {
                final OutputStream dataOut = this.currentFile.openOutputStream(fileSize);
                dataOut.write(data, offset, length);
                dataOut.flush();
                dataOut.close();
                final OutputStream masterOut = this.masterFile.openOutputStream(this.masterFile.fileSize());
                masterOut.write(intToBytes(length));
                masterOut.flush();
                masterOut.close();
                // Segment arrays have a fixed size, so a copy one element longer replaces the last
                // one.
                final int[] oldEntries = (int[])this.segments.elementAt(this.fileCount - 1);
                final int[] newEntries = new int[oldEntries.length + 1];
                System.arraycopy(oldEntries, 0, newEntries, 0, oldEntries.length);
                newEntries[oldEntries.length] = length;
                this.segments.setElementAt(newEntries, this.fileCount - 1);
            }
            else {
                // The counter is raised before the name is built, so a store with one data file
                // moves on to "2"+baseName.
                this.currentFileName = ++this.fileCount + this.baseName;
                closeCurrentFile();
                this.currentFile = openFile(this.currentFileName);
                if (!this.currentFile.exists()) {
                    this.currentFile.create();
                }
                System.out.println("creating second file" + this.currentFileName);
                final OutputStream dataOut = this.currentFile.openOutputStream();
                dataOut.write(data, offset, length);
                dataOut.flush();
                dataOut.close();
                final int[] previousEntries = (int[])this.segments.elementAt(this.fileCount - 2);
                // blockBytes ends as 4 times previousEntries.length, the byte size of the previous
                // block: a link int plus one int per record.
                for (int i = 1; i < previousEntries.length; ++i) {
                    blockBytes += 4;
                }
                // The new block will start at the current end of the master file; e.g. a previous
                // block of a link plus 3 lengths is 16 bytes, so in a 40-byte master file it
                // starts at 24 and its link becomes 40.
                previousEntries[0] = (int)this.masterFile.fileSize();
                this.segments.setElementAt(previousEntries, this.fileCount - 2);
                // The new segment has link 0, marking it last, followed by the first record's
                // length.
                final int[] newSegment = { 0, length };
                this.segments.addElement(newSegment);
                // point the previous block at the new block appended below
                final OutputStream linkOut = this.masterFile.openOutputStream(this.masterFile.fileSize() - blockBytes);
                linkOut.write(intToBytes((int)this.masterFile.fileSize()));
                linkOut.flush();
                linkOut.close();
                // Appended after the link update, so the new block starts exactly at the offset
                // just written into the previous link.
                final OutputStream masterOut = this.masterFile.openOutputStream(this.masterFile.fileSize());
                masterOut.write(intToBytes(0));
                masterOut.write(intToBytes(length));
                masterOut.flush();
                masterOut.close();
            }
            ++this.recordCount;
            final Enumeration elements = this.segments.elements();
            while (elements.hasMoreElements()) {
                total += ((int[])elements.nextElement()).length - 1;
            }
            return total;
        }
        catch (IOException ex) {}
        throw new IOException();
    }
    
    /**
     * Overwrites a record in place and keeps the data file contiguous: the overlapping bytes are
     * written first, then the bytes after the old record are shifted and the file shortened or
     * lengthened; the master entry is rewritten last.
     */
    public final void setRecord(int recordId, final byte[] data, final int offset, final int length) throws InvalidRecordIDException, RecordStoreException, IOException {
        try {
            boolean found = false;
            int recordOffset = 0;
            int oldLength = -1;
            int segmentNumber = 0;
            int segmentStart = 0;
            int nextSegmentStart = 0;
            final Enumeration elements = this.segments.elements();
            // recordId is reduced by each skipped segment's entry count until it indexes the
            // segment holding the record; e.g. id 5 with segments of 3 and 4 entries becomes entry
            // 2 of the second segment.
            while (elements.hasMoreElements() && !found) {
                final int[] entries = (int[])elements.nextElement();
                // segmentStart is where the matching block begins in the master file: the first
                // block starts at 0 and each later one at the previous block's link.
                segmentStart = nextSegmentStart;
                nextSegmentStart = entries[0];
                final int entryCount;
                if ((entryCount = entries.length - 1) >= recordId) {
                    // A deleted entry is rejected; recordOffset sums only the live lengths before
                    // the record, since deleted records take no bytes in the data file.
                    if (entries[recordId] == -1) {
                        throw new InvalidRecordIDException();
                    }
                    for (int j = 1; j <= recordId; ++j) {
                        if (j == recordId) {
                            oldLength = entries[j];
                            found = true;
                            break;
                        }
                        if (entries[j] != -1) {
                            recordOffset += entries[j];
                        }
                    }
                }
                else {
                    recordId -= entryCount;
                }
                ++segmentNumber;
            }
            // oldLength stays -1 when the id lies past every segment.
            if (oldLength == -1) {
                throw new StorageException(8);
            }
            // Switching data files closes the old one so the reader and readPosition stay tied to
            // currentFile.
            if (this.currentFileName == null) {
                this.currentFileName = segmentNumber + this.baseName;
            }
            else if (!this.currentFileName.equalsIgnoreCase(segmentNumber + this.baseName)) {
                if (this.currentFile != null) {
                    closeCurrentFile();
                }
                this.currentFileName = segmentNumber + this.baseName;
            }
            System.out.println("TRF name  " + this.currentFileName);
            if (this.currentFile == null) {
                this.currentFile = openFile(segmentNumber + this.baseName);
            }
            // Only as many bytes as fit the old slot are written over it here; the rest of the
            // change is made by the shift below.
            final int writeLength = oldLength <= length ? oldLength : length;
            final OutputStream dataOut;
            (dataOut = this.currentFile.openOutputStream(recordOffset)).write(data, offset, writeLength);
            dataOut.flush();
            dataOut.close();
            if (oldLength == length) {
                return;
            }
            // recordOffset now points just past the bytes written; the reader is moved there, and
            // is reopened if it has already passed that point.
            if ((recordOffset += writeLength) < this.readPosition) {
                this.readPosition = 0L;
                if (this.currentReader != null) {
                    this.currentReader.close();
                }
                this.currentReader = this.currentFile.openDataInputStream();
                this.readPosition = this.currentReader.skipBytes(recordOffset);
            }
            else if (this.readPosition <= recordOffset) {
                if (this.currentReader == null) {
                    this.currentReader = this.currentFile.openDataInputStream();
                }
                this.readPosition += this.currentReader.skip(recordOffset - this.readPosition);
            }
            if (oldLength > length) {
                // record shrank: move the following data down and cut the file
                this.readPosition += this.currentReader.skip(oldLength - length);
                // Example: a record at 10 shrinks from 8 to 5 bytes; after writing 5 bytes
                // recordOffset is 15, the reader skips to 18, the bytes from 18 to the end are
                // copied to 15, and the file is cut 3 bytes shorter.
                final int remaining = (int)this.currentFile.fileSize() - (recordOffset + (oldLength - length));
                final byte[] tail = new byte[remaining];
                this.currentReader.readFully(tail);
                this.readPosition += tail.length;
                final OutputStream tailOut;
                (tailOut = this.currentFile.openOutputStream(recordOffset)).write(tail);
                tailOut.flush();
                tailOut.close();
                this.currentFile.truncate(recordOffset + tail.length);
            }
            else {
                // record grew: write the rest of the record, then the following data
                final byte[] tail = new byte[(int)this.currentFile.fileSize() - recordOffset];
                // Example: a record at 10 grows from 5 to 8 bytes; the tail from 15 is read first,
                // then the last 3 record bytes and the tail are written from 15, so the file grows
                // by 3.
                this.currentReader.readFully(tail);
                this.readPosition += tail.length;
                final OutputStream tailOut;
                (tailOut = this.currentFile.openOutputStream(recordOffset)).write(data, offset + oldLength, length - oldLength);
                tailOut.write(tail);
                tailOut.flush();
                tailOut.close();
            }
            final int[] entries;
            (entries = (int[])this.segments.elementAt(segmentNumber - 1))[recordId] = length;
            this.segments.setElementAt(entries, segmentNumber - 1);
            final OutputStream masterOut;
            (masterOut = this.masterFile.openOutputStream(segmentStart + recordId * 4)).write(intToBytes(length));
            masterOut.flush();
            masterOut.close();
        }
        catch (IOException ex) {
            throw new IOException();
        }
    }
    
    /**
     * Counts live records only; deleted entries still hold their ids.
     */
    public final int getNumRecords() {
        return this.recordCount;
    }


    /**
     * Reads the whole record through the shared data-file reader.
     */
    public final byte[] getRecord(final int recordId) throws InvalidRecordIDException, RecordStoreException, IOException {
        return this.readRecord(recordId, false);
    }
    
    /**
     * Turns a 1-based global id into a data file and offset; with lengthOnly the length comes back
     * as 4 big-endian bytes and no data file is touched, and ids of 0 or less raise
     * InvalidRecordIDException.
     */
    private byte[] readRecord(final int recordId, final boolean lengthOnly) throws InvalidRecordIDException {
        if (recordId <= 0) {
            throw new InvalidRecordIDException();
        }
        final long currentTimeMillis = System.currentTimeMillis();
        try {
            boolean found = false;
            int recordOffset = 0;
            int segmentNumber = 0;
            int index = recordId;
            int recordLength = -1;
            final Enumeration elements = this.segments.elements();
            while (elements.hasMoreElements() && !found) {
                final int[] entries;
                final int entryCount;
                // entryCount leaves out the link slot, so it is the number of records that segment
                // holds.
                if ((entryCount = (entries = (int[])elements.nextElement()).length - 1) >= index) {
                    if (entries[index] == -1) {
                        throw new StorageException(8);
                    }
                    for (int i = 1; i <= index; ++i) {
                        if (i == index) {
                            recordLength = entries[i];
                            if (lengthOnly) {
                                return intToBytes(recordLength);
                            }
                            found = true;
                            break;
                        }
                        if (entries[i] != -1) {
                            recordOffset += entries[i];
                        }
                    }
                }
                else {
                    index -= entryCount;
                }
                ++segmentNumber;
            }
            // recordLength stays -1 when the id lies past every segment.
            if (recordLength == -1) {
                throw new StorageException(8);
            }
            if (this.currentFileName == null) {
                this.currentFileName = segmentNumber + this.baseName;
            }
            else if (!this.currentFileName.equalsIgnoreCase(segmentNumber + this.baseName)) {
                if (this.currentFile != null) {
                    closeCurrentFile();
                }
                this.currentFileName = segmentNumber + this.baseName;
            }
            System.out.println("TRF name  " + this.currentFileName);
            if (this.currentFile == null) {
                this.currentFile = openFile(segmentNumber + this.baseName);
            }
            // If the target lies behind the reader, the stream is reopened and skipped from the
            // start; otherwise only the gap is skipped, e.g. from 100 to 140 it skips 40.
            if (recordOffset < this.readPosition) {
                this.readPosition = 0L;
                if (this.currentReader != null) {
                    this.currentReader.close();
                }
                this.currentReader = this.currentFile.openDataInputStream();
                this.readPosition = this.currentReader.skipBytes(recordOffset);
            }
            else if (this.readPosition <= recordOffset) {
                if (this.currentReader == null) {
                    this.currentReader = this.currentFile.openDataInputStream();
                }
                this.readPosition += this.currentReader.skip(recordOffset - this.readPosition);
            }
            final byte[] record = new byte[recordLength];
            this.currentReader.readFully(record);
            this.readPosition += record.length;
            System.out.println(System.currentTimeMillis() - currentTimeMillis);
            return record;
        }
        catch (IOException ex) {}
        throw new StorageException(3);
    }


    /**
     * Closes the current data file and its reader, and resets the read position.
     */
    private void closeCurrentFile() throws IOException {
        if (this.currentReader != null) {
            this.currentReader.close();
        }
        this.currentFile.close();
        this.currentReader = null;
        this.currentFile = null;
        this.readPosition = 0L;
    }

    /**
     * Closes the master reader and file, then the data reader and file; any failure becomes a
     * RecordStoreException, and the fields keep their references.
     */
    public final void close() throws RecordStoreException {
        try {
            if (this.masterReader != null) {
                this.masterReader.close();
            }
            if (this.masterFile != null) {
                this.masterFile.close();
            }
            if (this.currentReader != null) {
                this.currentReader.close();
            }
            if (this.currentFile != null) {
                this.currentFile.close();
            }
        }
        catch (Exception ex) {
            throw new RecordStoreException();
        }
    }
    
    /**
     * Returns a connection for name under rootPath, or null if opening fails; the first call tries
     * each root in turn and keeps the first that opens, and if none opens rootPath is left at the
     * last root tried.
     */
    private static FileConnection openFile(final String name) {
        FileConnection fileConnection = null;
        if (RecordFileStore.rootPath == null) {
            final Enumeration listRoots = FileSystemRegistry.listRoots();
            while (listRoots.hasMoreElements()) {
                RecordFileStore.rootPath = RecordFileStore.uriPrefix + listRoots.nextElement();
                try {
                    fileConnection = (FileConnection)Connector.open(RecordFileStore.rootPath + name);
                }
                catch (IOException ex) {
                    fileConnection = null;
                    continue;
                }
                break;
            }
        }
        try {
            if (fileConnection == null) {
                fileConnection = (FileConnection)Connector.open(RecordFileStore.rootPath + name);
            }
        }
        catch (IOException ex2) {}
        return fileConnection;
    }
    
    /**
     * Rebuilds segments, fileCount and recordCount from the master file, or creates a master file
     * holding one empty last block. An I/O failure in either reaches the caller.
     */
    private void openOrCreate(final boolean exists) throws IOException {
        if (exists) {
            try {
                int lastSegment = 0,position = 0;
                this.masterReader = this.masterFile.openDataInputStream();
                do {
                    int index = 0,blockEnd;
                    int[] entries;
                    // Each block begins with its link; a link of 0 marks the last block, whose
                    // size runs to the end of the file. Example: the ints 12, 7, 9, 0, 5 in a
                    // 20-byte file give {12,7,9} and {0,5}.
                    if ((blockEnd = this.masterReader.readInt()) == 0) {
                        entries = new int[((blockEnd = (int)this.masterFile.fileSize()) - position) / 4];
                        entries[index++] = 0;
                        lastSegment = 1;
                    }
                    else {
                        entries = new int[(blockEnd - position) / 4];
                        entries[index++] = blockEnd;
                    }
                    // position counts master-file bytes read so far and starts past the link int.
                    for (position += 4; blockEnd > position; position += 4) {
                        entries[index] = this.masterReader.readInt();
                        if (entries[index++] != -1) {
                            ++this.recordCount;
                        }
                    }
                    masterBytes += position;
                    this.segments.addElement(entries);
                    ++this.fileCount;
                    System.out.println("trfu" + this.fileCount);
                } while (lastSegment == 0);
                // New records go to the newest data file, so it is made current.
                this.currentFileName = this.fileCount + this.baseName;
            }
            catch (IOException ex) {
                throw new IOException();
            }
        }
        else {
            try {
                this.masterFile.create();
                final DataOutputStream masterOut;
                (masterOut = this.masterFile.openDataOutputStream()).writeInt(0);
                masterOut.flush();
                masterOut.close();
                final int[] entries;
                (entries = new int[1])[0] = 0;
                this.segments.addElement(entries);
                ++this.fileCount;
                masterBytes += 4;
                this.currentFileName = this.fileCount + this.baseName;
                System.out.println("Master1 file size " + this.baseName);
            }
            catch (IOException ex2) {
                throw new IOException();
            }
        }
    }
    
    /**
     * Big-endian, the order DataInputStream.readInt uses when openOrCreate reads the master file
     * back.
     */
    private static byte[] intToBytes(final int value) {
        final byte[] bytes;
        (bytes = new byte[4])[0] = (byte)(value >> 24 & 0xFF);
        bytes[1] = (byte)(value >> 16 & 0xFF);
        bytes[2] = (byte)(value >> 8 & 0xFF);
        bytes[3] = (byte)(value & 0xFF);
        return bytes;
    }
}
