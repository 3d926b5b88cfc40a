package unnamed;

import android.view.View;
import android.widget.TextView;

/** An emoji picker section row (item_emoji_header). */
public final class EmojiHeaderHolder extends ViewWrapper {
    public TextView header;

    public EmojiHeaderHolder(View itemView) {
        super(itemView);
    }
}
