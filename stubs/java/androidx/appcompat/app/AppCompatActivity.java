// Stand-in for AndroidX AppCompatActivity: a plain Activity with the support callbacks subclasses override.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

public class AppCompatActivity extends Activity {
    public void onAttachFragment(Fragment fragment) {
    }

    public void onCreateSupportNavigateUpTaskStack(TaskStackBuilder builder) {
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        onResumeFragments();
    }

    /**
     * Empty in this stub, unlike AndroidX, where it resumes the activity's attached fragments.
     */
    protected void onResumeFragments() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public void onSupportActionModeStarted(ActionMode mode) {
    }

    public void onSupportActionModeFinished(ActionMode mode) {
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        onSupportContentChanged();
    }

    public void onSupportContentChanged() {
    }

    public boolean onSupportNavigateUp() {
        return onNavigateUp();
    }

    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return null;
    }
}
