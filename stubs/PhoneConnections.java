import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.microemu.cldc.file.FileSystemFileConnection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for two parts of the phone that MicroEmulator gets wrong, plugged in with its own
 * extension option, "--impl PhoneConnections":
 * - http: MicroEmulator's connection throws from openInputStream when the server answers 400 or
 *   more; a phone hands over the body and leaves the code to getResponseCode, which TrackMe reads
 *   to log in again after a 401.
 * - file: MicroEmulator's FileConnection.openOutputStream(offset) cuts the file at the offset;
 *   JSR-75 overwrites from there and keeps what lies beyond, which RecordFileStore relies on.
 */
public final class PhoneConnections implements ImplementationInitialization {
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("http", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new org.microemu.cldc.http.Connection() {
                    public InputStream openInputStream() throws IOException {
                        try {
                            return super.openInputStream();
                        } catch (IOException e) {
                            InputStream body = cn == null ? null : ((HttpURLConnection) cn).getErrorStream();
                            if (body == null) {
                                throw e;
                            }
                            return body;
                        }
                    }
                }.openConnection(name, mode, timeouts);
            }
        });
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                FileConnection file = (FileConnection) new org.microemu.cldc.file.Connection().openConnection(name, mode, timeouts);
                return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {FileConnection.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("openOutputStream") && args != null) {
                                return overwrite(new File(FileSystemFileConnection.getRoot(null), file.getPath() + file.getName()), (Long) args[0]);
                            }
                            try {
                                return method.invoke(file, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        });
            }
        });
    }

    private static OutputStream overwrite(File file, long offset) throws IOException {
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.seek(offset);
        return new OutputStream() {
            public void write(int b) throws IOException {
                out.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            public void close() throws IOException {
                out.close();
            }
        };
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
