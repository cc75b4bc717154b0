/*
 * Stand-in for activity-ktx's OnBackPressedDispatcherKt, which the cropper's CropImageActivity
 * calls (addCallback with its defaults) and which the registry here does not serve.
 */
package androidx.activity;

import androidx.lifecycle.LifecycleOwner;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class OnBackPressedDispatcherKt {

    public static OnBackPressedCallback addCallback(OnBackPressedDispatcher dispatcher, LifecycleOwner owner,
            boolean enabled, final Function1<? super OnBackPressedCallback, Unit> onBackPressed) {
        OnBackPressedCallback callback = new OnBackPressedCallback(enabled) {
            @Override
            public void handleOnBackPressed() {
                onBackPressed.invoke(this);
            }
        };
        if (owner != null) {
            dispatcher.addCallback(owner, callback);
        } else {
            dispatcher.addCallback(callback);
        }
        return callback;
    }

    // Kotlin's call with defaults: bit 0 of the mask leaves out the owner, bit 1 the enabled flag.
    public static OnBackPressedCallback addCallback$default(OnBackPressedDispatcher dispatcher, LifecycleOwner owner,
            boolean enabled, Function1<? super OnBackPressedCallback, Unit> onBackPressed, int mask, Object unused) {
        if ((mask & 1) != 0) owner = null;
        if ((mask & 2) != 0) enabled = true;
        return addCallback(dispatcher, owner, enabled, onBackPressed);
    }
}
