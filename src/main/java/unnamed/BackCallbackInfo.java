/*
 * Pairs a back-press callback with an optional lifecycle owner as a value object, so two instances
 * are equal exactly when both fields are equal, and their hash codes agree. On top of ListenerBase
 * it adds only the two fields and the equals, hashCode and toString methods.
 */
package unnamed;

import androidx.lifecycle.LifecycleOwner;
import kotlin.jvm.internal.Intrinsics;

public final class BackCallbackInfo extends ListenerBase {
    public final OnBackPressedCallback callback;
    public final LifecycleOwner owner;

    public BackCallbackInfo(OnBackPressedCallback onBackPressedCallback, LifecycleOwner lifecycleOwner) {
        super();
        this.callback = onBackPressedCallback;
        this.owner = lifecycleOwner;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BackCallbackInfo)) {
            return false;
        }
        BackCallbackInfo backCallbackInfo = (BackCallbackInfo) obj;
        return Intrinsics.areEqual(this.callback, backCallbackInfo.callback) && Intrinsics.areEqual(this.owner, backCallbackInfo.owner);
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the callback hash plus the owner hash, with a null owner counting
        // as 0; the owner is null-checked but the callback is not.
        int hashCode = this.callback.hashCode() * 31;
        LifecycleOwner lifecycleOwner = this.owner;
        return hashCode + (lifecycleOwner == null ? 0 : lifecycleOwner.hashCode());
    }

    @Override
    public final String toString() {
        return "OnBackPressedCallbackInfo(callback=" + this.callback + ", owner=" + this.owner + ")";
    }
}
