/*
 * Runs a script string against a card stack later: action 0 treats cardStack as a MainCardStack,
 * and any other action as a SecondaryCardStack. text goes to that class's runScript, and the
 * downcast throws if the stack is the other kind.
 */
package com.calbeza.mainmodule;

import com.calbeza.cardstack.CardStack;

public final class MainRunnable implements Runnable {
    public final int action;
    public final CardStack cardStack;
    public final String text;

    public MainRunnable(CardStack cardStack, String text, int action) {
        this.action = action;
        this.cardStack = cardStack;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainCardStack.runScript((MainCardStack) cardStack, text);
                return;
            default:
                SecondaryCardStack.runScript((SecondaryCardStack) cardStack, text);
                return;
        }
    }
}
