/*
 * The chat screen's buttons share this listener, told apart by kind. Kind 0 sends the trimmed
 * input as a text message. Any other kind builds a new emoji dialog on each click: a horizontal
 * icon row stacked over a seven-column grid made from SECTION_TITLES and SECTIONS. Nothing is kept
 * between clicks.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import org.ixnolio.txat.ChatActivity;
import org.ixnolio.txat.R;
import org.ixnolio.txat.TxatDatabaseHelper;

/**
 * The chat's buttons: kind 0 (btnSend) sends the typed text, kind 1 (btnEmoji) opens the emoji
 * picker: a row of large emojis, each sent as an icon message (TxatListAdapter kind 2), over a grid
 * of emojis by section that go into the text (TxatListAdapter kind 1).
 */
public final class ClickListener implements View.OnClickListener {
    /** Large emojis sent on their own. */
    public static final String[] ICONS = {"👍", "❤️", "😂", "😮", "😢", "🙏", "🎉", "🔥", "👋", "😘"};
    /** Section title resources of the grid, in the order of SECTIONS. */
    public static final int[] SECTION_TITLES = {R.string.emoji_faces, R.string.emoji_gestures,
            R.string.emoji_hearts, R.string.emoji_nature, R.string.emoji_food, R.string.emoji_objects};
    /**
     * Row i belongs with SECTION_TITLES[i]; the grid loop reads both arrays by the same index, so
     * they must keep the same length.
     */
    public static final String[][] SECTIONS = {
            {"😀", "😃", "😄", "😁", "😆", "😅", "😂", "🤣", "😊", "😇", "🙂", "😉", "😍", "🥰", "😘", "😋",
                    "😜", "🤔", "😐", "😴", "😎", "🥳", "😢", "😭", "😡", "😱", "🤯", "🤗"},
            {"👍", "👎", "👌", "✌️", "🤞", "👏", "🙌", "🙏", "👋", "💪", "👊", "🤝"},
            {"❤️", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "💔", "💕", "💖", "💘"},
            {"🐶", "🐱", "🐭", "🐰", "🦊", "🐻", "🐼", "🐸", "🌸", "🌹", "🌻", "🌳", "☀️", "🌙", "⭐", "🌈"},
            {"🍎", "🍊", "🍌", "🍉", "🍓", "🍕", "🍔", "🍟", "🌮", "🍰", "🍫", "☕", "🍺", "🍷"},
            {"🎉", "🎁", "🎂", "⚽", "🎵", "📷", "📱", "💻", "🔑", "💡", "📚", "✈️", "🚗", "🏠", "⏰", "🔥"}};

    public final ChatActivity activity;
    public final byte kind;

    public ClickListener(ChatActivity activity, byte kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        ChatActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                // sendMessage ignores an empty text.
                activity.sendMessage(TxatDatabaseHelper.MSG_TYPE_TEXT, activity.inputField.getText().toString().trim());
                return;
            }
            // Every kind other than 0 lands here, so kind 1 and any unknown kind both open the
            // picker.
            default: {
                // Density turns the 300 dp grid height into pixels, e.g. 300 * 2.0 = 600 px on a
                // density-2 screen.
                float d = activity.getResources().getDisplayMetrics().density;
                LinearLayout body = new LinearLayout(activity);
                body.setOrientation(LinearLayout.VERTICAL);

                RecyclerView icons = new RecyclerView(activity);
                icons.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
                icons.setAdapter(new TxatListAdapter(activity, new ArrayList<>(Arrays.asList(ICONS)), (byte) 2));
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the icon row spans the width and
                // takes only its own height.
                body.addView(icons, new LinearLayout.LayoutParams(-1, -2));

                // Section headers and emoji strings share one list; the adapter tells them apart
                // by view type, which the span lookup below relies on.
                ArrayList<Object> items = new ArrayList<>();
                for (int i = 0; i < SECTIONS.length; i++) {
                    items.add(new EmojiHeader(activity.getString(SECTION_TITLES[i])));
                    items.addAll(Arrays.asList(SECTIONS[i]));
                }
                TxatListAdapter gridAdapter = new TxatListAdapter(activity, items, (byte) 1);
                // The anonymous span lookup captures this value, so it must stay effectively
                // final. With 7 columns, the 28 face emojis fill four full rows under their
                // header.
                int columns = 7;
                GridLayoutManager grid = new GridLayoutManager(activity, columns);
                grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // A section title (view type 0) takes the whole row.
                        return gridAdapter.getItemViewType(position) == 0 ? columns : 1;
                    }
                });
                RecyclerView emojis = new RecyclerView(activity);
                emojis.setLayoutManager(grid);
                emojis.setAdapter(gridAdapter);
                // A fixed height keeps the grid from growing with its content, so it scrolls
                // inside the dialog.
                body.addView(emojis, new LinearLayout.LayoutParams(-1, (int) (300 * d)));

                DialogBuilder builder = new DialogBuilder(activity);
                builder.setTitle(R.string.emoji_title);
                // The picker layout becomes the dialog's custom view, shown under the title, with
                // the close button below.
                builder.params.view = body;
                builder.setNegativeButton(R.string.close);
                builder.show();
                return;
            }
        }
    }
}
