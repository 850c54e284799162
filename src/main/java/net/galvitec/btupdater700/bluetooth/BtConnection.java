/*
 * Keeps one RFCOMM socket to the device whose address the device list stored under MAC_KEY.
 * connect() opens it on a new thread, starts a ReceiveThread on it and only then sets isConnected,
 * so getSocket() and getReceiveThread() may still return null until isBluetoothConnected() returns
 * true. Writes go through sendBytes on the caller's thread, and disconnect() clears the flag and
 * ends both the reader and the socket.
 */
package net.galvitec.btupdater700.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class BtConnection {

    // key of the chosen device's address in SharedPreferences "my_pref"
    public static final String MAC_KEY = "bt_mac";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final SharedPreferences pref;
    private BluetoothSocket socket;
    private ReceiveThread receiveThread;
    private volatile boolean isConnected = false;

    public BtConnection(Context context) {
        pref = context.getSharedPreferences("my_pref", Context.MODE_PRIVATE);
    }

    // Connect in the background to the device chosen in the device list
    public void connect() {
        final String mac = pref.getString(MAC_KEY, "");
        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Nothing is started when no address is stored or the adapter is missing or off, and the
        // flag then stays false.
        if (mac.isEmpty() || btAdapter == null || !btAdapter.isEnabled()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothDevice device = btAdapter.getRemoteDevice(mac);
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // connect() blocks until the link is up or fails, which is why this runs off
                    // the calling thread.
                    socket.connect();
                    receiveThread = new ReceiveThread(socket);
                    receiveThread.start();
                    isConnected = true;
                } catch (IOException | SecurityException e) {
                    e.printStackTrace();
                    // This also closes a socket that was created before connect() failed.
                    disconnect();
                }
            }
        }).start();
    }

    public boolean isBluetoothConnected() {
        return isConnected;
    }

    public BluetoothSocket getSocket() {
        return socket;
    }

    public ReceiveThread getReceiveThread() {
        return receiveThread;
    }

    public void sendBytes(byte[] bytes) {
        try {
            // Errors are only printed, so a caller cannot tell that a write failed.
            if (socket != null) socket.getOutputStream().write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        isConnected = false;
        // Interrupting alone does not end a blocked read; closing the socket below makes read()
        // throw, and the reader finishes.
        if (receiveThread != null) receiveThread.interrupt();
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
