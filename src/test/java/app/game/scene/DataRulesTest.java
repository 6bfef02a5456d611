/*
 * Checks the data rules under the scenes: KeyState's key-to-slot tables in both schemes and its
 * held, pending and latched bits. It also checks DataUtil's readers, packer, segment lookup and
 * shipped string files, and RecordStoreHelper's write, read and delete cycle. Only the record
 * store test boots the headless emulator.
 */
package app.game.scene;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.Headless;

import game.core.DataUtil;

public class DataRulesTest
{
    @Test
    public void keyFileMapsBothSchemes()
    {
        KeyState keys = new KeyState("key", 59);
        // In scheme 0 the arrow, fire and soft key codes and the digit keys each map to a slot,
        // and keys with no slot, such as '0' and '#', give 0.
        int[][] expected = {{-1, 1}, {-5, 5}, {-6, 6}, {-7, 7}, {'2', 1}, {'8', 2}, {'4', 3}, {'6', 4}, {'5', 5},
            {'7', 21}, {'1', 15}, {'0', 0}, {'#', 0}};
        for(int i = 0; i < expected.length; i++)
            assertEquals(expected[i][1], keys.slotOf(expected[i][0]));
        // Scheme 1 remaps the digits, so '1' now gives slot 1 where scheme 0 gave it 15.
        keys.setState((byte)1);
        int[][] second = {{-2, 2}, {'1', 1}, {'7', 2}, {'4', 3}, {'5', 4}, {'6', 5}, {'8', 21}, {'2', 15}};
        for(int i = 0; i < second.length; i++)
            assertEquals(second[i][1], keys.slotOf(second[i][0]));
    }

    @Test
    public void aReleaseStaysHeldUntilTheFrameEnds()
    {
        KeyState keys = new KeyState("key", 59);
        keys.press('2');
        keys.tickCounters();
        keys.press('6');
        assertEquals("the newest held direction", 3, keys.findLowestCounter());
        // markPending only queues the release: the held bit for '6' stays set until flushPending
        // runs.
        keys.markPending('6');
        assertTrue((keys.getHeld() & KeyState.bitMasks[4]) != 0);
        keys.flushPending();
        assertEquals(0, keys.getHeld() & KeyState.bitMasks[4]);
        assertEquals(0, keys.findLowestCounter());
        // The pressed bits are kept apart from the held ones, so they survive the flush and go
        // only on clearPressed.
        assertTrue("presses stay latched", (keys.getPressed() & KeyState.bitMasks[4]) != 0);
        keys.clearPressed();
        assertEquals(0, keys.getPressed());
    }

    @Test
    public void readersFollowTheirLayouts()
    {
        // The first six bytes are a row count of 2 and rows each led by their length: length 1
        // then 7, and length 2 then -1 and 5.
        byte[] data = {2, 1, 7, 2, -1, 5, 1, 2, 0x34, 0x12, -10, -1, 0, 0, 1, 0x2C};
        int[] pos = {0};
        byte[][] matrix = DataUtil.readByteMatrix(data, null, pos);
        assertArrayEquals(new byte[] {7}, matrix[0]);
        assertArrayEquals(new byte[] {-1, 5}, matrix[1]);
        pos[0] = 6;
        // From index 6 comes a one-row short matrix of length 2, each short low byte first: 0x34,
        // 0x12 gives 0x1234, and -10, -1 gives -10.
        short[][] shorts = DataUtil.readShortMatrix(data, null, pos);
        assertArrayEquals(new short[] {0x1234, -10}, shorts[0]);
        // readInt reads four bytes high byte first, so 0, 0, 1, 0x2C gives 256 + 44 = 300.
        assertEquals(300, DataUtil.readInt(data, 12));
        // The packed form is the row count, then every row's length, then all the row bytes: count
        // 2, lengths 2 and 1, then bytes 1, 2, 3.
        assertArrayEquals(new byte[] {2, 2, 1, 2, 1, 3}, DataUtil.packByteMatrix(new byte[][] {{1, 2}, {3}}));
        assertEquals(2, DataUtil.findSegment(DataUtil.stageBounds[0][0], 13));
        assertEquals(0, DataUtil.findSegment(DataUtil.stageBounds[0][0], 30));
    }

    @Test
    public void shippedStringsLoadEveryEntry()
    {
        // The help and begin files must hold whole pages, so their line counts are multiples of
        // the first entry of the matching page-size table.
        assertEquals(0, DataUtil.loadStrings("0help0").length % DataUtil.helpPageLines[0][0]);
        assertEquals(5, DataUtil.loadStrings("0stageInf").length);
        assertEquals(35, DataUtil.loadStrings("0teach0").length);
        assertEquals(35, DataUtil.loadStrings("0teach1").length);
        assertEquals(0, DataUtil.loadStrings("0begin").length % DataUtil.hintPageLines[0][0]);
        String[] names = {"about", "bossdie0", "bossdie1", "win"};
        for(int i = 0; i < names.length; i++)
        {
            String[] lines = DataUtil.loadStrings("0" + names[i]);
            assertTrue(lines.length > 0 && lines[lines.length - 1].length() > 0);
        }
    }

    @Test
    public void recordStoreRoundTrip()
    {
        Headless.main(new String[] {"--usesystemclassloader"});
        RecordStoreHelper store = new RecordStoreHelper("t");
        assertEquals(0, store.getRecordCount());
        store.addRecord(new byte[] {1, 2, 3}, 0, 3);
        // writeRecord replaces record 1 with two bytes taken from offset 1 of its array, so 8 and
        // 7 replace 1, 2, 3 and the count stays 1.
        store.writeRecord(1, new byte[] {9, 8, 7, 6}, 1, 2);
        store.closeStore();
        assertArrayEquals(new byte[] {8, 7}, store.readRecord(1));
        assertEquals(1, store.getRecordCount());
        store.deleteStore();
        assertEquals(0, new RecordStoreHelper("t").getRecordCount());
    }
}
