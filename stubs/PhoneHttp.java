import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's HTTP stack under MicroEmulator. MicroEmulator's http connection throws
 * from openInputStream when the server answers with a code of 400 or more; a phone hands over the
 * body and leaves the code to getResponseCode, which is what TrackMe reads to log in again after
 * a 401. install() registers this one for http URLs through MicroEmulator's own extension point;
 * main does that and then starts MicroEmulator's window with the given arguments.
 */
public final class PhoneHttp extends ConnectorAdapter {
    public static void install() {
        ImplFactory.registerGCF("http", new PhoneHttp());
    }

    public static void main(String[] args) {
        install();
        org.microemu.app.Main.main(args);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new org.microemu.cldc.http.Connection() {
            public InputStream openInputStream() throws IOException {
                try {
                    return super.openInputStream();
                } catch (IOException e) {
                    InputStream body = ((HttpURLConnection) cn).getErrorStream();
                    if (body == null) {
                        throw e;
                    }
                    return body;
                }
            }
        }.openConnection(name, mode, timeouts);
    }
}
