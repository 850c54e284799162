/*
 * Reads the socket's input in chunks of up to 256 bytes and passes each chunk to whatever listener
 * is set at that moment; chunks that arrive while no listener is set are dropped. The listener
 * field is volatile, so it can be set from another thread after start().
 */
package net.galvitec.btupdater700.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

// Reads what the device sends and hands each message to the listener
public class ReceiveThread extends Thread {

    public interface DataListener {
        void onDataReceived(int bytesToRead, byte[] readBuffer);
    }

    private final InputStream inputStream;
    private volatile DataListener dataListener;

    public ReceiveThread(BluetoothSocket socket) throws IOException {
        inputStream = socket.getInputStream();
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[256];
        try {
            int bytesRead;
            // ends when the socket is closed
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                if (dataListener != null) {
                    // The chunk is copied to its exact length, e.g. 5 bytes read give a 5-byte
                    // array, so the next read into buffer cannot change what the listener got.
                    dataListener.onDataReceived(bytesRead, Arrays.copyOf(buffer, bytesRead));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
