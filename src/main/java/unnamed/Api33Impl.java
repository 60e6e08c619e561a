/*
 * Holds one static read of the nested Intent stored under EXTRA_INTENT, using the class-typed
 * getParcelableExtra; the answer is null when that extra is absent.
 */
package unnamed;

import android.content.Intent;

/** Reads through APIs added in Android 13 (API 33). */
public final class Api33Impl {
    private Api33Impl() { }

    /** The install confirmation intent, read through the typed extra. */
    public static Intent getConfirmationIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
