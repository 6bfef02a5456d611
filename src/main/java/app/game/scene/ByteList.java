/*
 * A growable list of byte arrays backed by an array that grows by ten slots whenever it is full.
 * removeAt closes the gap by shifting later entries down. get and first index the backing array
 * directly, without checking against count.
 */
package app.game.scene;

/* program name: ByteList.java */
public class ByteList
{
    public ByteList()
    {
        items = new byte[10][];
        size = 0;
    }

    public ByteList(int capacity)
    {
        items = new byte[capacity][];
        size = 0;
    }

    public void add(byte value[])
    {
        if(size < items.length)
        {
            items[size] = value;
        } else
        {
            // Example: a full list of 10 moves into 20 slots, and the new entry goes to index 10.
            byte temp[][] = new byte[items.length + 10][];
            System.arraycopy(items, 0, temp, 0, items.length);
            temp[size] = value;
            items = temp;
        }
        size++;
    }

    public byte[] get(int index)
    {
        return items[index];
    }

    public int count()
    {
        return size;
    }

    public byte[] first()
    {
        return items[0];
    }

    public void removeAt(int index)
    {
        // Example: size 5 and index 1 copies entries 2..4 into 1..3, and size drops to 4.
        System.arraycopy(items, index + 1, items, index, (size - 1) - index);
        size--;
    }

    public void clear()
    {
        items = new byte[10][];
        size = 0;
    }

    byte items[][];
    int size;
}
