public final class Node {

    public int start;
    public int end;
    public int count;
    public float weight;
    public float score;
    // Next link in the linked list
    public Node next = null;

    public Node(EdgeTable edgeTable) {
    }
}
