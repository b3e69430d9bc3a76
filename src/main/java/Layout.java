/**
 * Holds constant integer tables: a four-zero array, two tables of eight coordinate pairs and four
 * sizes; interface fields are implicitly public static final, so implementers read them
 * unqualified.
 */
public interface Layout {

    static final int[] zeros = {
         0, 0, 0, 0
    };

    static final int[][] points = {
         { 43, 128 },
         { 68, 128 },
         { 43, 128 },
         { 18, 128 },
         { 21, 123 },
         { 46, 123 },
         { 21, 123 },
         { -5, 123 }
    };

    static final int[][] offsets = {
         { 54, 93 },
         { 82, 93 },
         { 73, 93 },
         { 45, 93 }, 
         { 52, 92 },
         { 77, 92 },
         { 83, 92 },
         { 52, 92 }, 
    };

    static final int[] sizes = {
        16, 16, 23, 23
    };
}
