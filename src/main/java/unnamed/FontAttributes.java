package unnamed;

import org.ixnolio.txat.R;

/**
 * Attribute arrays AppHelpers.parseFontFamily reads, in the index order it uses: the
 * &lt;font-family&gt; provider attributes and the &lt;font&gt; attributes (framework first, then the
 * app namespace).
 */
public final class FontAttributes {
    public static final int[] FONT_FAMILY = {
            R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFallbackQuery,
            R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage,
            R.attr.fontProviderQuery, R.attr.fontProviderSystemFontFamily};
    public static final int[] FONT = {
            android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle,
            android.R.attr.ttcIndex, android.R.attr.fontVariationSettings,
            R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
}
