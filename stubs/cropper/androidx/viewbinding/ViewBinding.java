/*
 * Stand-in for androidx.viewbinding's ViewBinding, which the cropper's generated bindings
 * implement and which the registry here does not serve.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
