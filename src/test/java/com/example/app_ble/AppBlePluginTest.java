/*
 * Drives the BLE plug-in through its method channel and its event channels as the Dart side would,
 * with Robolectric shadows in place of the adapter, scanner, advertiser, GATT client and power
 * manager. Each test starts a fresh app through Dart, calls methods on app_ble_MethodChannel, and
 * checks both the direct answers and what arrives on the adapter, scan, device-state, data and bug
 * streams. Setup grants the three Bluetooth permissions and turns the adapter on before every
 * test. Tests that need another state change it on the shadows themselves. Streams are listened to
 * before the call whose events they must catch, since Events records only what arrives after
 * listen.
 */
package com.example.app_ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.example.evnevexV3.Dart.map;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import com.example.evnevexV3.Dart;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AppBlePluginTest {
  private static final String CH = "app_ble_MethodChannel";
  /**
   * The device address and UUID strings are compared against the strings the plug-in reports. They
   * must therefore stay in the lowercase form that UUID.toString gives.
   */
  private static final String ADDRESS = "00:11:22:33:44:55";
  private static final String SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
  private static final String CHAR = "00002a37-0000-1000-8000-00805f9b34fb";
  private static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";
  /**
   * Granted in setup and denied again by the tests that expect status 5.
   */
  private static final String[] PERMISSIONS = {
    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE
  };

  /**
   * The system adapter, whose shadow the tests switch on and off. connect and gatt() look remote
   * devices up through it.
   */
  private BluetoothAdapter adapter;

  @Before
  public void bluetoothOnWithPermissions() {
    // This runs before each test builds its Dart, so the activity and its plug-ins start with the
    // permissions already granted and the adapter on.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    shadowOf(adapter).setEnabled(true);
  }

  /**
   * Merges the extra key/value pairs with the fixed device and characteristic keys. The fixed keys
   * are put last, so they replace any same-named extras. For example, charArgs("enable", true)
   * gives a map of four entries.
   */
  private static Map<String, Object> charArgs(Object... more) {
    Map<String, Object> map = map(more);
    map.putAll(map("id", ADDRESS, "uuidService", SERVICE, "uuidChar", CHAR));
    return map;
  }

  /** With the adapter stream listened to (which reads the status), connects a peripheral that offers one service. */
  private void connect(Dart dart) {
    dart.listen("bleAdapterEventChannel");
    // connectPeripheral must answer true. The client it opened on the shadow device is then the
    // first in the shadow's list.
    assertEquals(true, dart.call(CH, "connectPeripheral", map("id", ADDRESS)).value);
    BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
    BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    // Properties allow read, write and notify, while the permissions are read and write only.
    // getServices later reports the permissions as perm, which job6 checks.
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHAR),
        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    // job7 expects ENABLE_NOTIFICATION_VALUE as the last bytes written after notification is
    // enabled on this characteristic.
    characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCCD), BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(characteristic);
    // The service is only added as discoverable, so the tests call discoverServices before
    // characteristic() looks it up.
    shadowOf(gatt).addDiscoverableService(service);
  }

  /**
   * Throws NullPointerException if discovery has not yet found the service, because getService
   * then answers null.
   */
  private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt) {
    return gatt.getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(CHAR));
  }

  /**
   * This is always the first client opened for ADDRESS. After a reconnect, as in
   * connectingAgainClosesTheFormerClient, that client is the closed one.
   */
  private BluetoothGatt gatt() {
    return shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
  }

  @Test
  public void job1_statusAtOnceAndOnEachChange() {
    Dart dart = new Dart();
    // With the adapter on and all three permissions granted, getStatus answers 0.
    assertEquals(0, dart.call(CH, "getStatus", null).value);
    Dart.Events events = dart.listen("bleAdapterEventChannel");
    // Listening yields the current status as the first event at once, before anything changes.
    assertEquals(map("type", "state", "state", 0), events.list.get(0));

    shadowOf(adapter).setEnabled(false);
    // The test sends the state-change broadcast itself, and Dart.idle lets the receiver run on the
    // main looper before the second event is checked.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
    Dart.idle();
    assertEquals(map("type", "state", "state", 1), events.list.get(1));

    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
    // A result for request code 2 with every grant -1 (PackageManager.PERMISSION_DENIED) pushes
    // status 5 on the stream.
    dart.activity.onRequestPermissionsResult(2, PERMISSIONS, new int[] {-1, -1, -1});
    assertEquals(map("type", "state", "state", 5), events.list.get(2));
    // The same result under request code 1 pushes nothing, so the list stays at three events.
    dart.activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {-1, -1, -1});
    assertEquals(3, events.list.size());
  }

  @Test
  public void job2_asksTheUserThroughSystemScreens() {
    Dart dart = new Dart();
    // Denying one of the three permissions is enough for askForPermissions to answer null and open
    // the app's details screen in settings.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
    assertNull(dart.call(CH, "askForPermissions", null).value);
    Intent intent = shadowOf(dart.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    assertEquals("package:application.android.evnevex", intent.getDataString());

    // With the adapter off, askEnableBluetooth starts the enable request for a result, while the
    // two settings calls start plain activities.
    shadowOf(adapter).setEnabled(false);
    dart.call(CH, "askEnableBluetooth", null);
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(dart.activity).getNextStartedActivityForResult().intent.getAction());
    dart.call(CH, "askEnableLocation", null);
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dart.activity).getNextStartedActivity().getAction());
    dart.call(CH, "goToBLESettings", null);
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(dart.activity).getNextStartedActivity().getAction());
  }

  /**
   * Builds raw advertising bytes as two length-prefixed structures. The first is 1 + name length,
   * a type byte, then the name. The second is 3 + data length, a type byte, the id's low byte, its
   * high byte, then the data. For "Sensor A", 0x1234 and {1, 2}, the array is 16 bytes: record[0]
   * is 9, and the second structure starts at index 10 with length 5, then 0x34, 0x12, 1, 2.
   */
  private static ScanResult scanResult(String address, String name, int manufacturerId, byte[] data, int rssi) {
    byte[] nameBytes = name.getBytes();
    byte[] record = new byte[2 + nameBytes.length + 4 + data.length];
    record[0] = (byte) (1 + nameBytes.length);
    record[1] = 0x09;
    System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
    int at = 2 + nameBytes.length;
    record[at] = (byte) (3 + data.length);
    record[at + 1] = (byte) 0xFF;
    record[at + 2] = (byte) manufacturerId;
    record[at + 3] = (byte) (manufacturerId >> 8);
    System.arraycopy(data, 0, record, at + 4, data.length);
    // The four-argument ScanResult constructor marks the result as a connectable legacy
    // advertisement, which is why job3 expects connectable true.
    return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
  }

  @Test
  public void job3_scanGivesEachResultAndItsState() {
    Dart dart = new Dart();
    Dart.Events state = dart.listen("bleAdapterEventChannel");
    Dart.Events results = dart.listen("scanResultEventChannel");
    // The test expects both results added to the shadow scanner to be on the scan stream once
    // startScan has answered.
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult(ADDRESS, "Sensor A", 0x1234, new byte[] {1, 2}, -40));
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult("AA:BB:CC:DD:EE:FF", "Sensor B", 0x00AB, new byte[] {9}, -70));

    assertEquals(false, dart.call(CH, "isScanning", null).value);
    assertEquals(true, dart.call(CH, "startScan", null).value);
    assertEquals(true, dart.call(CH, "isScanning", null).value);
    // Index 0 is the status sent on listen, so the scan flag follows at index 1.
    assertEquals(map("type", "isScanning", "state", true), state.list.get(1));
    assertEquals(2, results.list.size());
    // Results are matched by id rather than by position, so their order on the stream does not
    // matter.
    for (Object o : results.list) {
      Map<?, ?> result = (Map<?, ?>) o;
      if (result.get("id").equals(ADDRESS)) {
        assertEquals("Sensor A", result.get("name"));
        assertEquals(-40, result.get("RSSI"));
        assertEquals(true, result.get("connectable"));
        // manufacturerData is the manufacturer id low byte first, followed by the payload. So
        // 0x1234 with {1, 2} becomes {0x34, 0x12, 1, 2}, and 0x00AB with {9} becomes {0xAB, 0, 9}.
        assertArrayEquals(new byte[] {0x34, 0x12, 1, 2}, (byte[]) result.get("manufacturerData"));
      } else {
        assertEquals("Sensor B", result.get("name"));
        assertEquals(-70, result.get("RSSI"));
        assertArrayEquals(new byte[] {(byte) 0xAB, 0, 9}, (byte[]) result.get("manufacturerData"));
      }
    }

    assertEquals(true, dart.call(CH, "stopScan", null).value);
    assertEquals(false, dart.call(CH, "isScanning", null).value);
    assertEquals(map("type", "isScanning", "state", false), state.list.get(2));
    // A second stop, with no scan running, answers false.
    assertEquals(false, dart.call(CH, "stopScan", null).value);

    // Two starts in a row followed by one stop must leave no callback registered with the scanner.
    dart.call(CH, "startScan", null);
    dart.call(CH, "startScan", null);
    assertEquals(true, dart.call(CH, "stopScan", null).value);
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
  }

  @Test
  public void scanFailureSendsItsCodeAndStops() {
    Dart dart = new Dart();
    Dart.Events state = dart.listen("bleAdapterEventChannel");
    Dart.Events bugs = dart.listen("bleAdapterBugEventChannel");
    dart.call(CH, "startScan", null);
    // Takes the callback the plug-in registered so that the test can report a failure on it
    // directly.
    ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
    Dart.idle();
    // The scan failure code reaches the bug stream unchanged (SCAN_FAILED_INTERNAL_ERROR is 3).
    // The scan flag then drops to false after the true at index 1.
    assertEquals(Arrays.asList(3), bugs.list);
    assertEquals(map("type", "isScanning", "state", false), state.list.get(2));
    assertEquals(false, dart.call(CH, "isScanning", null).value);
  }

  @Test
  public void job4_advertiseWithNameAndServices() {
    Dart dart = new Dart();
    Dart.Events state = dart.listen("bleAdapterEventChannel");
    // localName becomes the adapter name, and uuidServiceKeys is a list of UUID strings that end
    // up in the advertising data.
    assertEquals(true, dart.call(CH, "startAdvertising",
        map("localName", "weCon", "uuidServiceKeys", new ArrayList<>(List.of(SERVICE)))).value);
    assertEquals(true, dart.call(CH, "isAdvertising", null).value);
    assertEquals(map("type", "isAdvertising", "state", true), state.list.get(1));
    assertEquals("weCon", adapter.getName());
    assertEquals(UUID.fromString(SERVICE),
        shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().get(0).getUuid());

    assertEquals(true, dart.call(CH, "stopAdvertising", null).value);
    assertEquals(false, dart.call(CH, "isAdvertising", null).value);
    assertEquals(map("type", "isAdvertising", "state", false), state.list.get(2));
  }

  @Test
  public void advertisingRejectsABadUuidAndReportsFailuresWithOffset100() {
    Dart dart = new Dart();
    Dart.Events state = dart.listen("bleAdapterEventChannel");
    Dart.Events bugs = dart.listen("bleAdapterBugEventChannel");
    // A key that UUID cannot parse is refused at once with false and puts nothing on the bug
    // stream, as the single-entry list checked below shows.
    assertEquals(false, dart.call(CH, "startAdvertising",
        map("uuidServiceKeys", new ArrayList<>(List.of("not-a-uuid")))).value);

    // two 128-bit service UUIDs don't fit in 31 bytes: the stack fails with ADVERTISE_FAILED_DATA_TOO_LARGE (1)
    dart.call(CH, "startAdvertising", map("uuidServiceKeys",
        new ArrayList<>(List.of("12345678-1234-5678-1234-56789abcdef0", "87654321-4321-8765-4321-0fedcba98765"))));
    Dart.idle();
    // Advertising failures reach the bug stream as 100 plus the stack's code, 101 here, while scan
    // failures arrive as they are. The only flag event after the initial status is false.
    assertEquals(Arrays.asList(100 + AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE), bugs.list);
    assertEquals(map("type", "isAdvertising", "state", false), state.list.get(1));
  }

  @Test
  public void job5_connectStateCountAndDisconnect() {
    Dart dart = new Dart();
    Dart.Events states = dart.listen("deviceStateEventChannel");
    // The state stream is listened to before connecting, so the connection change lands at index
    // 0.
    connect(dart);
    BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    // The connection is reported to the client's callback, and the manager is told separately that
    // the device is connected over GATT. The checks below run with both in place.
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
    Dart.idle();
    assertEquals(map("id", ADDRESS, "state", BluetoothProfile.STATE_CONNECTED), states.list.get(0));
    assertEquals(true, dart.call(CH, "isPeripheralConnected", map("id", ADDRESS)).value);
    assertEquals(false, dart.call(CH, "isPeripheralConnected", map("id", "AA:BB:CC:DD:EE:FF")).value);
    // Only the one device added to the manager is counted.
    assertEquals(1, dart.call(CH, "getActiveConnectionCount", null).value);

    assertEquals(true, dart.call(CH, "disconnectPeripheral", map("id", ADDRESS)).value);
    // Disconnecting also closes the client.
    assertTrue(shadowOf(gatt()).isClosed());
  }

  @Test
  public void connectingAgainClosesTheFormerClient() {
    Dart dart = new Dart();
    connect(dart);
    // A second connect to the same address opens a new client at index 1 and closes the first at
    // index 0.
    assertEquals(true, dart.call(CH, "connectPeripheral", map("id", ADDRESS)).value);
    List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts();
    assertTrue(shadowOf(gatts.get(0)).isClosed());
    assertFalse(shadowOf(gatts.get(1)).isClosed());
  }

  @Test
  public void job6_discoverAndListServices() {
    Dart dart = new Dart();
    Dart.Events data = dart.listen("dataCharStreamChannel");
    connect(dart);
    // Discovery answers true and then reports op 0 with done true on the data stream.
    assertEquals(true, dart.call(CH, "discoverServices", map("id", ADDRESS)).value);
    assertEquals(map("id", ADDRESS, "op", 0, "done", true), data.list.get(0));

    List<?> services = (List<?>) dart.call(CH, "getServices", map("id", ADDRESS)).value;
    Map<?, ?> service = (Map<?, ?>) services.get(0);
    assertEquals(SERVICE, service.get("uuid"));
    // Each service map lists its characteristics, and each characteristic lists its descriptors,
    // each with a uuid string and perm. perm carries the permissions given to the constructor, not
    // the properties.
    Map<?, ?> characteristic = (Map<?, ?>) ((List<?>) service.get("characteristics")).get(0);
    assertEquals(CHAR, characteristic.get("uuid"));
    assertEquals(BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE, characteristic.get("perm"));
    Map<?, ?> descriptor = (Map<?, ?>) ((List<?>) characteristic.get("descriptors")).get(0);
    assertEquals(CCCD, descriptor.get("uuid"));
    assertEquals(BluetoothGattDescriptor.PERMISSION_WRITE, descriptor.get("perm"));
  }

  @Test
  public void job7_readWriteAndNotify() {
    Dart dart = new Dart();
    Dart.Events data = dart.listen("dataCharStreamChannel");
    connect(dart);
    dart.call(CH, "discoverServices", map("id", ADDRESS));
    // The characteristic is fetched from the shadow client after discovery so that the test can
    // set the value a read returns.
    BluetoothGattCharacteristic characteristic = characteristic(gatt());

    characteristic.setValue(new byte[] {7, 8});
    // The read event sits at index 1, after discovery's op 0. It carries op 2, both UUIDs and the
    // bytes set above.
    assertEquals(true, dart.call(CH, "readChar", charArgs()).value);
    Map<?, ?> read = (Map<?, ?>) data.list.get(1);
    assertEquals(2, read.get("op"));
    assertEquals(SERVICE, read.get("uuidS"));
    assertEquals(CHAR, read.get("uuidC"));
    assertArrayEquals(new byte[] {7, 8}, (byte[]) read.get("data"));

    // data is a list of ints that are narrowed to bytes, so 250 is written as (byte) 250, which is
    // -6. The write event, op 4, carries no data.
    assertEquals(true, dart.call(CH, "writeChar", charArgs("data", new ArrayList<>(List.of(1, 2, 250)), "writeType", 0)).value);
    assertArrayEquals(new byte[] {1, 2, (byte) 250}, shadowOf(gatt()).getLatestWrittenBytes());
    assertEquals(map("id", ADDRESS, "op", 4, "uuidS", SERVICE, "uuidC", CHAR), data.list.get(2));

    shadowOf(gatt()).allowCharacteristicNotification(characteristic);
    // Enabling notification writes ENABLE_NOTIFICATION_VALUE, after the shadow has been told to
    // allow notification for this characteristic, and reports op 1.
    assertEquals(true, dart.call(CH, "setCharNotification", charArgs("enable", true)).value);
    assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt()).getLatestWrittenBytes());
    assertEquals(map("id", ADDRESS, "op", 1, "uuidS", SERVICE, "uuidC", CHAR), data.list.get(3));
  }

  @Test
  public void writeCharWithANonIntegerAnswersFalse() {
    Dart dart = new Dart();
    connect(dart);
    dart.call(CH, "discoverServices", map("id", ADDRESS));
    // One non-integer element makes the whole write answer false. Nothing reaches the client, not
    // even the leading 1.
    assertEquals(false, dart.call(CH, "writeChar", charArgs("data", new ArrayList<>(List.of(1, "2")), "writeType", 0)).value);
    assertNull(shadowOf(gatt()).getLatestWrittenBytes());
  }

  @Test
  public void job8_rssiAndMtu() {
    Dart dart = new Dart();
    Dart.Events data = dart.listen("dataCharStreamChannel");
    connect(dart);
    // The rssi event is at index 0 here because discovery was not run, so no op 0 event comes
    // before it.
    shadowOf(gatt()).setRssi(-55);
    assertEquals(true, dart.call(CH, "readRSSI", map("id", ADDRESS)).value);
    assertEquals(map("id", ADDRESS, "op", 5, "rssi", -55), data.list.get(0));

    // getMtu answers 23 before any request. After requestMtu, the op 6 event and later getMtu both
    // carry 185. Only the fact that requestMtu answered is checked, not its value.
    assertEquals(23, dart.call(CH, "getMtu", map("id", ADDRESS)).value);
    Dart.Reply reply = dart.call(CH, "requestMtu", map("id", ADDRESS, "requestedMtu", 185));
    assertTrue(reply.answered);
    assertEquals(map("id", ADDRESS, "op", 6, "mtu", 185), data.list.get(1));
    assertEquals(185, dart.call(CH, "getMtu", map("id", ADDRESS)).value);
  }

  @Test
  public void job9_wakeLockHoldsAndReleases() {
    Dart dart = new Dart();
    // The first enable answers true, holds a wake lock and sets FLAG_KEEP_SCREEN_ON on the
    // activity window. Enabling again answers false.
    assertEquals(true, dart.call(CH, "setWakeLock", map("enable", true)).value);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    int flags = dart.activity.getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(false, dart.call(CH, "setWakeLock", map("enable", true)).value);

    // Disabling mirrors this: it answers true the first time, releasing the lock and clearing the
    // flag, and false when already off.
    assertEquals(true, dart.call(CH, "setWakeLock", map("enable", false)).value);
    assertFalse(lock.isHeld());
    flags = dart.activity.getWindow().getAttributes().flags;
    assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertEquals(false, dart.call(CH, "setWakeLock", map("enable", false)).value);
  }

  @Test
  public void wakeLockThatTimedOutIsStillTurnedOff() {
    Dart dart = new Dart();
    dart.call(CH, "setWakeLock", map("enable", true));
    // After sixteen minutes on the shadow clock the lock is no longer held, so it was taken with a
    // timeout. Disabling still answers true and clears the flag, so the answer does not follow
    // isHeld, and a new enable answers true again.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(true, dart.call(CH, "setWakeLock", map("enable", false)).value);
    assertEquals(0, dart.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertEquals(true, dart.call(CH, "setWakeLock", map("enable", true)).value);
  }

  @Test
  public void statusCodesAndTheChecksThatAnswerFalse() {
    Dart dart = new Dart();
    // With the adapter off, getStatus answers 1 and startScan answers false.
    shadowOf(adapter).setEnabled(false);
    assertEquals(1, dart.call(CH, "getStatus", null).value);
    assertEquals(false, dart.call(CH, "startScan", null).value);

    shadowOf(adapter).setEnabled(true);
    // Arguments that are not a map give false or null rather than an error.
    assertEquals(false, dart.call(CH, "connectPeripheral", "not a map").value);
    assertNull(dart.call(CH, "getServices", "not a map").value);

    // Denying only the advertise permission is enough for status 5. Connect, scan and getServices
    // then all refuse without opening any client.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
    assertEquals(5, dart.call(CH, "getStatus", null).value);
    assertEquals(false, dart.call(CH, "connectPeripheral", map("id", ADDRESS)).value);
    assertEquals(false, dart.call(CH, "startScan", null).value);
    assertNull(dart.call(CH, "getServices", map("id", ADDRESS)).value);
    assertTrue(shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
  }
}
