package com.belvaren.settings;

import android.view.View;
import android.widget.FrameLayout;

import com.belvaren.ui.HomeActivity;
import com.belvaren.util.FormConfig;
import com.belvaren_marlin.R;

import java.util.Properties;

/**
 * Home modules gated by formconfig.properties. Each key holds "visible" or "hidden"; a missing key
 * reads as "visible", like the other keys of that file.
 */
public enum FormSetting {
    EMAIL("Email", R.id.btn_home_email),
    WEATHER("Weather", R.id.btn_home_weather),
    FORMS("Forms", R.id.btn_home_forms),
    MAPPING("Mapping", R.id.btn_home_maps),
    MARLINWEATHER("MarlinWeather", R.id.btn_home_marlinweather),
    INTERNET("Internet", View.NO_ID);

    private final String key;
    private final int viewId;

    FormSetting(String key, int viewId) {
        this.key = key;
        this.viewId = viewId;
    }

    public String getKey() {
        return key;
    }

    /**
     * Reloads formconfig.properties on every call.
     */
    public boolean isEnabled() {
        return isEnabled(FormConfig.loadFormConfig());
    }

    public boolean isEnabled(Properties properties) {
        return !properties.getProperty(key, "visible").equalsIgnoreCase("hidden");
    }

    /**
     * Shows or hides the module button, with its frame when it sits in one, and enables it to
     * match.
     */
    public void apply(HomeActivity activity, Properties properties) {
        View module = activity.findViewById(viewId);
        if (module != null) {
            boolean enabled = isEnabled(properties);
            module.setEnabled(enabled);
            if (module.getParent() instanceof FrameLayout) {
                module = (View) module.getParent();
            }
            module.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }
}
