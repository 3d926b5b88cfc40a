/*
 * Binds three kinds of list to a RecyclerView, chosen by the viewType byte given at construction.
 * Kind 0 shows contact cards from String arrays, kind 1 an emoji grid mixed with EmojiHeader rows,
 * and any other value plain emoji at a larger text size. For the contact list, host must be the
 * ContactsActivity, whose avatar cache, main handler and executor the binding uses. Avatars are
 * looked up in memory, then in a file in the app cache directory, and only then handed to a
 * background fetch or a fallback task. Clicks go through ItemClickListener with a byte that
 * matches the list kind.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixnolio.txat.ContactsActivity;
import org.ixnolio.txat.R;
import org.ixnolio.txat.TxatIdentity;
import org.ixnolio.txat.TxatUi;

public final class TxatListAdapter extends RecyclerAdapter {
    /**
     * Row data: String arrays for contacts, strings and EmojiHeader objects for the grid, and
     * strings for the large emoji list.
     */
    public List items;
    public final Object host;
    /**
     * Selects the list kind for the whole adapter; it is separate from the per-row view type that
     * getItemViewType returns.
     */
    public final byte viewType;

    public TxatListAdapter(Object host, List items, byte viewType) {
        super();
        this.viewType = viewType;
        this.host = host;
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        switch (this.viewType) {
            case 0:
                return this.items.size();
            case 1:
                return this.items.size();
            default:
                // Every kind counts the list size, but this kind casts to ArrayList, so its list
                // has to be an ArrayList.
                return ((ArrayList) this.items).size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (this.viewType) {
            case 1:
                // Header rows get type 0 and emoji rows type 1; onCreateViewHolder uses the same
                // numbers to pick the layout.
                return !(this.items.get(position) instanceof EmojiHeader) ? 1 : 0;
            default:
                return super.getItemViewType(position);
        }
    }

    @Override
    public final void onBindViewHolder(ViewWrapper holder, int position) {
        switch (this.viewType) {
            case 0: {
                ContactHolder h = (ContactHolder) holder;
                // A contact row holds the peer id at index 0 and the name at 1; indexes 3 to 5 are
                // optional and checked by length below, and index 2 is not read.
                String[] contact = (String[]) this.items.get(position);
                String peerId = contact[0];
                String name = contact[1];
                h.name.setText(name);
                ContactsActivity current = (ContactsActivity) this.host;
                ImageView view = h.avatar;
                view.setTag(peerId);
                Bitmap cached;
                // The shared cache is locked for each read and write, here and when a decoded file
                // is stored.
                synchronized (current.peerCache) {
                    cached = (Bitmap) current.peerCache.get(peerId);
                }

                if (cached != null) {
                    view.setImageBitmap(cached);
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    String avatarUrl = TxatIdentity.getPeerAvatar(current, peerId);
                    // The corner radius is 12dp in pixels, for example 24 at a density of 2.
                    float radius = current.getResources().getDisplayMetrics().density * 12.0F;
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(TxatUi.SURFACE);
                    bg.setCornerRadius(radius);
                    view.setBackground(bg);
                    view.setClipToOutline(true);
                    view.setOutlineProvider(new RoundedOutlineProvider(radius, (byte) 0));
                    // A null or empty avatar address goes straight to the default app icon.
                    if (avatarUrl != null && !avatarUrl.isEmpty()) {
                        File cacheFile;
                        if (avatarUrl.isEmpty()) {
                            cacheFile = null;
                        } else {
                            // The file name comes from the address's hash in hex, so a hash of 255
                            // gives avatar_ff.jpg, and a negative hash gives eight hex digits,
                            // such as ffffffff for -1.
                            String hashStr = Integer.toHexString(avatarUrl.hashCode());
                            cacheFile = new File(current.getCacheDir(), StringFormat.concat("avatar_", hashStr, ".jpg"));
                        }

                        Bitmap avatarFromCache;
                        // A file counts only when it exists, is not empty and decodes to a bitmap;
                        // the decoded image also goes into the memory cache, so the next bind
                        // skips the disk.
                        if (cacheFile != null && cacheFile.exists() && cacheFile.length() > 0L
                                && (avatarFromCache = BitmapFactory.decodeFile(cacheFile.getAbsolutePath())) != null) {
                            synchronized (current.peerCache) {
                                current.peerCache.put(peerId, avatarFromCache);
                            }

                            view.setImageBitmap(avatarFromCache);
                            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        } else if (!avatarUrl.startsWith("https://")) {
                            current.mainHandler.post(new AvatarFallbackTask(peerId, view, (byte) 0));
                        } else {
                            // An https address with no usable file is handed to the activity's
                            // executor together with the peer id, the cache file and the view.
                            current.executor.execute(new AvatarFetchTask(current, avatarUrl, peerId, cacheFile, view, (byte) 1));
                        }
                    } else {
                        view.setImageResource(android.R.drawable.sym_def_app_icon);
                    }
                }

                String lastMessage = contact.length > 3 ? contact[3] : null;
                String status = contact.length > 4 ? contact[4] : null;
                String timestamp = contact.length > 5 ? contact[5] : null;
                // A missing, empty or "0" timestamp hides the time, and so does one that fails to
                // parse.
                if (timestamp != null && !timestamp.isEmpty() && !"0".equals(timestamp)) {
                    try {
                        // The value is read as a long and formatted by TxatUi.formatMessageTime.
                        h.time.setText(TxatUi.formatMessageTime(Long.parseLong(timestamp)));
                        h.time.setTextColor(TxatUi.MUTED);
                        h.time.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        h.time.setVisibility(View.GONE);
                    }
                } else {
                    h.time.setVisibility(View.GONE);
                }

                if (lastMessage != null && !lastMessage.isEmpty()) {
                    h.lastMessage.setText(lastMessage);
                    h.lastMessage.setTextColor(TxatUi.MUTED);
                    h.lastMessage.setVisibility(View.VISIBLE);
                    // An unknown or null status shows no mark; SENDING and PENDING share the
                    // hourglass, SENT, RECEIVED and READ show one, two and three check marks, and
                    // FAILED a cross.
                    String statusMark = "";
                    if (status != null) {
                        switch (status) {
                            case "SENDING":
                            case "PENDING":
                                statusMark = "\u23f3";
                                break;
                            case "RECEIVED":
                                statusMark = "\u2713\u2713";
                                break;
                            case "READ":
                                statusMark = "\u2713\u2713\u2713";
                                break;
                            case "SENT":
                                statusMark = "\u2713";
                                break;
                            case "FAILED":
                                statusMark = "\u2717";
                                break;
                            default:
                                break;
                        }
                    }

                    h.lastStatus.setText(statusMark);
                    h.lastStatus.setVisibility(View.VISIBLE);
                    // The colour follows the same status names; an unknown or null status gets 0,
                    // which as an ARGB colour is fully transparent.
                    int statusColor;
                    if (status != null) {
                        switch (status) {
                            case "SENDING":
                            case "PENDING":
                                statusColor = -1728053248;
                                break;
                            case "RECEIVED":
                                statusColor = TxatUi.MUTED;
                                break;
                            case "READ":
                                statusColor = TxatUi.TEXT;
                                break;
                            case "SENT":
                                statusColor = TxatUi.TEXT;
                                break;
                            case "FAILED":
                                statusColor = TxatUi.STATUS_FAILED;
                                break;
                            default:
                                statusColor = 0;
                                break;
                        }
                    } else {
                        statusColor = 0;
                    }

                    h.lastStatus.setTextColor(statusColor);
                } else {
                    // No last message: show the peer's e-mail instead, if known
                    String peerEmail = TxatIdentity.getPeerEmail(current, peerId);
                    // An unknown e-mail clears the text and hides the line, and the status mark is
                    // hidden whether or not the e-mail is known.
                    h.lastMessage.setText(peerEmail != null ? peerEmail : "");
                    h.lastMessage.setTextColor(TxatUi.MUTED);
                    h.lastMessage.setVisibility(peerEmail != null ? View.VISIBLE : View.GONE);
                    h.lastStatus.setVisibility(View.GONE);
                }

                // Listeners are set again on every bind so that a recycled row acts on its current
                // peer; the long click also gets the holder and position.
                h.itemView.setOnClickListener(new ItemClickListener(this, peerId, (byte) 0));
                h.itemView.setOnLongClickListener(new ContactLongClickListener(this, h, peerId, position));
                return;
            }

            case 1: {
                Object item = this.items.get(position);
                // The holder's class, not the item, decides how the row is filled; a header holder
                // reads the EmojiHeader title, and an emoji holder takes the item as a string.
                if (holder instanceof EmojiHeaderHolder) {
                    ((EmojiHeaderHolder) holder).header.setText(((EmojiHeader) item).title);
                } else if (holder instanceof EmojiHolder) {
                    TextView label = ((EmojiHolder) holder).label;
                    String emoji = (String) item;
                    label.setText(emoji);
                    label.setOnClickListener(new ItemClickListener(this, emoji, (byte) 1));
                }
                return;
            }

            default: {
                LargeEmojiHolder emojiHolder = (LargeEmojiHolder) holder;
                String emoji = (String) ((ArrayList) this.items).get(position);
                TextView label = emojiHolder.label;
                label.setText(emoji);
                // The emoji is shown at 30sp.
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0F);
                label.setOnClickListener(new ItemClickListener(this, emoji, (byte) 2));
                return;
            }
        }
    }

    @Override
    public final ViewWrapper onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (this.viewType) {
            case 0: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.item_contact, parent, false);
                float d = parent.getResources().getDisplayMetrics().density;
                // Margins are 10dp across and 6dp down, cast to int, so at density 1.5 they are 15
                // and 9 pixels.
                int mx = (int) (10.0F * d);
                int my = (int) (6.0F * d);
                RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(mx, my, mx, my);
                view.setLayoutParams(lp);
                GradientDrawable cardBg = new GradientDrawable();
                cardBg.setColor(TxatUi.SURFACE);
                float r = 18.0F * d;
                cardBg.setCornerRadius(r);
                // The stroke width is 1dp truncated to whole pixels, so density 1.5 gives a 1
                // pixel border.
                cardBg.setStroke((int) (1.0F * d), TxatUi.BORDER);
                view.setBackground(cardBg);
                view.setElevation(2.0F * d);
                int px = (int) (8.0F * d);
                // Padding inside the card is 8dp across and 4dp down.
                int py = (int) (d * 4.0F);
                view.setPadding(px, py, px, py);
                ContactHolder holder = new ContactHolder(view);
                holder.name = (TextView) view.findViewById(R.id.tvContactName);
                holder.time = (TextView) view.findViewById(R.id.tvContactTime);
                holder.lastMessage = (TextView) view.findViewById(R.id.tvLastMessage);
                holder.lastStatus = (TextView) view.findViewById(R.id.tvLastStatus);
                holder.avatar = (ImageView) view.findViewById(R.id.ivContactAvatar);
                // These colours are defaults; each bind sets the time and last message colours
                // again.
                holder.name.setTextColor(TxatUi.TEXT);
                holder.time.setTextColor(TxatUi.MUTED);
                holder.lastMessage.setTextColor(TxatUi.MUTED);
                return holder;
            }

            case 1: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                ViewWrapper result;
                // viewType here is the per-row type from getItemViewType: 0 for a header, anything
                // else for an emoji.
                if (viewType == 0) {
                    View view = inflater.inflate(R.layout.item_emoji_header, parent, false);
                    EmojiHeaderHolder holder = new EmojiHeaderHolder(view);
                    holder.header = (TextView) view.findViewById(R.id.tvEmojiHeader);
                    result = holder;
                } else {
                    View view = inflater.inflate(R.layout.item_emoji, parent, false);
                    EmojiHolder holder = new EmojiHolder(view);
                    holder.label = (TextView) view.findViewById(R.id.tvEmoji);
                    result = holder;
                }

                return result;
            }

            default: {
                // The large list reuses the emoji layout; its size differs only through the text
                // size set on bind.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_emoji, parent, false);
                LargeEmojiHolder holder = new LargeEmojiHolder(view);
                holder.label = (TextView) view.findViewById(R.id.tvEmoji);
                return holder;
            }
        }
    }
}
