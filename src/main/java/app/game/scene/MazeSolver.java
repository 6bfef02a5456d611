/*
 * Finds a grid path for an actor with a given width and height, from a source cell to a target
 * cell, and writes direction codes into a buffer supplied by the caller. solve runs a depth-first
 * search. chooseDirection proposes the next untried direction, ordered by Manhattan distance to
 * the target. tryMove checks the map bounds, the visited cells and the terrain (through isBlocked)
 * before moving the current position. When a step runs out of directions, the previous move is
 * undone. The position and the visited grid live only for one call.
 */
package app.game.scene;

/* program name: MazeSolver.java */
public class MazeSolver
{

    // Depth-first search that tries the directions closest to the target first.
    // Directions 1..4 are written to pathBuffer; returns the index of the last step,
    // -1 when it has to backtrack to the first step, -2 when the buffer runs out.
    public static byte solve(byte sourceX, byte sourceY, byte targetX, byte targetY,
        byte terrainMap[][][], byte pathBuffer[], byte actorWidth, byte actorHeight,
        byte blockedTerrain[])
    {
        int srcPos[] = {
            sourceX, sourceY
        };
        int destPos[] = {
            targetX, targetY
        };
        int dimensions[] = {
            actorWidth, actorHeight
        };
        int mapSize[] = {
            terrainMap[0].length, terrainMap.length
        };
        // Code c uses index c-1: 1 is y-1, 2 is y+1, 3 is x-1, 4 is x+1.
        int dx[] = {
            0, 0, -1, 1
        };
        int dy[] = {
            -1, 1, 0, 0
        };
        // Indexed [y][x], like terrainMap, whose width is the length of one row.
        boolean visited[][] = new boolean[mapSize[1]][mapSize[0]];
        visited[srcPos[1]][srcPos[0]] = true;
        int stepIndex = -1;
        boolean completed = false;
        do
        {
            if(completed)
                break;
            stepIndex++;
            if(stepIndex >= pathBuffer.length)
                return -2;
            boolean moved = false;
            do
            {
                if(moved)
                    break;
                pathBuffer[stepIndex] = chooseDirection(srcPos, destPos, stepIndex, pathBuffer, dx, dy);
                // Above 4 means every direction from this cell was tried. The cell is unmarked,
                // the previous step's delta is subtracted, and that step's slot keeps its code, so
                // the next chooseDirection call moves on to its next ranked direction.
                if(pathBuffer[stepIndex] > 4)
                {
                    if(stepIndex - 1 >= 0)
                    {
                        visited[srcPos[1]][srcPos[0]] = false;
                        srcPos[0] -= dx[pathBuffer[stepIndex - 1] - 1];
                        srcPos[1] -= dy[pathBuffer[stepIndex - 1] - 1];
                        pathBuffer[stepIndex] = 0;
                        stepIndex--;
                    }
                    // Once the index is back at 0 or below, the search stops with -1.
                    if(stepIndex <= 0)
                    {
                        completed = true;
                        return -1;
                    }
                    continue;
                }
                // If the move is refused, the failed code stays in the slot, so the next pass gets
                // the following ranked direction. If it succeeds, the outer loop advances to a new
                // step.
                if(tryMove(srcPos, dx, dy, pathBuffer, stepIndex, 4, mapSize, visited, terrainMap, dimensions, blockedTerrain))
                {
                    if(srcPos[0] == destPos[0] && srcPos[1] == destPos[1])
                        completed = true;
                    moved = true;
                }
            } while(true);
        } while(true);
        // The path holds stepIndex+1 moves. Example: for a 1x1 actor on open ground with a zeroed
        // buffer, a target two cells to the right returns 1 with the buffer holding 4, 4.
        return (byte)stepIndex;
    }

    /**
     * The footprint covers width columns around x (for even widths the extra column is on the
     * left, so width 2 covers x-1 and x) and height rows ending at y, so height 3 covers y-2..y. A
     * cell value of 0 or more blocks when blockedTerrain at that value is 0, and negative values
     * never block.
     */
    private static boolean isBlocked(int x, int y, byte terrainMap[][][], int dimensions[], byte blockedTerrain[])
    {
        for(int ox = -(dimensions[0] / 2); ox < dimensions[0] / 2 + dimensions[0] % 2; ox++)
        {
            for(int oy = -(dimensions[1] - 1); oy <= 0; oy++)
            {
                int cellValue = terrainMap[y + oy][x + ox][0];
                if(cellValue >= 0 && blockedTerrain[cellValue] == 0)
                    return true;
            }

        }

        return false;
    }

    /**
     * The four directions are ranked by distance after the step: first the first nearest one, then
     * a second equally near one if there is one, then those farther away in index order. An empty
     * slot gets the first rank, any other code gets the rank that follows it, and 5 comes after
     * the last rank. Example: from (1,1) to (3,1) the distances are 3, 3, 3, 1, giving the order
     * 4, 1, 2, 3.
     */
    private static byte chooseDirection(int srcPos[], int destPos[], int stepIndex, byte pathBuffer[], int dx[], int dy[])
    {
        int dist[] = new int[4];
        int rank[] = new int[4];
        int bestDist = 32767;
        for(int d = 0; d < 4; d++)
            dist[d] = Math.abs((srcPos[0] + dx[d])-destPos[0]) + Math.abs((srcPos[1] + dy[d])-destPos[1]);

        int idx = 2;
        for(int d = 0; d < 4; d++)
            if(dist[d] < bestDist)
            {
                rank[0] = d + 1;
                bestDist = dist[d];
            }

        if(pathBuffer[stepIndex] == 0)
            return (byte)rank[0];
        for(int d = (rank[1] = -1) + 1; d < 4; d++)
            if(dist[d] == bestDist && d != rank[0] - 1)
            {
                rank[1] = d + 1;
                break;
            }

        if(rank[1] != -1)
        {
            for(int d = 0; d < 4; d++)
                if(dist[d] != bestDist)
                {
                    rank[idx] = d + 1;
                    idx++;
                }

        } else
        {
            for(int d = 0; d < 4; d++)
                if(dist[d] != bestDist)
                {
                    rank[idx - 1] = d + 1;
                    idx++;
                }

        }
        if(pathBuffer[stepIndex] == rank[0])
            return (byte)rank[1];
        if(pathBuffer[stepIndex] == rank[1])
            return (byte)rank[2];
        if(pathBuffer[stepIndex] == rank[2])
            return (byte)rank[3];
        else
            return (byte)5;
    }

    private static boolean tryMove(int srcPos[], int dx[], int dy[], byte pathBuffer[], int stepIndex, int maxDir, int mapSize[], boolean visited[][], byte terrainMap[][][], 
        int dimensions[], byte blockedTerrain[])
    {
        int nx = srcPos[0] + dx[pathBuffer[stepIndex] - 1];
        int ny = srcPos[1] + dy[pathBuffer[stepIndex] - 1];
        if(pathBuffer[stepIndex] > maxDir)
            return false;
        // The bounds test uses the whole footprint, so every covered column and the rows from
        // ny-(height-1) to ny must lie inside the map.
        if(nx + dimensions[0] / 2 + dimensions[0] % 2 - 1 >= mapSize[0] || nx - dimensions[0] / 2 < 0)
            return false;
        if(ny >= mapSize[1] || ny - (dimensions[1] - 1) < 0)
            return false;
        if(visited[ny][nx])
            return false;
        if(isBlocked(nx, ny, terrainMap, dimensions, blockedTerrain))
            return false;
        srcPos[0] = nx;
        srcPos[1] = ny;
        // Only the anchor cell is marked as visited, not the whole footprint.
        visited[srcPos[1]][srcPos[0]] = true;
        return true;
    }
}
