// Stand-in for androidx.viewbinding (part of the Android Gradle plugin's view binding; no registry here
// serves it): the one interface the hand-written bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
  View getRoot();
}
