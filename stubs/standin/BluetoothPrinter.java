/*
 * Stand-in for a Bluetooth printer's serial link (no printer exists here): a device takes the
 * bytes the app writes to its socket and gives back its answer. serve() pumps one connection on
 * a long-lived thread of its own until the app closes the socket or its stream.
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

public abstract class BluetoothPrinter {
    public final String mac;
    public final String name;

    protected BluetoothPrinter(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    /** The answer to the bytes received so far (empty while a command is incomplete). */
    protected abstract byte[] receive(byte[] data, int length);

    public void serve(InputStream fromApp, OutputStream toApp, BooleanSupplier open) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1024];
            long idleSince = System.currentTimeMillis();
            try {
                while (true) {
                    int available = fromApp.available();
                    if (available > 0) {
                        int n = fromApp.read(buf, 0, Math.min(available, buf.length));
                        if (n < 0) break;
                        byte[] answer = receive(buf, n);
                        if (answer.length > 0) {
                            toApp.write(answer);
                            toApp.flush();
                        }
                        idleSince = System.currentTimeMillis();
                    } else if (!open.getAsBoolean() && System.currentTimeMillis() - idleSince > 30_000) {
                        break;
                    } else {
                        Thread.sleep(5);
                    }
                }
            } catch (Exception e) {
                // the app closed its end
            }
        }, "bt-" + mac);
        t.setDaemon(true);
        t.start();
    }
}
