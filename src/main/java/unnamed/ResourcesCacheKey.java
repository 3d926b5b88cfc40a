/*
 * Groups a ColorStateList, a Configuration and a theme into one value object.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;

public final class ResourcesCacheKey {
    public final ColorStateList colorStateList;
    public final Configuration configuration;
    /**
     * Only the theme's hashCode is kept, not the theme itself; a null theme is stored as 0.
     */
    public final int themeHash;
    
    public ResourcesCacheKey(final ColorStateList colorStateList, final Configuration configuration, final Resources.Theme theme) {
        this.colorStateList = colorStateList;
        this.configuration = configuration;
        int hashCode;
        if (theme == null) {
            hashCode = 0;
        }
        else {
            hashCode = theme.hashCode();
        }
        this.themeHash = hashCode;
    }
}
