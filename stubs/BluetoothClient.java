/*
 * Stand-in for the remote Bluetooth device, the client of DortaRa; it is not a real device.
 * It finds the Serial Port Profile service, prints each message that it receives and sends the
 * same text back after 100 ms, as a device's reply, until the connection closes.
 * Run with Java's source launcher (see README.md).
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class BluetoothClient {

    public static void main(String[] args) throws Exception {
        String url = null;
        while (url == null) {
            url = LocalDevice.getLocalDevice().getDiscoveryAgent()
                    .selectService(new UUID(0x1101), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if (url == null) Thread.sleep(1000);
        }
        StreamConnection connection = (StreamConnection) Connector.open(url);
        InputStream in = connection.openInputStream();
        OutputStream out = connection.openOutputStream();
        byte[] buffer = new byte[1000];
        int n;
        while ((n = in.read(buffer)) > 0) {
            System.out.println("Received: " + new String(buffer, 0, n));
            Thread.sleep(100);
            out.write(buffer, 0, n);
            out.flush();
        }
        connection.close();
    }
}
