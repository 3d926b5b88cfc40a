package unnamed;

import android.view.View;
import android.widget.TextView;

/** One cell of the large-emoji list (item_emoji shown at 30sp). */
public final class LargeEmojiHolder extends ViewWrapper {
    public TextView label;

    public LargeEmojiHolder(View itemView) {
        super(itemView);
    }
}
