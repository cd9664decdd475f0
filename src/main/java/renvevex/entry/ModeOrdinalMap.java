/*
 * Builds, once when the class loads, a table that maps positions to switch branch numbers 1 to 9:
 * positions 0 and 1 give 1 and 2, position 6 gives 3, positions 2 to 5 give 4 to 7, and positions
 * 7 and 8 give 8 and 9.
 */
package renvevex.entry;

import util.Outlines;

/**
 * Lookup table from an enum ordinal to its switch branch index.
 */
public abstract class ModeOrdinalMap {
    public static final int[] ordinals;

    static {
        int[] order = new int[Outlines.createArray(9).length];
        try { order[0] = 1; } catch (NoSuchFieldError e) {}
        try { order[1] = 2; } catch (NoSuchFieldError e) {}
        try { order[6] = 3; } catch (NoSuchFieldError e) {}
        try { order[2] = 4; } catch (NoSuchFieldError e) {}
        try { order[3] = 5; } catch (NoSuchFieldError e) {}
        try { order[4] = 6; } catch (NoSuchFieldError e) {}
        try { order[5] = 7; } catch (NoSuchFieldError e) {}
        try { order[7] = 8; } catch (NoSuchFieldError e) {}
        try { order[8] = 9; } catch (NoSuchFieldError e) {}
        // A slot that no try block writes keeps its default of 0.
        ordinals = order;
    }
}
