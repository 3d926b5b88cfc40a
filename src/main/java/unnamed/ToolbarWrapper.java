/*
 * Wraps a Toolbar and keeps the action-bar state it shows: title, subtitle, logo, icon, navigation
 * icon and description, custom view, and a displayOptions bitmask that decides which of them
 * appear. The constructor either reads action-bar style attributes or, when initActionBar is
 * false, derives options from the toolbar itself. It ends by installing a NavigationClickListener.
 * setDisplayOptions pushes only the bits that changed to the toolbar, and it calls updateLogo and
 * updateNavigationContentDescription, which re-read the stored fields.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.TintTypedArray;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import org.ixnolio.txat.R;

public final class ToolbarWrapper implements ToolbarCallbacks {
    public ActionMenuPresenterCompat actionMenuPresenter;
    public int defaultNavigationDescriptionRes;
    public Drawable defaultNavigationIcon;
    /**
     * Bit 1 prefers logo over icon, bit 2 shows either one, bit 4 the navigation icon and its
     * description, bit 8 the title and subtitle, and 0x10 the custom view.
     */
    public int displayOptions;
    public View customView;
    public boolean menuPrepared;
    public Drawable navigationIcon;
    public CharSequence navigationContentDescription;
    public Drawable logo;
    public Drawable icon;
    public CharSequence subtitle;
    public CharSequence title;
    public final Toolbar toolbar;
    public boolean titleSet;
    public Window.Callback windowCallback;

    public ToolbarWrapper(Toolbar toolbar, boolean initActionBar) {
        this.defaultNavigationDescriptionRes = 0;
        this.toolbar = toolbar;
        this.title = toolbar.getTitle();
        this.subtitle = toolbar.getSubtitle();
        this.titleSet = this.title != null;
        this.navigationIcon = toolbar.getNavigationIcon();
        Context context = toolbar.getContext();
        int[] array = StyleableArrays.actionBar;
        TintTypedArray config = TintTypedArray.obtainStyledAttributes(context, null, array, R.attr.actionBarStyle, 0);
        TypedArray attr = config.getWrappedTypeArray();
        // Fallback navigation icon, used whenever navigationIcon is null.
        this.defaultNavigationIcon = config.getDrawable(15);
        if (initActionBar) {
            CharSequence title = attr.getText(27);
            if (!TextUtils.isEmpty(title)) {
                this.titleSet = true;
                this.title = title;
                // displayOptions is still 0 here, so the title is only stored. It reaches the
                // toolbar when setDisplayOptions below finds bit 8 newly set. setSubtitle and
                // updateLogo likewise only store or clear until then.
                if ((this.displayOptions & 8) != 0) {
                    toolbar.setTitle(title);
                    if (this.titleSet) {
                        ViewCompat.setAccessibilityPaneTitle(toolbar.getRootView(), title);
                    }
                }
            }
            CharSequence subtitle = attr.getText(25);
            if (!TextUtils.isEmpty(subtitle)) {
                setSubtitle(subtitle);
            }
            Drawable logo = config.getDrawable(20);
            if (logo != null) {
                this.logo = logo;
                updateLogo();
            }
            Drawable icon = config.getDrawable(17);
            if (icon != null) {
                this.icon = icon;
                updateLogo();
            }
            // A toolbar without its own navigation icon takes the styled default. With
            // displayOptions still 0, the toolbar icon is cleared for now and shown again if bit 4
            // gets set.
            if (this.navigationIcon == null && (logo = this.defaultNavigationIcon) != null) {
                this.navigationIcon = logo;
                if ((this.displayOptions & 4) != 0) {
                    toolbar.setNavigationIcon(logo);
                } else {
                    toolbar.setNavigationIcon(null);
                }
            }
            // Starting from 0, every set bit counts as changed. Example: 0x0C sets the navigation
            // icon and description (4) and pushes the title and subtitle (8), but leaves the logo
            // untouched.
            setDisplayOptions(attr.getInt(10, 0));
            int i = attr.getResourceId(9, 0);
            if (i != 0) {
                // The view is inflated unattached. It is added either here, when bit 0x10 was
                // already set, or by the setDisplayOptions call that sets that bit, so it is added
                // once.
                View view = LayoutInflater.from(toolbar.getContext()).inflate(i, toolbar, false);
                View oldCustomView = this.customView;
                if (oldCustomView != null && (this.displayOptions & 0x10) != 0) {
                    toolbar.removeView(oldCustomView);
                }
                this.customView = view;
                if (view != null && (this.displayOptions & 0x10) != 0) {
                    toolbar.addView(view);
                }
                this.setDisplayOptions(this.displayOptions | 0x10);
            }
            i = attr.getLayoutDimension(13, 0);
            if (i > 0) {
                ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
                layoutParams.height = i;
                toolbar.setLayoutParams(layoutParams);
            }
            int insetStart = attr.getDimensionPixelOffset(7, -1);
            int insetEnd = attr.getDimensionPixelOffset(3, -1);
            // -1 marks an absent inset; when only one inset is given, the other becomes 0.
            if (insetStart >= 0 || insetEnd >= 0) {
                int left = Math.max(insetStart, 0);
                int right = Math.max(insetEnd, 0);
                toolbar.setContentInsetsRelative(left, right);
            }
            i = attr.getResourceId(28, 0);
            if (i != 0) {
                Context titleContext = toolbar.getContext();
                toolbar.setTitleTextAppearance(titleContext, i);
            }
            i = attr.getResourceId(26, 0);
            if (i != 0) {
                Context subtitleContext = toolbar.getContext();
                toolbar.setSubtitleTextAppearance(subtitleContext, i);
            }
            i = attr.getResourceId(22, 0);
            if (i != 0) {
                toolbar.setPopupTheme(i);
            }
        } else {
            // 11 is bits 8, 2 and 1: the title is shown and the logo is preferred over the icon.
            // Bit 4 is added only when the toolbar already has a navigation icon, which then
            // becomes the default.
            this.displayOptions = 11;
            if (toolbar.getNavigationIcon() != null) {
                this.displayOptions = this.displayOptions | 0x4;
                this.defaultNavigationIcon = toolbar.getNavigationIcon();
            }
        }
        config.recycle();
        // The field was set to 0 above, so this runs unless the resource id is 0. The default
        // description is applied only when the toolbar has none.
        if (R.string.abc_action_bar_up_description != this.defaultNavigationDescriptionRes) {
            this.defaultNavigationDescriptionRes = R.string.abc_action_bar_up_description;
            if (TextUtils.isEmpty(toolbar.getNavigationContentDescription())) {
                int descriptionRes = this.defaultNavigationDescriptionRes;
                CharSequence navigationContentDescription = null;
                if (descriptionRes != 0) {
                    navigationContentDescription = toolbar.getContext().getString(descriptionRes);
                }
                this.navigationContentDescription = navigationContentDescription;
                updateNavigationContentDescription();
            }
        }
        // Re-read from the toolbar afterwards, so the field holds whatever description the toolbar
        // ended up with.
        this.navigationContentDescription = toolbar.getNavigationContentDescription();
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
    }

    public final void setDisplayOptions(int options) {
        // XOR keeps only the bits that differ. Example: going from 11 to 15 gives 4, so only the
        // navigation description and icon are touched.
        int changed = options ^ this.displayOptions;
        this.displayOptions = options;
        if (changed != 0) {
            if ((changed & 4) != 0) {
                if ((options & 4) != 0) {
                    updateNavigationContentDescription();
                }
                if ((this.displayOptions & 4) != 0) {
                    // The stored navigationIcon wins; the default is used only when it is null.
                    Drawable navIcon = this.navigationIcon == null ? this.defaultNavigationIcon : this.navigationIcon;
                    this.toolbar.setNavigationIcon(navIcon);
                } else {
                    this.toolbar.setNavigationIcon(null);
                }
            }
            if ((changed & 3) != 0) {
                this.updateLogo();
            }
            if ((changed & 8) != 0) {
                if ((options & 8) != 0) {
                    this.toolbar.setTitle(this.title);
                    this.toolbar.setSubtitle(this.subtitle);
                } else {
                    this.toolbar.setTitle((CharSequence) null);
                    this.toolbar.setSubtitle((CharSequence) null);
                }
            }
            // Toggling 0x10 adds or removes the stored custom view; without a custom view nothing
            // happens.
            if ((changed & 0x10) != 0) {
                View view = this.customView;
                if (view != null) {
                    if ((options & 0x10) != 0) {
                        this.toolbar.addView(view);
                    } else {
                        this.toolbar.removeView(view);
                    }
                }
            }
        }
    }

    public final void setSubtitle(CharSequence cs) {
        this.subtitle = cs;
        // The subtitle is always stored but reaches the toolbar only while bit 8 is set.
        if ((this.displayOptions & 8) != 0) {
            this.toolbar.setSubtitle(cs);
        }
    }

    public final void updateNavigationContentDescription() {
        if ((this.displayOptions & 4) != 0) {
            // With bit 4 off nothing is set. An empty stored description falls back to the default
            // resource id.
            if (TextUtils.isEmpty(this.navigationContentDescription)) {
                this.toolbar.setNavigationContentDescription(this.defaultNavigationDescriptionRes);
            } else {
                this.toolbar.setNavigationContentDescription(this.navigationContentDescription);
            }
        }
    }

    public final void updateLogo() {
        Drawable drawable;
        // Bit 2 off gives no logo, bit 2 alone gives the icon, and bits 2 and 1 together give the
        // logo, or the icon when the logo is null.
        if ((this.displayOptions & 2) != 0) {
            drawable = (this.displayOptions & 1) != 0 ? (this.logo != null ? this.logo : this.icon) : this.icon;
        } else {
            drawable = null;
        }
        this.toolbar.setLogo(drawable);
    }
}
