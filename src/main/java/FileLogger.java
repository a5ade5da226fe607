/*
 * Writes timestamped log lines to the console, to a text file on the first usable file system
 * root, and to a static in-memory buffer capped at 256 characters. The constructor records the
 * start time and reads minLevel and enabled from a record store, then asks setLogging to open or
 * close the file on a new thread. updateFile truncates or creates the file and keeps its output
 * stream. writeLog uses that stream while it is non-null and drops it after any write failure.
 * saveSettings stores both settings in record 1 for the next construction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class FileLogger {
    private FileConnection fileConnection;
    private static String logFileName = "SCC_log.txt";
    private OutputStream outputStream = null;
    public String rootPath = null;
    /**
     * writeLog discards any message whose level is below this; the default of 2 keeps the level-2
     * messages that updateFile and openFileConnection write.
     */
    public int minLevel = 2;
    public long startTime;
    /**
     * Any positive value makes the constructor open the log file, while zero or less closes it;
     * saved and loaded together with minLevel.
     */
    public int enabled = 1;
    /**
     * Static, so every instance shares it.
     */
    private static final StringBuffer buffer = new StringBuffer();

    public FileLogger() {
        // Set first so that the seconds shown in each log line count from construction.
        startTime = System.currentTimeMillis();
        loadSettings();
        // setLogging works asynchronously, so the constructor can return before the file is open;
        // lines logged meanwhile reach only the console and the buffer.
        if (enabled > 0) {
            setLogging(true);
        } else {
            setLogging(false);
        }
    }

    public final synchronized void writeLog(int level, String statement) {

        // CR LF ends each line in the file only; the console uses println and the buffer gets
        // "\n".
        byte[] ba = {13, 10};
        if (level >= minLevel) {
            long currentTime = System.currentTimeMillis();
            // Integer division truncates, e.g. 2500 ms after start is logged as [2].
            long deltaTime = (currentTime - this.startTime)/1000;


            // The buffer entry leaves out the "SSC:" prefix and thread name that the console and
            // file get.
            buffer.append("[" + deltaTime + "]" + statement);
            String outputString = "SSC:[" + deltaTime + ":" + Thread.currentThread() + "]" + statement;

            System.out.println(outputString);


            if (outputStream != null) {
                try {

                    outputStream.write(outputString.getBytes());
                    outputStream.write(ba, 0, 2);
                    outputStream.flush();
                } catch (IOException e) {
                    // The connection stays open here, so updateFile(true) does nothing until a
                    // false call or close() clears fileConnection.
                    outputStream = null;
                } catch (SecurityException e) {
                    outputStream = null;
                } catch (Exception e) {
                    outputStream = null;
                }
            }

            buffer.append("\n");
            // Runs after the newline is added, so the 256-character limit includes it.
            trimBuffer(256);
        }
    }

    private synchronized void updateFile(boolean val) {
        if (val == true) {
            // A true call while a connection is held is ignored.
            if (fileConnection == null) {


                try {
                    fileConnection = openFileConnection(logFileName);
                    if (fileConnection != null) {

                        if (fileConnection.exists()) {

                            // Emptying an existing file makes each session start with a fresh log.
                            fileConnection.truncate(0);
                        } else {

                            fileConnection.create();
                        }

                        outputStream = fileConnection.openOutputStream();
                        if (outputStream != null) {
                            // writeLog re-enters this object's lock, which the calling thread
                            // already holds.
                            writeLog(2, "Version:" + VersionInfo.getBuildInfo());
                        }
                    }
                } catch (IOException ex) {
                    writeLog(2, "IO Exception: Unable to open file" + ex);
                } catch (SecurityException ex) {

                    writeLog(2, "SecurityException: Unable to open file" + ex);
                }


            }
        } else if (val == false) {
            // Close errors are ignored and both fields are nulled regardless.
            if (fileConnection != null) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex1) {
                    }
                    outputStream = null;
                }
                if (fileConnection != null) {
                    try {
                        fileConnection.close();
                    } catch (IOException ex2) {
                    }
                    fileConnection = null;
                }

            }
        }
    }

    /**
     * Each call starts its own thread; updateFile being synchronized keeps two calls from
     * overlapping but does not fix their order.
     */
    public final void setLogging(final boolean val) {

        // opening or closing the log file is done on a separate thread
        new Thread() {

            public final void run() {
                updateFile(val);
            }
        }.start();

    }

    private FileConnection openFileConnection(String aFileName) {
        FileConnection connection = null;

        String rootAppended = "file:///";
        Enumeration e = null;
        // Roots are tried in enumeration order and the first one that opens wins; if all fail,
        // rootPath keeps the last root tried.
        e = FileSystemRegistry.listRoots();
        while (e.hasMoreElements()) {
            String root = (String) e.nextElement();
            if (root.startsWith("store")) {
                continue;
            }
            rootPath = rootAppended + root;
            // outputStream is not set yet, so this reaches only the console and the buffer.
            writeLog(2, "FN : " + rootPath);
            try {
                connection = (FileConnection) Connector.open(rootPath + aFileName, Connector.READ_WRITE);
                break;
            } catch (IOException ex) {
                connection = null;
                writeLog(2, "IO Exception in opening file : " + ex);
                continue;
            } catch (SecurityException ex) {
                connection = null;
                writeLog(2, "Security Exception in opening file : " + ex);
                continue;
            }
        }
        System.out.println("DON1");
        // Null when no root is listed or every open failed.
        return connection;
    } //openFileConnection()

    public final void saveSettings() {

        System.out.println("logger write settings called");
        try {

            // true creates the store if it does not exist.
            RecordStore rs = RecordStore.openRecordStore("SiRFLoggerSettings", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dis = new DataOutputStream(baos);
            // Written as decimal strings, minLevel first and then enabled, the order loadSettings
            // reads them.
            dis.writeUTF(Integer.toString(minLevel));
            dis.writeUTF(Integer.toString(enabled));
            // Overwrites record 1 once any record exists; otherwise adds the first one.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreNotFoundException aRSNFE) {
            System.out.println("RMS write RecordStoreNotFoundException" + aRSNFE);
        } catch (RecordStoreException aRSE) {
            System.out.println("RMS write RecordStoreException" + aRSE);
        } catch (IOException aIOE) {
            System.out.println("RMS write IOException" + aIOE);
        }
    }

    private void loadSettings() {

        System.out.println("logger read settings called");
        try {

            // false means a missing store is not created; on first run this throws
            // RecordStoreNotFoundException and the field defaults stay.
            RecordStore rs = RecordStore.openRecordStore("SiRFLoggerSettings", false);

            if (rs.getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                String first = dis.readUTF();
                minLevel = Integer.parseInt(first);
                first = dis.readUTF();
                enabled = Integer.parseInt(first);
                bais.close();
            }
            rs.closeRecordStore();
            System.out.println("DONE");
        } catch (RecordStoreNotFoundException aRSNFE) {
            System.out.println("RMS RecordStoreNotFoundException" + aRSNFE);
        } catch (RecordStoreException aRSE) {
            System.out.println("RMS RecordStoreException" + aRSE);
        } catch (IOException aIOE) {
            System.out.println("RMS IOException" + aIOE);
        } catch (SecurityException aSCE) {
            System.out.println(" SecurityException" + aSCE);
        }
    }

    public static void clearBuffer() {
        // Clears the buffer for all instances, since it is static.
        buffer.setLength(0);
    }

    // keeps only the last 'size' characters of the buffer
    private static void trimBuffer(int size) {

        // E.g. with 300 characters and size 256, the first 44 are removed.
        int oversize = buffer.length() - size;
        if (oversize > 0) {
            buffer.delete(0, oversize);
        }
    }

    /**
     * Unlike setLogging, this closes on the caller's thread.
     */
    public final synchronized void close() {

        // Synchronized, so it cannot interleave with writeLog or updateFile; the stream and the
        // connection each have their own try, so a failure closing the stream still lets the
        // connection close.
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            System.out.println("Close() fileout" + e);
        }

        try {
            if (fileConnection != null) {
                fileConnection.close();
                fileConnection = null;
            }
        } catch (IOException ex) {
            System.out.println("Close() fc" + ex);
        }

    }


}
