package evnevex.ble_plugin;

public final class R {
    private R() {};
}
