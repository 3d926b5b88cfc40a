package unnamed;

/** A section title in the emoji picker list, between the emoji strings of its group. */
public final class EmojiHeader {
    public final String title;

    public EmojiHeader(String title) {
        this.title = title;
    }
}
