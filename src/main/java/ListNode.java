// Doubly-linked list node
public abstract class ListNode
{
    public ListNode prev;
    public ListNode next;

    /**
     * Splices this node between lastNode and its successor, so lastNode.next must already be
     * non-null.
     */
    public final void insertAfter(ListNode lastNode)
    {
        prev = lastNode;
        next = lastNode.next;
        lastNode.next.prev = this;
        lastNode.next = this;
    }

    /**
     * This node keeps its own prev and next references afterwards.
     */
    public final void unlink()
    {
        prev.next = next;
        next.prev = prev;
    }

    public abstract ListNode makeNode();
}
