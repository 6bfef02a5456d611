/*
 * Turns device key codes into logical slot numbers and tracks those slots as bit flags and
 * per-slot frame counters. The constructor loads a symbol list and a key map from a resource into
 * static fields shared by every instance. slotOf reads a key's column from the key-map row chosen
 * by setState. press and release set and clear bits in flags (word 0 holds keys pressed since the
 * last clearPressed, word 1 holds keys currently held). counters count up while a key is held and
 * down after it is released, and tickCounters advances them once per call.
 */
package app.game.scene;

import javax.microedition.lcdui.Canvas;

import game.core.DataUtil;

/* program name: KeyState.java */
public class KeyState
{
    /**
     * If reading the resource throws, only the stack trace is printed, and the arrays assigned
     * after the failing step stay unset.
     */
    public KeyState(String keyBank, int keyDimension)
    {
        try
        {
            byte keyList[] = new byte[keyDimension];
            DataUtil.loadResource(keyList, keyBank, 0);
            int pos[] = new int[1];
            symbols = DataUtil.readByteArray(keyList, symbols, pos);
            keyMap = DataUtil.readByteMatrix(keyList, keyMap, pos);
            // There are 24 slots, so slot numbers in the key map must lie in 0..23 to index
            // counters and to fit a bit in an int.
            bitMasks = new int[24];
            counters = new int[24];
            for(int i = 0; i < bitMasks.length; i++)
                bitMasks[i] = 1 << i;

            flags = new int[2];
            pendingFlags = new int[2];
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public void setState(byte keyState)
    {
        // Fresh arrays drop every flag, pending release and counter from the previous key-map row.
        flags = new int[2];
        pendingFlags = new int[2];
        counters = new int[24];
        state = keyState;
    }

    public byte getState()
    {
        return state;
    }

    // Column in the key map: '#' is 12, '*' is 13, digits 14..23,
    // other codes one past their place in symbols, unknown codes 0
    private int keyIndex(int keyCode)
    {
        int index = 0;
        if(keyCode == Canvas.KEY_POUND)
            index = 12;
        else if(keyCode == Canvas.KEY_STAR)
            index = 13;
        else if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            index = keyCode - Canvas.KEY_NUM0 + 14;
        else
        {
            int i;
            for(i = 0; i < symbols.length && keyCode != symbols[i]; i++);
            if(i < symbols.length)
                index = i + 1;
        }
        return index;
    }

    public void resetFlags()
    {
        flags = new int[2];
    }

    public void press(int keyCode)
    {
        int keyIndex = slotOf(keyCode);
        flags[0] |= 1 << keyIndex;
        flags[1] |= 1 << keyIndex;
        // A counter already counting up is left alone. A zero or negative counter (idle or just
        // released) restarts at 1.
        if(counters[keyIndex] <= 0)
            counters[keyIndex] = 1;
    }

    public void release(int keyCode)
    {
        int keyIndex = slotOf(keyCode);
        flags[1] &= ~(1 << keyIndex);
        counters[keyIndex] = -1;
    }

    public int slotOf(int keyCode)
    {
        return keyMap[state][keyIndex(keyCode)];
    }

    public void resetCounters()
    {
        for(int i = 0; i < counters.length; i++)
            counters[i] = 0;
    }

    public void clearFlags()
    {
        flags = new int[2];
    }

    public void tickCounters()
    {
        for(int i = 0; i < counters.length; i++)
            if(counters[i] > 0)
            {
                counters[i]++;
                // Example: a held key counts 1, 2, ... 127, then reaches 128 and drops back to 0.
                // A released key counts down to -127, then reaches -128 and resets to 0.
                if(counters[i] >= 128)
                    counters[i] = 0;
            } else
            if(counters[i] < 0)
            {
                counters[i]--;
                if(counters[i] <= -128)
                    counters[i] = 0;
            }
    }

    public int getPressed()
    {
        return flags[0];
    }

    public int getHeld()
    {
        return flags[1];
    }

    public void clearPressed()
    {
        flags[0] = 0;
    }

    public int getCounter(int slotIndex)
    {
        return counters[slotIndex];
    }

    public int[] getCounters()
    {
        return counters;
    }

    /**
     * The held bit is not cleared here. The slot is recorded in pendingFlags[1], and flushPending
     * clears all recorded slots at once, while the counter starts counting down at once.
     */
    public void markPending(int keyCode)
    {
        int keyIndex = slotOf(keyCode);
        pendingFlags[0] = 1;
        pendingFlags[1] |= 1 << keyIndex;
        counters[keyIndex] = -1;
    }

    public void flushPending()
    {
        if(pendingFlags[0] == 1)
        {
            flags[1] &= ~pendingFlags[1];
            pendingFlags[0] = 0;
            pendingFlags[1] = 0;
        }
    }

    public int getKeyCount()
    {
        return keyMap.length;
    }

    /**
     * Only slots 1 to 4 are checked. The result is the held slot with the smallest positive
     * counter, minus one, so 0..3, or -1 when none is counting up. Example: counters 0, 5, 3, 0
     * for slots 1..4 give slot 3, returned as 2.
     */
    public byte findLowestCounter()
    {
        int minValue = 0x7fffffff;
        int minIndex = -1;
        for(int slot = 1; slot < 5; slot++)
        {
            if(counters[slot] < minValue && counters[slot] > 0)
            {
                minValue = counters[slot];
                minIndex = slot - 1;
            }
        }

        return (byte)minIndex;
    }

    private static byte keyMap[][];
    private static byte symbols[];
    public static int bitMasks[];
    private int flags[];
    public int counters[];
    private byte state;
    private int pendingFlags[];
}
