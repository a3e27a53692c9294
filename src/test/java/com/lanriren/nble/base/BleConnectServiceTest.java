/*
 * Robolectric tests that drive BleConnectService through its lifecycle, Bluetooth state broadcasts
 * and shadowed GATT connections, checking when it reconnects to the remembered device. Each test
 * resets the manager singleton, remembers a device through AppConfig where needed, fakes the
 * running task list and starts the service. Helpers then poll the shadow device in real time,
 * because the service's reconnect work runs on its own threads. Only one service runs at a time,
 * since start destroys the previous one.
 */
package com.lanriren.nble.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BleConnectServiceTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Package name put in the fake task list; the tests expect no reconnect while any task has it.
     */
    private static final String APP = "com.lanriren.zeetion";
    /**
     * Kept without extras. bluetooth() copies it before adding a state, so the receiver checks
     * match whatever state is sent.
     */
    private static final Intent STATE_CHANGED = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);

    private Application mApp;
    private ServiceController<BleConnectService> mController;

    @Before
    public void setUp() throws Exception {
        // Each test is a new process of the app, so the manager of an earlier one goes.
        Field instance = BleOperateManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Creating the manager also initialises AppConfig, which remember() and the assertions
        // rely on.
        BleOperateManager.getInstance(mApp);
    }

    @After
    public void tearDown() {
        if (mController == null) return;
        mController.destroy();
        mController = null;
    }

    // Sets the running tasks by the package of each top activity, the first on top.
    private void setTasks(String... packages) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        for (String name : packages) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(name, name + ".MainActivity");
            tasks.add(task);
        }
        // An empty list means no task belongs to the app.
        shadowOf(mApp.getSystemService(ActivityManager.class)).setTasks(tasks);
    }

    private BleConnectService start(String... packages) {
        // Destroys any running service first, so a fresh onCreate sees the tasks set here.
        tearDown();
        setTasks(packages);
        mController = Robolectric.buildService(BleConnectService.class).create();
        return mController.get();
    }

    private void bluetooth(Integer state) {
        Intent intent = new Intent(STATE_CHANGED);
        // A null state sends the broadcast with no EXTRA_STATE at all.
        if (state != null) intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        mApp.sendBroadcast(intent);
        // Runs the registered receiver on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void remember() {
        AppConfig.setDeviceMacAddress(MAC);
        AppConfig.setDeviceName("Band");
    }

    private static ShadowBluetoothDevice device() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
    }

    // Waits up to the given time for the device's connections to reach the count, and returns them.
    private static int connections(int count, long millis) throws InterruptedException {
        // Polls every 50 ms. When the count is never reached it waits the full time, which is how
        // the tests show that no connection was made.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && device().getBluetoothGatts().size() < count) {
            Thread.sleep(50);
        }
        return device().getBluetoothGatts().size();
    }

    // Waits up to a second for the service's keep threads to end, and returns how many are still alive.
    private static long keepThreads() throws InterruptedException {
        long alive = 0;
        // 20 tries, 50 ms apart, give about one second.
        for (int i = 0; i < 20; i++) {
            alive = Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                    .anyMatch(frame -> frame.getClassName().startsWith(BleConnectService.class.getName() + "$"))).count();
            if (alive == 0) break;
            Thread.sleep(50);
        }
        return alive;
    }

    @Test
    public void startAndStop_listensUntilDestroyed() throws Exception {
        remember();
        BleConnectService service = start(APP);
        assertTrue(shadowOf(mApp).hasReceiverForIntent(STATE_CHANGED));
        // A null intent, as after a sticky restart, still returns START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertNull(service.onBind(null));
        // The service's listener forgets a device that failed to connect.
        BleOperateManager manager = BleOperateManager.getInstance(mApp);
        manager.setConnModel(new MyConnModel(MAC, "Band", false));
        manager.connectDirectly(MAC);
        // Status 133 with no earlier STATE_CONNECTED reaches listeners as onConnectedFailed(133).
        device().simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        // Both values joined give an empty string only if the service cleared both the MAC and the
        // name.
        assertEquals("", AppConfig.getDeviceMacAddress() + AppConfig.getDeviceName());

        tearDown();
        assertFalse(shadowOf(mApp).hasReceiverForIntent(STATE_CHANGED));
        // Destroy must end every keep thread, or they would go on opening connections after the
        // service is gone.
        assertEquals(0, keepThreads());
        remember();
        // With the service destroyed, its listener is gone, so a failure no longer clears the
        // remembered device.
        manager.connectDirectly(MAC);
        device().simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(MAC, AppConfig.getDeviceMacAddress());
    }

    @Test
    public void autoReconnect_onlyWhenAppIsGoneAndDeviceKnown() throws Exception {
        start();
        // Nothing is remembered yet, so even with no app task running the reconnect log line must
        // not appear.
        Thread.sleep(500);
        assertFalse(ShadowLog.getLogsForTag("ble_dev").stream().anyMatch(log -> log.msg.startsWith("发起自动重连机制")));
        remember();
        start(APP);
        assertEquals(0, connections(1, 500));
        // The app still open in a task below the launcher also blocks reconnect.
        start("com.android.launcher", APP);
        assertEquals(0, connections(1, 500));
        start();
        // No app task and a remembered device: a connection opens within two seconds.
        assertEquals(1, connections(1, 2000));
    }

    @Test
    public void connectionChanges_stopRetriesWhileConnectedAndAllowThemAfterDrop() throws Exception {
        remember();
        start();
        assertEquals(1, connections(1, 2000));
        device().simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        // The pass at 10 s leaves the connected device alone.
        assertEquals(1, connections(2, 11000));
        device().simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        // The back-off had grown, so retries come back 10 s later, before the pass at 22 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, connections(2, 13000));
    }

    @Test
    public void connectedDevice_isRememberedFromTheModelSetLast() {
        BleOperateManager manager = BleOperateManager.getInstance(mApp);
        manager.setConnModel(new MyConnModel("AA:BB:CC:DD:EE:02", "Watch", false));
        manager.setConnModel(new MyConnModel(MAC, "Band", true));
        // The MAC passed here does not decide what is saved; the callback reads the model set
        // last.
        manager.connectDirectly(MAC);
        device().simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        assertEquals(MAC, AppConfig.getDeviceMacAddress());
        assertEquals("Band", AppConfig.getDeviceName());
        // Kept in the app's preferences, where a process that START_STICKY recreates finds it.
        assertTrue(mApp.getSharedPreferences("app_config", Context.MODE_PRIVATE).getAll().containsValue(MAC));
    }

    @Test
    public void bluetoothTurningOff_pausesReconnectUntilTurningOn() throws Exception {
        remember();
        start(APP);
        bluetooth(BluetoothAdapter.STATE_TURNING_OFF);
        bluetooth(BluetoothAdapter.STATE_ON);
        // Neither STATE_ON nor a broadcast without a state lifts the pause set by TURNING_OFF.
        bluetooth(null);
        // With no app task left, only the pause keeps the service from reconnecting.
        setTasks();
        assertEquals(0, connections(1, 11000));
        // Only TURNING_ON lifts the pause, so a connection follows within 13 s.
        bluetooth(BluetoothAdapter.STATE_TURNING_ON);
        assertEquals(1, connections(1, 13000));
    }
}
