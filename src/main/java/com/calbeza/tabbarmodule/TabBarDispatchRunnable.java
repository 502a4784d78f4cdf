/*
 * Defers a long-press action with the bar and the pressed item: action 0 downcasts the item to
 * InPlayTab and launches its long press, while any other action downcasts it to SearchTab and runs
 * reset-and-select.
 */
package com.calbeza.tabbarmodule;

public final class TabBarDispatchRunnable implements Runnable {
    public final int action;
    public final TabBar instance;
    public final TabBarItem argument;

    public TabBarDispatchRunnable(TabBar instance, TabBarItem argument, int action) {
        this.action = action;
        this.instance = instance;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                InPlayTab.LongPressAction.launchLongPress(instance, (InPlayTab) argument);
                return;
            default:
                SearchTab.SearchLongPress.runResetAndSelect(instance, (SearchTab) argument);
                return;
        }
    }
}
