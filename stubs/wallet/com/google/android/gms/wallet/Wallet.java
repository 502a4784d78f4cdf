// Stand-in for Play services Wallet (com.google.android.gms:play-services-wallet, not served):
// only the members the app calls. As a billing service it answers "not ready / unpaid".
package com.google.android.gms.wallet;

import android.content.Context;

public final class Wallet {

    /**
     * Stand-in switch: false (the default) makes every client answer not ready to pay and refuse
     * payment data. Only tests set it.
     */
    public static volatile boolean standInPaid = false;

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient(context, options);
    }

    public static final class WalletOptions {
        public final int environment;

        private WalletOptions(Builder builder) {
            this.environment = builder.environment;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(this);
            }
        }
    }
}
