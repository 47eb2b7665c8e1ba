package settings;

import app.filelist.FileListPage;
import app.settings2.BaseFragment;

import com.alvario.easyview.R;

/**
 * The first page of the settings screen: one row per settings page. Each row's click goes to the
 * screen's layout_*Click handler (set in the layout), which shows that page.
 */
public class MainSettingsFragment extends BaseFragment {

    public MainSettingsFragment() {
        this.layoutId = R.layout.frag_main_settings;
    }

    public MainSettingsFragment(FileListPage.HostCallbacks host) {
        super(host);
        this.layoutId = R.layout.frag_main_settings;
    }

    @Override
    public int getTitleResId() {
        return R.string.option_title;
    }
}
