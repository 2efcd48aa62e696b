/*
 * Stand-in for an ESC/POS Bluetooth receipt printer: it prints (to standard output, and keeps)
 * the lines of cp1251 text it receives.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class EscPosPrinter extends BluetoothPrinter {
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private final List<String> printed = new ArrayList<>();

    public EscPosPrinter(String mac, String name) {
        super(mac, name);
    }

    @Override
    protected synchronized byte[] receive(byte[] data, int length) {
        // Every byte but newline is kept as text, so ESC/POS commands, which a real printer
        // executes, print here.
        for (int i = 0; i < length; i++) {
            byte b = data[i];
            if (b == '\n') {
                String text = new String(line.toByteArray(), Charset.forName("windows-1251")).replace("\r", "");
                printed.add(text);
                System.out.println("[" + name + "] " + text);
                line.reset();
            } else {
                line.write(b);
            }
        }
        return new byte[0];
    }

    public synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }
}
