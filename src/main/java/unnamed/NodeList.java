package unnamed;

/**
 * A doubly linked list of ListNodes starting at head.
 */
public class NodeList {
    public ListNode head;
}
