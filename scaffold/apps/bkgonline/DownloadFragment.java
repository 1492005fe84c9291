// Build scaffold, not app code: the real DownloadFragment (src/main/java) needs MainActivity and the other fragments,
// which join the compile set with the start issue. Until then this stands in for it so that the ad chain,
// which refreshes that screen, compiles. The pom copies it only while the real file is left out; delete it
// when the real one comes in.
package apps.bkgonline;

import androidx.fragment.app.Fragment;

public class DownloadFragment extends Fragment {
    public void cancelPendingScroll() {
    }
}
