package unnamed;

import android.view.View;
import android.widget.TextView;

/**
 * One chat row: the bubble text, and under it the time and the delivery ticks.
 */
public final class MessageViewHolder extends ViewWrapper {
    public TextView messageView;
    public TextView timeView;
    public TextView tickView;

    public MessageViewHolder(View itemView) {
        super(itemView);
    }
}
