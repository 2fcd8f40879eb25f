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
        MainService service = this.service;
        MainService.Companion companion = MainService.Companion;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(service, "this$0");
        if (kotlin.jvm.internal.Intrinsics.areEqual(key, "key_use_volume_control_running")) {
            if (Pref.INSTANCE.get().getBoolean(key, false)) {
                GlobalKeyObserver.init();
            }
        } else if (kotlin.jvm.internal.Intrinsics.areEqual(key, "key_foreground_service")) {
            service.setForegroundEnabled(Pref.INSTANCE.get().getBoolean(key, false));
        }
    }
}
