package galvetor.com;

/**
 * STAND-IN for the ad network's configuration, which is not rebuilt here: no ads are configured.
 */
public final class AdConfig {
    private AdConfig() {
    }

    public static final class AdConfigValues {
        public static int value = 0;
    }
}
