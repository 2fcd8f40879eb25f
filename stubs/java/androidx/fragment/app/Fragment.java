// Stand-in for AndroidX Fragment: the type AppCompatActivity.onAttachFragment names.
package androidx.fragment.app;

public class Fragment {
}
