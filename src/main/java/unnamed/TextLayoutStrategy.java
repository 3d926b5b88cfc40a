package unnamed;

import android.text.StaticLayout;
import android.widget.TextView;

/**
 * How a TextView's text is laid out for measuring: scrolling and text direction.
 */
public abstract class TextLayoutStrategy {
    public abstract boolean canScrollHorizontally(TextView textView);

    public abstract void applyTextDirection(StaticLayout.Builder builder, TextView textView);
}
