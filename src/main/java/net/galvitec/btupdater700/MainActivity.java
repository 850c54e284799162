/*
 * Downloads a firmware image, chosen by tapping a link in an embedded web page, as hex text and
 * decodes it into bytes. It then sends the image block by block to a device over a Bluetooth
 * serial connection. Download success enables the connect buttons, and ConnectTask polls for a
 * link, registers this activity as the data listener and sends the boot command. onDataReceived
 * answers the device's version reply with the first block and each one-byte acknowledgement with
 * the next, updating a progress bar. A 30-second timer, restarted on every received chunk,
 * disconnects if the device goes silent, and all view changes from worker threads go through
 * runOnUiThread.
 */
package net.galvitec.btupdater700;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import net.galvitec.btupdater700.bluetooth.BtConnection;
import net.galvitec.btupdater700.bluetooth.ReceiveThread;

/**
 * Receives device bytes through the ReceiveThread.DataListener callback; the transfer state
 * (firmwareData, arraySize, index, txBuffer) is written by the download callback and then read and
 * advanced by onDataReceived.
 */
public class MainActivity extends AppCompatActivity  implements ReceiveThread.DataListener{

    private SharedPreferences pref;
    private BluetoothAdapter btAdapter;
    /**
     * Serves as both the permission request code and the activity result code, so
     * onRequestPermissionsResult and onActivityResult each recognise replies to enableBT by this
     * one value.
     */
    private final int ENABLE_REQUEST = 7;
    private TextView resultTextView;
    public byte[] txBuffer;
    public boolean isFileDownloaded = false;
    /**
     * index is the offset of the next unsent byte in firmwareData and arraySize is its length in
     * bytes; after the final acknowledgement index is pushed to arraySize + 1 to mark the transfer
     * finished.
     */
    public int index,arraySize;
    public byte[] firmwareData;
    private BtConnection btConnection;
    public int receiveRepeat,receiveStateMachine=0;
    private static final int DELAY_INTERVAL = 1000;
    private PowerManager.WakeLock wakeLock;
    private Timer timeoutTimer;
    private StringBuilder outputText = new StringBuilder("");
    private Handler handler;
    private Runnable runnable;
    private boolean isTaskRunning = false;


    /**
     * Must run before anything touches btConnection (onStop, onBackPressed, ConnectTask); the
     * connection object receives this activity as its context.
     */
    private void initBt() {
        btAdapter =  BluetoothAdapter.getDefaultAdapter();
        pref = getSharedPreferences("my_pref", Context.MODE_PRIVATE);
        btConnection = new BtConnection(this);
    }

    // Enable bluetooth
    private void enableBT() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // On Android 12 and later, asking to enable Bluetooth needs BLUETOOTH_CONNECT, so the
        // permission is requested first and enableBT is called again from
        // onRequestPermissionsResult once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, ENABLE_REQUEST);
            return;
        }
        this.startActivityForResult(enableIntent, ENABLE_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permission granted, now ask to enable bluetooth
        if (requestCode == ENABLE_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableBT();
        }
    }
    // Button Listener - open Bluetooth device list
    public void btnScan(View view) {
        Intent intent = new Intent(this, BtListActivity.class);
        startActivity(intent);

    }

    public void btnBTconnect(View view){
        resultTextView.append("Connection to BTdevice...\n");
        scrollText();
        //disable buttons
        Button btn=findViewById(R.id.btButton);
        btn.setEnabled(false);
        btn=findViewById(R.id.btListButton);
        btn.setEnabled(false);
        // Executing the background task to connect to Bluetooth on a background thread
        new ConnectTask().execute();
    }

    //send AT commands
    public void sendAT(String atCmd){
        // Commands are sent as raw UTF-8 bytes with no terminator added, so callers include the
        // carriage return themselves.
        byte[] at_char = atCmd.getBytes(StandardCharsets.UTF_8);
        if (btConnection != null) {
            btConnection.sendBytes(at_char);
        }
    }

    @Override
    public void onDataReceived(int bytesToRead,byte[] readBuffer) {
        // One-element arrays let the UI Runnable below read values that are assigned after the
        // arrays are declared.
        String firmware[]= {""};
        String devnum[]= {""};
        //restart timeout timer
        stopTimeoutTimer();
        startTimeoutTimer();
        //buffer is bigger than possible here
        if(bytesToRead>31) return;

        //ignore a single 'B' byte
        if(bytesToRead==1 && readBuffer[0]=='B')return;

        // The version reply comes as 29 or 30 bytes, one leading byte apart; in both cases the
        // 5-character firmware field and the 8-character serial field end exactly at the end of
        // the message (21 + 8 = 29, 22 + 8 = 30).
        if(bytesToRead==29) {
            firmware[0] = new String(readBuffer, 10, 5);
            devnum[0] = new String(readBuffer, 21, 8);
        }
        if(bytesToRead==30) {
            firmware[0] = new String(readBuffer, 11, 5);
            devnum[0] = new String(readBuffer, 22, 8);
        }
        //firmware version and serial number received, send first block
        if(bytesToRead==29 || bytesToRead==30) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultTextView.append("Current firmware version:"+firmware[0]+"\nSerial number:"+devnum[0]+"\nUpdate in progress...\n");
                    scrollText();
                }
            });
            // Resetting index means any later version reply restarts the transfer from the first
            // block.
            index=0;
            int i,dataLen;
            // Each block starts with a two-byte big-endian length followed by that many payload
            // bytes, and the header is sent too; for example, leading bytes 0x01 0x00 give 256, a
            // 258-byte txBuffer, and index 258.
            dataLen=(firmwareData[0]&0xFF)*256+(firmwareData[1]&0xFF);
            dataLen+=2;
            txBuffer = new byte[dataLen];
            for(i=0;i<dataLen;i++) txBuffer[i]=firmwareData[index+i];
            index+=dataLen;

            if (btConnection != null) {
                btConnection.sendBytes(txBuffer);
            }
        }
        //0x11 - block accepted, send next block
        if(bytesToRead==1 && readBuffer[0]==17) {
            if(index<arraySize) {
                    int i, dataLen;

                    dataLen = (firmwareData[index] & 0xFF) * 256 + (firmwareData[index + 1] & 0xFF);
                    dataLen+=2;
                    txBuffer = new byte[dataLen];
                    for(i=0;i<dataLen;i++)txBuffer[i]=firmwareData[index+i];
                    index+=dataLen;

                if (btConnection != null) {
                    btConnection.sendBytes(txBuffer);
                }
            }
        }
        //done ?
        if(bytesToRead==1 && readBuffer[0]==17 && index==arraySize) {
            index++;
            runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultTextView.append("Done!\n");
                        scrollText();
                    }
                });
        }

        if(index>arraySize) {
            stopTimeoutTimer();
        }

        // Integer percentage of bytes sent; with arraySize 1000 and index 258 it gives 25, and
        // after completion 1001 * 100 / 1000 also gives 100.
        final int progress=index*100/arraySize;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateProgress(progress);
            }
        });
    }

    /**
     * Looks up and changes a view, so callers reach it through runOnUiThread from the receive
     * thread.
     */
    private void updateProgress(int i) {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refusing to turn on Bluetooth closes the activity, since nothing here works without it.
        if (requestCode == ENABLE_REQUEST && resultCode != RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Create a wake lock to keep the screen on
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is created here, acquired in onResume and released in onPause; the window
        // flag below also keeps the screen on while the activity is visible.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "YourApp:WakeLockTag");

        //keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        resultTextView=findViewById(R.id.textView);

        // Initialize WebView
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("http://www.firmware-updates.example/FW/fw.htm");
        // From here on, link taps in the page go through CustomWebViewClient, which intercepts
        // firmware downloads.
        webView.setWebViewClient(new CustomWebViewClient());
        // No offscreen layer for WebView
        webView.setLayerType(View.LAYER_TYPE_NONE, null);

        initBt();
        //check if bluetooth enabled
        if (!btAdapter.isEnabled())
        {
            //Request to enable Bluetooth
            enableBT();
        }

        // Makes the log view scrollable, which scrollText relies on when it moves to the newest
        // line.
        resultTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        SpannableString promptSpannable= new SpannableString("Please select firmware file.\n");
        promptSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#9C27B0")), 0, promptSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        resultTextView.append(promptSpannable);
        //disable button bt connect
        Button btn=findViewById(R.id.btListButton);
        // Both Bluetooth buttons start disabled and are enabled only after a firmware file has
        // been downloaded and decoded.
        btn.setEnabled(false);
        btn=findViewById(R.id.btButton);
        btn.setEnabled(false);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Acquire the wake lock when the activity is resumed
        wakeLock.acquire();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Release the wake lock when the activity is paused
        wakeLock.release();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnect when leaving the activity
        btConnection.disconnect();
    }

    @Override
    public void onBackPressed() {
        btConnection.disconnect();
        finish();
    }

    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // connect() may return before the link is up, so the loop polls every 100 ms for at
            // most 100 slices (10 seconds); an interrupted sleep does not count as a slice.
            btConnection.connect();
            int SCAN_TIMEOUT = 10000; // 10 sec
            int SCAN_SLICE = 100; // 0.1 sec
            int i = 0;
            while (i < (SCAN_TIMEOUT / SCAN_SLICE) && !btConnection.isBluetoothConnected()) {
                try {
                    Thread.sleep(SCAN_SLICE); // Wait for the connection process to complete
                    i++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Re-checks after the loop, so a link that comes up during the final slice still
            // counts as success.
            return btConnection.isBluetoothConnected();
        }

        @Override
        protected void onPostExecute(Boolean isConnected) {
            if (isConnected) {
                SpannableString promptSpannable = new SpannableString("Please press button on BT device.\n");
                promptSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#9C27B0")), 0, promptSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultTextView.append("BTdevice connected!\n");
                resultTextView.append("Firmware update mode activated.\n");
                scrollText();
                // Connection established
                BluetoothSocket socket = btConnection.getSocket();
                ReceiveThread receiveThread = btConnection.getReceiveThread();
                // The listener is registered before the boot command is sent so that the device's
                // version reply reaches onDataReceived.
                if (socket != null && receiveThread != null) {
                    receiveThread.setDataListener(MainActivity.this); // Set the data listener
                    sendAT("ATboot\r");
                }
            } else {
                resultTextView.append("BTdevice not connected!\n");
                scrollText();
                //enable buttons
                Button btn=findViewById(R.id.btButton);
                btn.setEnabled(true);
                btn=findViewById(R.id.btListButton);
                btn.setEnabled(true);
            }
        }
    }

    public class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String fileName;
            // Check if the URL is a link to a file (ends with ".bin")
            if (url.endsWith(".bin")) {
                int urllength=url.length();
                // Shows the last 11 characters of the URL as the file name, so longer names are
                // cut from the left.
                fileName=url.substring(urllength-11);
                resultTextView.append(fileName);
                scrollText();
                // download the file
                FileDownloader fileDownloader = new FileDownloader();
                fileDownloader.downloadFile(url, new FileDownloader.FileDownloadListener() {
                    @Override
                    public void onFileDownloaded(byte[] fileData) {
                        // File downloaded successfully, convert hex text to bytes
                        byte l1,h1;
                        // Runs on the download thread. Each pair of ASCII characters becomes one
                        // byte, high digit first: codes below 64 count as digits (minus '0'),
                        // others as letters (minus 55, so 'A' is 10). For example, "3F" gives 3 *
                        // 16 + 15 = 0x3F. Because the loop requires i + 1 < dataLen, an odd
                        // trailing character is dropped.
                        int dataLen=fileData.length;
                        arraySize=dataLen/2;
                        MainActivity.this.firmwareData=new byte[arraySize];
                        for(int i=0;i+1<dataLen;i+=2){
                            l1=fileData[i+1];
                            h1=fileData[i];
                            if(l1<64)l1-=48;
                            else l1-=55;
                            if(h1<64)h1-=48;
                            else h1-=55;
                            MainActivity.this.firmwareData[i/2]=(byte)(l1+h1*16);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SpannableString promptSpannable= new SpannableString("Please connect to BT device.\n");
                                promptSpannable.setSpan(new ForegroundColorSpan(Color.parseColor("#9C27B0")), 0, promptSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                resultTextView.append(" file downloaded!\n");
                                resultTextView.append(promptSpannable);
                                scrollText();
                                //enable buttons
                                Button btn=findViewById(R.id.btListButton);
                                btn.setEnabled(true);
                                btn=findViewById(R.id.btButton);
                                btn.setEnabled(true);
                            }
                        });
                    }
                    @Override
                    public void onFileDownloadError(Exception e) {
                        // Handle file download error
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resultTextView.append(" download failed!\n");
                                scrollText();
                            }
                        });
                    }
                });
            } else {
                // Load any other URLs normally
                view.loadUrl(url);
            }
            return true;
        }
    }

    public class FileDownloader{
        /**
         * Each call starts its own thread, reads the whole response into memory in 4 KB chunks,
         * and calls the listener on that thread. A status other than 200 becomes an IOException,
         * and since onFileDownloaded runs inside the try block, an exception it throws also
         * reaches onFileDownloadError. The connection is closed in finally either way.
         */
        public void downloadFile(final String fileUrl, final FileDownloadListener listener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(fileUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");

                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = connection.getInputStream();
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            int nRead;
                            byte[] data = new byte[4096];
                            while ((nRead = inputStream.read(data)) != -1) {
                                buffer.write(data, 0, nRead);
                            }
                            buffer.close();
                            inputStream.close();

                            byte[] fileData = buffer.toByteArray();
                            listener.onFileDownloaded(fileData);
                        } else {
                            throw new IOException("Download failed. Response Code: " + responseCode);
                        }
                    } catch (Exception e) {
                        listener.onFileDownloadError(e);
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                }
            }).start();
        }

        /**
         * Both callbacks run on the download thread, so implementations must move view changes to
         * the UI thread.
         */
        public interface FileDownloadListener {
            void onFileDownloaded(byte[] fileData);
            void onFileDownloadError(Exception e);
        }

    }

    /**
     * Creates a fresh single-shot Timer each time; callers stop the previous one first, otherwise
     * the earlier timer would still fire and disconnect 30 seconds after it was armed.
     */
    public void startTimeoutTimer() {
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timeout reached, handle timeout here
                btConnection.disconnect();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultTextView.append("Connection lost!\n");
                        scrollText();
                    }
                });
            }
        }, 30000); // 30 seconds in milliseconds
    }

    /**
     * Cancelling discards the pending task, and clearing the field makes repeated calls harmless.
     */
    public void stopTimeoutTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    public void scrollText(){
        // Scrolls so the last line sits at the bottom of the view, and only when the text is
        // taller than the view; for example, 20 lines of 30 px in a 300 px view give 570 and a
        // scroll to 270.
        int scrollAmount = (resultTextView.getLineCount() - 1) * resultTextView.getLineHeight();
        if (scrollAmount > resultTextView.getHeight()) {
            resultTextView.scrollTo(0, scrollAmount - resultTextView.getHeight());
        }
    }
}
