package unnamed;

/**
 * A node of a NodeList, linked both ways.
 */
public class ListNode {
    public ListNode previous;
    public ListNode next;
}
