/*
 * Holds int arrays in insertion order in a backing array that gains ten slots each time it runs
 * out of room. clear starts again with a fresh array of ten. get and first read the backing array
 * without comparing against count.
 */
package app.game.scene;

/* program name: IntList.java */
public class IntList {

    public IntList() {
        items = new int[10][];
        size = 0;
    }

    public IntList(int initialCapacity) {
        items = new int[initialCapacity][];
        size = 0;
    }

    public void add(int[] item) {
        int capacity = items.length;

        if (size < capacity) {
            items[size] = item;
        } else {
            // Example: an initial capacity of 3 becomes 13 when the fourth item arrives.
            int next[][] = new int[capacity + 10][];
            System.arraycopy(items, 0, next, 0, capacity);
            next[size] = item;
            items = next;
        }
        size++;
    }

    public int[] get(int index) {
        return items[index];
    }

    public int count() {
        return size;
    }

    public int[] first() {
        return items[0];
    }

    public void removeAt(int index) {
        // Example: size 4 and index 0 moves items 1..3 down to 0..2.
        System.arraycopy(items, index + 1, items, index,
                size - index - 1);
        size--;
    }

    public void clear() {
        items = new int[10][];
        size = 0;
    }

    int items[][];

    int size;
}
