/*
 * Defers a long-press listener call: the stored g6.a_2 goes to InPlayTab for action 0 and to
 * SearchTab for any other action, passed unchanged and uncast.
 */
package com.calbeza.tabbarmodule;

public final class TabBarRunnable implements Runnable {
    public final int action;
    public final g6.a_2 onLongPress;

    public TabBarRunnable(g6.a_2 onLongPress, int action) {
        this.action = action;
        this.onLongPress = onLongPress;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                InPlayTab.invokeLongPressListener(onLongPress);
                return;
            default:
                SearchTab.invokeLongPressListener(onLongPress);
                return;
        }
    }
}
