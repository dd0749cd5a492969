package evnevex.file_manager;

public final class R {
    private R() {};
}
