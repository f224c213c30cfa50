/**
 * Free list of nodes behind Game.actorPool and Game.viewPool. The prototype is the sentinel of
 * a circular list of released nodes and makes a new node when the list is empty.
 */
public final class Pool {

	/**
	 * Sentinel of the circular list: its prev and next point to itself when no released node is
	 * waiting, and it also builds new nodes.
	 */
	private final ListNode prototype;

	public Pool(ListNode prototype) {
		this.prototype = prototype;
		prototype.prev = prototype;
		prototype.next = prototype;
	}

	public ListNode obtain() {
		ListNode node = prototype.next;
		// The list is empty, so a fresh node is made.
		if (node == prototype) {
			return prototype.makeNode();
		}
		// The node is unlinked so that the list keeps only released nodes.
		node.unlink();
		return node;
	}

	public void release(ListNode node) {
		node.insertAfter(prototype);
	}
}
