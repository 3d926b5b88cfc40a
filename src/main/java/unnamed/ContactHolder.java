package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** A contacts row (item_contact); TxatListAdapter fills the views after inflating it. */
public final class ContactHolder extends ViewWrapper {
    public TextView name;
    public TextView time;
    public TextView lastMessage;
    public TextView lastStatus;
    public ImageView avatar;

    public ContactHolder(View itemView) {
        super(itemView);
    }
}
