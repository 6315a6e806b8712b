package mobi.zalvabex.magiclocker.library.customization.imagecrop;

import android.app.Activity;

/**
 * Activity with the search function disabled, so that the search key can't
 * interfere with the cropping activity.
 */

public class NoSearchActivity extends Activity {
    /**
     * return false to disable the search function.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
