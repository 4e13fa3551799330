/*
 * A node of a singly linked list holding any object value.
 */
package unnamed;

public class ListNode {
    public Object value;
    public ListNode next;

    public ListNode() {

    }
    public ListNode(Object value, ListNode next){
 		this.value = value;
 		this.next = next;
    }
}
