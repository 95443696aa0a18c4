/*
 * Tracks how many elements remain in each open array or map while a nested stream is read. Level 0
 * is the top level, of type 0, and it is never pushed.
 */
package protocol.stream;

import protocol.core.ProtocolException;

public final class NestingStack {

    private int depth = 0;
    private byte[] types = new byte[128];
    private int[] counts = new int[128];

    public NestingStack() {
        types[0] = 0;
    }

    public final void pushArray(int counter) {
        ensureCapacity();
        depth++;
        types[depth] = 1;
        counts[depth] = counter;
    }

    public final void pushMap(int counter) {
        ensureCapacity();
        depth++;
        types[depth] = 2;
        // A map counts keys and values separately, so a map of 3 entries expects 6 elements.
        counts[depth] = counter << 1;
    }

    public final void checkComplete() {
        // While elements remain there is nothing to check. At zero inside an array or map the end
        // call is overdue, and the top level never throws.
        if (counts[depth] > 0) {
            return;
        }
        if (types[depth] == 1)
            throw new ProtocolException("Array is end but readArrayEnd() is not called");
        else if (types[depth] == 2)
            throw new ProtocolException("Map is end but readMapEnd() is not called");
    }

    public final void decrementCount() {
        counts[depth]--;
    }

    public final void pop() {
        depth--;
    }

    private void ensureCapacity() {
        // Slot 0 is the top level, so with 128 slots at most 127 levels can be pushed.
        if (depth + 1 >= types.length) {
            throw new ProtocolException("Nesting depth exceeds " + (types.length - 1));
        }
    }

    public final int currentCount() {
        return counts[depth];
    }

    public final boolean isInArray() {
        return types[depth] == 1;
    }

    public final boolean isInMap() {
        return types[depth] == 2;
    }
}
