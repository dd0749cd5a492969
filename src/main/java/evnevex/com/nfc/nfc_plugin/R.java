package evnevex.com.nfc.nfc_plugin;

public final class R {
    private R() {};
}
