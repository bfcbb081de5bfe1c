/**
 * Holds spawnPoint, a shared static array whose elements start as 0, 0, 1.
 */
public final class StepTable {
    public static int[] spawnPoint = { 0, 0, 1 };
}
