/*
 * Resolves a color state list for a resource id. From API 23 it defers to Context. Below that it
 * keeps a per-Context cache keyed by id, valid only for the configuration it was stored under. It
 * inflates XML lists itself and leaves plain colors or failed inflation to Resources.
 */
package res;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

@SuppressLint({"RestrictedAPI"})
public final class ColorResolver {
    // One TypedValue per thread, reused for every lookup after the first on that thread.
    public static final ThreadLocal<TypedValue> TYPED_VALUE = new ThreadLocal<>();
    // Weak keys let a Context be collected along with its entries; all access holds CACHE_LOCK
    // because WeakHashMap is not synchronized.
    public static final WeakHashMap<Context, SparseArray<CacheEntry>> COLOR_STATE_CACHE = new WeakHashMap<>(0);
    public static final Object CACHE_LOCK = new Object();

    // Pairs a list with the configuration in force when it was cached, so a lookup after a
    // configuration change can reject it.
    public static final class CacheEntry {
        public final ColorStateList value;
        public final Configuration configuration;

        public CacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.value = colorStateList;
            this.configuration = configuration;
        }
    }

    public static ColorStateList getColorStateList(Context context, int i) {
        ColorStateList cachedColorRes = null;
        // The platform call already applies the context theme, so the cache and manual inflation
        // are skipped.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(i);
        }
        synchronized (CACHE_LOCK) {
            SparseArray<CacheEntry> sparseArray = COLOR_STATE_CACHE.get(context);
            if (sparseArray != null && sparseArray.size() > 0) {
                CacheEntry cachedColorState = sparseArray.get(i);
                if (cachedColorState != null) {
                    if (cachedColorState.configuration.equals(context.getResources().getConfiguration())) {
                        cachedColorRes = cachedColorState.value;
                    } else {
                        // cached for another configuration
                        sparseArray.remove(i);
                    }
                }
            }
        }
        if (cachedColorRes != null) {
            return cachedColorRes;
        }
        Resources resources = context.getResources();
        ThreadLocal<TypedValue> threadLocal = TYPED_VALUE;
        TypedValue typedValue = threadLocal.get();
        if (typedValue == null) {
            typedValue = new TypedValue();
            threadLocal.set(typedValue);
        }
        // Passing true follows references, so @color/a pointing at #FF0000 reports a color int
        // type and is not inflated.
        resources.getValue(i, typedValue, true);
        int type = typedValue.type;
        // Plain colors, with no XML to inflate.
        boolean isColorInt = type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT;
        ColorStateList colorStateListA = null;
        // Only non-color values are inflated, using the context theme; an exception is logged and
        // leaves the result null.
        if (!isColorInt) {
            XmlResourceParser xml = resources.getXml(i);
            try {
                colorStateListA = ColorStateListInflaterCompat.createFromXml(resources, xml, context.getTheme());
            } catch (Exception e) {
                Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            } finally {
                xml.close();
            }
        }
        // Only inflated lists are cached; SparseArray.append falls back to a plain put when the
        // key is not above the last one.
        if (colorStateListA != null) {
            synchronized (CACHE_LOCK) {
                SparseArray<CacheEntry> sparseArray2 = COLOR_STATE_CACHE.get(context);
                if (sparseArray2 == null) {
                    sparseArray2 = new SparseArray<>();
                    COLOR_STATE_CACHE.put(context, sparseArray2);
                }
                sparseArray2.append(i, new CacheEntry(colorStateListA, context.getResources().getConfiguration()));
            }
            return colorStateListA;
        }
        // Plain colors and lists that could not be inflated go to the framework and are not
        // cached.
        return Build.VERSION.SDK_INT >= 23 ? context.getColorStateList(i) : context.getResources().getColorStateList(i);
    }

    public static Drawable getDrawable(Context context, int i) {
        return AppCompatResources.getDrawable(context, i);
    }
}
