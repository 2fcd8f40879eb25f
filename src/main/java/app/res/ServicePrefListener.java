/*
 * Reacts to shared-preference changes by forwarding two keys to the running service: enabling
 * volume control starts the global key observer, and the foreground flag goes straight to the
 * service.
 */
package app.res;

import android.content.SharedPreferences;

import com.mx.mx.MainService;
import com.pridavo.lormerex.core.inputevent.GlobalKeyObserver;
import com.pridavo.lormerex.core.pref.Pref;

public final class ServicePrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final MainService service;
    public ServicePrefListener(MainService service) {
        this.service = service;
    }

    // Applies the volume-key observer and foreground-service preferences as they change.
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("key_use_volume_control_running".equals(key)) {
            // The value is read through Pref rather than the passed preferences; false leaves the
            // observer untouched here.
            if (Pref.INSTANCE.get().getBoolean(key, false)) {
                GlobalKeyObserver.init();
            }
        } else if ("key_foreground_service".equals(key)) {
            // A missing key reads as false, which disables foreground mode.
            service.setForegroundEnabled(Pref.INSTANCE.get().getBoolean(key, false));
        }
    }
}
