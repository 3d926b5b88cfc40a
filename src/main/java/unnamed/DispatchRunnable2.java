/*
 * Runs one of three deferred actions chosen by kind, with owner, key, payload and extra holding
 * that action's arguments as different types. Kind 0 sets a loaded bitmap on a chat's image view.
 * Kind 1 and every other kind pass their arguments to static methods of
 * TxatFirebaseMessagingService.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import org.ixnolio.txat.ChatActivity;
import org.ixnolio.txat.TxatFirebaseMessagingService;

public final class DispatchRunnable2 implements Runnable {
	public final byte kind;
	public final Object owner;
	public final String key;
	public final Object payload;
	public final Object extra;

	/**
	 * Fixes kind at 2, which run handles in its default branch.
	 */
	public DispatchRunnable2(final String key, final NotificationBuilder owner, final Context payload, final String extra) {
		this.kind = 2;
		this.key = key;
		this.owner = owner;
		this.payload = payload;
		this.extra = extra;
	}

	public DispatchRunnable2(final Context owner, final String key, final Object payload, final Object extra, final byte kind) {
		this.kind = kind;
		this.owner = owner;
		this.key = key;
		this.payload = payload;
		this.extra = extra;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			default: {
				TxatFirebaseMessagingService.notifyUnknownWithAvatar(this.key, (NotificationBuilder) this.owner, (Context) this.payload, (String) this.extra);
				return;
			}
			case 1: {
				TxatFirebaseMessagingService.applyDecisionInBackground((Context) this.owner, this.key, (String) this.payload, (String) this.extra);
				return;
			}
			case 0: {
				final ChatActivity chatActivity = (ChatActivity) this.owner;
				final String key = this.key;
				final ImageView imageView = (ImageView) this.payload;
				final Bitmap bitmap = (Bitmap) this.extra;
				// The bitmap is shown only while the chat's peer id still equals key, so a result
				// loaded for another peer is dropped.
				if (key.equals(chatActivity.peerTxatId)) {
					imageView.setImageBitmap(bitmap);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				return;
			}
		}
	}
}
