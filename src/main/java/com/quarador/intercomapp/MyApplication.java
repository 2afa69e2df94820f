package com.quarador.intercomapp;

import android.app.Application;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;

public class MyApplication extends Application {

    /**
     * Set by the constructor, so get() returns null only before Android has created the
     * application.
     */
    private static MyApplication sInstance;

    /**
     * One Billing per process, shared through getBilling().
     */
    private final Billing mBilling = new Billing(this, new Billing.DefaultConfiguration() {
        @Nonnull
        @Override
        public String getPublicKey() {
            // not the app's Google Play licence key, which this project doesn't have:
            // no purchase signature can be verified with it
            return "no-licence-key";
        }
    });

    public MyApplication() {
        sInstance = this;
    }

    public static MyApplication get() {
        return sInstance;
    }

    public Billing getBilling() {
        return mBilling;
    }
}
