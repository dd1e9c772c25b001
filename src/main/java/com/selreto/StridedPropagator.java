/*
 * Sums a large row-major array of doubles down onto a smaller array that keeps only some of its
 * dimensions, and spreads a small array back across a large one by copying or multiplying. A
 * static helper also fills a node's table by evaluating an expression once per cell. The
 * constructor turns an IndexRuns layout and the per-dimension state counts into strides, range
 * sizes, gap sizes, an outer repeat count and a block size; every later method only reads these.
 * propagate walks the large array a in order while jumping through c by strides. propagateDefault
 * walks the large array c in order while reading the small array w by the same strides. Both use a
 * hand-unrolled loop nest for one to five runs and a recursion, with its last five levels
 * unrolled, for more.
 */
package com.selreto;

import com.selreto.inference.TableExpressionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field is final, set in the constructor and only read afterwards. One instance can
 * therefore serve any number of propagate and propagateDefault calls on arrays that follow the
 * layout it was built from.
 */
class StridedPropagator implements Propagator {

    /**
     * Layout the arrays below were computed from. After construction it is consulted only through
     * getRunCount to choose a loop nest, so its run count must match the length of the three
     * arrays.
     */
    private final IndexRuns layout;


    /**
     * Step in the small array for one state step of run k. It is the product of the range sizes of
     * all later runs, so the last run's stride is 1 and the small array is row-major over the runs
     * in order. For example, range sizes {3,5} give strides {5,1}.
     */
    private final int strides[];


    /**
     * Combined state count of run k: the product of stateCounts over the run's inclusive span of
     * dimensions. These are the dimensions kept in the small array, whose length is the product of
     * all range sizes.
     */
    private final int rangeSizes[]; 


    /**
     * Combined state count of the dimensions after run k and before run k+1, or after the last run
     * up to the final dimension. Accumulation sums over these and spreading repeats over them. A
     * value of 1 means the next run, or the end of the array, follows immediately.
     */
    private final int gapSizes[];


    /**
     * Combined state count of the dimensions before the first run. The whole run and gap pattern
     * repeats this many times in the large array, and every repeat maps onto the same small-array
     * positions.
     */
    private final int outerCount; 


    /**
     * Number of large-array values in one outer repeat: the product over runs of range size times
     * gap size. The large array therefore holds outerCount * blockSize values.
     */
    private final int blockSize; 

    /**
     * Creates a new distribution of the given key and kind for node and fills its table by
     * evaluating the parsed expression once for every cell, in the iterator's order over the
     * table's sorted variables. A TableExpressionContext, bound as ctx, is given the cell's state
     * indices before each evaluation; the network's aliased variables are bound to their proxies.
     * The result must be a Double, or an exception naming the node is thrown. Finally the table is
     * normalized as the expression's setting asks.
     */
    static Table computeTable(Network network, Node node, NodeDistributionKey key, NodeDistributionKind kind, final TableExpression tableExpression)
    {

        // The text is parsed once and the parsed form is reused for every cell. Each cell is
        // evaluated by a new interpreter.
        Object expression = NetworkUtils.parseExpression(tableExpression.getText());

        Distribution d = node.newDistribution(key, kind);
        Table table = d.getTable();

        // The iterator and the states array use the same sorted variable order, so after
        // getStates, states[i] is the state of the i-th sorted variable at the iterator's current
        // cell.
        TableIterator iterator = new TableIterator(table, table.getSortedVariables());
        int[] states = new int[table.getSortedVariables().size()];

        // The context and the variable proxies are shared by every cell.
        TableExpressionContext cx = new TableExpressionContext(network, table);

        // Every cell starts at zero because each result is added to the cell's current value
        // rather than stored in place of it.
        table.setAll(0.0);
        // Generate each configuration of the table
        for (int configurationIterator = 0; configurationIterator < table.size(); configurationIterator++)
        {
            // push current indices into the variables
            iterator.getStates(states);
            // The context receives the iterator's current state indices before the expression
            // runs, so the expression sees the states of this configuration.
            cx.updateStates(states);

            // iterator additively form the table configuration
            for (int a = 0; a <= 0; a++)
            {
                // Evaluate expression and check the returned value; a missing return statement
                // raises ExpressionException.
                Object result = cx.evaluate(expression);
                // Only a Double is accepted. For a null value the message reports (null) rather
                // than calling getClass on it.
                if (!(result instanceof Double)) {
                    String actualTypeName = "(null)";
                    if (result != null) {
                        actualTypeName = result.getClass().toString();
                    }
                    throw new IllegalArgumentException(String.format("Return type [%s] from generation of table for node [%s] does not match expected return type [%s].", actualTypeName, node.getName(), tableExpression.getReturnType()));
                }
                // Adds the result to the cell. Because the table was zeroed first and the body
                // runs once, the cell ends up holding exactly that result.
                iterator.setValue(iterator.getValue() + (double)result);
            }

            // Moves the iterator to the next cell. With the bound table.size(), every cell is
            // visited exactly once, in iterator order.
            iterator.increment();
        }

        // NONE leaves the raw values, while NORMALIZE and NORMALIZE_UNIFY_ZERO_SUM call normalize
        // with false and true respectively. Any other value throws, so a new enumeration constant
        // needs a case here.
        switch (tableExpression.getNormalization()) {
            case NONE:
                break;
            case NORMALIZE:
                table.normalize(false);
                break;
            case NORMALIZE_UNIFY_ZERO_SUM:
                table.normalize(true);
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unexpected normalization enumeration [%s].", tableExpression.getNormalization()));
        }

        return table;
    }

    /**
     * Precomputes all index arithmetic from the layout and the state count of every large-array
     * dimension, listed in that array's order with the last dimension varying fastest. The
     * arithmetic assumes the runs are in increasing, non-overlapping index order. Example:
     * stateCounts {2,3,4,5}, with run 0 over dimension 1 and run 1 over dimension 3, gives strides
     * {5,1}, rangeSizes {3,5}, gapSizes {4,1}, outerCount 2 and blockSize 60. The large array then
     * has 120 values and the small one 15.
     */
    public StridedPropagator(IndexRuns layout, int[] stateCounts) {

        this.layout = layout;

        final int runCount = layout.getRunCount();
        strides = new int[runCount];
        rangeSizes = new int[runCount];
        gapSizes = new int[runCount];

        // strides, range sizes, and gap sizes

        int stride = 1;
        
        // Runs are visited from last to first, so the running product stride already holds the
        // combined range of all later runs when strides[k] is stored.
        for (int k = runCount - 1; k >= 0; --k) {

            // The run's first dimension index is taken from run.getStart() and its last, inclusive,
            // from run.end. Both index into stateCounts.
            ContextSorter run = layout.getRun(k);

            strides[k] = stride;

            // range size

            int size = 1;
            int start = run.getStart();
            int stop = run.end;

            // A one-dimension run takes its state count directly. A longer run multiplies the
            // counts across its inclusive span; both give the same product.
            if (start == stop) {
                size = stateCounts[start];
            } else {
                for (int v = start; v <= stop; ++v) {
                    size *= stateCounts[v];
                }
            }
            
            rangeSizes[k] = size;
            // The product is updated only after strides[k] is set, so a run's stride excludes its
            // own range. In the example, run 1 gets stride 1 and run 0 gets 5.
            stride *= size;

            // gap size

            start = stop + 1;

            // The gap after run k runs from the dimension after its end to the dimension before
            // the next run's first index, or to the last dimension for the final run. An empty
            // span leaves the product at 1, which the loops treat as no gap. In the example, run
            // 0's gap is dimension 2 (4 states) and run 1's gap is empty (1).
            if (k == runCount - 1) {
                stop = stateCounts.length - 1;
            } else {
                run = layout.getRun(k + 1);
                stop = run.getStart() - 1;
            }
            
            size = 1;
            
            for (int v = start; v <= stop; ++v) {
                size *= stateCounts[v];
            }
            
            gapSizes[k] = size;
        }

        // outer count and block size

        int size = 1;
        // Dimensions before the first run's first index belong to no run and no gap. Their
        // combined state count becomes outerCount, which is 1 when the first run starts at
        // dimension 0.
        int start = layout.getRun(0).getStart();
        
        for (int k = 0; k < start; ++k) {
            size *= stateCounts[k];
        }
        
        outerCount = size; // number of outer repeats

        size = 1;
        
        // Each run contributes its range times its following gap, so blockSize counts the
        // large-array values per outer repeat. In the example this is 3*4 * 5*1 = 60.
        for (int k = 0; k < runCount; ++k) {
            size *= rangeSizes[k] * gapSizes[k];
        }
        
        blockSize = size; // block size
    }

    /**
     * Adds a into c for a single run, indexing c by the run state p0 directly because the only
     * stride is 1. The a index i0 runs straight through the array: per outer repeat and per run
     * state, g0 consecutive gap values are summed. Example: outerCount 2, r0 3, g0 2 adds
     * a[0]+a[1], a[2]+a[3] and a[4]+a[5] to c[0], c[1] and c[2], then the same for a[6..11].
     */
    private void accumulateOneDim(double[] a, double[] c) {

        final int r0 = rangeSizes[0];
        final int g0 = gapSizes[0];

        int i0 = 0;

        // With no gap, each a value belongs to exactly one c entry, so the per-entry summing loop
        // is skipped.
        if (g0 == 1) {

            // here, we copy runs

            for (int q0 = 0; q0 < outerCount; ++q0) {

                for (int p0 = 0; p0 < r0; ++p0) {
                    c[p0] += a[i0++];
                }
            }

        } else {

            for (int q0 = 0; q0 < outerCount; ++q0) {

                for (int p0 = 0; p0 < r0; ++p0) {

                    // Gap values are summed in a local first, so c is written once per run state
                    // instead of g0 times.
                    double y = 0;

                    for (int u0 = 0; u0 < g0; ++u0) {
                        y += a[i0++];
                    }

                    c[p0] += y;
                }
            }
        }
    }

    /**
     * Adds a into c for two runs. The c index is p0*s0 + p1, while a is read in order over outer
     * repeats, run-0 states, gap-0 states, run-1 states and gap-1 states. Three branches trade
     * generality for fewer loop levels; each reads a in the same order and adds the same values.
     */
    private void accumulateTwoDim(double[] a, double[] c) {

        final int r0 = rangeSizes[0];
        final int g0 = gapSizes[0];
        final int r1 = rangeSizes[1];
        final int g1 = gapSizes[1];

        // For two runs the constructor makes s0 equal to r1, so each run-0 state owns a block of
        // r1 consecutive c entries.
        final int s0 = strides[0];
        
        int i0; // index into a

        // With no trailing gap and a single outer repeat, the outer loop is dropped. Each pass
        // adds r1 consecutive a values onto the r1 entries of the current block.
        if (g1 == 1 && outerCount == 1) {

            // A gap of exactly two is unrolled into two back-to-back passes over the same r1
            // entries of c.
            if (g0 == 2) {

                i0 = 0;

                for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                    for (int j1 = j0, end = j1 + r1; j1 < end; ++j1) {
                        c[j1] += a[i0++];
                    }

                    for (int j1 = j0, end = j1 + r1; j1 < end; ++j1) {
                        c[j1] += a[i0++];
                    }
                }

            } else {

                i0 = 0;

                for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                    for (int u0 = 0; u0 < g0; ++u0) {

                        for (int j1 = j0, end = j1 + r1; j1 < end; ++j1) {
                            c[j1] += a[i0++];
                        }
                    }
                }
            }

        } else if (g1 == 1) {

            // here, we copy runs

            i0 = 0;

            // With several outer repeats, i0 keeps advancing while the c indices restart at 0, so
            // every repeat adds into the same entries.
            for (int q0 = 0; q0 < outerCount; ++q0) {

                for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                    for (int u0 = 0; u0 < g0; ++u0) {

                        for (int j1 = j0, end = j1 + r1; j1 < end; ++j1) {
                            c[j1] += a[i0++];
                        }
                    }
                }
            }

        } else {

            // In the general case each c entry receives, for every gap-0 state and outer repeat,
            // the sum of g1 consecutive a values.
            i0 = 0;

            for (int q0 = 0; q0 < outerCount; ++q0) {

                for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                    for (int u0 = 0; u0 < g0; ++u0) {

                        for (int j1 = j0, end = j1 + r1; j1 < end; ++j1) {

                            // The local y collects the g1 gap values so the c entry is updated
                            // once per run-1 state.
                            double y = 0;

                            for (int u1 = 0; u1 < g1; ++u1) {
                                y += a[i0++];
                            }

                            c[j1] += y;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a into c for three runs. The c index is p0*s0 + p1*s1 + p2 and a is consumed strictly
     * in order. The trailing-gap test chooses between adding single values and summing g2
     * consecutive values per c entry.
     */
    private void accumulateThreeDim(double[] a, double[] c) {

        final int r0 = rangeSizes[0];
        final int r1 = rangeSizes[1];
        final int r2 = rangeSizes[2];
        final int g0 = gapSizes[0];
        final int g1 = gapSizes[1];
        final int g2 = gapSizes[2];
        final int s0 = strides[0];
        final int s1 = strides[1];

        if (g2 == 1) {

            // here, we copy runs

            for (int q0 = 0; q0 < outerCount; ++q0) {

                // Starting each outer repeat at q0 * blockSize reaches the same position a running
                // index would, because one pass of the inner loops reads exactly blockSize values.
                // For example, blockSize 60 starts the second repeat at a[60].
                int i0 = q0 * blockSize;

                for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                    for (int u0 = 0; u0 < g0; ++u0) {

                        for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                            for (int u1 = 0; u1 < g1; ++u1) {

                                for (int j2 = j1, end = j2 + r2; j2 < end; ++j2) {
                                    c[j2] += a[i0++];
                                }
                            }
                        }
                    }
                }
            }

        } else {

            for (int q0 = 0; q0 < outerCount; ++q0) {

                int i0 = q0 * blockSize;

                for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                    for (int u0 = 0; u0 < g0; ++u0) {

                        for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                            for (int u1 = 0; u1 < g1; ++u1) {

                                for (int j2 = j1, end = j2 + r2; j2 < end; ++j2) {

                                    double y = 0;

                                    for (int u2 = 0; u2 < g2; ++u2) {
                                        y += a[i0++];
                                    }

                                    c[j2] += y;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a into c for four runs. The c index is p0*s0 + p1*s1 + p2*s2 + p3, and i0 keeps running
     * across outer repeats instead of being reset from blockSize, which reaches the same
     * positions.
     */
    private void accumulateFourDim(double[] a, double[] c) {

        final int r0 = rangeSizes[0];
        final int g0 = gapSizes[0];
        final int r1 = rangeSizes[1];
        final int g1 = gapSizes[1];
        final int r2 = rangeSizes[2];
        final int g2 = gapSizes[2];
        final int r3 = rangeSizes[3];
        final int g3 = gapSizes[3];
        final int s0 = strides[0];
        final int s1 = strides[1];
        final int s2 = strides[2];

        int i0 = 0;

        // With no gap after the last run, each a value adds into one c entry. Otherwise g3
        // consecutive values are summed before the entry is updated.
        if (g3 == 1) {

            // here, we copy runs

            for (int q0 = 0; q0 < outerCount; ++q0) {

                for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                    for (int u0 = 0; u0 < g0; ++u0) {

                        for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                            for (int u1 = 0; u1 < g1; ++u1) {

                                for (int p2 = 0, j2 = j1; p2 < r2; ++p2, j2 += s2) {

                                    for (int u2 = 0; u2 < g2; ++u2) {

                                        for (int j3 = j2, end = j3 + r3; j3 < end; ++j3) {
                                            c[j3] += a[i0++];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else {

            for (int q0 = 0; q0 < outerCount; ++q0) {

                for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                    for (int u0 = 0; u0 < g0; ++u0) {

                        for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                            for (int u1 = 0; u1 < g1; ++u1) {

                                for (int p2 = 0, j2 = j1; p2 < r2; ++p2, j2 += s2) {

                                    for (int u2 = 0; u2 < g2; ++u2) {

                                        for (int j3 = j2, end = j3 + r3; j3 < end; ++j3) {

                                            double y = 0;

                                            for (int u3 = 0; u3 < g3; ++u3) {
                                                y += a[i0++];
                                            }

                                            c[j3] += y;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a into c for five runs, the deepest hand-unrolled nest. The c index is the sum of p_k *
     * s_k over the five runs. propagate sends six or more runs to the recursive walk instead.
     */
    private void accumulateFiveDim(double[] a, double[] c) {

        final int r0 = rangeSizes[0];
        final int g0 = gapSizes[0];
        final int r1 = rangeSizes[1];
        final int g1 = gapSizes[1];
        final int r2 = rangeSizes[2];
        final int g2 = gapSizes[2];
        final int r3 = rangeSizes[3];
        final int g3 = gapSizes[3];
        final int r4 = rangeSizes[4];
        final int g4 = gapSizes[4];
        final int s0 = strides[0];
        final int s1 = strides[1];
        final int s2 = strides[2];
        final int s3 = strides[3];
        final int s4 = strides[4];

        int i0 = 0;

        // With no trailing gap, values are added one for one. The inner test picks between
        // consecutive c entries for the last run (s4 of 1) and entries s4 apart.
        if (g4 == 1) {

            // here, we copy runs

            if (s4 == 1) { // right most subgroups are contiguous

                for (int q0 = 0; q0 < outerCount; ++q0) {

                    for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                        for (int u0 = 0; u0 < g0; ++u0) {

                            for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                for (int u1 = 0; u1 < g1; ++u1) {

                                    for (int p2 = 0, j2 = j1; p2 < r2; ++p2, j2 += s2) {

                                        for (int u2 = 0; u2 < g2; ++u2) {

                                            for (int p3 = 0, j3 = j2;
                                                 p3 < r3;
                                                 ++p3, j3 += s3) {

                                                for (int u3 = 0; u3 < g3; ++u3) {

                                                    for (int j4 = j3, end = j4 + r4;
                                                         j4 < end;
                                                         ++j4) {
                                                        c[j4] += a[i0++];
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else { // right most subgroups are NOT contiguous

                for (int q0 = 0; q0 < outerCount; ++q0) {

                    for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                        for (int u0 = 0; u0 < g0; ++u0) {

                            for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                for (int u1 = 0; u1 < g1; ++u1) {

                                    for (int p2 = 0, j2 = j1; p2 < r2; ++p2, j2 += s2) {

                                        for (int u2 = 0; u2 < g2; ++u2) {

                                            for (int p3 = 0, j3 = j2;
                                                 p3 < r3;
                                                 ++p3, j3 += s3) {

                                                for (int u3 = 0; u3 < g3; ++u3) {

                                                    // Here the last run's c entries are s4 apart, so j4
                                                    // advances by s4 for each of the r4 states while a
                                                    // is still read consecutively.
                                                    for (int j4 = j3, p4 = 0;
                                                         p4 < r4;
                                                         ++p4, j4 += s4) {

                                                        c[j4] += a[i0++];
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else { // general case

            // In the general case each last-run c entry receives the sum of g4 consecutive a
            // values, once for every gap state of the earlier runs and every outer repeat.
            for (int q0 = 0; q0 < outerCount; ++q0) {

                for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                    for (int u0 = 0; u0 < g0; ++u0) {

                        for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                            for (int u1 = 0; u1 < g1; ++u1) {

                                for (int p2 = 0, j2 = j1; p2 < r2; ++p2, j2 += s2) {

                                    for (int u2 = 0; u2 < g2; ++u2) {

                                        for (int p3 = 0, j3 = j2;
                                             p3 < r3;
                                             ++p3, j3 += s3) {

                                            for (int u3 = 0; u3 < g3; ++u3) {

                                                for (int j4 = j3, end = j4 + r4;
                                                     j4 < end;
                                                     ++j4) {

                                                    double y = 0;

                                                    for (int u4 = 0; u4 < g4; ++u4) {
                                                        y += a[i0++];
                                                    }

                                                    c[j4] += y;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // sums a into c for more than five runs; the innermost five runs are unrolled
    private int accumulateRecursive(int level, int level2, int i0, int i,
                                     double[] a, double[] c, int j0) {

        // level is the run handled by this call and level2 is the first of the five runs walked
        // inline. i is the running a index, which is returned to the caller, and j0 is the c
        // offset built from the states of earlier runs. For each run state and gap state, the next
        // level is either walked inline or handled by recursion. Example: with 7 runs level2 is 2,
        // so levels 0 and 1 recurse and runs 2 to 6 are unrolled.
        final int s = strides[level];
        final int r = rangeSizes[level];
        final int g = gapSizes[level];

        // j advances by this run's stride per state, so deeper levels start from the c offset of
        // every earlier run's state.
        for (int p = 0, j = j0; p < r; ++p, i0 += s, j += s) {

            for (int q = 0; q < g; ++q) {

                // level is raised for the inner work and lowered after it. Because it is a local
                // parameter, each gap-state iteration starts from this call's own level and the
                // caller's copy is untouched.
                ++level;

                // Reaching level2 means the remaining runs are exactly level2 to level2+4, which
                // are the last five, since the driver passes runCount - 5.
                if (level == level2) {

                    final int R0 = rangeSizes[level];
                    final int R1 = rangeSizes[level + 1];
                    final int R2 = rangeSizes[level + 2];
                    final int R3 = rangeSizes[level + 3];
                    final int R4 = rangeSizes[level + 4];
                    final int G0 = gapSizes[level];
                    final int G1 = gapSizes[level + 1];
                    final int G2 = gapSizes[level + 2];
                    final int G3 = gapSizes[level + 3];
                    final int G4 = gapSizes[level + 4];
                    final int S0 = strides[level];
                    final int S1 = strides[level + 1];
                    final int S2 = strides[level + 2];
                    final int S3 = strides[level + 3];
                    final int S4 = strides[level + 4];

                    // With no gap after the last run, each a value adds into one c entry, stepping
                    // the last run by S4. Otherwise G4 consecutive values are summed per entry,
                    // and the last run's entries are consecutive.
                    if (G4 == 1) {

                        for (int p0 = 0, J0 = j; p0 < R0; ++p0, J0 += S0) {

                            for (int u0 = 0; u0 < G0; ++u0) {

                                for (int p1 = 0, J1 = J0; p1 < R1; ++p1, J1 += S1) {

                                    for (int u1 = 0; u1 < G1; ++u1) {

                                        for (int p2 = 0, J2 = J1;
                                             p2 < R2;
                                             ++p2, J2 += S2) {

                                            for (int u2 = 0; u2 < G2; ++u2) {

                                                for (int p3 = 0, J3 = J2;
                                                     p3 < R3;
                                                     ++p3, J3 += S3) {

                                                    for (int u3 = 0; u3 < G3; ++u3) {

                                                        for (int p4 = 0, J4 = J3;
                                                             p4 < R4;
                                                             ++p4, J4 += S4) {

                                                            c[J4] += a[i++];
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else {

                        for (int P0 = 0, J0 = j; P0 < R0; ++P0, J0 += S0) {

                            for (int U0 = 0; U0 < G0; ++U0) {

                                for (int P1 = 0, J1 = J0;
                                     P1 < R1;
                                     ++P1, J1 += S1) {

                                    for (int U1 = 0; U1 < G1; ++U1) {

                                        for (int P2 = 0, J2 = J1;
                                             P2 < R2;
                                             ++P2, J2 += S2) {

                                            for (int U2 = 0; U2 < G2; ++U2) {

                                                for (int P3 = 0, J3 = J2;
                                                     P3 < R3;
                                                     ++P3, J3 += S3) {

                                                    for (int U3 = 0; U3 < G3; ++U3) {

                                                        for (int j4 = J3, end = j4 + R4;
                                                             j4 < end;
                                                             ++j4) {

                                                            // Summing into a local first writes c once per entry
                                                            // rather than G4 times.
                                                            double y = 0;

                                                            for (int u4 = 0; u4 < G4; ++u4) {
                                                                y += a[i++];
                                                            }

                                                            c[j4] += y;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {

                    // recursive call

                    i = accumulateRecursive(level, level2, i0, i, a, c, j);
                }

                --level;
            }
        }

        // Returning i lets the caller continue reading a where this subtree stopped. The drivers
        // thread it through every outer repeat, so a is consumed exactly once from start to end.
        return i;
    }

    // writes or multiplies w into c for more than five runs; the innermost five runs are unrolled
    private int spreadRecursive(int level, int level2, int i0, int i,
                                double[] c, double[] w, boolean overwrite, int j0) {

        // Mirrors accumulateRecursive with the roles reversed. c is the large array, written in
        // order through i; w is the small array, read at the strided index j; overwrite chooses
        // between assigning and multiplying. The same level and level2 scheme recurses until the
        // last five runs, which are walked inline.
        final int s = strides[level];
        final int r = rangeSizes[level];
        final int g = gapSizes[level];

        for (int p = 0, j = j0; p < r; ++p, i0 += s, j += s) {

            for (int q = 0; q < g; ++q) {

                ++level;

                if (level == level2) {

                    final int R0 = rangeSizes[level];
                    final int R1 = rangeSizes[level + 1];
                    final int R2 = rangeSizes[level + 2];
                    final int R3 = rangeSizes[level + 3];
                    final int R4 = rangeSizes[level + 4];
                    final int G0 = gapSizes[level];
                    final int G1 = gapSizes[level + 1];
                    final int G2 = gapSizes[level + 2];
                    final int G3 = gapSizes[level + 3];
                    final int G4 = gapSizes[level + 4];
                    final int S0 = strides[level];
                    final int S1 = strides[level + 1];
                    final int S2 = strides[level + 2];
                    final int S3 = strides[level + 3];

                    // With no gap after the last run, each c value takes one w entry. Otherwise
                    // each w entry is applied to G4 consecutive c values.
                    if (G4 == 1) {

                        // overwrite replaces the c values outright. The other branch multiplies
                        // them in place, so c must already hold the values to be scaled.
                        if (overwrite) {

                            for (int p0 = 0, J0 = j; p0 < R0; ++p0, J0 += S0) {

                                for (int u0 = 0; u0 < G0; ++u0) {

                                    for (int p1 = 0, J1 = J0;
                                         p1 < R1;
                                         ++p1, J1 += S1) {

                                        for (int u1 = 0; u1 < G1; ++u1) {

                                            for (int p2 = 0, J2 = J1;
                                                 p2 < R2;
                                                 ++p2, J2 += S2) {

                                                for (int u2 = 0; u2 < G2; ++u2) {

                                                    for (int p3 = 0, J3 = J2;
                                                         p3 < R3;
                                                         ++p3, J3 += S3) {

                                                        for (int u3 = 0; u3 < G3; ++u3) {

                                                            for (int j4 = J3, end = j4 + R4;
                                                                 j4 < end;
                                                                 ++j4) {
                                                                c[i++] = w[j4];
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        } else {

                            for (int p0 = 0, J0 = j; p0 < R0; ++p0, J0 += S0) {

                                for (int u0 = 0; u0 < G0; ++u0) {

                                    for (int p1 = 0, J1 = J0;
                                         p1 < R1;
                                         ++p1, J1 += S1) {

                                        for (int u1 = 0; u1 < G1; ++u1) {

                                            for (int p2 = 0, J2 = J1;
                                                 p2 < R2;
                                                 ++p2, J2 += S2) {

                                                for (int u2 = 0; u2 < G2; ++u2) {

                                                    for (int p3 = 0, J3 = J2;
                                                         p3 < R3;
                                                         ++p3, J3 += S3) {

                                                        for (int u3 = 0; u3 < G3; ++u3) {

                                                            for (int j4 = J3, end = j4 + R4;
                                                                 j4 < end;
                                                                 ++j4) {
                                                                c[i++] *= w[j4];
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else {

                        if (overwrite) {

                            for (int p0 = 0, J0 = j; p0 < R0; ++p0, J0 += S0) {

                                for (int u0 = 0; u0 < G0; ++u0) {

                                    for (int p1 = 0, J1 = J0;
                                         p1 < R1;
                                         ++p1, J1 += S1) {

                                        for (int u1 = 0; u1 < G1; ++u1) {

                                            for (int p2 = 0, J2 = J1;
                                                 p2 < R2;
                                                 ++p2, J2 += S2) {

                                                for (int u2 = 0; u2 < G2; ++u2) {

                                                    for (int p3 = 0, J3 = J2;
                                                         p3 < R3;
                                                         ++p3, J3 += S3) {

                                                        for (int u3 = 0; u3 < G3; ++u3) {

                                                            for (int j4 = J3, end = j4 + R4;
                                                                 j4 < end;
                                                                 ++j4) {

                                                                // The w value is read once and applied to the whole
                                                                // stretch of G4 c values that share this
                                                                // configuration of the runs.
                                                                double y = w[j4];

                                                                for (int U4 = 0; U4 < G4; ++U4) {
                                                                    c[i++] = y;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        } else {

                            for (int p0 = 0, J0 = j; p0 < R0; ++p0, J0 += S0) {

                                for (int u0 = 0; u0 < G0; ++u0) {

                                    for (int p1 = 0, J1 = J0;
                                         p1 < R1;
                                         ++p1, J1 += S1) {

                                        for (int u1 = 0; u1 < G1; ++u1) {

                                            for (int p2 = 0, J2 = J1;
                                                 p2 < R2;
                                                 ++p2, J2 += S2) {

                                                for (int u2 = 0; u2 < G2; ++u2) {

                                                    for (int p3 = 0, J3 = J2;
                                                         p3 < R3;
                                                         ++p3, J3 += S3) {

                                                        for (int U3 = 0; U3 < G3; ++U3) {

                                                            for (int j4 = J3, end = j4 + R4;
                                                                 j4 < end;
                                                                 ++j4) {

                                                                double y = w[j4];

                                                                for (int U4 = 0; U4 < G4; ++U4) {
                                                                    c[i++] *= y;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {

                    // recursive call

                    i = spreadRecursive(level, level2, i0, i, c, w, overwrite, j);
                }

                --level;
            }
        }

        // Returns the next c position, so the caller and later outer repeats continue writing
        // where this subtree stopped.
        return i;
    }

    /**
     * Driver for six or more runs. Each outer repeat walks one block of a from the running index i
     * and adds into c from offset 0, so every outer repeat sums into the same c entries.
     */
    private void propagateAccumulate(double[] a, double[] c) {

        final int runCount = layout.getRunCount();

        int i = 0, j = 0;

        for (int q0 = 0; q0 < outerCount; ++q0) {
            // runCount - 5 is the level at which the unrolled innermost block takes over. Only six
            // or more runs reach this method, so that level is at least 1 and at least one
            // recursion step wraps it.
            i = accumulateRecursive(0, runCount - 5, j, i, a, c, 0);
        }
    }

    /**
     * Marginalizes a onto c by summation. Any method other than PropagationMethod.SUM throws
     * before c is touched. With clear false, sums are added onto whatever c already holds, so
     * several calls can accumulate into one result.
     */
    @Override
    public void propagate(final double[] a,
                          final double[] c,
                          boolean clear,
                          PropagationMethod method) {

        if (method != PropagationMethod.SUM) {
            throw new UnsupportedOperationException();
        }

        // Zeroing the whole of c before adding means c afterwards holds only this call's sums.
        if (clear) {

            int length = c.length;
            
            for (int q = 0; q < length; ++q) {
                c[q] = 0;
            }
        }

        // Dispatches by run count to the unrolled nest of matching depth. All branches read a in
        // the same order and produce the same sums.
        if (layout.getRunCount() == 1) {

            accumulateOneDim(a, c);

        } else if (layout.getRunCount() == 2) {

            accumulateTwoDim(a, c);

        } else if (layout.getRunCount() == 3) {

            accumulateThreeDim(a, c);

        } else if (layout.getRunCount() == 4) {

            accumulateFourDim(a, c);

        } else if (layout.getRunCount() == 5) {

            accumulateFiveDim(a, c);

        } else {
            propagateAccumulate(a, c);
        }
    }

    /**
     * Spreads the small array w over the large array c, following propagate's index pattern in
     * reverse. c is walked in order by k, and each position reads w at the sum of its runs'
     * strided states. overwrite true assigns; false multiplies the existing c value. Example: one
     * run with r0 3, g0 2 and outerCount 2 writes w0,w0,w1,w1,w2,w2 twice into c[0..11].
     */
    @Override
    public void propagateDefault(double[] c,
                                 double[] w,
                                 boolean overwrite) {

        if (layout.getRunCount() == 1) {

            // With a single run, w is indexed by the run state itself because its stride is 1.
            final int r0 = rangeSizes[0];
            final int g0 = gapSizes[0];

            // A g0 of 1 maps each c value to one w entry, so the repeat loop is skipped.
            if (g0 == 1) {

                if (overwrite) {

                    int k = 0;

                    for (int u0 = 0; u0 < outerCount; ++u0) {

                        for (int s0 = 0; s0 < r0; ++s0) {
                            c[k++] = w[s0];
                        }
                    }

                } else {

                    int k = 0;

                    for (int u0 = 0; u0 < outerCount; ++u0) {

                        for (int s0 = 0; s0 < r0; ++s0) {
                            c[k++] *= w[s0];
                        }
                    }
                }

            } else {

                if (overwrite) {

                    int k = 0;

                    for (int u0 = 0; u0 < outerCount; ++u0) {

                        for (int s0 = 0; s0 < r0; ++s0) {

                            // Each w value is held in a local and written to, or multiplied into,
                            // g0 consecutive c positions.
                            double y = w[s0];

                            for (int t0 = 0; t0 < g0; ++t0) {
                                c[k++] = y;
                            }
                        }
                    }

                } else {

                    int k = 0;

                    for (int u0 = 0; u0 < outerCount; ++u0) {

                        for (int s0 = 0; s0 < r0; ++s0) {

                            double y = w[s0];

                            for (int t0 = 0; t0 < g0; ++t0) {
                                c[k++] *= y;
                            }
                        }
                    }
                }
            }

        } else if (layout.getRunCount() == 2) {

            final int r0 = rangeSizes[0];
            final int g0 = gapSizes[0];
            final int r1 = rangeSizes[1];
            final int g1 = gapSizes[1];
            final int s0 = strides[0];

            // With a single outer repeat and no trailing gap, the outer loop is dropped. When r1
            // is 2, the two w values of each run-0 block are loaded once and written as pairs.
            if (g1 == 1 && outerCount == 1) {

                if (overwrite) {

                    if (r1 == 2) {

                        // A gap of exactly two is fully unrolled into four writes per run-0 state:
                        // y0, y1, y0, y1.
                        if (g0 == 2) {

                            int k = 0;

                            for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                                double y0 = w[j0    ];
                                double y1 = w[j0 + 1];

                                c[k++] = y0;
                                c[k++] = y1;
                                c[k++] = y0;
                                c[k++] = y1;
                            }

                        } else {

                            int k = 0;

                            for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                                double y0 = w[j0    ];
                                double y1 = w[j0 + 1];

                                for (int u0 = 0; u0 < g0; ++u0) {

                                    c[k++] = y0;
                                    c[k++] = y1;
                                }
                            }
                        }

                    } else {

                        // For any other r1, each run-0 state copies its r1 consecutive w entries
                        // once per gap-0 state.
                        int k = 0;

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int j1 = j0, end = j1 + r1; j1 < end; ++j1) {
                                    c[k++] = w[j1];
                                }
                            }
                        }
                    }

                } else {

                    // The multiplying path for this layout uses the plain three-loop form, without
                    // the r1 unrolling.
                    int k = 0;

                    for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                        for (int u0 = 0; u0 < g0; ++u0) {

                            for (int j1 = j0, end = j1 + r1; j1 < end; ++j1) {
                                c[k++] *= w[j1];
                            }
                        }
                    }
                }

            } else if (g1 == 1) { // here, we copy runs

                // With several outer repeats, k keeps advancing through c while the w index
                // restarts at 0 for each repeat.
                if (overwrite) {

                    int k = 0;

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int j1 = j0, end = j1 + r1; j1 < end; ++j1) {
                                    c[k++] = w[j1];
                                }
                            }
                        }
                    }

                } else {

                    int k = 0;

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int j1 = j0, end = j1 + r1; j1 < end; ++j1) {
                                    c[k++] *= w[j1];
                                }
                            }
                        }
                    }
                }

            } else { // here, we repeat runs

                // With a trailing gap, each w entry is written or multiplied into g1 consecutive c
                // positions.
                int k;

                if (overwrite) {

                    k = 0;

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int j1 = j0, end = j1 + r1; j1 < end; ++j1) {

                                    double y = w[j1];

                                    for (int u1 = 0; u1 < g1; ++u1) {
                                        c[k++] = y;
                                    }
                                }
                            }
                        }
                    }

                } else {

                    k = 0;

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int j1 = j0, end = j1 + r1; j1 < end; ++j1) {

                                    double y = w[j1];

                                    for (int u1 = 0; u1 < g1; ++u1) {
                                        c[k++] *= y;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else if (layout.getRunCount() == 3) {

            // Three-run spread, with w index p0*s0 + p1*s1 + p2. The trailing gap decides between
            // one c value per w entry and g2 repeats of each entry.
            final int r0 = rangeSizes[0];
            final int r1 = rangeSizes[1];
            final int r2 = rangeSizes[2];
            final int g0 = gapSizes[0];
            final int g1 = gapSizes[1];
            final int g2 = gapSizes[2];
            final int s0 = strides[0];
            final int s1 = strides[1];

            // A g2 of 1 writes w entries one for one. The else branch holds each entry in a local
            // for its g2 repeats.
            if (g2 == 1) {

                if (overwrite) {

                    int k = 0;

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                    for (int u1 = 0; u1 < g1; ++u1) {

                                        for (int j2 = j1, end = j2 + r2; j2 < end; ++j2) {
                                            c[k++] = w[j2];
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {

                    int k = 0;

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                    for (int u1 = 0; u1 < g1; ++u1) {

                                        for (int j2 = j1, end = j2 + r2; j2 < end; ++j2) {
                                            c[k++] *= w[j2];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else {

                if (overwrite) {

                    int k = 0;

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                    for (int U1 = 0; U1 < g1; ++U1) {

                                        for (int j2 = j1, end = j2 + r2; j2 < end; ++j2) {

                                            double y = w[j2];

                                            for (int u2 = 0; u2 < g2; ++u2) {
                                                c[k++] = y;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {

                    int k = 0;

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                    for (int u1 = 0; u1 < g1; ++u1) {

                                        for (int j2 = j1, end = j2 + r2; j2 < end; ++j2) {

                                            double y = w[j2];

                                            for (int U2 = 0; U2 < g2; ++U2) {
                                                c[k++] *= y;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else if (layout.getRunCount() == 4) {

            // Four-run spread, with k shared by every branch and w index p0*s0 + p1*s1 + p2*s2 +
            // p3.
            final int r0 = rangeSizes[0];
            final int r1 = rangeSizes[1];
            final int r2 = rangeSizes[2];
            final int r3 = rangeSizes[3];

            final int g0 = gapSizes[0];
            final int g1 = gapSizes[1];
            final int g2 = gapSizes[2];
            final int g3 = gapSizes[3];

            final int s0 = strides[0];
            final int s1 = strides[1];
            final int s2 = strides[2];

            int k = 0;

            if (g3 == 1) { // here, we copy runs

                if (overwrite) {

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                    for (int u1 = 0; u1 < g1; ++u1) {

                                        for (int p2 = 0, j2 = j1; p2 < r2; ++p2, j2 += s2) {

                                            for (int u2 = 0; u2 < g2; ++u2) {

                                                for (int j3 = j2, end = j3 + r3; j3 < end; ++j3) {
                                                    c[k++] = w[j3];
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                    for (int u1 = 0; u1 < g1; ++u1) {

                                        for (int p2 = 0, j2 = j1; p2 < r2; ++p2, j2 += s2) {

                                            for (int u2 = 0; u2 < g2; ++u2) {

                                                for (int j3 = j2, end = j3 + r3; j3 < end; ++j3) {
                                                    c[k++] *= w[j3];
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else {

                if (overwrite) {

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                    for (int u1 = 0; u1 < g1; ++u1) {

                                        for (int p2 = 0, j2 = j1; p2 < r2; ++p2, j2 += s2) {

                                            for (int u2 = 0; u2 < g2; ++u2) {

                                                for (int j3 = j2, end = j3 + r3; j3 < end; ++j3) {

                                                    double y = w[j3];

                                                    for (int U3 = 0; U3 < g3; ++U3) {
                                                        c[k++] = y;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                    for (int u1 = 0; u1 < g1; ++u1) {

                                        for (int p2 = 0, j2 = j1; p2 < r2; ++p2, j2 += s2) {

                                            for (int u2 = 0; u2 < g2; ++u2) {

                                                for (int j3 = j2, end = j3 + r3; j3 < end; ++j3) {

                                                    double y = w[j3];

                                                    for (int U3 = 0; U3 < g3; ++U3) {
                                                        c[k++] *= y;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else if (layout.getRunCount() == 5) {

            // Five-run spread. Unlike the five-run accumulate there is no s4 test: the last run's
            // w entries are always read consecutively.
            final int r0 = rangeSizes[0];
            final int r1 = rangeSizes[1];
            final int r2 = rangeSizes[2];
            final int r3 = rangeSizes[3];
            final int r4 = rangeSizes[4];

            final int g0 = gapSizes[0];
            final int g1 = gapSizes[1];
            final int g2 = gapSizes[2];
            final int g3 = gapSizes[3];
            final int g4 = gapSizes[4];

            final int s0 = strides[0];
            final int s1 = strides[1];
            final int s2 = strides[2];
            final int s3 = strides[3];

            int k = 0;

            if (g4 == 1) { // here, we copy runs

                if (overwrite) {

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                    for (int u1 = 0; u1 < g1; ++u1) {

                                        for (int p2 = 0, j2 = j1; p2 < r2; ++p2, j2 += s2) {

                                            for (int u2 = 0; u2 < g2; ++u2) {

                                                for (int p3 = 0, j3 = j2; p3 < r3; ++p3, j3 += s3) {

                                                    for (int u3 = 0; u3 < g3; ++u3) {

                                                        for (int j4 = j3, end = j4 + r4; j4 < end; ++j4) {
                                                            c[k++] = w[j4];
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                    for (int u1 = 0; u1 < g1; ++u1) {

                                        for (int p2 = 0, j2 = j1; p2 < r2; ++p2, j2 += s2) {

                                            for (int u2 = 0; u2 < g2; ++u2) {

                                                for (int p3 = 0, j3 = j2; p3 < r3; ++p3, j3 += s3) {

                                                    for (int u3 = 0; u3 < g3; ++u3) {

                                                        for (int j4 = j3, end = j4 + r4; j4 < end; ++j4) {
                                                            c[k++] *= w[j4];
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else {

                if (overwrite) {

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                    for (int u1 = 0; u1 < g1; ++u1) {

                                        for (int p2 = 0, j2 = j1; p2 < r2; ++p2, j2 += s2) {

                                            for (int u2 = 0; u2 < g2; ++u2) {

                                                for (int p3 = 0, j3 = j2; p3 < r3; ++p3, j3 += s3) {

                                                    for (int u3 = 0; u3 < g3; ++u3) {

                                                        for (int j4 = j3, end = j4 + r4; j4 < end; ++j4) {

                                                            double y = w[j4];

                                                            for (int U4 = 0; U4 < g4; ++U4) {
                                                                c[k++] = y;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                } else {

                    for (int q0 = 0; q0 < outerCount; ++q0) {

                        for (int p0 = 0, j0 = 0; p0 < r0; ++p0, j0 += s0) {

                            for (int u0 = 0; u0 < g0; ++u0) {

                                for (int p1 = 0, j1 = j0; p1 < r1; ++p1, j1 += s1) {

                                    for (int u1 = 0; u1 < g1; ++u1) {

                                        for (int p2 = 0, j2 = j1; p2 < r2; ++p2, j2 += s2) {

                                            for (int u2 = 0; u2 < g2; ++u2) {

                                                for (int p3 = 0, j3 = j2; p3 < r3; ++p3, j3 += s3) {

                                                    for (int u3 = 0; u3 < g3; ++u3) {

                                                        for (int j4 = j3, end = j4 + r4; j4 < end; ++j4) {

                                                            double y = w[j4];

                                                            for (int U4 = 0; U4 < g4; ++U4) {
                                                                c[k++] *= y;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else {
            // Six or more runs use the recursive spread.
            propagateSpread(c, w, overwrite);
        }
    }

    /**
     * Driver for the recursive spread. i carries the c write position across outer repeats while
     * each repeat reads w from offset 0, so the same w pattern is laid down outerCount times.
     */
    private void propagateSpread(double[] c, double[] w, boolean overwrite) {

        final int runCount = layout.getRunCount();

        int i = 0, j = 0;

        for (int q0 = 0; q0 < outerCount; ++q0) {
            // runCount - 5 marks the level where the unrolled five-run block begins. The returned
            // position becomes the start of the next outer repeat.
            i = spreadRecursive(0, runCount - 5, j, i, c, w, overwrite, 0);
        }
    }
}
