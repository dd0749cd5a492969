/*
 * Three ordered levels whose enum ordinals run LOW 0, MEDIUM 1, HIGH 2.
 */
package evnevex.com.nfc.nfc_plugin

public enum class DebugLevel {
    LOW,
    MEDIUM,
    HIGH,
    ;
}
