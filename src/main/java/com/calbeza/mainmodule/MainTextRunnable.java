/*
 * Defers a call pairing an object with a string: action 0 runs a script on an OverviewPage, 1
 * posts an evaluation to a SportsMenuPage, and any other value reports a geolocation change to
 * SingleAccountManager. instance is cast to the chosen call's type, and argument passes through
 * unchanged.
 */
package com.calbeza.mainmodule;

import com.calbeza.sportsbook.locale.mainmodule.SingleAccountManager;

public final class MainTextRunnable implements Runnable {
    public final int action;
    public final Object instance;
    public final String argument;

    public MainTextRunnable(Object instance, String argument, int action) {
        this.action = action;
        this.instance = instance;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                OverviewPage.runScript((OverviewPage) instance, argument);
                return;
            case 1:
                SportsMenuPage.postEvaluate((SportsMenuPage) instance, argument);
                return;
            default:
                SingleAccountManager.notifyGeolocationChanged((SingleAccountManager) instance, argument);
                return;
        }
    }
}
