/*
 * Wraps one of three static notification calls as a Runnable to be run later; action picks the
 * call, and first and second become its two arguments after being cast to the types that call
 * expects.
 */
package com.calbeza.cardstack;

import com.calbeza.gen6.navigation.NavigationContent;
import com.calbeza.mainmodule.DialogueView;
import com.calbeza.mainmodule.ResponsibleGamblingBreaches;
import com.calbeza.tabbarmodule.TabBar;
import com.calbeza.tabbarmodule.TabBarDelegate;

public final class CardStackRunnable implements Runnable {
    public final int action;
    public final Object first;
    public final Object second;

    public CardStackRunnable(Object first, Object second, int action) {
        this.action = action;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                CardStack.notifyCardOpened((CardStack) first, (CardPage) second);
                return;
            case 1:
                ResponsibleGamblingBreaches.notifyFinishActivity((ResponsibleGamblingBreaches) first, (DialogueView) second);
                return;
            // Any action other than 0 or 1 lands here, so the casts throw ClassCastException
            // unless first is a TabBarDelegate and second a NavigationContent.
            default:
                TabBar.notifyNavigation((TabBarDelegate) first, (NavigationContent) second);
                return;
        }
    }
}
