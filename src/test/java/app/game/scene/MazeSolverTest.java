package app.game.scene;

import static org.junit.Assert.*;

import org.junit.Test;

public class MazeSolverTest
{
    // '#' is terrain 0 (blocked), '.' terrain 1 (passable), '-' a negative cell (never blocks)
    private static final byte[] BLOCKED = {0, 1};

    /**
     * Builds a rows-by-columns grid with one terrain byte per cell, indexed [y][x][0]; every row
     * is taken to be as long as the first.
     */
    private static byte[][][] map(String[] rows)
    {
        byte[][][] map = new byte[rows.length][rows[0].length()][1];
        for(int y = 0; y < rows.length; y++)
            for(int x = 0; x < rows[y].length(); x++)
            {
                char c = rows[y].charAt(x);
                // '-' becomes -1, which walk treats as free without looking it up in BLOCKED.
                map[y][x][0] = (byte)(c == '#' ? 0 : c == '-' ? -1 : 1);
            }
        return map;
    }

    private static final String[] WALL = {
        "#######",
        "#.--..#",
        "#..#..#",
        "#..#..#",
        "#..#..#",
        "#.....#",
        "#######"};

    /** Follows the route, checking each step lands on a free cell not yet on it; returns the end. */
    private static int[] walk(int x, int y, byte[][][] terrain, byte[] path, int last)
    {
        // Step codes 1 to 4 move up, down, left and right through index code - 1; y grows
        // downward.
        int[] dx = {0, 0, -1, 1};
        int[] dy = {-1, 1, 0, 0};
        boolean[][] seen = new boolean[terrain.length][terrain[0].length];
        seen[y][x] = true;
        for(int i = 0; i <= last; i++)
        {
            assertTrue(path[i] >= 1 && path[i] <= 4);
            x += dx[path[i] - 1];
            y += dy[path[i] - 1];
            int cell = terrain[y][x][0];
            assertTrue("step " + i + " lands on a free cell", cell < 0 || BLOCKED[cell] != 0);
            // A cell seen twice would mean a backed-out detour was left in the route.
            assertFalse("step " + i + " comes back to a cell of the route", seen[y][x]);
            seen[y][x] = true;
        }
        return new int[] {x, y};
    }

    @Test
    public void findsAPathAroundAWall()
    {
        byte[][][] terrain = map(WALL);
        byte[] path = new byte[20];
        // solve returns the index of the last step written, so the route holds last + 1 steps.
        int last = MazeSolver.solve((byte)2, (byte)3, (byte)4, (byte)3, terrain, path, (byte)1, (byte)1, BLOCKED);
        // The route from (2, 3) to (4, 3) crosses both '-' cells on row 1, so negative cells must
        // not block.
        assertEquals("up, up, right, right, down, down", 5, last);
        assertArrayEquals(new int[] {4, 3}, walk(2, 3, terrain, path, last));
    }

    @Test
    public void aDeadEndIsLeftOffTheRoute()
    {
        // From (1, 2) the search goes down into the dead end at (1, 4), backs out to (1, 3) and
        // goes on right; the route must not turn back into (1, 3).
        byte[][][] terrain = map(new String[] {
            "#######",
            "#...#.#",
            "#..#..#",
            "#.....#",
            "#.##..#",
            "##....#",
            "#.....#",
            "#######"});
        byte[] path = new byte[20];
        int last = MazeSolver.solve((byte)1, (byte)2, (byte)2, (byte)6, terrain, path, (byte)1, (byte)1, BLOCKED);
        assertArrayEquals(new int[] {2, 6}, walk(1, 2, terrain, path, last));
    }

    @Test
    public void givesUpWhenTheTargetIsWalledOff()
    {
        // The corridor dead-ends at the wall; backtracking reaches step 0 and the search stops.
        byte[][][] terrain = map(new String[] {
            "#######",
            "#...#.#",
            "#######"});
        byte[] path = new byte[20];
        assertEquals(-1, MazeSolver.solve((byte)1, (byte)1, (byte)5, (byte)1, terrain, path, (byte)1, (byte)1, BLOCKED));
    }

    @Test
    public void reportsAFullBuffer()
    {
        // The path around the wall takes six steps; five slots are not enough.
        byte[] path = new byte[5];
        // Six steps need six slots; with five the result is -2 rather than a route.
        assertEquals(-2, MazeSolver.solve((byte)2, (byte)3, (byte)4, (byte)3, map(WALL), path, (byte)1, (byte)1, BLOCKED));
    }
}
