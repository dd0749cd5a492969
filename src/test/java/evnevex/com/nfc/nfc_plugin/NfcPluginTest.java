/*
 * Plays the app's Dart side against the NFC plug-in under Robolectric and checks each job's result
 * code. Each test calls plug-in methods on the "nfc_plugin" channel, then hands a simulated NFC-V
 * sensor tag to the shadowed adapter. It reads the result code from the response event stream,
 * alongside the device, status and log events. Helpers build the memory-information maps Dart
 * would send, and EEPROM images whose CRC comes from the plug-in's own testCrc method. The dart
 * field, its four event recorders and askedNames are fresh per test, and any dartKnows handler
 * must be set before run dispatches the tag.
 */
package evnevex.com.nfc.nfc_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.example.evnevexV3.Dart.map;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import com.example.evnevexV3.Dart;
import device.NfcVSensorTag;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NfcPluginTest {
  private static final String CH = "nfc_plugin";
  private static final String LISTENERS = "exampledev.flutter.plugins.nfc_plugin.";
  /**
   * Written at byte 17 of each image and sent as productName in every task; four ASCII bytes, so
   * it fills bytes 17..20.
   */
  private static final String PRODUCT = "P1KX";
  // EEPROM layout: product name from byte 17 (blocks 4 to 8), memory version in block 23, user data
  // 36..87 with its CRC at 88, command word in block 25, response word in block 26.
  private static final int USER_START = 36;
  private static final int USER_END = 88;
  private static final int CRC_AT = 88;
  // a master's sub-unit keeps its user data at 40..79, with its CRC at 80
  private static final int SUB_START = 40;
  private static final int SUB_END = 80;
  /**
   * Byte offsets of the command and response words: 100 = 25 * 4 and 104 = 26 * 4, the blocks
   * named above.
   */
  private static final int CMD = 100;
  private static final int RSP = 104;

  private final Dart dart = new Dart();
  private final Dart.Events status = dart.listen(LISTENERS + "statusListener");
  private final Dart.Events device = dart.listen(LISTENERS + "deviceListener");
  private final Dart.Events response = dart.listen(LISTENERS + "responseListener");
  private final Dart.Events log = dart.listen(LISTENERS + "nfcLogger");
  /**
   * Holds the name argument of every call the plug-in makes to Dart on CH once dartKnows is set;
   * it stays empty when the plug-in never asks Dart.
   */
  private final List<Object> askedNames = new ArrayList<>();

  /** The device's memory information, as the app's Dart side keeps it. */
  private static Map<String, Object> info(int communicationType, String algCrc) {
    // The crcPosition and userData range match what image() writes, and version 1.2 matches block
    // 23 of the image; versionTheAppDoesNotSupport lowers it to 1.1 to get code 9.
    return map("memorySize", 128, "communicationType", communicationType, "algCrc", algCrc, "storageType", "EEPROM",
        "mtu", 32, "crcPosition", CRC_AT,
        "cmd", map("byteOffset", CMD, "byteLength", 4), "rsp", map("byteOffset", RSP, "byteLength", 4),
        "ndef", map("startOffset", 0, "endOffset", 16), "userData", map("startOffset", USER_START, "endOffset", USER_END),
        "defines", map("updateSleep", 1, "iOSUpdateSleep", 1, "cycTime", 1, "cdTime", 1),
        "features", map("version", map("majorVersion", 1, "minorVersion", 2)));
  }

  private static Map<String, Object> masterInfo(Map<String, Object> info, String masterName, int masterIndex, int deviceId) {
    // This replaces the whole features map, so the version entry from info() is dropped; the same
    // map is changed and returned.
    Map<String, Object> features = map("masterInfo", map("masterName", masterName,
        "subUnitMemoryInfo", map("crcPosition", SUB_END, "storageType", "EEPROM",
            "userData", map("startOffset", SUB_START, "endOffset", SUB_END)),
        "selector", map("masterIndex", masterIndex, "deviceId", deviceId)));
    info.put("features", features);
    return info;
  }

  private Map<?, ?> crcs(byte[] data) {
    return (Map<?, ?>) dart.call(CH, "testCrc", map("data", data)).value;
  }

  /** An EEPROM image with the product name, memory version 1.2 and user data with its CRC. */
  private byte[] image(String name, String algCrc) {
    return image(name, algCrc, USER_START, USER_END, CRC_AT);
  }

  private byte[] image(String name, String algCrc, int userStart, int userEnd, int crcAt) {
    byte[] memory = new byte[128];
    byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(nameBytes, 0, memory, 17, nameBytes.length);
    memory[23 * 4 + 2] = 1;
    memory[23 * 4 + 3] = 2;
    // Always fills 36..87 whatever range the CRC covers, e.g. byte 40 is (byte) 280 = 24; the
    // sub-unit range 40..79 lies inside it.
    for (int i = USER_START; i < USER_END; i++) {
      memory[i] = (byte) (i * 7);
    }
    // Only userStart..userEnd feeds the CRC, so the sub-unit test gets a CRC over 40..79 stored at
    // 80.
    Map<?, ?> crcs = crcs(Arrays.copyOfRange(memory, userStart, userEnd));
    if (algCrc.equals("CRC32_MPEG")) {
      // CRC32 is stored little-endian in four bytes at crcAt, lowest byte first.
      long crc = (Long) crcs.get("crc32");
      for (int i = 0; i < 4; i++) {
        memory[crcAt + i] = (byte) (crc >> (8 * i));
      }
    } else if (algCrc.equals("CRC16")) {
      int crc = (Integer) crcs.get("crc16");
      // CRC16 is little-endian, e.g. 0x6F28 gives 0x28 then 0x6F; the old CRC16 below is
      // big-endian, so 0xC599 gives 0xC5 then 0x99.
      memory[crcAt] = (byte) crc;
      memory[crcAt + 1] = (byte) (crc >> 8);
    } else {
      int crc = (Integer) crcs.get("oldCrc16");
      memory[crcAt] = (byte) (crc >> 8);
      memory[crcAt + 1] = (byte) crc;
    }
    return memory;
  }

  private static NfcVSensorTag sensor(byte[] image, int communicationType) {
    // With communication type 0 the sensor watches byte 102 and answers at byte 107, inside the
    // same blocks 25 and 26; other types use each word's first byte.
    return communicationType == 0
        ? new NfcVSensorTag(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, image, CMD + 2, RSP + 3)
        : new NfcVSensorTag(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, image, CMD, RSP);
  }

  /** Dart answers isEvnevexDevice with the device's memory information (or null: unknown). */
  private void dartKnows(Map<String, Object> info) {
    // Answers every method on CH with the same info, whatever is asked; passing null makes the
    // plug-in treat the device as unknown (code 7).
    dart.executor.setMethodCallHandler(CH, (call, result) -> {
      askedNames.add(call.argument("name"));
      result.success(info);
    });
  }

  /** Starts reader mode, calls the method and holds the tag to the phone; gives the result code. */
  private int run(String method, Object arguments, NfcVSensorTag tag) {
    // Reader mode must be on before the tag is dispatched, and the method is queued before the tag
    // arrives.
    dart.call(CH, "startScan", null);
    dart.call(CH, method, arguments);
    shadowOf(NfcAdapter.getDefaultAdapter(dart.activity)).dispatchTagDiscovered(tag.getTag());
    // A -1 is sent first while the job runs, so this waits for the first other code. Since codes
    // pile up across runs, tests that run twice clear response.list first, or this would return at
    // once.
    Dart.await(() -> response.list.stream().anyMatch(code -> !code.equals(-1)));
    Dart.idle();
    return (Integer) response.list.get(response.list.size() - 1);
  }

  private static Map<String, Object> task(Map<String, Object> info, Object... more) {
    Map<String, Object> task = map(more);
    // Set after the extra pairs, so these two keys win over any same keys in more.
    task.put("productName", PRODUCT);
    task.put("nfcInfo", info);
    return map("task", task);
  }

  /** The whole EEPROM, read while the sensor held the UPDATE command (5) and its ACK (1). */
  private static void assertEepromRead(byte[] image, byte[] data) {
    assertEquals(128, data.length);
    // Only bytes below the command word are compared, since reading changed the command and
    // response words.
    assertArrayEquals(Arrays.copyOfRange(image, 0, CMD), Arrays.copyOfRange(data, 0, CMD));
    assertEquals(5, data[CMD]);
    assertEquals(1, data[RSP]);
  }

  private boolean logged(String text) {
    return log.list.stream().anyMatch(line -> String.valueOf(((Map<?, ?>) line).get("msg")).contains(text));
  }

  @Test
  public void job13_supportEnabledAskAndStateChanges() {
    assertEquals(true, dart.call(CH, "isSupported", null).value);
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(dart.activity);
    shadowOf(adapter).setEnabled(false);
    assertEquals(false, dart.call(CH, "isEnabled", null).value);
    dart.call(CH, "askForNFC", null);
    // With NFC off, askForNFC opens the system NFC settings as an activity for result.
    assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(dart.activity).getNextStartedActivityForResult().intent.getAction());

    shadowOf(adapter).setEnabled(true);
    assertEquals(true, dart.call(CH, "isEnabled", null).value);
    Map<?, ?> line = (Map<?, ?>) log.list.get(log.list.size() - 1);
    // Turning NFC back on logs exactly this line on the nfcLogger stream.
    assertEquals(map("msg", "NFC enabled", "level", 1, "id", 0, "context", "System", "logType", "Message"), line);
    // A broadcast adapter state reaches the status stream as the raw state value.
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_TURNING_OFF));
    Dart.idle();
    assertEquals(NfcAdapter.STATE_TURNING_OFF, status.list.get(0));
  }

  @Test
  public void job14_readerModeAndCancel() {
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(dart.activity);
    dart.call(CH, "startScan", null);
    assertTrue(shadowOf(adapter).isInReaderMode());

    dartKnows(info(2, "CRC32_MPEG"));
    NfcVSensorTag tag = sensor(image(PRODUCT, "CRC32_MPEG"), 2);
    dart.call(CH, "find", null);
    // Cancelling the pending find is answered and logged, but reader mode stays on; a tag that
    // comes later starts no job, gives no code and causes no call to Dart.
    assertTrue(dart.call(CH, "cancel", null).answered);
    assertTrue(logged("User force stop communication"));
    assertTrue(shadowOf(adapter).isInReaderMode());
    shadowOf(adapter).dispatchTagDiscovered(tag.getTag());
    Dart.idle();
    assertTrue(response.list.isEmpty());
    assertTrue(askedNames.isEmpty());
  }

  @Test
  public void job15_findReadsTheDeviceThatDartKnows() {
    dartKnows(info(2, "CRC32_MPEG"));
    byte[] image = image(PRODUCT, "CRC32_MPEG");
    assertEquals(0, run("find", null, sensor(image, 2)));
    // find asks Dart exactly once, with the product name read from the tag.
    assertEquals(List.of(PRODUCT), askedNames);
    assertEquals(-1, response.list.get(0));
    Map<?, ?> found = (Map<?, ?>) device.list.get(0);
    assertEepromRead(image, (byte[]) found.get("data"));
    // With no masterInfo in the features, the found device reports itself as master.
    assertEquals(true, found.get("master"));
    assertTrue(logged("Write CMD UPDATE (5)"));
  }

  @Test
  public void job16_readNamedProduct() {
    byte[] image = image(PRODUCT, "CRC16");
    assertEquals(0, run("read", task(info(1, "CRC16")), sensor(image, 1)));
    assertEepromRead(image, (byte[]) ((Map<?, ?>) device.list.get(0)).get("data"));
    // A read task carries its own nfcInfo, so Dart is never asked.
    assertTrue(askedNames.isEmpty());
  }

  @Test
  public void job17_writeUserDataAcknowledgedOrOffline() {
    ArrayList<Integer> data = new ArrayList<>(List.of(1, 2, 3, 200, 5, 6, 7, 8));
    NfcVSensorTag tag = sensor(image(PRODUCT, "CRC32_MPEG"), 2);
    assertEquals(1, run("write", task(info(2, "CRC32_MPEG"), "data", data), tag));
    // (byte) 200 is -56; the data lands at the start of user data.
    assertArrayEquals(new byte[] {1, 2, 3, (byte) 200, 5, 6, 7, 8}, Arrays.copyOfRange(tag.getMemory(), USER_START, USER_START + 8));
    assertTrue(logged("Write CMD SETCONFIG (1)"));
    // After the sensor's ACK the command word ends up back at 0 (NOP).
    assertEquals(0, tag.getMemory()[CMD]);

    NfcVSensorTag unpowered = sensor(image(PRODUCT, "CRC32_MPEG"), 2);
    unpowered.setPowered(false);
    response.list.clear();
    // With the sensor off the data is still written and code 0 comes back; SETCONFIG stays in the
    // command byte for the sensor to pick up later.
    assertEquals(0, run("write", task(info(2, "CRC32_MPEG"), "data", data), unpowered));
    // The original byte 40 was 24, so 5 shows the new data was written.
    assertEquals(5, unpowered.getMemory()[USER_START + 4]);
    assertEquals(EvnevexNFCCommand.SETCONFIG.getValue(), unpowered.getMemory()[CMD]);
  }

  @Test
  public void job18_resetToDefaultsAcknowledgedOrOffline() {
    NfcVSensorTag tag = sensor(image(PRODUCT, "CRC16OLD"), 0);
    assertEquals(1, run("reset", task(info(0, "CRC16OLD")), tag));
    assertTrue(logged("Write CMD INITDEFAULT (4)"));

    NfcVSensorTag unpowered = sensor(image(PRODUCT, "CRC16OLD"), 0);
    unpowered.setPowered(false);
    response.list.clear();
    assertEquals(0, run("reset", task(info(0, "CRC16OLD")), unpowered));
    // Type 0 puts the command in byte 102, CMD + 2.
    assertEquals(EvnevexNFCCommand.INITDEFAULT.getValue(), unpowered.getMemory()[CMD + 2]);
  }

  @Test
  public void job19_crcOfTheGivenBytes() {
    Map<?, ?> crcs = crcs("123456789".getBytes(StandardCharsets.US_ASCII));
    // 0x0376E6E7 is the standard CRC-32/MPEG-2 check value for "123456789".
    assertEquals(0x0376E6E7L, crcs.get("crc32"));
    // by hand: CRC-16, polynomial 0xC599, from 0; seven 0 bits leave it 0, the last 1 bit folds in the polynomial
    assertEquals(0xC599, crcs(new byte[] {0x01}).get("oldCrc16"));
    // by hand: 0xA55A with the eight data bits shifted in, 0xC599 folded in for each 1 that leaves the top
    assertEquals(0x6F28, crcs(new byte[] {0x00}).get("crc16"));
    assertEquals(0x6F29, crcs(new byte[] {0x01}).get("crc16"));
    assertEquals(map(), dart.call(CH, "testCrc", map()).value);
  }

  @Test
  public void wrongCrcIsRejected() {
    byte[] image = image(PRODUCT, "CRC32_MPEG");
    // Flips the lowest bit of the CRC's last byte, 91; find then ends with code 8 and no device
    // event.
    image[CRC_AT + 3] ^= 0x01;
    dartKnows(info(2, "CRC32_MPEG"));
    assertEquals(8, run("find", null, sensor(image, 2)));
    assertTrue(device.list.isEmpty());
  }

  @Test
  public void subUnitCrcCoversTheSubUnitsUserData() {
    // CRC16 over the sub-unit range 40..79 is stored at bytes 80 and 81; deviceId 2 selects a
    // sub-unit, so the device is reported as not master.
    byte[] image = image(PRODUCT, "CRC16", SUB_START, SUB_END, SUB_END);
    dartKnows(masterInfo(info(2, "CRC16"), "MASTER", 0, 2));
    assertEquals(0, run("find", null, sensor(image, 2)));
    assertEquals(false, ((Map<?, ?>) device.list.get(0)).get("master"));
  }

  @Test
  public void aQueuedReadOutlivesStatusCalls() {
    dart.call(CH, "read", task(info(1, "CRC16")));
    dart.call(CH, "isEnabled", null);
    // The read queued before startScan survives the isEnabled call and runs when the tag arrives,
    // which the second startScan from run does not cancel.
    assertEquals(0, run("startScan", null, sensor(image(PRODUCT, "CRC16"), 1)));
  }

  @Test
  public void anotherProductOnTheTag() {
    // The tag carries "Q9ZZ" while the task names PRODUCT, which gives code 6.
    assertEquals(6, run("read", task(info(2, "CRC32_MPEG")), sensor(image("Q9ZZ", "CRC32_MPEG"), 2)));
  }

  @Test
  public void unknownDevice() {
    dartKnows(null);
    assertEquals(7, run("find", null, sensor(image(PRODUCT, "CRC32_MPEG"), 2)));
  }

  @Test
  public void versionTheAppDoesNotSupport() {
    Map<String, Object> info = info(2, "CRC32_MPEG");
    info.put("features", map("version", map("majorVersion", 1, "minorVersion", 1)));
    assertEquals(9, run("read", task(info), sensor(image(PRODUCT, "CRC32_MPEG"), 2)));
  }

  @Test
  public void tagLostMidTask() {
    NfcVSensorTag tag = sensor(image(PRODUCT, "CRC32_MPEG"), 2);
    // Removes the tag while Dart is asked, so the next transceive reports the tag lost and the job
    // ends with code 4.
    dart.executor.setMethodCallHandler(CH, (call, result) -> {
      tag.remove();
      result.success(info(2, "CRC32_MPEG"));
    });
    assertEquals(4, run("find", null, tag));
  }

  @Test
  public void masterDeviceNeedsMasterModeAndMustBeOnline() {
    Map<String, Object> subUnit = masterInfo(info(2, "CRC32_MPEG"), "MASTER", 0, 3);
    // A sub-unit selection (deviceId 3) on a tag whose name is not the masterName gives code 11.
    assertEquals(11, run("read", task(subUnit), sensor(image(PRODUCT, "CRC32_MPEG"), 2)));

    Map<String, Object> master = masterInfo(info(2, "CRC32_MPEG"), PRODUCT, 0, 0);
    NfcVSensorTag unpowered = sensor(image(PRODUCT, "CRC32_MPEG"), 2);
    unpowered.setPowered(false);
    response.list.clear();
    // Selecting the master itself, with the sensor off, makes the write fail with code 10.
    assertEquals(10, run("write", task(master, "data", new ArrayList<>(List.of(1, 2, 3, 4))), unpowered));
  }

  @Test
  public void ioLinkIndexKeepsTheSubindexDartSends() {
    // The index is written little-endian (0x1234 gives 0x34, 0x12), followed by the sub-index.
    assertArrayEquals(new byte[] {0x34, 0x12, 5}, IOLinkIndex.Companion.fromJson(map("Index", 0x1234, "SubIndex", 5)).asByteArray());
  }

  @Test
  public void masterProductNameRules() {
    // With deviceId 0 the master is selected, and a name pair passes when the second is the
    // masterName or the two names match.
    NFCMemoryInformation master = NFCMemoryInformation.Companion.fromJson(masterInfo(info(2, "CRC16"), "MASTER", 0, 0));
    assertTrue(master.isMasterSelected());
    assertTrue(master.checkProductName("OTHER", "MASTER"));
    assertTrue(master.checkProductName("SUB", "SUB"));
    assertFalse(master.checkProductName("SUB", "OTHER"));

    // With deviceId 2 a pair passes only when the second name is the masterName; a matching pair
    // throws instead of returning false.
    NFCMemoryInformation subUnit = NFCMemoryInformation.Companion.fromJson(masterInfo(info(2, "CRC16"), "MASTER", 0, 2));
    assertFalse(subUnit.isMasterSelected());
    assertEquals(2, subUnit.getDeviceId());
    assertTrue(subUnit.checkProductName("SUB", "MASTER"));
    assertFalse(subUnit.checkProductName("SUB", "OTHER"));
    try {
      subUnit.checkProductName("SUB", "SUB");
      // AssertionError is an Error, not an Exception, so the catch below doesn't swallow it and
      // the test fails.
      throw new AssertionError("sub-unit's own name accepted");
    } catch (Exception e) {
      assertEquals(NfcEvnevexErrorType.DeviceNoMasterMode, ((NfcEvnevexError) e).getErrorType());
    }
  }
}
