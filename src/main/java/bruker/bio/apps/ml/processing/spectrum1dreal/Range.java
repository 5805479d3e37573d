package bruker.bio.apps.ml.processing.spectrum1dreal;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

/**
 * Class describing a single interval [start, end].
 */
public class Range {
    private final double start;
    private final double end;
    
    /**
     * Rejects end <= start, so no Range is empty or zero-width.
     */
    public Range(double start, double end) {
        if(end <= start) {
            throw new MLException(MLResources.msg("msg.modRegionsWrongRange"));
        }
        
        this.start = start;
        this.end = end;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }
    
    @Override
    public String toString() {
        return "Range{" +
                "start=" + start +
                ", end=" + end +
                '}';
    }
    
    /**
     * Merge a list of ranges such that the return value contains
     * a list of ranges excluding any overlapping ranges.
     * If two ranges are adjacent, they will be merged as well.
     *
     * This method modifies the original list!
     *
     * @param rangeList List of ranges to merge.
     * @return List of merged, non-overlapping ranges.
     */
    public static List<Range> mergeRanges(List<Range> rangeList) {
        // An empty list is returned as the same instance.
        if (rangeList.isEmpty()) {
            return rangeList;
        }
        
        // sort ranges according to start point
        rangeList.sort(Comparator.comparingDouble(r -> r.start));

        // add all ranges to stack and merge them:
        Deque<Range> rangeStack = new ArrayDeque<>();
        rangeStack.push(rangeList.get(0));

        // The first range is visited again, and merging it with itself changes nothing.
        for (Range r : rangeList) {
            Range top = Objects.requireNonNull(rangeStack.peek());

            // if the ranges are disjoint (no overlap or touching end-to-start),
            // just push to stack
            if (top.end < r.start) {
                rangeStack.push(r);
            } else {
                // there has to be an overlap => merge ranges by updating the end point
                if (top.end < r.end) {
                    // Range is immutable, so the top is replaced. A range inside the top leaves it
                    // as it is.
                    rangeStack.pop();
                    rangeStack.push(new Range(top.start, r.end));
                }
            }
        }

        List<Range> mergedRangeList = new ArrayList<>(rangeStack);
        // The ArrayDeque iterates from the top of the stack, so reversing restores ascending start
        // order.
        Collections.reverse(mergedRangeList);

        return mergedRangeList;
    }
    
    /**
     * @param total  Range to calculate difference from.
     * @param remove List of ranges to remove from supplied range.
     * @return List of ranges describing the difference.
     */
    public static List<Range> removeRanges(Range total, List<Range> remove) {
        // sort and merge all ranges to remove them afterwards
        List<Range> merged = Range.mergeRanges(remove);

        // create ranges of inverse list from -infinity to infinity
        // for all ranges from gaps between merged sub-ranges
        List<Range> inverted = new ArrayList<>();
        // n merged ranges give n+1 gaps spanning -infinity to +infinity. The merged ranges never
        // touch, so each gap has start < end. Example: [1,2] and [4,5] give (-inf,1), (2,4) and
        // (5,inf).
        for (int i = 0; i < merged.size() + 1; i++) {
            double start = i > 0 ? merged.get(i - 1).end : Double.NEGATIVE_INFINITY;
            double end = i < merged.size() ? merged.get(i).start : Double.POSITIVE_INFINITY;
            inverted.add(new Range(start, end));
        }

        // calculate intersection of inverted list to get
        // the difference between total range and merged ranges
        List<Range> intersected = new ArrayList<>();
        for (Range r : inverted) {
            // check if ranges overlap at all
            if(total.end >= r.start && total.start <= r.end) {
                double start = Math.max(r.start, total.start);
                double end = Math.min(r.end, total.end);

                if(start < end) {
                    intersected.add(new Range(start, end));
                }
            }
        }
        
        return intersected;
    }

}
