/*
 * Reads build-time values from the generated BuildConfig and keeps no state.
 */
package app.galterio;

/** The values baked into the build. */
final class Cfg {
    private Cfg() {}

    /** The baked feed address, as BuildConfig holds it. */
    static String feed() { return BuildConfig.CFG_FEED; }
}
