/*
 * Exposes a named on/off switch as an Espresso idling resource: it reports idle exactly while the
 * flag is enabled. Switching the flag on calls the one registered callback, so a waiting test can
 * proceed.
 */
package com.belvaren.featureflags;

import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicBoolean;

public class FeatureFlag implements androidx.test.espresso.IdlingResource {
    @Nullable
    private volatile androidx.test.espresso.IdlingResource.ResourceCallback listener;

    /**
     * Starts enabled, so a new flag reads as idle until setEnabled(false) is called.
     */
    private AtomicBoolean enabled = new AtomicBoolean(true);
    private String name;

    public FeatureFlag(String name) {
        this.name = name;
    }

    @Override
    public boolean isIdleNow() {
        return enabled.get();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void registerIdleTransitionCallback(androidx.test.espresso.IdlingResource.ResourceCallback listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
        // The listener is only notified when the flag is switched on
        if (enabled && listener != null) {
            listener.onTransitionToIdle();
        }
    }
}
