/*
 * Defers a long-press listener invocation: the stored g6.a_2 is handed unchanged to HeaderView for
 * action 0, to MyBetsTab for 1, and to SportsTab for any other value, with no cast because every
 * branch takes the same type.
 */
package com.calbeza.headermodule;

import com.calbeza.tabbarmodule.MyBetsTab;
import com.calbeza.tabbarmodule.SportsTab;

public final class HeaderRunnable implements Runnable {
    public final int action;
    public final g6.a_2 onLongPress;

    public HeaderRunnable(g6.a_2 onLongPress, int action) {
        this.action = action;
        this.onLongPress = onLongPress;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                HeaderView.invokeLongPressListener(onLongPress);
                return;
            case 1:
                MyBetsTab.invokeLongPressListener(onLongPress);
                return;
            default:
                SportsTab.invokeLongPressListener(onLongPress);
                return;
        }
    }
}
