/*
 * Max-pools a flattened row-major array of doubles over every dimension outside a set of kept
 * index runs, giving one maximum per combination of kept indices. The constructor turns the runs
 * and per-dimension cardinalities into per-run kept sizes, output strides and trailing pooled gap
 * lengths, plus the count of leading pooled values, and every kernel reads these arrays. propagate
 * picks an unrolled kernel for one to five runs or a recursive walker otherwise. Each kernel reads
 * input strictly in order while scattering maxima into output. The static identifier tests are
 * separate helpers that classify characters by ASCII range or Unicode category.
 */
package com.selreto;

class MaxPropagator implements Propagator {

    /**
     * Kept index runs; propagate asks for their count on every call to choose a kernel.
     */
    private final IndexRuns runs;

    /**
     * Output stride of each run: the product of the sizes of all later runs, so the last run's
     * stride is always 1.
     */
    private final int[] offsets;
    /**
     * Kept combinations per run: the product of the cardinalities from the run's start through its
     * end, inclusive.
     */
    private final int[] sizes;
    /**
     * Pooled positions after each run: the product of the cardinalities strictly between its end
     * and the next run's start, or up to the last dimension for the final run; 1 when that gap is
     * empty.
     */
    private final int[] steps;

    /**
     * Product of the cardinalities before the first run; all of those leading dimensions are
     * pooled away.
     */
    private final int outerCount;
    /**
     * Input values consumed per leading-index combination, so input length must be outerCount
     * times this.
     */
    private final int totalSize;

    /**
     * Accepts ASCII letters and underscore, rejects every other ASCII character including digits,
     * and above 127 accepts any letter-like Unicode category; '_' (95) passes, while '[' (91) and
     * '`' (96) sit between the two letter ranges and fail.
     */
    public static boolean isIdentifierStart(char c) {
        if (c < 97) {
            if (c < 65) {
                return false;
            }
            // Within 65..96 only the uppercase range and underscore survive this check.
            if (c > 90 && c != 95) {
                return false;
            }
            return true;
        }
        if (c <= 122) {
            return true;
        }
        // ASCII above the lowercase range is rejected without a category lookup.
        if (c <= 127) {
            return false;
        }
        return isLetterCategory(NetworkUtils.getUnicodeCategory(c));
    }

    /**
     * Same ASCII rules as the start test plus digits 48..57, and above 127 also admits decimal
     * digits, connector punctuation, combining marks and format characters; so '7' may continue an
     * identifier but cannot begin one.
     */
    public static boolean isIdentifierPart(char c) {
        if (c < 97) {
            if (c < 65) {
                if (c >= 48 && c <= 57) {
                    return true;
                }
                return false;
            }
            if (c > 90 && c != 95) {
                return false;
            }
            return true;
        }
        if (c <= 122) {
            return true;
        }
        if (c <= 127) {
            return false;
        }

        UnicodeCategory category = NetworkUtils.getUnicodeCategory(c);

        if (isLetterCategory(category)
            || category == UnicodeCategory.DECIMAL_DIGIT_NUMBER
            || category == UnicodeCategory.CONNECTOR_PUNCTUATION) {
            return true;
        }

        boolean isCombiningCategory;
        // Non-spacing and spacing combining marks may follow a start character but are not
        // accepted by the start test.
        switch (category) {

            case NON_SPACING_MARK:
            case SPACING_COMBINING_MARK:
                isCombiningCategory = true;
                break;
            default:
                isCombiningCategory = false;
                break;
        }

        if (isCombiningCategory
            || isFormatCategory(category)) {
            return true;
        }

        return false;
    }

    /**
     * True only for a non-empty string whose first character passes the start test and whose every
     * later character passes the part test; "_a1" passes, "1a" fails on its first character.
     */
    public static boolean isIdentifier(String s) {

        // Strings flagged by NetworkUtils.isNullOrEmpty are rejected before any charAt call.
        if (NetworkUtils.isNullOrEmpty(s)) {
            return false;
        }
        if (!isIdentifierStart(s.charAt(0))) {
            return false;
        }
        int len = s.length();
        for (int i = 1; i < len; i++) {
            if (!isIdentifierPart(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Letter numbers count as letters here, so they may also start an identifier.
     */
    private static boolean isLetterCategory(UnicodeCategory category) {
        switch (category) {

            case UPPERCASE_LETTER:
            case LOWERCASE_LETTER:
            case TITLECASE_LETTER:
            case MODIFIER_LETTER:
            case OTHER_LETTER:
            case LETTER_NUMBER:
                return true;
            default:
                return false;
        }
    }

    /**
     * ASCII characters are never format characters here; only code units above 0x7F get a category
     * lookup.
     */
    static boolean isFormatChar(char c) {
        if (c > 0x7f && isFormatCategory(NetworkUtils.getUnicodeCategory(c))) {
            return true;
        }
        return false;
    }

    private static boolean isFormatCategory(UnicodeCategory category) {
        if (category == UnicodeCategory.FORMAT) {
            return true;
        }
        return false;
    }

    /**
     * Example: cardinalities {2,3,4,5} with runs [1..1] and [3..3] give sizes {3,5}, offsets
     * {5,1}, steps {4,1}, outerCount 2 and totalSize 3*4*5*1 = 60, so input holds 120 values,
     * output needs 15, and dimensions 0 and 2 are pooled.
     */
    public MaxPropagator(IndexRuns runs, int[] cardinalities) {
        this.runs = runs;

        int runCount = runs.getRunCount();

        offsets = new int[runCount];
        sizes = new int[runCount];
        steps = new int[runCount];
        int offset = 1;
        // Runs are visited last to first so the running offset already equals the product of later
        // runs' sizes when it is stored, then grows by this run's size.
        for (int runIndex = runCount - 1; runIndex >= 0; runIndex--) {
            ContextSorter run = runs.getRun(runIndex);

            offsets[runIndex] = offset;

            int cnt = 1;
            int startIndex = run.getStart();
            int endIndex = run.end;
            // A one-dimension run takes its cardinality directly; the loop would yield the same
            // product.
            if (startIndex == endIndex) {
                cnt = cardinalities[startIndex];
            } else {
                for (int i = startIndex; i <= endIndex; i++) {
                    cnt *= cardinalities[i];
                }
            }

            sizes[runIndex] = cnt;

            offset *= cnt;

            // The trailing gap ends just before the next run starts, or at the last dimension for
            // the final run; if the next run begins right after this one, the loop is empty and
            // step stays 1.
            int nextIndex = runIndex == runCount - 1
                ? cardinalities.length - 1
                : runs.getRun(runIndex + 1).getStart() - 1;
            int nextStartIndex = endIndex + 1;
            int step = 1;
            for (int i = nextStartIndex; i <= nextIndex; i++) {
                step *= cardinalities[i];
            }

            steps[runIndex] = step;
        }

        // Dimensions before the first run form outer blocks that each fold into the same outputs.
        int outerCount = 1;
        int firstRunFirst = runs.getRun(0).getStart();
        for (int i = 0; i < firstRunFirst; i++) {
            outerCount *= cardinalities[i];
        }
        this.outerCount = outerCount;

        // Each run contributes its kept size times its trailing gap, so the product spans every
        // dimension from the first run's start to the end.
        int totalSize = 1;
        for (int runIndex = 0; runIndex < runCount; runIndex++) {
            totalSize *= sizes[runIndex] * steps[runIndex];
        }
        this.totalSize = totalSize;
    }

    /**
     * With one run the stride is 1, so the kept position p1 is the output index itself; every
     * outer block revisits the same outputs.
     */
    private void poolRank1(double[] input, double[] output) {

        int step1Size = sizes[0];
        int step1Step = steps[0];

        int pos = 0;

        // Without a trailing gap each input maps to one output; otherwise step1Step consecutive
        // inputs fold into the same slot.
        if (step1Step == 1) {

            for (int i1 = 0, outerCount = this.outerCount; i1 < outerCount; i1++) {

                for (int p1 = 0; p1 < step1Size; p1 += 1) {

                    output[p1] = Math.max(output[p1], input[pos++]);
                }
            }
        } else {

            for (int i1 = 0, outerCount = this.outerCount; i1 < outerCount; i1++) {

                for (int p1 = 0; p1 < step1Size; p1 += 1) {

                    for (int s1 = 0; s1 < step1Step; s1 += 1) {

                        output[p1] = Math.max(output[p1], input[pos++]);
                    }
                }
            }
        }
    }

    /**
     * The output row for a first-run index starts at st1 times its stride, which equals the second
     * run's size, and the second run's positions fill that row.
     */
    private void poolRank2(double[] input, double[] output) {

        int step1Size = sizes[0];
        int step1Step = steps[0];
        int step2Size = sizes[1];
        int step2Step = steps[1];
        int step1Offset = offsets[0];

        int pos = 0;

        // Fast path when the innermost run has no trailing gap and there is a single outer block.
        if (step2Step == 1 && outerCount == 1) {

            // When the first gap has length 2 the two passes over the same row are written out;
            // the result matches the general loop below.
            if (step1Step == 2) {

                for (int st1 = 0; st1 < step1Size; st1 += 1) {

                    int i = st1 * step1Offset;
                    int end = i + step2Size;
                    for (int s2 = i; s2 < end; s2++) {
                        output[s2] = Math.max(output[s2], input[pos++]);
                    }
                    for (int s2 = i; s2 < end; s2++) {
                        output[s2] = Math.max(output[s2], input[pos++]);
                    }
                }
            } else {

                for (int st1 = 0; st1 < step1Size; st1 += 1) {

                    int i = st1 * step1Offset;
                    int end = i + step2Size;
                    for (int s1 = 0; s1 < step1Step; s1++) {
                        for (int s2 = i; s2 < end; s2++) {
                            output[s2] = Math.max(output[s2], input[pos++]);
                        }
                    }
                }
            }
        } else if (step2Step == 1) {

            // Constructor example: st1 = 2 writes output[10..14], and all four gap rows s1 fold
            // into that same row before st1 advances.
            for (int i1 = 0, outerCount = this.outerCount; i1 < outerCount; i1++) {

                for (int st1 = 0; st1 < step1Size; st1 += 1) {

                    int i = st1 * step1Offset;
                    int end = i + step2Size;
                    for (int s1 = 0; s1 < step1Step; s1++) {
                        for (int s2 = i; s2 < end; s2++) {
                            output[s2] = Math.max(output[s2], input[pos++]);
                        }
                    }
                }
            }
        } else {

            // With a trailing gap, step2Step consecutive inputs fold into each output slot s2.
            for (int i1 = 0, outerCount = this.outerCount; i1 < outerCount; i1++) {

                for (int st1 = 0; st1 < step1Size; st1 += 1) {

                    int i = st1 * step1Offset;
                    int end = i + step2Size;
                    for (int s1 = 0; s1 < step1Step; s1++) {
                        for (int s2 = i; s2 < end; s2++) {
                            for (int p2 = 0; p2 < step2Step; p2++) {
                                output[s2] = Math.max(output[s2], input[pos++]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The output index is st1*offsets[0] plus st2*offsets[1] plus the third-run position, built up
     * through i and j.
     */
    private void poolRank3(double[] input, double[] output) {

        int step1Size = sizes[0];
        int step2Size = sizes[1];
        int step3Size = sizes[2];
        int step1Step = steps[0];
        int step2Step = steps[1];
        int step3Step = steps[2];
        int step1Offset = offsets[0];
        int step2Offset = offsets[1];

        int pos = 0;

        if (step3Step == 1) {

            for (int i1 = 0, outerCount = this.outerCount; i1 < outerCount; i1++) {
                // Each outer block consumes exactly totalSize inputs, so this reset equals where
                // the previous block stopped.
                pos = i1 * totalSize;

                for (int st1 = 0; st1 < step1Size; st1 += 1) {

                    int i = st1 * step1Offset;
                    // j restarts at i for every gap index s1, so all values in the first gap fold
                    // into the same outputs.
                    for (int s1 = 0; s1 < step1Step; s1++) {

                        int j = i;
                        for (int st2 = 0; st2 < step2Size; st2 += 1) {

                            int end = j + step3Size;
                            for (int s2 = 0; s2 < step2Step; s2++) {
                                for (int s3 = j; s3 < end; s3++) {
                                    output[s3] = Math.max(output[s3], input[pos++]);
                                }
                            }

                            j += step2Offset;
                        }
                    }
                }
            }
        } else {

            for (int i1 = 0, outerCount = this.outerCount; i1 < outerCount; i1++) {
                pos = i1 * totalSize;

                for (int st1 = 0; st1 < step1Size; st1 += 1) {

                    int i = st1 * step1Offset;
                    for (int s1 = 0; s1 < step1Step; s1++) {

                        int j = i;
                        for (int st2 = 0; st2 < step2Size; st2 += 1) {

                            int end = j + step3Size;
                            for (int s2 = 0; s2 < step2Step; s2++) {
                                for (int s3 = j; s3 < end; s3++) {
                                    for (int p3 = 0; p3 < step3Step; p3++) {
                                        output[s3] = Math.max(output[s3], input[pos++]);
                                    }
                                }
                            }

                            j += step2Offset;
                        }
                    }
                }
            }
        }
    }

    /**
     * Four runs use the same nesting one level deeper, with k tracking the third run's output
     * base; each run's index loop encloses its own gap loop.
     */
    private void poolRank4(double[] input, double[] output) {

        int step1Size = sizes[0];
        int step2Size = sizes[1];
        int step3Size = sizes[2];
        int step4Size = sizes[3];
        int step1Step = steps[0];
        int step2Step = steps[1];
        int step3Step = steps[2];
        int step4Step = steps[3];
        int step1Offset = offsets[0];
        int step2Offset = offsets[1];
        int step3Offset = offsets[2];

        int pos = 0;

        if (step4Step == 1) {

            for (int i1 = 0, outerCount = this.outerCount; i1 < outerCount; i1++) {

                for (int st1 = 0; st1 < step1Size; st1 += 1) {

                    int i = st1 * step1Offset;
                    for (int s1 = 0; s1 < step1Step; s1++) {

                        int j = i;
                        for (int st2 = 0; st2 < step2Size; st2 += 1) {

                            for (int s2 = 0; s2 < step2Step; s2++) {

                                int k = j;
                                for (int st3 = 0; st3 < step3Size; st3 += 1) {

                                    int end = k + step4Size;
                                    for (int s3 = 0; s3 < step3Step; s3++) {
                                        for (int s4 = k; s4 < end; s4++) {
                                            output[s4] = Math.max(output[s4], input[pos++]);
                                        }
                                    }

                                    k += step3Offset;
                                }
                            }

                            j += step2Offset;
                        }
                    }
                }
            }
        } else {

            for (int i1 = 0, outerCount = this.outerCount; i1 < outerCount; i1++) {

                for (int st1 = 0; st1 < step1Size; st1 += 1) {

                    int i = st1 * step1Offset;
                    for (int s1 = 0; s1 < step1Step; s1++) {

                        int j = i;
                        for (int st2 = 0; st2 < step2Size; st2 += 1) {

                            for (int s2 = 0; s2 < step2Step; s2++) {

                                int k = j;
                                for (int st3 = 0; st3 < step3Size; st3 += 1) {

                                    int end = k + step4Size;
                                    for (int s3 = 0; s3 < step3Step; s3++) {
                                        for (int s4 = k; s4 < end; s4++) {
                                            for (int p4 = 0; p4 < step4Step; p4++) {
                                                output[s4] = Math.max(output[s4], input[pos++]);
                                            }
                                        }
                                    }

                                    k += step3Offset;
                                }
                            }

                            j += step2Offset;
                        }
                    }
                }
            }
        }
    }

    /**
     * Five runs add l as the fourth run's output base; the layout rules match the smaller kernels.
     */
    private void poolRank5(double[] input, double[] output) {

        int step1Size = sizes[0];
        int step2Size = sizes[1];
        int step3Size = sizes[2];
        int step4Size = sizes[3];
        int step5Size = sizes[4];
        int step1Step = steps[0];
        int step2Step = steps[1];
        int step3Step = steps[2];
        int step4Step = steps[3];
        int step5Step = steps[4];
        int step1Offset = offsets[0];
        int step2Offset = offsets[1];
        int step3Offset = offsets[2];
        int step4Offset = offsets[3];
        int step5Offset = offsets[4];

        int pos = 0;

        if (step5Step == 1) {

            if (step5Offset == 1) {

                for (int i1 = 0, outerCount = this.outerCount; i1 < outerCount; i1++) {

                    for (int st1 = 0; st1 < step1Size; st1 += 1) {

                        int i = st1 * step1Offset;
                        for (int s1 = 0; s1 < step1Step; s1++) {

                            int j = i;
                            for (int st2 = 0; st2 < step2Size; st2 += 1) {

                                for (int s2 = 0; s2 < step2Step; s2++) {

                                    int k = j;
                                    for (int st3 = 0; st3 < step3Size; st3 += 1) {

                                        for (int s3 = 0; s3 < step3Step; s3++) {

                                            int l = k;
                                            for (int st4 = 0; st4 < step4Size; st4 += 1) {

                                                int end = l + step5Size;
                                                for (int s4 = 0; s4 < step4Step; s4++) {
                                                    for (int s5 = l; s5 < end; s5++) {
                                                        output[s5] = Math.max(output[s5], input[pos++]);
                                                    }
                                                }

                                                l += step4Offset;
                                            }
                                        }

                                        k += step3Offset;
                                    }
                                }

                                j += step2Offset;
                            }
                        }
                    }
                }
            } else {

                for (int i1 = 0, outerCount = this.outerCount; i1 < outerCount; i1++) {

                    for (int st1 = 0; st1 < step1Size; st1 += 1) {

                        int i = st1 * step1Offset;
                        for (int s1 = 0; s1 < step1Step; s1++) {

                            int j = i;
                            for (int st2 = 0; st2 < step2Size; st2 += 1) {

                                for (int s2 = 0; s2 < step2Step; s2++) {

                                    int k = j;
                                    for (int st3 = 0; st3 < step3Size; st3 += 1) {

                                        for (int s3 = 0; s3 < step3Step; s3++) {

                                            int l = k;
                                            for (int st4 = 0; st4 < step4Size; st4 += 1) {

                                                for (int s4 = 0; s4 < step4Step; s4++) {
                                                    int y = l;
                                                    for (int p5 = 0; p5 < step5Size; p5++) {
                                                        output[y] = Math.max(output[y], input[pos++]);
                                                        y += step5Offset;
                                                    }
                                                }

                                                l += step4Offset;
                                            }
                                        }

                                        k += step3Offset;
                                    }
                                }

                                j += step2Offset;
                            }
                        }
                    }
                }
            }
        } else {

            // With a trailing gap after the last run, step5Step consecutive inputs fold into each
            // output slot s5.
            for (int i1 = 0, outerCount = this.outerCount; i1 < outerCount; i1++) {

                for (int st1 = 0; st1 < step1Size; st1 += 1) {

                    int i = st1 * step1Offset;
                    for (int s1 = 0; s1 < step1Step; s1++) {

                        int j = i;
                        for (int st2 = 0; st2 < step2Size; st2 += 1) {

                            for (int s2 = 0; s2 < step2Step; s2++) {

                                int k = j;
                                for (int st3 = 0; st3 < step3Size; st3 += 1) {

                                    for (int s3 = 0; s3 < step3Step; s3++) {

                                        int l = k;
                                        for (int st4 = 0; st4 < step4Size; st4 += 1) {

                                            int end = l + step5Size;
                                            for (int s4 = 0; s4 < step4Step; s4++) {
                                                for (int s5 = l; s5 < end; s5++) {
                                                    for (int p5 = 0; p5 < step5Step; p5++) {
                                                        output[s5] = Math.max(output[s5], input[pos++]);
                                                    }
                                                }
                                            }

                                            l += step4Offset;
                                        }
                                    }

                                    k += step3Offset;
                                }
                            }

                            j += step2Offset;
                        }
                    }
                }
            }
        }
    }

    // Walks the leading runs recursively; the last five runs are handled inline.
    private int poolRecursive(
        int runIndex,
        int lastOffset,
        int offset1,
        int pos,
        double[] input,
        double[] output,
        int destOffset) {

        // pos is the next input index and is returned so the caller continues from it; destOffset
        // is the output base fixed by outer frames and grows by this run's stride per kept index.
        int step1Offset = offsets[runIndex];
        int step1Size = sizes[runIndex];
        int step1Step = steps[runIndex];

        for (int st1 = 0; st1 < step1Size; st1 += 1) {

            for (int s1 = 0; s1 < step1Step; s1++) {

                // runIndex is raised for the inner level and lowered after it, so each iteration
                // sees this frame's index again; with six runs lastOffset is 1, so run 0 is walked
                // here and runs 1 to 5 inline.
                runIndex++;
                if (runIndex == lastOffset) {

                    int x = pos;
                    double[] src = input;
                    double[] dst = output;
                    int dest = destOffset;

                    // Reads five consecutive runs from lastOffset, which stay in range when
                    // lastOffset is runCount - 5.
                    int step5Size = sizes[lastOffset];
                    int step6Size = sizes[lastOffset + 1];
                    int step7Size = sizes[lastOffset + 2];
                    int step8Size = sizes[lastOffset + 3];
                    int step9Size = sizes[lastOffset + 4];
                    int step5Step = steps[lastOffset];
                    int step6Step = steps[lastOffset + 1];
                    int step7Step = steps[lastOffset + 2];
                    int step8Step = steps[lastOffset + 3];
                    int step9Step = steps[lastOffset + 4];
                    int step5Offset = offsets[lastOffset];
                    int step6Offset = offsets[lastOffset + 1];
                    int step7Offset = offsets[lastOffset + 2];
                    int step8Offset = offsets[lastOffset + 3];
                    int step9Offset = offsets[lastOffset + 4];

                    // Without a trailing gap after the last run, each input goes to one output,
                    // stepping by the last run's stride.
                    if (step9Step == 1) {

                        int a = dest;
                        for (int st5 = 0; st5 < step5Size; st5 += 1) {

                            for (int s5 = 0; s5 < step5Step; s5++) {

                                int b = a;
                                for (int st6 = 0; st6 < step6Size; st6 += 1) {

                                    for (int s6 = 0; s6 < step6Step; s6++) {

                                        int c = b;
                                        for (int st7 = 0; st7 < step7Size; st7 += 1) {

                                            for (int s7 = 0; s7 < step7Step; s7++) {

                                                int d = c;
                                                for (int st8 = 0; st8 < step8Size; st8 += 1) {

                                                    for (int s8 = 0; s8 < step8Step; s8++) {

                                                        int y = d;
                                                        for (int s9 = 0; s9 < step9Size; s9++) {
                                                            dst[y] = Math.max(dst[y], src[x++]);
                                                            y += step9Offset;
                                                        }
                                                    }

                                                    d += step8Offset;
                                                }
                                            }

                                            c += step7Offset;
                                        }
                                    }

                                    b += step6Offset;
                                }
                            }

                            a += step5Offset;
                        }
                    } else {

                        // Otherwise step9Step consecutive inputs fold into each last-run slot.
                        int a = dest;
                        for (int st5 = 0; st5 < step5Size; st5 += 1) {

                            for (int s5 = 0; s5 < step5Step; s5++) {

                                int b = a;
                                for (int st6 = 0; st6 < step6Size; st6 += 1) {

                                    for (int s6 = 0; s6 < step6Step; s6++) {

                                        int c = b;
                                        for (int st7 = 0; st7 < step7Size; st7 += 1) {

                                            for (int s7 = 0; s7 < step7Step; s7++) {

                                                int d = c;
                                                for (int st8 = 0; st8 < step8Size; st8 += 1) {

                                                    int end = d + step9Size;
                                                    for (int s8 = 0; s8 < step8Step; s8++) {

                                                        for (int s9 = d; s9 < end; s9++) {

                                                            for (int p9 = 0; p9 < step9Step; p9++) {

                                                                dst[s9] = Math.max(dst[s9], src[x++]);
                                                            }
                                                        }
                                                    }

                                                    d += step8Offset;
                                                }
                                            }

                                            c += step7Offset;
                                        }
                                    }

                                    b += step6Offset;
                                }
                            }

                            a += step5Offset;
                        }
                    }

                    // Hands the advanced read position back so the next gap or kept index
                    // continues where this block stopped.
                    pos = x;
                } else {

                    pos = poolRecursive(
                        runIndex,
                        lastOffset,
                        offset1,
                        pos,
                        input,
                        output,
                        destOffset);
                }
                runIndex--;
            }

            offset1 += step1Offset;
            // Only a new kept index moves the output base; gap iterations s1 reuse it, so they
            // fold into the same outputs.
            destOffset += step1Offset;
        }

        return pos;
    }

    /**
     * Handles run counts with no unrolled kernel; every outer block restarts at output base 0 and
     * continues reading from the previous block's end.
     */
    private void poolRankN(double[] input, double[] output) {

        int runCount = runs.getRunCount();

        int pos = 0;

        for (int x = 0, outerCount = this.outerCount; x < outerCount; x++) {

            // Passing runCount - 5 marks where the inline five-run kernel takes over from
            // recursion.
            pos = poolRecursive(
                0,
                runCount - 5,
                0,
                pos,
                input,
                output,
                0);
        }
    }

    /**
     * Only MAX is accepted; other methods throw UnsupportedOperationException before output
     * changes. Input must hold outerCount*totalSize values and output offsets[0]*sizes[0], or an
     * index goes out of bounds.
     */
    @Override
    public void propagate(double[] input, double[] output, boolean resetOutput, PropagationMethod propagationMethod) {
        if (propagationMethod != PropagationMethod.MAX) {
            throw new UnsupportedOperationException();
        }

        // Negative infinity lets the first input win each slot; without reset, maxima fold into
        // what output already holds, such as results from earlier inputs.
        if (resetOutput) {
            for (int i = 0, length = output.length; i < length; i++) {
                output[i] = Double.NEGATIVE_INFINITY;
            }
        }

        // One to five runs use unrolled kernels; any other count goes to the recursive walker.
        if (runs.getRunCount() == 1) {
            poolRank1(input, output);
        } else if (runs.getRunCount() == 2) {
            poolRank2(input, output);
        } else if (runs.getRunCount() == 3) {
            poolRank3(input, output);
        } else if (runs.getRunCount() == 4) {
            poolRank4(input, output);
        } else if (runs.getRunCount() == 5) {
            poolRank5(input, output);
        } else {
            poolRankN(input, output);
        }
    }

    /**
     * This propagator offers no default propagation; the call always throws.
     */
    @Override
    public void propagateDefault(double[] input, double[] output, boolean resetOutput) {
        throw new UnsupportedOperationException();
    }

}
