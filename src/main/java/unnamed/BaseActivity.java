package unnamed;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * What the app's screens extend. A screen that installs its own Toolbar through setCompatToolbar
 * gets a ToolbarActionBar for it, reached through getCompatActionBar.
 */
public class BaseActivity extends AppCompatActivity {
    public ContactSyncNotifier compatActionBar;

    public void setCompatToolbar(Toolbar toolbar) {
        this.compatActionBar = new ToolbarActionBar(toolbar, getTitle(), new ToolbarWindowCallback(getWindow().getCallback()));
    }

    public ContactSyncNotifier getCompatActionBar() {
        return this.compatActionBar;
    }
}
