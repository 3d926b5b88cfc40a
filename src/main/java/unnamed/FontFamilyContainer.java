package unnamed;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontRequest;

/**
 * A font family fetched from a font provider: the query request, the optional fallback-query
 * request, the fetch strategy, the timeout in ms and the system family to use meanwhile.
 */
public final class FontFamilyContainer implements FontResourcesParserCompat.FamilyResourceEntry {
    public final FontRequest request;
    public final FontRequest fallbackRequest;
    public final int fetchStrategy;
    public final int timeout;
    public final String systemFontFamilyName;

    public FontFamilyContainer(FontRequest request, FontRequest fallbackRequest, int fetchStrategy, int timeout, String systemFontFamilyName) {
        this.request = request;
        this.fallbackRequest = fallbackRequest;
        this.fetchStrategy = fetchStrategy;
        this.timeout = timeout;
        this.systemFontFamilyName = systemFontFamilyName;
    }
}
