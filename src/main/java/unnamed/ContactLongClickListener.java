package unnamed;

import android.content.DialogInterface;
import android.view.View;

import org.ixnolio.txat.ContactsActivity;
import org.ixnolio.txat.R;

/**
 * Long press on a contacts row: a dialog offering to block or unblock the contact (reported to the
 * vault), to clear its chat, or to delete its conversation; the list is then refreshed. Cleared
 * chats are dropped from the archive too, so the sync does not restore them.
 */
public final class ContactLongClickListener implements View.OnLongClickListener, DialogInterface.OnClickListener {
    public final TxatListAdapter adapter;
    public final ContactHolder holder;
    public final String peerId;
    public final int position;

    public ContactLongClickListener(TxatListAdapter adapter, ContactHolder holder, String peerId, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.peerId = peerId;
        this.position = position;
    }

    @Override
    public final boolean onLongClick(View view) {
        ContactsActivity activity = (ContactsActivity) this.adapter.host;
        // Row [2] is the block time, "0" when the contact is not blocked.
        boolean blocked = !"0".equals(((String[]) this.adapter.items.get(this.position))[2]);
        DialogBuilder builder = new DialogBuilder(activity);
        DialogParams params = builder.params;
        params.title = this.holder.name.getText().toString();
        params.items = new String[]{activity.getString(blocked ? R.string.contact_unblock : R.string.contact_block),
                activity.getString(R.string.contact_clear_chat), activity.getString(R.string.contact_delete_chat)};
        params.itemClickListener = this;
        params.negativeButtonText = activity.getString(R.string.cancel);
        builder.show();
        return true;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ContactsActivity activity = (ContactsActivity) this.adapter.host;
        String peerId = this.peerId;
        switch (which) {
            case 0: {
                activity.database.toggleBlock(peerId);
                byte report = activity.database.isBlocked(peerId) ? (byte) 2 : (byte) 3;
                activity.executor.execute(new ContactLookupTask(activity, activity.resolveEmail(peerId, null), report));
                break;
            }
            case 1: {
                activity.database.clearMessages(peerId);
                activity.database.updateConversationPreview(peerId, "");
                ArchivedChatRestorer.forgetChat(activity, peerId);
                break;
            }
            default: {
                activity.database.deleteConversation(peerId);
                ArchivedChatRestorer.forgetChat(activity, peerId);
                break;
            }
        }
        activity.refreshContacts();
    }
}
