// Plain stand-in for a device that can't be had here: an NFC-V (ISO 15693) tag on a sensor. The tag
// serves an in-memory EEPROM of 4-byte blocks; the sensor behind it answers the command word that
// the app writes into the EEPROM, in the response word, while it is powered.
package device;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

public class NfcVSensorTag extends INfcTag.Default {
  private static final int READ_SINGLE_BLOCK = 0x20;
  private static final int WRITE_SINGLE_BLOCK = 0x21;
  private static final int READ_MULTIPLE_BLOCKS = 0x23;
  private static final byte NOP = 0x00;
  private static final byte ACK = 0x01;

  private final byte[] memory;
  private final int commandByte;
  private final int responseByte;
  private volatile boolean powered = true;
  private volatile boolean present = true;
  private final Tag tag;

  /**
   * @param memory the EEPROM image, a whole number of 4-byte blocks
   * @param commandByte where the sensor reads the command the app writes (byte offset in memory)
   * @param responseByte where the sensor writes its response (byte offset in memory)
   */
  public NfcVSensorTag(byte[] id, byte[] memory, int commandByte, int responseByte) {
    this.memory = memory.clone();
    this.commandByte = commandByte;
    this.responseByte = responseByte;
    tag = new Tag(id, new int[] {TagTechnology.NFC_V}, new Bundle[] {new Bundle()}, 1, 1L, this);
    // Robolectric's BasicTagTechnology shadow connects without asking the tag service, so the
    // technology is selected here, as the phone's NFC service does when the app connects.
    tag.setConnectedTechnology(TagTechnology.NFC_V);
  }

  public Tag getTag() {
    return tag;
  }

  public synchronized byte[] getMemory() {
    return memory.clone();
  }

  public void setPowered(boolean powered) {
    this.powered = powered;
  }

  /** Takes the tag out of the phone's range: from now on it answers as lost. */
  public void remove() {
    present = false;
  }

  @Override
  public boolean isTagUpToDate(long cookie) {
    return true;
  }

  @Override
  public TransceiveResult transceive(int nativeHandle, byte[] request, boolean raw) {
    if (!present) {
      return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
    }
    return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer(request));
  }

  /** Answers an ISO 15693 request: flags, command, first block (unsigned), then the command's data. */
  private synchronized byte[] answer(byte[] request) {
    int command = request[1] & 0xFF;
    int block = request[2] & 0xFF;
    int count = command == READ_MULTIPLE_BLOCKS ? (request[3] & 0xFF) + 1 : 1;
    if (command != READ_SINGLE_BLOCK && command != WRITE_SINGLE_BLOCK && command != READ_MULTIPLE_BLOCKS) {
      return new byte[] {0x01, 0x01}; // command not supported
    }
    if ((block + count) * 4 > memory.length) {
      return new byte[] {0x01, 0x10}; // block not available
    }
    if (command == WRITE_SINGLE_BLOCK) {
      System.arraycopy(request, 3, memory, block * 4, 4);
      if (powered && commandByte / 4 == block) {
        memory[responseByte] = memory[commandByte] == NOP ? NOP : ACK;
      }
      return new byte[] {0x00};
    }
    byte[] reply = new byte[1 + count * 4];
    System.arraycopy(memory, block * 4, reply, 1, count * 4);
    return reply;
  }
}
