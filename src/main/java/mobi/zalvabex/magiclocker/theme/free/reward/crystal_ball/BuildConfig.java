package mobi.zalvabex.magiclocker.theme.free.reward.crystal_ball;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
