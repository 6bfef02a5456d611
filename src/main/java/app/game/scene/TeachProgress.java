/*
 * Tracks a guided step number and a running total built from per-step values in
 * DataUtil.stageBounds for the current level. Each step's value is read from stageBounds[level][1]
 * at the index findSegment returns for the step and stageBounds[level][0]. total is the sum over
 * the steps already finished. handleKeys advances when the key pattern for the step appears.
 * Changing the kind or the level reloads the text lines and recomputes the total from scratch.
 */
package app.game.scene;

import game.core.DataUtil;

/* program name: TeachProgress.java */
public class TeachProgress
{
    public TeachProgress(int totalSteps, byte kind, byte level)
    {
        step = 0;
        maxStep = totalSteps;
        this.kind = kind;
        this.level = level;
        total = 0;
        // current is the value for step 0, and total stays 0 because no step is finished yet.
        current = DataUtil.stageBounds[level][1][DataUtil.findSegment(DataUtil.stageBounds[level][0], step)];
        loadLines();
    }

    private void loadLines()
    {
        lines = null;
        table = null;
        // Example: level 2 and kind 1 load "2teach1". For any other unit type, getLines returns
        // null.
        if(DataUtil.unitTypes[level] == 0)
            lines = DataUtil.loadStrings(level + "teach" + kind);
    }

    public void setKind(byte kind)
    {
        this.kind = kind;
        loadLines();
        recalculate();
    }

    public void setLevel(byte level)
    {
        this.level = level;
        loadLines();
        recalculate();
    }

    /**
     * Sums the values of steps 0..step-1 under the new level, then reads the current step's value.
     * Example: at step 3 it adds the values of steps 0, 1 and 2.
     */
    private void recalculate()
    {
        total = 0;
        for(int i = 0; i < step; i++)
            total += DataUtil.stageBounds[level][1][DataUtil.findSegment(DataUtil.stageBounds[level][0], i)];

        current = DataUtil.stageBounds[level][1][DataUtil.findSegment(DataUtil.stageBounds[level][0], step)];
    }

    public void advance()
    {
        if(step < maxStep)
        {
            step++;
            // Adding current before the step changes keeps total equal to the sum of the finished
            // steps. At maxStep nothing changes, so isFinished stays true.
            total += current;
            current = DataUtil.stageBounds[level][1][DataUtil.findSegment(DataUtil.stageBounds[level][0], step)];
        }
    }

    public int getTotal()
    {
        return total;
    }

    public int getCurrent()
    {
        return current;
    }

    public int getStep()
    {
        return step;
    }

    public boolean isFinished()
    {
        return step == maxStep;
    }

    // Steps 1..8 wait for one direction key alone, then for all of them released;
    // steps 9..11 wait for a single key press
    public void handleKeys(int keys[])
    {
        switch(step)
        {
        case 1: // '\001'
            // keys[1] is the held-key set: slot 1 must be held while slots 2 to 4 are all up.
            if((keys[1] & KeyState.bitMasks[1]) != 0 && (keys[1] & KeyState.bitMasks[2]) == 0 && (keys[1] & KeyState.bitMasks[3]) == 0 && (keys[1] & KeyState.bitMasks[4]) == 0)
                advance();
            break;

        case 2: // '\002'
            // A key still held from the previous step has to be released before the next direction
            // counts.
            if((keys[1] & (KeyState.bitMasks[1] | KeyState.bitMasks[2] | KeyState.bitMasks[3] | KeyState.bitMasks[4])) == 0)
                advance();
            break;

        case 3: // '\003'
            if((keys[1] & KeyState.bitMasks[1]) == 0 && (keys[1] & KeyState.bitMasks[2]) != 0 && (keys[1] & KeyState.bitMasks[3]) == 0 && (keys[1] & KeyState.bitMasks[4]) == 0)
                advance();
            break;

        case 4: // '\004'
            if((keys[1] & (KeyState.bitMasks[1] | KeyState.bitMasks[2] | KeyState.bitMasks[3] | KeyState.bitMasks[4])) == 0)
                advance();
            break;

        case 5: // '\005'
            if((keys[1] & KeyState.bitMasks[1]) == 0 && (keys[1] & KeyState.bitMasks[2]) == 0 && (keys[1] & KeyState.bitMasks[3]) != 0 && (keys[1] & KeyState.bitMasks[4]) == 0)
                advance();
            break;

        case 6: // '\006'
            if((keys[1] & (KeyState.bitMasks[1] | KeyState.bitMasks[2] | KeyState.bitMasks[3] | KeyState.bitMasks[4])) == 0)
                advance();
            break;

        case 7: // '\007'
            if((keys[1] & KeyState.bitMasks[1]) == 0 && (keys[1] & KeyState.bitMasks[2]) == 0 && (keys[1] & KeyState.bitMasks[3]) == 0 && (keys[1] & KeyState.bitMasks[4]) != 0)
                advance();
            break;

        case 8: // '\b'
            if((keys[1] & (KeyState.bitMasks[1] | KeyState.bitMasks[2] | KeyState.bitMasks[3] | KeyState.bitMasks[4])) == 0)
                advance();
            break;

        case 9: // '\t'
            // keys[0] is the pressed set, so a new press of slot 5 is needed. Steps 10 and 11 do
            // the same with slots 15 and 21.
            if((keys[0] & KeyState.bitMasks[5]) != 0)
                advance();
            break;

        case 10: // '\n'
            if((keys[0] & KeyState.bitMasks[15]) != 0)
                advance();
            break;

        case 11: // '\013'
            if((keys[0] & KeyState.bitMasks[21]) != 0)
                advance();
            break;

        // Nothing here moves past step 0, so only a direct advance call does.
        default:
            break;
        }
    }

    public String[] getLines()
    {
        return lines;
    }

    public short[][] getTable()
    {
        return table;
    }

    private int step;
    private int maxStep;
    private String lines[];
    private short table[][];
    private byte kind;
    private byte level;
    private int total;
    private int current;
}
