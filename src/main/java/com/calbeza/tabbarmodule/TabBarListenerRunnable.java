/*
 * Defers a reset-and-select with the bar and the pressed item: action 0 downcasts the item to
 * MyBetsTab, and any other action downcasts it to SportsTab. instance is passed as a TabBar with
 * no cast.
 */
package com.calbeza.tabbarmodule;

public final class TabBarListenerRunnable implements Runnable {
    public final int action;
    public final TabBar instance;
    public final TabBarItem argument;

    public TabBarListenerRunnable(TabBar instance, TabBarItem argument, int action) {
        this.action = action;
        this.instance = instance;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MyBetsTab.MyBetsLongPress.runResetAndSelect(instance, (MyBetsTab) argument);
                return;
            default:
                SportsTab.SportsLongPress.runResetAndSelect(instance, (SportsTab) argument);
                return;
        }
    }
}
