/**
 * Holds two public, non-final static buffer sizes that any code can reassign; the second is 120
 * more than the inherited Q.
 */
public final class BufferConstants implements GameConstants {
   public static int chunkSize = 5120;
   public static int chunkSizeExtended = GameConstants.Q + 120;
}
