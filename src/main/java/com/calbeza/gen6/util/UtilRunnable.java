/*
 * Runnable that passes instance to ServerClock.tickDelayed for action 0 and, for any other action,
 * to the static method j of f1.d_2, casting it to that class first.
 */
package com.calbeza.gen6.util;

public final class UtilRunnable implements Runnable {
    public final int action;
    public final Object instance;

    public UtilRunnable(Object instance, int action) {
        this.action = action;
        this.instance = instance;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ServerClock.tickDelayed((ServerClock) instance);
                return;
            default:
                f1.d_2.j((f1.d_2) instance);
                return;
        }
    }
}
