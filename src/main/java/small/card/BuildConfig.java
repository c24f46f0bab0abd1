package small.card;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
