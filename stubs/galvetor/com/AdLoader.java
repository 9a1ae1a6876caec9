package galvetor.com;

/**
 * STAND-IN for the ad loader, which is not rebuilt here: it loads no ads.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void load(boolean delayed) {
    }
}
