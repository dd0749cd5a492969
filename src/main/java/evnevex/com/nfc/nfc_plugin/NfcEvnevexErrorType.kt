/*
 * Categories of NFC failure and completion outcomes that NfcEvnevexError reports.
 */
package evnevex.com.nfc.nfc_plugin

/**
 * Declaration order fixes each entry's ordinal, so reordering changes any ordinal-based mapping.
 */
enum class NfcEvnevexErrorType {
    OpDone,
    OpDoneAck,
    TaskUnknown,
    OpUkn,
    UknSoftware,
    ResultUnclear,
    TagConnectionLost,
    ComOpFailed,
    AccessDenied,
    MultipleTagDetected,
    ProductNotSimilar,
    StopAppOperation,
    NACK,
    ReponseError,
    CrcMismatch,
    VersionMismatch,
    DeviceUnknown,
    DeviceOffline,
    DeviceNoMasterMode,
    DeviceIsNotAvailable,
    HostFwReqMismatch
}
