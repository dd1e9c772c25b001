/*
 * Exercises Table in two ways. First, reads and writes go through TableAccessor and TableIterator
 * in a variable order the caller picks. Second, multiply, marginalize, divide, instantiate and
 * normalize are checked against hand-worked numbers and refused arguments. Every expected array is
 * read through values, so it follows the table's own sorted order (C before R), not the order
 * given to the constructor or accessor.
 */
package com.selreto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Table access in a chosen variable order and table algebra. */
class TableTest {

    /**
     * The same two-state variables are shared by every test, but each test builds fresh tables
     * over them, so no table contents carry from one test to another.
     */
    private static final Variable C = new Variable("C", 2);
    private static final Variable R = new Variable("R", 2);

    /**
     * Copies the table's storage, in sorted order, into an array sized by size(), so expected
     * arrays must be written in that order.
     */
    private static double[] values(Table table) {
        double[] result = new double[table.size()];
        table.copyTo(result);
        return result;
    }

    @Test
    void accessorAndIteratorUseTheGivenOrder() {
        // The table sorts C before R; in the order (R, C) the row is 2 * r + c
        Table table = new Table(new Variable[] {R, C});
        // In the order (R, C), R turns slowest: the input 1, 2, 3, 4 lands at (r0,c0), (r0,c1),
        // (r1,c0), (r1,c1).
        TableAccessor accessor = new TableAccessor(table, new Variable[] {R, C});
        accessor.copyFrom(new double[] {1, 2, 3, 4});
        // Sorted by C then R, the same cells read (c0,r0)=1, (c0,r1)=3, (c1,r0)=2, (c1,r1)=4.
        assertArrayEquals(new double[] {1, 3, 2, 4}, values(table), 0);
        // Indices follow the accessor's order, so {1, 0} means R = r1, C = c0, which holds 3.
        assertEquals(3, accessor.get(new int[] {1, 0}), 0);
        // R = r0, C = c1 replaces the 2 written earlier, which the table's own get confirms with
        // its states in C, R order.
        accessor.set(new int[] {0, 1}, 5);
        assertEquals(5, table.get(C.getStates().get(1), R.getStates().get(0)), 0);

        // The iterator walks (R, C) with C fastest, so it meets 1, 5, 3, 4. Each value is read
        // before it is overwritten with ten times itself.
        TableIterator iterator = new TableIterator(table, Arrays.asList(new VariableContext(R), new VariableContext(C)));
        double[] read = new double[4];
        for (int i = 0; i < 4; i++) {
            read[i] = iterator.getValue();
            iterator.setValue(10 * read[i]);
            iterator.increment();
        }
        assertArrayEquals(new double[] {1, 5, 3, 4}, read, 0);
        // The tenfold values back in sorted order: (c0,r0)=10, (c0,r1)=30, (c1,r0)=50, (c1,r1)=40.
        assertArrayEquals(new double[] {10, 30, 50, 40}, values(table), 0);
        // An accessor order that leaves out one of the table's variables (C here) is refused.
        assertThrows(IllegalArgumentException.class, () -> new TableAccessor(table, new Variable[] {R}));
    }

    @Test
    void algebraMatchesHandComputedNumbers() {
        // P(C) = (0.25, 0.75), P(R | C) = (0.8, 0.2 | 0.3, 0.7)
        Table pc = new Table(C);
        pc.copyFrom(new double[] {0.25, 0.75});
        Table joint = new Table(new Variable[] {C, R});
        // Rows are per C state: c0 gives (0.8, 0.2) and c1 gives (0.3, 0.7).
        joint.copyFrom(new double[] {0.8, 0.2, 0.3, 0.7});
        // P(C, R) = (0.2, 0.05, 0.225, 0.525)
        joint.multiplyInPlace(pc);
        assertArrayEquals(new double[] {0.2, 0.05, 0.225, 0.525}, values(joint), 1e-12);
        // The two tables share no variable, so the product spans C and R: 2 * 2 = 4 cells.
        Table product = (Table) pc.multiply(new Table(R));
        assertEquals(4, product.size());
        // P(R) = (0.425, 0.575); max over C = (0.225, 0.525)
        Table pr = new Table(R);
        // Summing over C: r0 = 0.2 + 0.225 = 0.425, r1 = 0.05 + 0.525 = 0.575.
        pr.marginalize(joint);
        assertArrayEquals(new double[] {0.425, 0.575}, values(pr), 1e-12);
        Table max = new Table(R);
        // MAX keeps the largest entry over C instead of the sum: max(0.2, 0.225) and max(0.05,
        // 0.525).
        max.marginalize(joint, PropagationMethod.MAX);
        assertArrayEquals(new double[] {0.225, 0.525}, values(max), 1e-12);
        // P(C | R) = P(C, R) / P(R); R goes to the tail
        Table posterior = joint.divide(pr);
        assertEquals(0.525 / 0.575, posterior.get(C.getStates().get(1), R.getStates().get(1)), 1e-12);
        // Sorted position 1 is R, which divide turned into a tail variable.
        assertFalse(posterior.getSortedVariables().get(1).isHead());
        // R = r1: (0.05, 0.525), normalized (0.05 / 0.575, 0.525 / 0.575)
        Table slice = joint.instantiate(new Integer[] {null, 1});
        assertArrayEquals(new double[] {0.05, 0.525}, values(slice), 1e-12);
        assertEquals(C, slice.getSortedVariables().get(0).getVariable());
        slice.normalize();
        assertEquals(0.525 / 0.575, slice.get(1), 1e-12);
        // Each of the two R columns of P(C | R) sums to 1, so the whole table sums to 2.
        assertEquals(1, posterior.copy().sum() / 2, 1e-12);
    }

    @Test
    void normalizeAndDivideEdgeCases() {
        // each tail row over the head: (1, 3) -> (0.25, 0.75); (0, 0) -> uniform when asked
        Table table = new Table(Arrays.asList(new VariableContext(C, HeadTail.TAIL), new VariableContext(R, HeadTail.HEAD)));
        // The rows are per C (tail) over R (head): c0 holds (1, 3), which sums to 4; c1 holds (0,
        // 0).
        table.copyFrom(new double[] {1, 3, 0, 0});
        // With true, the all-zero row becomes uniform (0.5, 0.5). The return value is false here,
        // and also without the flag.
        assertFalse(table.normalize(true));
        assertArrayEquals(new double[] {0.25, 0.75, 0.5, 0.5}, values(table), 1e-12);
        table.copyFrom(new double[] {1, 3, 0, 0});
        assertFalse(table.normalize());
        assertArrayEquals(new double[] {0.25, 0.75, 0, 0}, values(table), 1e-12);
        // x / 0 = 0
        Table divisor = new Table(C);
        divisor.copyFrom(new double[] {2, 0});
        table.copyFrom(new double[] {1, 3, 5, 7});
        // c0 rows are divided by 2, giving 0.5 and 1.5. The c1 rows, 5 and 7, are divided by 0 and
        // become 0 instead of infinity.
        table.divideInPlace(divisor);
        assertArrayEquals(new double[] {0.5, 1.5, 0, 0}, values(table), 1e-12);
        // a divisor or marginal over a variable the table lacks is refused
        Table other = new Table(new Variable("Z", 2));
        // The divisor must not hold a variable the table lacks: a table over C alone cannot be
        // divided by one over C and R.
        assertThrows(IllegalArgumentException.class, () -> divisor.divideInPlace(table));
        // A table over Z cannot be a marginal of a table that has no Z.
        assertThrows(IllegalArgumentException.class, () -> other.marginalize(table));
    }
}
