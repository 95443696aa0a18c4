/*
 * Builds a tree of Values from a flat sequence of start, value and end calls. Each open container
 * keeps its item list on one stack and its kind on a parallel stack. An end marker folds the
 * innermost list into an array or map and adds it one level up. The value becomes complete once
 * nothing is open.
 */
package protocol.core.buffer;

import protocol.core.value.Value;
import protocol.core.value.Values;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Collects the values read from one source into a whole top-level value: startArray and startMap
 * open a container, the end marker closes it, and peek returns the value once it is complete.
 */
public final class ValueBuffer {

    private final Deque<List<Value>> open = new ArrayDeque<List<Value>>();
    /**
     * Pushed and popped together with open, so the top entry always tells whether the top list
     * becomes a map.
     */
    private final Deque<Boolean> openIsMap = new ArrayDeque<Boolean>();
    private Value complete;

    public void startArray(int count) {
        open.push(new ArrayList<Value>(count));
        openIsMap.push(false);
    }

    public void startMap(int count) {
        // Capacity is count × 2 because keys and values are stored alternating in one list.
        open.push(new ArrayList<Value>(count * 2));
        openIsMap.push(true);
    }

    /**
     * For [1,[2]]: startArray(2), add 1, startArray(1), add 2, and an end puts [2] into the outer
     * list; a second end leaves nothing open, so [1,[2]] becomes complete.
     */
    public void add(Value value) {
        if (value.isEnd()) {
            // An end marker with no open container makes ArrayDeque.pop throw
            // NoSuchElementException.
            List<Value> items = open.pop();
            value = openIsMap.pop() ? Values.ofMap(items) : Values.ofArray(items);
        }
        if (open.isEmpty()) {
            // A value added while nothing is open replaces any earlier complete value unless
            // discard or peek has been used in between.
            complete = value;
        } else {
            open.peek().add(value);
        }
    }

    public Value peek() {
        return complete;
    }

    public void discard() {
        complete = null;
    }
}
