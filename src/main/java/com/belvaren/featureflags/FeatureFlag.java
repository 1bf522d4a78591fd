package com.belvaren.featureflags;

import androidx.annotation.I;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A named on/off flag that starts enabled until setEnabled is called.
 */
public class FeatureFlag implements b.v.a.b_2 {
    @I
    private volatile b.v.a.b_2.a_2 listener;

    private AtomicBoolean enabled = new AtomicBoolean(true);
    private String name;

    public FeatureFlag(String name) {
        this.name = name;
    }

    @Override
    public boolean a() {
        return enabled.get();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void a(b.v.a.b_2.a_2 listener) {
        // Only one listener is kept, so registering another replaces the previous one.
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
        // The listener is only notified when the flag is switched on
        if (enabled && listener != null) {
            listener.a();
        }
    }
}
