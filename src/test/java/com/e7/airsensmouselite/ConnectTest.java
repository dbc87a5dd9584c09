package com.e7.airsensmouselite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.e7.airsensmouselite.ui.MKeyboardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

/** Connecting over Bluetooth and over Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static BluetoothDevice paired(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    private static ConnectScreenBluetooth pairedScreen(BluetoothDevice... devices) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
        return Robolectric.buildActivity(ConnectScreenBluetooth.class).setup().get();
    }

    @Test
    public void bluetoothConnectsToTheChosenDeviceAndSends() throws Exception {
        BluetoothDevice desk = paired("00:11:22:33:44:55", "Desk");
        BluetoothDevice laptop = paired("66:77:88:99:AA:BB", "Laptop");
        ConnectScreenBluetooth screen = pairedScreen(desk, laptop);
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        ((RCWiFi) screen.getApplication()).setSocket("127.0.0.1", gone.getLocalPort()); // an earlier Wi-Fi session
        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        int position = shadowOf(list).findIndexOfItemContainingText("Laptop");
        assertTrue(shadowOf(list).findIndexOfItemContainingText("Desk") >= 0);
        // The other device refuses every call, so only the chosen one can connect.
        shadowOf(desk).setShouldThrowSecurityExceptions(true);
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(VirtualMouseBT.class.getName(), intent.getComponent().getClassName());
        BluetoothSocket socket = ((RCBluetooth) screen.getApplication()).getSocketBT();
        VirtualMouseBT mouse = Robolectric.buildActivity(VirtualMouseBT.class, intent).setup().get();
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        mouse.findViewById(R.id.button3).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("M1-ON", MouseTest.sent(socket));
    }

    @Test
    public void bluetoothWithoutPairedDevicesOrConnectionSaysSo() throws Exception {
        ConnectScreenBluetooth screen = pairedScreen();
        assertEquals(0, screen.getListView().getAdapter().getCount());
        assertEquals("No paired Bluetooth device", ShadowToast.getTextOfLatestToast());

        BluetoothDevice desk = paired("00:11:22:33:44:55", "Desk");
        BluetoothSocket socket = desk.createRfcommSocketToServiceRecord(UUID.randomUUID());
        socket.close();
        screen = pairedScreen(desk);
        shadowOf(screen.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** Collects what every connection to the listener sends, as a computer's receiver would. */
    private static class Listener extends Thread {
        final ServerSocket server;
        final StringBuffer received = new StringBuffer();
        final StringBuffer ended = new StringBuffer();

        Listener() throws IOException {
            server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    final Socket client = server.accept();
                    new Thread(() -> {
                        StringBuilder mine = new StringBuilder();
                        try (InputStream in = client.getInputStream()) {
                            int b;
                            while ((b = in.read()) >= 0) {
                                received.append((char) b);
                                mine.append((char) b);
                            }
                        } catch (IOException ignored) {
                        }
                        ended.append(mine).append('|');
                    }).start();
                }
            } catch (IOException ignored) {
            }
        }

        static String await(StringBuffer buffer, String expected) throws InterruptedException {
            for (int i = 0; i < 100 && !buffer.toString().contains(expected); i++)
                Thread.sleep(20);
            return buffer.toString();
        }
    }

    private static ConnectScreenWifi connect(String ip, String port) {
        ConnectScreenWifi screen = Robolectric.buildActivity(ConnectScreenWifi.class).setup().get();
        ((EditText) screen.findViewById(R.id.ip)).setText(ip);
        ((EditText) screen.findViewById(R.id.port)).setText(port);
        screen.findViewById(R.id.connect).performClick();
        return screen;
    }

    @Test
    public void wifiOpensTheMouseScreenAndSendsOverTcp() throws Exception {
        Listener listener = new Listener();
        ConnectScreenWifi screen = connect("127.0.0.1", String.valueOf(listener.server.getLocalPort()));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(VirtualMouseBT.class.getName(), intent.getComponent().getClassName());

        ActivityController<VirtualMouseBT> controller = Robolectric.buildActivity(VirtualMouseBT.class, intent).setup();
        VirtualMouseBT mouse = controller.get();
        long t = SystemClock.uptimeMillis();
        mouse.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mouse.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 110, 100, 0));
        assertTrue(Listener.await(listener.received, "-19 0").contains("-19 0"));

        shadowOf(mouse).clickMenuItem(R.id.keyboard);
        shadowOf(Looper.getMainLooper()).idle();
        MouseTest.press((MKeyboardView) mouse.findViewById(R.id.keyboardview), 'q');
        assertTrue(Listener.await(listener.received, "q").contains("q"));

        assertFalse(listener.ended.toString().contains("-19 0"));
        controller.pause().stop().destroy();
        assertTrue(Listener.await(listener.ended, "-19 0").contains("-19 0"));
        listener.server.close();
    }

    @Test
    public void wifiWithEmptyAddressOrNoListenerIsDisconnected() throws Exception {
        ServerSocket live = new ServerSocket(0);
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        String[][] typed = {{"", String.valueOf(live.getLocalPort())}, {"127.0.0.1", String.valueOf(gone.getLocalPort())}};
        for (String[] address : typed) {
            ConnectScreenWifi screen = connect(address[0], address[1]);
            assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
        live.close();
    }
}
