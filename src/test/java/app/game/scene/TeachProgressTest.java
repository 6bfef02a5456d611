/*
 * TeachProgress steps through a tutorial, keeps a running total of per-step amounts, and chooses
 * its line set by kind. handleKeys moves a step on only when the key state matches what that step
 * waits for. The tests check the totals against the 35 lines loaded for each kind, and check which
 * key arrays advance which steps.
 */
package app.game.scene;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import game.core.DataUtil;

public class TeachProgressTest
{
    @Test
    public void totalsFollowTheStepAmounts()
    {
        TeachProgress teach = new TeachProgress(23, (byte)0, (byte)0);
        String[] kind0 = DataUtil.loadStrings("0teach0");
        assertEquals(35, kind0.length);
        assertArrayEquals(kind0, teach.getLines());
        int total = 0;
        for(int step = 0; step < 23; step++)
        {
            // Steps 0 to 8, 12 and 13 count 1 and the other twelve count 2: 11 × 1 + 12 × 2 = 35,
            // one for each line.
            int amount = step < 9 || step == 12 || step == 13 ? 1 : 2;
            assertEquals("total before step " + step, total, teach.getTotal());
            assertEquals("amount of step " + step, amount, teach.getCurrent());
            assertFalse(teach.isFinished());
            teach.advance();
            total += amount;
        }
        assertEquals(35, teach.getTotal());
        assertTrue(teach.isFinished());
        // Advancing past the last step changes neither the step nor the total.
        teach.advance();
        assertEquals(23, teach.getStep());
        assertEquals(35, teach.getTotal());
        // A new kind swaps the lines but keeps the step and the total.
        teach.setKind((byte)1);
        assertEquals(35, teach.getLines().length);
        assertFalse(Arrays.equals(kind0, teach.getLines()));
        assertArrayEquals(DataUtil.loadStrings("0teach1"), teach.getLines());
        assertEquals(23, teach.getStep());
        assertEquals(35, teach.getTotal());
    }

    @Test
    public void keysAdvanceOnlyTheStepsThatWaitForThem()
    {
        new KeyState("key", 59);
        // Only the static bitMasks is used; the KeyState object is dropped.
        int[] m = KeyState.bitMasks;
        TeachProgress teach = new TeachProgress(23, (byte)0, (byte)0);
        teach.advance();
        // The second entry holds the keys held and the first the keys latched: step 9 ignores m[5]
        // held and moves on only when it is latched.
        teach.handleKeys(new int[] {0, m[1] | m[2]});
        assertEquals("up must be held alone", 1, teach.getStep());
        teach.handleKeys(new int[] {0, m[1]});
        assertEquals(2, teach.getStep());
        teach.handleKeys(new int[] {0, m[3]});
        assertEquals("waits until every direction is released", 2, teach.getStep());
        teach.handleKeys(new int[] {0, 0});
        assertEquals(3, teach.getStep());
        while(teach.getStep() < 9)
            teach.advance();
        teach.handleKeys(new int[] {m[15], m[5]});
        assertEquals("slot 5 held but not latched", 9, teach.getStep());
        teach.handleKeys(new int[] {m[5], 0});
        assertEquals(10, teach.getStep());
        teach.handleKeys(new int[] {m[15], 0});
        assertEquals(11, teach.getStep());
        teach.handleKeys(new int[] {m[21], 0});
        assertEquals(12, teach.getStep());
        // -1 sets every bit in both entries, and step 12 still does not move.
        teach.handleKeys(new int[] {-1, -1});
        assertEquals("step 12 waits for no key", 12, teach.getStep());
    }
}
