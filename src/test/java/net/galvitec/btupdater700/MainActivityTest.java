/*
 * Drives MainActivity under Robolectric through its views, a local HTTP server that serves
 * firmware as hex text, and the shadow Bluetooth socket of one fixed device. That socket's output
 * sink shows what the app sent, and its input feeder plays the device's answers. setUp grants
 * BLUETOOTH_CONNECT and enables the adapter, but the activity is only built when a test calls
 * setup(), so a test can change these first. Helpers poll with a timeout while idling the main
 * looper, because the app's results arrive from other threads.
 */
package net.galvitec.btupdater700;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.galvitec.btupdater700.bluetooth.BtConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

// The jobs of shared/JOBS.md, each from the started MainActivity
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * connect() stores this address as the chosen device, so the app opens its socket to this
     * device.
     */
    private final BluetoothDevice device = btAdapter.getRemoteDevice("00:11:22:33:44:55");
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HttpServer server;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(btAdapter).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private String text() {
        return activity.<TextView>findViewById(R.id.textView).getText().toString();
    }

    /**
     * Polls every 50 ms for up to seconds * 20 rounds, e.g. 12 seconds give 240 rounds, and runs
     * the tasks posted to the main looper each round so UI updates from background threads land.
     * On timeout it returns quietly and leaves the check to the caller.
     */
    private void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitForText(String expected, int seconds) throws InterruptedException {
        waitFor(() -> text().contains(expected), seconds);
        // The current text is the failure message, so a timeout shows what the screen said
        // instead.
        assertTrue(text(), text().contains(expected));
    }

    private int progress() {
        return activity.<ProgressBar>findViewById(R.id.progressBar).getProgress();
    }

    private boolean buttonsEnabled() {
        boolean list = activity.findViewById(R.id.btListButton).isEnabled();
        // Both buttons are expected to switch together, so any mismatch fails here.
        assertEquals(list, activity.findViewById(R.id.btButton).isEnabled());
        return list;
    }

    private BluetoothSocket socket() throws Exception {
        // Each call asks for a socket with a new random UUID; the tests use its shadow to read
        // what the app wrote and to feed the app's input.
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    private void tapLink(String path) {
        WebView webView = activity.findViewById(R.id.webView);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Calls the activity's WebViewClient directly, as a tapped link would, with the port the
        // server got.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    // serves the hex text of these blocks (each: 2 length bytes, then the data), then lineEnd, at /FW/fw_0001.bin
    private void serveFirmware(byte[] firmware, String lineEnd) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two upper-case hex digits per byte, e.g. bytes 0, 1, 0x5A with a newline as lineEnd give
        // the text 00015A and then the newline.
        for (byte b : firmware) hex.append(String.format("%02X", b));
        hex.append(lineEnd);
        // Port 0 lets the system pick a free port, which tapLink reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/FW/fw_0001.bin");
            // Any other path gets 404 with length -1, which sends no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? hex.length() : -1);
            if (found) exchange.getResponseBody().write(hex.toString().getBytes());
            exchange.close();
        });
        server.start();
    }

    private void connect(String expected) throws Exception {
        context.getSharedPreferences("my_pref", Context.MODE_PRIVATE).edit()
                .putString(BtConnection.MAC_KEY, device.getAddress()).commit();
        // The activity is set up only on the first call, so a test that downloaded firmware first
        // keeps the same screen.
        if (activity == null) activity = controller.setup().get();
        activity.findViewById(R.id.btButton).performClick();
        waitForText(expected, 12);
    }

    private byte[] sent(int count) throws Exception {
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        // Waits up to 100 rounds of 50 ms for count bytes, then reads at most what is there, so
        // too few bytes fail the comparison instead of blocking.
        for (int i = 0; i < 100 && sink.available() < count; i++) Thread.sleep(50);
        return sink.readNBytes(Math.min(count, sink.available()));
    }

    private void deviceSends(byte... bytes) throws Exception {
        // Bytes written here are what the app reads from its socket, as if the device had sent
        // them.
        OutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
        feeder.write(bytes);
        feeder.flush();
    }

    @Test
    public void startShowsPromptAndClosesWhenBluetoothIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With both refused, the test sees the permission request first and then the request to
        // turn Bluetooth on.
        shadowOf(btAdapter).setEnabled(false);
        activity = controller.setup().get();
        assertEquals("Please select firmware file.\n", text());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Grants the permission and reports the result by hand, as the system would after the user
        // agreed.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(buttonsEnabled());
        assertEquals("http://www.firmware-updates.example/FW/fw.htm",
                shadowOf(activity.<WebView>findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Refusing to turn Bluetooth on must close the activity.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        controller.pause().stop();
        // The wake lock held since start must be released once the activity stops.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void binLinkDownloadsFirmwareAndOtherLinksLoadInWebView() throws Exception {
        serveFirmware(new byte[] {0, 1, 0x5A}, "\n");
        activity = controller.setup().get();
        // Only fw_0001.bin is served, so this link gets 404 and must report a failure without
        // enabling the buttons.
        tapLink("/FW/fw_0002.bin");
        waitForText("fw_0002.bin download failed!\n", 10);
        assertFalse(text().contains("downloaded"));
        assertFalse(buttonsEnabled());

        tapLink("/FW/fw_0001.bin");
        waitForText("Please connect to BT device.", 10);
        assertTrue(text().contains("fw_0001.bin file downloaded!\n"));
        assertTrue(buttonsEnabled());

        tapLink("/FW/fw.htm");
        assertTrue(shadowOf(activity.<WebView>findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/FW/fw.htm"));
    }

    @Test
    public void deviceListKeepsTheChosenDevice() {
        BluetoothDevice second = btAdapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(device).setName("First");
        shadowOf(second).setName("Second");
        // A HashSet has no fixed order, so the test picks the row by position and compares the
        // names as a set.
        shadowOf(btAdapter).setBondedDevices(new HashSet<>(Arrays.asList(device, second)));
        activity = controller.setup().get();
        activity.findViewById(R.id.btListButton).performClick();
        Activity list = Robolectric.buildActivity(BtListActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView listView = list.findViewById(R.id.listView);
        // Taps the second row; its check box must be the only one checked afterwards.
        shadowOf(listView).performItemClick(1);
        // Makes the list create its row views so getChildAt can reach them.
        shadowOf(listView).populateItems();
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            names.add(listView.getChildAt(i).<TextView>findViewById(R.id.tvBtName).getText().toString());
            assertEquals(i == 1, listView.getChildAt(i).<CheckBox>findViewById(R.id.checkBox).isChecked());
        }
        assertEquals(new HashSet<>(Arrays.asList("First", "Second")), names);
        assertEquals(((BluetoothDevice) listView.getItemAtPosition(1)).getAddress(),
                context.getSharedPreferences("my_pref", Context.MODE_PRIVATE).getString(BtConnection.MAC_KEY, null));
    }

    @Test
    public void connectSendsBootCommand() throws Exception {
        connect("Firmware update mode activated.");
        assertTrue(text().contains("Connection to BTdevice...\nBTdevice connected!\n"));
        assertFalse(buttonsEnabled());
        // ATboot plus a carriage return is 7 bytes.
        assertEquals("ATboot\r", new String(sent(7)));
    }

    @Test
    public void failedConnectEnablesButtonsAgain() throws Exception {
        // Closing the device's socket first makes the app's connect attempt fail.
        socket().close();
        connect("BTdevice not connected!\n");
        assertTrue(buttonsEnabled());
    }

    @Test
    public void updateSendsBlockAfterBlockUntilDone() throws Exception {
        byte[] firmware = new byte[135];
        firmware[1] = (byte) 0x80; // a first block of 128 bytes, then one of 3
        for (int i = 2; i < 130; i++) firmware[i] = (byte) i;
        // firmware[130] stays 0, so the second length field reads 0x0003, and positions 132 to 134
        // stay 0 as its data.
        firmware[131] = 3;
        serveFirmware(firmware, "");
        activity = controller.setup().get();
        tapLink("/FW/fw_0001.bin");
        waitForText("Please connect to BT device.", 10);
        connect("Firmware update mode activated.");
        sent(7); // ATboot

        // This banner reply starts the update, and its version and serial number must appear in
        // the text.
        deviceSends("BTbootldr V1.23 SN:  12345678".getBytes());
        waitForText("Current firmware version:V1.23\nSerial number:12345678\nUpdate in progress...\n", 5);
        // Only the first block, length field included, goes out before the device answers: bytes 0
        // to 129.
        assertArrayEquals(Arrays.copyOfRange(firmware, 0, 130), sent(130));
        // 130 of the 135 bytes sent is 96.3 percent, and the bar must show 96.
        waitFor(() -> progress() == 96, 5);
        assertEquals(96, progress());
        // Each 0x11 from the device lets the next block go, here the 5 bytes of the 3-byte block.
        deviceSends((byte) 0x11);
        assertArrayEquals(Arrays.copyOfRange(firmware, 130, 135), sent(5));
        deviceSends((byte) 0x11);
        waitForText("Done!\n", 5);
        waitFor(() -> progress() == 100, 5);
        assertEquals(100, progress());

        // A second banner with a different name must start the same firmware from its first block
        // again.
        deviceSends("BTbootldr2 V1.24 SN:  87654321".getBytes());
        waitForText("Current firmware version:V1.24\nSerial number:87654321\n", 5);
        assertArrayEquals(Arrays.copyOfRange(firmware, 0, 130), sent(130));
    }

    @Test
    public void silenceAfterAnswerClosesConnection() throws Exception {
        connect("Firmware update mode activated.");
        // One byte and then silence; the app must give up and close the socket.
        deviceSends((byte) 'B');
        // Forty seconds, the longest wait in these tests, leaves room for the app to notice the
        // silence.
        waitForText("Connection lost!\n", 40);
        assertFalse(socket().isConnected());
    }

    @Test
    public void backClosesConnection() throws Exception {
        connect("Firmware update mode activated.");
        activity.onBackPressed();
        assertFalse(socket().isConnected());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopClosesConnection() throws Exception {
        connect("Firmware update mode activated.");
        controller.pause().stop();
        assertFalse(socket().isConnected());
    }
}
