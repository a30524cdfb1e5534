/*
 * Stores double values in a circular doubly linked list built around one sentinel node, _head,
 * which holds no value and links to the first and last real nodes. The inner Iterator reads the
 * enclosing list's _head and _size directly, so each iterator walks and edits the list that
 * created it. Each insertion or removal splices links and moves _size by one.
 */
package com.quatanix.util;

import java.io.Serializable;

public class     CListdouble
  implements     Serializable
{
  public class    Iterator
  {
    private Iterator (Node ptr) { this._ptr = ptr; }
    private Node _ptr;

    public double data() { return _ptr.data; }
    public void setData(double nd) { _ptr.data = nd; }

    public boolean isEnd() { return _ptr == _head; }
    public boolean notEnd() { return _ptr != _head; }
    public boolean hasNext() { return _ptr.next != _head; }
    public boolean hasPrev() { return _ptr.prev != _head; }
    public void next() { _ptr = _ptr.next; }
    public void prev() { _ptr = _ptr.prev; }
    /**
     * After unlinking, the iterator steps back to the predecessor, so a loop that then calls
     * next() lands on the node after the removed one; removing 2.0 from 1.0, 2.0, 3.0 leaves it on
     * 1.0, and next() reaches 3.0.
     */
    public void remove()
    {  // remove current node, and update Iterator to the preceeding node.
      --_size;
      Node n = _ptr;
      _ptr.next.prev = _ptr.prev;
      _ptr.prev.next = n.next;
      _ptr = n.prev;
    }

  } // End inner class Iterator

  // Constructor...
  public CListdouble() {
    _head.next = _head.prev = _head;
    _size = 0;
  }

  // methods to retrieve values...
  public long size() { return _size; }
  public Iterator begin() { return new Iterator(_head.next); }
  public Iterator rbegin() { return new Iterator(_head.prev); }

  // methods to insert values...
  public void pushFront(double  dta)
  {
    Node temp = new Node();
    temp.data = dta;
    // The old first node's prev is set before _head.next is replaced, while that node is still
    // reachable; on an empty list this sets _head.prev, so the new node is also the last.
    _head.next.prev = temp;
    temp.next = _head.next;
    temp.prev = _head;
    _head.next = temp;
    _size++;
  }

  public void pushBack(double  dta)
  {
    Node temp = new Node();
    temp.data = dta;
    _head.prev.next = temp;
    temp.prev = _head.prev;
    temp.next = _head;
    _head.prev = temp;
    _size++;
  }

  public void insertBefore(Iterator pos, double  dta)
  {
    Node temp = new Node();
    temp.data = dta;
    pos._ptr.prev.next = temp;
    temp.prev = pos._ptr.prev;
    temp.next = pos._ptr;
    pos._ptr.prev = temp;
    _size++;
  }

  public void insertAfter(Iterator pos, double  dta)
  {
    Node temp = new Node();
    temp.data = dta;
    pos._ptr.next.prev = temp;
    temp.next = pos._ptr.next;
    temp.prev = pos._ptr;
    pos._ptr.next = temp;
    _size++;
  }

  //===============   internal definitions   ===================

  class    Node implements Serializable
  {
    Node next;
    Node prev;
    double data;
  }

  private Node _head = new Node();
  private long _size;

}
