package com.quatanix.util;

import java.io.Serializable;

/**
 * A circular <i>doubly-linked list</i> template class of objects. This form is:
 * <pre>
 *       _______                   _______   _______   _______   _______ 
 *      |head   |-.               |       | |       | |       | |       |
 *      |_______| |               |data   | |data   | |data   | |data   |
 *  .-> |next   | `-------------->|       | |       | |       | |       |
 *  `---|prev   |<----------------|next   |-|next   |-|next   |-|next   |-.
 *       ‾‾‾‾‾‾‾                   |prev   |<|prev   |<|prev   |<|prev   | |
 *                                 ‾‾‾‾‾‾‾‾   ‾‾‾‾‾‾‾‾   ‾‾‾‾‾‾‾‾   ‾‾‾‾‾‾‾‾ |
 *   ^                                                                       |
 *   `-----------------------------------------------------------------------'
 * </pre>
 */ 
public class CListObject implements Serializable {
	// Node of a CListObject.
	class Node implements Serializable {
		/**
		 * Every node in a list has non-null next and prev; the dummy head closes the ring, so no
		 * end case needs a null check.
		 */
		Node    next;			// Next node.
		Node    prev;			// Previous node.
		Object  data;			// Data in node.
	}
	
	/**
	 * Iterator for a CListObject. The isEnd() method is used to test if the end of
	 * the list is reached. It can be used in both directions.
	 */
	public class Iterator {
		// Private constructor. Save the current node pointer.
		private Iterator(Node node) { _ptr = node; }
		// Current node pointer.
		private Node _ptr;
		// Return data of current node.
		public Object data() { return _ptr.data; }
		// Set data to current node.
		public void setData(Object data) { _ptr.data = data; }
		// If iterator is at end.
		public boolean isEnd() { return _ptr == _head; }
		// If iterator is not at end.
		public boolean notEnd() { return _ptr != _head; }
		// If not end of forward list.
		public boolean hasNext() { return _ptr.next != _head; }
		// If not end of backward list.
		public boolean hasPrev() { return _ptr.prev != _head; }
		// Increment to next position.
		public void next() { _ptr = _ptr.next; }
		// Increment to previous position.
		public void prev() { _ptr = _ptr.prev; }
		// Remove the current node.
		public void remove() {
			// The iterator must not be at end, since the head has to stay in the ring.
			_size--;
			Node node = _ptr; // Remember current node.
			_ptr.next.prev = _ptr.prev; // Remove linkage in next node, backwards.
			// The removed node keeps its own links, so the iterator can step back to the previous
			// node; a following next() then lands on the node after the removed one.
			_ptr.prev.next = node.next; // Remove linkage in prev node, forwards.
			// Move current node to previous node.
			_ptr = node.prev;
		}
	}
	
	// List's head node is a dummy.
	private Node _head = new Node();
	// Current size of the list.
	private long _size;
	
	/** 
	 * Construct a list with no objects in it. List is empty.
	 */
	public CListObject()
	{
		// A head linked to itself both ways is the empty state: begin() and rbegin() return the
		// head, so isEnd() is true at once.
		_head.next = _head.prev = _head; // Empty list.
		_size = 0;
	}
	
	/**
	 * Get the size of the list (the number of objects in it).
	 * @return Size (long).
	 */
	public long size() { return _size; }
	
	/**
	 * Return Iterator at beginning of list (which is the end if list is empty).
	 * @return Iterator initialized to begin of list.
	 */
	public CListObject.Iterator begin() { return new CListObject.Iterator(_head.next); }
	
	/**
	 * Return Iterator at end of retrograde list (which is the beginning if list is empty).
	 * @return Iterator initialized to end of retrograde list.
	 */
	public CListObject.Iterator rbegin() { return new CListObject.Iterator(_head.prev); }

	/**
	 * Add a new Object to the front of the list.
	 * @param data Object add.
	 */
	public void pushFront(Object data)
	{
		Node node = new Node();
		node.data = data;
		// This and the next line read the old first node, so both must run before _head.next is
		// replaced. On an empty list the old first node is the head, so _head.prev becomes the new
		// node too.
		_head.next.prev = node; // New node's next node's Prev points to new node.
		node.next = _head.next; // New node's Next is head's old Next node.
		node.prev = _head; // New node's Prev points to head.
		_head.next = node; // head's next node is the new node.
		_size++;
	}
	
	/**
	 * Add a Object to the back of the list.
	 * @param data Object add.
	 */
	public void pushBack(Object data)
	{
		Node node = new Node();
		node.data = data;
		// The old last node is read here and in the next line before _head.prev is replaced; on an
		// empty list this also sets _head.next.
		_head.prev.next = node; // Last node's next points to new node.
		node.prev = _head.prev; // New node's prev is Prev of head.
		node.next = _head; // New node points to head.
		_head.prev = node; // head's old last node now is new node.
		_size++;
	}
	
	/**
	 * Insert Data before the iterator pointer.
	 * @param it Iterator, where to insert.
	 * @param data Object to insert into the list.
	 */
	public void insertBefore(CListObject.Iterator it, Object data)
	{
		// Given an end iterator, this appends to the back like pushBack. The iterator stays on its
		// node.
		Node node = new Node();
		node.data = data;
		it._ptr.prev.next = node; // Previous node's next points to new node.
		node.prev = it._ptr.prev; // New node's prev is the previous node.
		node.next = it._ptr; // New node points to node that iterator points to.
		// Must come last, because the two lines above read the old prev.
		it._ptr.prev = node; // Node pointed to by iterator's prev is new node.
		_size++;
	}

	/**
	 * Insert Data after the iterator pointer.
	 * @param it Iterator, where to insert.
	 * @param data Object to insert into the list.
	 */
	public void insertAfter(CListObject.Iterator it, Object data)
	{
		// Given an end iterator, this adds to the front like pushFront. The iterator stays on its
		// node.
		Node node = new Node();
		node.data = data;
		it._ptr.next.prev = node; // Next node's Prev points to new node.
		node.next = it._ptr.next; // New node's next is the old next node.
		node.prev = it._ptr; // New node's prev points to node that iterator points to.
		// Must come last, because the two lines above read the old next.
		it._ptr.next = node; // Next node after iterator is new node.
		_size++;
	}

};
