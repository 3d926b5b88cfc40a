package unnamed;

import android.view.View;
import android.widget.TextView;

/** One emoji cell of the emoji picker (item_emoji). */
public final class EmojiHolder extends ViewWrapper {
    public TextView label;

    public EmojiHolder(View itemView) {
        super(itemView);
    }
}
