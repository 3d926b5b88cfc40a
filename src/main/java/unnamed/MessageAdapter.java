package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.ixnolio.txat.TxatUi;

/**
 * Adapter for the chat-message list.  Each row is a String[] whose entries
 * from index 1 on are:
 * <pre>
 *   [.., is_outgoing ("1"), msg_text, delivery_state_tag, when_millis,
 *    text_style]
 * </pre>
 *
 * <p>Bubble layout: a rounded container with a small bottom-right corner on
 * outgoing messages and all corners fully rounded on incoming messages.
 * Colours follow the TxatUi constants.
 */
public final class MessageAdapter extends RecyclerAdapter {

    /** Build a rounded-corner GradientDrawable for a message bubble.
     * @param colour  ARGB fill colour
     * @param isOutgoing  true for sent messages (small bottom-right corner)
     */
    public static GradientDrawable createBubbleBackground(int colour, boolean isOutgoing) {
        final float largeR = 20.0f;
        final float smallR = 5.0f;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(colour);
        // 8 values: TL-x, TL-y, TR-x, TR-y, BR-x, BR-y, BL-x, BL-y
        bg.setCornerRadii(new float[]{largeR, largeR, largeR, largeR, isOutgoing ? smallR : largeR, isOutgoing ? smallR : largeR, largeR, largeR});
        // thin border to lift the bubble off the background
        bg.setStroke(1, TxatUi.MUTED);
        return bg;
    }

    public List messages;

    @Override
    public final int getItemCount() {
        return this.messages.size();
    }

    /**
     * Builds a row in code: a vertical container (its gravity set at bind time) holding the bubble
     * text and, under it, the time and the ticks.
     */
    @Override
    public final ViewWrapper onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        float d = context.getResources().getDisplayMetrics().density;
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setPadding((int) (10 * d), (int) (3 * d), (int) (10 * d), (int) (3 * d));
        TextView message = new TextView(context);
        message.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
        // A bubble takes at most four fifths of the screen width.
        message.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels * 4 / 5);
        container.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout meta = new LinearLayout(context);
        meta.setOrientation(LinearLayout.HORIZONTAL);
        meta.setPadding((int) (4 * d), (int) (2 * d), (int) (4 * d), 0);
        TextView time = new TextView(context);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
        TextView ticks = new TextView(context);
        ticks.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
        meta.addView(time);
        meta.addView(ticks);
        container.addView(meta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        MessageViewHolder holder = new MessageViewHolder(container);
        holder.messageView = message;
        holder.timeView = time;
        holder.tickView = ticks;
        return holder;
    }

    @Override
    public final void onBindViewHolder(ViewWrapper baseHolder, int position) {
        boolean isOutgoing;
        String timestamp;
        int textStyle;
        MessageViewHolder holder = (MessageViewHolder) baseHolder;
        TextView timeView = holder.timeView;
        String[] message = (String[]) this.messages.get(position);
        // Only the exact string "1" marks a row as outgoing; any other value, including null,
        // renders as incoming.
        isOutgoing = "1".equals(message[1]);
        String body = message[2];
        String tag = message[3];
        // The timestamp entry is optional; rows with fewer than five entries show no time.
        timestamp = message.length > 4 ? message[4] : null;
        // An empty or "0" timestamp means none is known, so the time view is hidden.
        if (timestamp != null && !timestamp.isEmpty() && !"0".equals(timestamp)) {
            try {
                timeView.setText(TxatUi.formatMessageTime(Long.parseLong(timestamp)));
                timeView.setTextColor(TxatUi.MUTED);
                timeView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                timeView.setVisibility(View.GONE);
            }
        } else {
            // Rows are recycled, so visibility must be set on every path, or an earlier row's time
            // would show.
            timeView.setVisibility(View.GONE);
        }
        TextView text = holder.messageView;
        TextView tickLabel = holder.tickView;
        text.setText(body);
        text.setLongClickable(false);
        text.setOnLongClickListener(new LongClickBlocker());
        if (isOutgoing) {
            // Tags match case-sensitively. Any unknown tag clears the label so a recycled row
            // never keeps an old tick.
            if ("READ".equals(tag)) {
                tickLabel.setText(" ✓✓✓");
                tickLabel.setTextColor(TxatUi.TICK_READ);
            } else if ("RECEIVED".equals(tag)) {
                tickLabel.setText(" ✓✓");
                tickLabel.setTextColor(TxatUi.MUTED);
            } else if ("SENT".equals(tag)) {
                tickLabel.setText(" ✓");
                tickLabel.setTextColor(TxatUi.TEXT);
            } else if ("SENDING".equals(tag)) {
                tickLabel.setText(" ⏳");
                tickLabel.setTextColor(TxatUi.TEXT);
            } else if ("PENDING".equals(tag)) {
                tickLabel.setText(" ⏳");
                tickLabel.setTextColor(TxatUi.TEXT);
            } else if ("FAILED".equals(tag)) {
                tickLabel.setText(" ✗");
                tickLabel.setTextColor(TxatUi.STATUS_FAILED);
            } else {
                tickLabel.setText("");
            }
        } else {
            // Incoming rows carry no delivery state, but the label is still cleared because the
            // view may be reused.
            tickLabel.setText("");
        }
        View container = holder.itemView;
        // Sent bubbles sit at the end and received ones at the start.
        if (container instanceof LinearLayout) {
            ((LinearLayout) container).setGravity(isOutgoing ? Gravity.END : Gravity.START);
        }
        if (isOutgoing) {
            // A read outgoing message gets its own fill, in addition to the blue ticks.
            int bubbleFill = "READ".equals(tag) ? TxatUi.READ : TxatUi.OUTGOING;
            text.setBackground(createBubbleBackground(bubbleFill, true));
            text.setTextColor(TxatUi.OUTGOING_TEXT);
        } else {
            text.setBackground(createBubbleBackground(TxatUi.INCOMING, false));
            text.setTextColor(TxatUi.INCOMING_TEXT);
        }
        // The size is reset on every bind because style 2 raises it to 32 sp.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        text.setIncludeFontPadding(true);
        // Style defaults to 1 when the entry is absent or not a valid integer.
        textStyle = 1;
        if (message.length > 5) {
            try {
                textStyle = Integer.parseInt(message[5]);
            } catch (Exception ignored) {
            }
        }
        // style 2 shows the text large and centred
        if (textStyle == 2) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32.0f);
            // The else branch restores START for recycled views.
            text.setGravity(Gravity.CENTER);
        } else {
            text.setGravity(Gravity.START);
        }
    }
}
