// Stand-in for AndroidX appcompat ActionMode: the type the support action-mode callbacks name.
package androidx.appcompat.view;

public abstract class ActionMode {
    public interface Callback {
    }
}
