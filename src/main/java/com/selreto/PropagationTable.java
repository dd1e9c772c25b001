package com.selreto;

final class PropagationTable implements Propagator
{    
    /**
     * Precomputed 2^0 through 2^20, so offsets up to 20 skip Math.pow.
     */
    private final static int[] POWERS_OF_TWO = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576 };
    /**
     * Stride between the two runs of parent entries that propagate combines; stays -1 when every
     * head parent index equals its position.
     */
    private int blockSize;
    
    /**
     * Requires exactly one fewer head parent index than dimensions, else IllegalStateException.
     * The first i whose entry is not i sets blockSize to 2 raised to the number of dimensions
     * after i. For example, 4 dimensions with indices {0, 2, 1} differ at i = 1, giving 2^2 = 4.
     * Only the length of dimensions is read.
     */
    public PropagationTable(int[] headParentIndices, int[] dimensions)
    {
        this.blockSize = -1;
        if (headParentIndices.length != dimensions.length - 1)
        {
            throw new IllegalStateException();
        }
        for(int i = 0; i < headParentIndices.length; i++)
        {
            if (headParentIndices[i] != i)
            { 
                int offset = dimensions.length - i - 1;
                if (offset <= 20)
                {
                    this.blockSize = POWERS_OF_TWO[offset];
                }
                else
                {
                    this.blockSize = (int)Math.pow(2, offset);
                }
                break;
            }
        }
    }

    /**
     * Each blockSize-long run of parentData at an even block position is combined with the run
     * right after it, by summing or, under MAX, by taking the larger entry. The result is packed
     * into clique.
     */
    @Override
    public final void propagate(double[] parentData, double[] clique, boolean initialize, PropagationMethod propagationMethod)
    {        
        int outerIncrement;
        
        // When clique is one block long, parentData needs at least two blocks, and clique becomes
        // the combination of parentData[0, b) and parentData[b, 2b).
        if (blockSize == clique.length)
        {
            System.arraycopy(parentData, 0, clique, 0, clique.length);
            int parentOffset = this.blockSize;
            if (propagationMethod != PropagationMethod.MAX)
            {
                for (int i = 0; i < this.blockSize; i++)                
                {
                    clique[i] += parentData[parentOffset++];
                }
            }
            else
            {
                for (int i = 0; i < this.blockSize; i++)
                {
                    clique[i] = Math.max(clique[i], parentData[parentOffset++]);
                }
            }
        }
        else
        {
            // Number of block pairs. For example, blockSize 2 with 8 parent values gives 2 pairs:
            // clique[0..1] starts as parentData[0..1] and clique[2..3] as parentData[4..5], later
            // combined with parentData[2..3] and parentData[6..7].
            outerIncrement = parentData.length / (blockSize * 2);
            int parentOffset = 0;
            int cliqueOffset = 0;

            for (int i = 0; i < outerIncrement; i++)
            {
                for (int j = 0; j < this.blockSize; j++)
                {
                    clique[cliqueOffset++] = parentData[parentOffset++];
                }
                // Skip the odd block, which the second pass merges in.
                parentOffset += this.blockSize;
            }
            if (propagationMethod == PropagationMethod.MAX)
            {
                parentOffset = 0;
                cliqueOffset = 0;
                for (int i = 0; i < outerIncrement; i++)
                {
                    // Step over the even block already copied, so this pass reads the odd one.
                    parentOffset += this.blockSize;
                    for (int j = 0; j < this.blockSize; j++)
                    {
                        // Java evaluates the left-hand index before the right side increments
                        // cliqueOffset, so both sides address the same entry.
                        clique[cliqueOffset] = Math.max(clique[cliqueOffset++], parentData[parentOffset++]);
                    }
                }
            }
            else
            {
                parentOffset = 0;
                cliqueOffset = 0;
                for (int i = 0; i < outerIncrement; i++)
                {
                    parentOffset += this.blockSize;
                    for (int n = 0; n < this.blockSize; n++)
                    {
                        clique[cliqueOffset++] += parentData[parentOffset++];
                    }
                }
            }
        }
    }

    /**
     * Needs a parent exactly one block long and treats clique as two halves of that length.
     * initialise copies parentData into both halves; otherwise each half is multiplied entrywise
     * by parentData. Any other size throws UnsupportedOperationException. The arguments here come
     * clique first, unlike propagate.
     */
    @Override
    public final void propagateDefault(double[] clique, double[] parentData, boolean initialise)
    {
        if (blockSize == parentData.length)
        {
            if (initialise)
            {
                System.arraycopy(parentData, 0, clique, 0, parentData.length);
                System.arraycopy(parentData, 0, clique, parentData.length, parentData.length);
            }
            else
            {
                for(int i = 0; i < parentData.length; i++)                
                {
                    clique[i] *= parentData[i];
                }
                int offset = parentData.length;
                for (int i = 0; i < parentData.length; i++)
                {
                    clique[offset++] *= parentData[i];
                }
            }
        }
        else
        {
            throw new UnsupportedOperationException();
        }
    }
}
