// Stand-in for AndroidX core TaskStackBuilder: the type onCreateSupportNavigateUpTaskStack names.
package androidx.core.app;

public final class TaskStackBuilder {
    private TaskStackBuilder() {
    }
}
