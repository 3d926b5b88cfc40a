package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.ixnolio.txat.ChatActivity;
import org.ixnolio.txat.ContactsActivity;
import org.ixnolio.txat.TxatDatabaseHelper;

/**
 * Taps in TxatListAdapter's lists: 0 opens the chat with the row's peer (host ContactsActivity),
 * 1 puts the emoji at the cursor of the chat input and 2 sends it as a large emoji (host
 * ChatActivity).
 */
public final class ItemClickListener implements View.OnClickListener {
    public final TxatListAdapter adapter;
    public final String value;
    public final byte kind;

    public ItemClickListener(TxatListAdapter adapter, String value, byte kind) {
        this.adapter = adapter;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                ContactsActivity activity = (ContactsActivity) this.adapter.host;
                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("peer_txat_id", this.value);
                activity.startActivity(intent);
                return;
            }
            case 1: {
                EditText input = ((ChatActivity) this.adapter.host).inputField;
                int start = Math.max(input.getSelectionStart(), 0);
                int end = Math.max(input.getSelectionEnd(), 0);
                input.getText().replace(Math.min(start, end), Math.max(start, end), this.value);
                return;
            }
            default: {
                ((ChatActivity) this.adapter.host).sendMessage(TxatDatabaseHelper.MSG_TYPE_ICON, this.value);
                return;
            }
        }
    }
}
