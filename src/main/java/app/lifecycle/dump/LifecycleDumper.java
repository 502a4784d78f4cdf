/*
 * Abstract base for writing diagnostic output with a prefix to a PrintWriter; forLifecycle returns
 * the LoaderManager of any component that is both LifecycleOwner and ViewModelStoreOwner.
 */
package app.lifecycle.dump;

import androidx.lifecycle.LifecycleOwner;
import androidx.loader.app.LoaderManager;
import androidx.lifecycle.ViewModelStoreOwner;

import java.io.PrintWriter;

public abstract class LifecycleDumper {
    @Deprecated
    public abstract void dump(String prefix, PrintWriter writer);

    public static <T extends LifecycleOwner & ViewModelStoreOwner> LoaderManager forLifecycle(T component) {
        return LoaderManager.getInstance(component);
    }
}
