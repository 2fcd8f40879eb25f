// Stand-in for the ToastCompat library: makes the platform Toast.
package toast;

import android.content.Context;
import android.widget.Toast;

public final class ToastCompat {
    private ToastCompat() {
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
