/*
 * Lets one object be handed to several callback interfaces: each method casts holder to the type
 * it needs, so an instance works only through the methods that match what it was built with. b, d
 * and f change a shared b2_2 while holding its lock l. g, h and i act on a Status, a
 * ScheduledFuture and a request.
 */
package providers;

import android.os.Bundle;

import androidx.lifecycle.p_2;

import com.google.android.gms.common.api.Status;

import f3.u_2;
import f3.v;

import java.util.LinkedHashSet;
import java.util.concurrent.ScheduledFuture;

import o3.d_2;
import o3.i_2;
import o3.j_2;

import p2.a1_2;
import p2.b2_2;
import p2.c_2;
import p2.g0_2;
import p2.n_2;
import p2.q_2;
import p2.z0_2;

import q2.c0_2;
import q2.o;

import v4.e_2;

/**
 * Callback adapter around a single bound object; each callback treats that object as the
 * type its interface works with.
 */
public final class LocationRequestHolder implements v5.a_2, c0_2, z0_2, c_2, n_2, d_2, e_2 {
    public final Object holder;

    public LocationRequestHolder(Object holder) {
        this.holder = holder;
    }

    /**
     * The no-argument form stores a new, empty LinkedHashSet; c and e return it as is.
     */
    public LocationRequestHolder() {
        holder = new LinkedHashSet<>();
    }

    @Override
    public void b(int i) {
        ((b2_2) this.holder).l.lock();
        try {
            b2_2 state = (b2_2) this.holder;
            // Takes the first branch only when k is false, j is set and j.n() holds, then sets k,
            // so a repeat call on the same state goes to the else branch, which clears k, forwards
            // i and drops j and i.
            if (!state.k && state.j != null && state.j.n()) {
                state.k = true;
                state.d.m(i);
            } else {
                state.k = false;
                state.b.b(i);
                state.j = null;
                state.i = null;
            }
        } finally {
            ((b2_2) this.holder).l.unlock();
        }
    }

    @Override
    public void d(Bundle bundle) {
        ((b2_2) this.holder).l.lock();
        try {
            b2_2 state = (b2_2) this.holder;
            // Merges rather than replaces: the first bundle becomes h, and later non-null bundles
            // are copied in with putAll, so their keys override earlier ones.
            Bundle saved = state.h;
            if (saved == null) {
                state.h = bundle;
            } else if (bundle != null) {
                saved.putAll(bundle);
            }
            state.i = n2.a_2.o;
            b2_2.e(state);
        } finally {
            ((b2_2) this.holder).l.unlock();
        }
    }

    @Override
    public void f(n2.a_2 result) {
        ((b2_2) this.holder).l.lock();
        try {
            b2_2 state = (b2_2) this.holder;
            state.i = result;
            b2_2.e(state);
        } finally {
            ((b2_2) this.holder).l.unlock();
        }
    }

    @Override
    public boolean a() {
        // A null n yields false instead of throwing.
        a1_2 a1_2VarA2 = ((g0_2) this.holder).n;
        return a1_2VarA2 != null && a1_2VarA2.a();
    }

    @Override
    public Object c() {
        return holder;
    }

    @Override
    public Object e(v4.c_2 container) {
        return holder;
    }

    @Override
    public void g(Object obj) {
        q_2.a((Status) obj, null, (j_2) holder);
    }

    /**
     * Cancels the stored future; passing false leaves a run already in progress uninterrupted.
     */
    @Override
    public void h(i_2 task) {
        ((ScheduledFuture<?>) holder).cancel(false);
    }

    @Override
    public void i(Object obj, Object obj2) {
        i3.i_2 request = (i3.i_2) this.holder;
        q2.c_2 client = (v) obj;
        j_2 completionSource = (j_2) obj2;
        p_2 callback = new p_2(completionSource);
        client.w();
        o.b(request != null, "locationSettingsRequest can't be null nor empty.");
        u_2 transport = new u_2(callback);
        ((f3.i_2) client.C()).k(request, transport);
    }

    @Override
    public void v() {
    }
}
