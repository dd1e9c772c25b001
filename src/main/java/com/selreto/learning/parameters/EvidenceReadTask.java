/*
 * Runs one worker of parallel parameter learning. It repeatedly pulls the next evidence record
 * from a reader that all workers share, then folds that record into this worker's own accumulator.
 * Reads are serialized on the shared SyncState lock, while accumulation runs outside the lock on
 * per-task state, so several tasks can accumulate at once. A failure recorded by any task stops
 * the others at their next read, and the cancellation flag is polled after each record.
 */
package com.selreto.learning.parameters;

import com.selreto.Cancellation;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.inference.Evidence;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Callable;

/**
 * Each instance must get its own accumulator and evidence object, because accumulation runs
 * unlocked; only the reader, options and SyncState may be shared between tasks.
 */
final class EvidenceReadTask implements Callable
{
    private ParameterAccumulator2 sourceAccumulator;
    private Evidence sourceEvidence;
    private EvidenceReader reader;
    private ParameterLearningOptions options;
    private SyncState syncState;

    private ParameterAccumulator2 accumulator;
    private Evidence evidence;

    EvidenceReadTask(ParameterAccumulator2 sourceAccumulator, Evidence sourceEvidence, EvidenceReader reader, ParameterLearningOptions options, SyncState syncState)
    {    
        this.sourceAccumulator = sourceAccumulator;
        this.sourceEvidence = sourceEvidence;
        this.reader = reader;
        this.options = options;
        this.syncState = syncState;

        this.accumulator = sourceAccumulator;
        this.evidence = sourceEvidence;
    }
   
    @Override
    public final Object call() throws Exception
    {
        EvidenceReader reader = this.reader;
        Evidence evidence = this.evidence;
        Cancellation cancellation = this.options.getCancellation();
        SyncState syncState = this.syncState;
        boolean hasMore = true;

        DefaultReadOptions readerOptions = new DefaultReadOptions();

        while(hasMore)
        {
            // Only one task reads at a time because the reader is shared. The evidence object
            // filled here belongs to this task, so it stays valid after the lock is released.
            synchronized(syncState.getLock())
            {
                try
                {
                    if (syncState.getFailure() != null)
                    {
                        // stop parallel threads as soon as any one raises an exception
                        throw syncState.getFailure();
                    }
                    // we are holding exclusive lock
                    hasMore = XmlNumbers.readEvidence(reader, evidence, readerOptions);
                }
                catch(Exception ex)
                {
                    // Recording the failure first lets every other task see it on its next pass
                    // through the lock and stop reading.
                    syncState.setFailure(ex);
                    // bubbled up to future.get()

                    // wrap checked exception
                    if (ex instanceof RuntimeException)
                    {
                        throw (RuntimeException)ex;
                    }
                    else
                    {
                        throw new RuntimeException(ex);
                    }
                }
            }
            
            if (!hasMore)
            {
                break;
            }

            // Cancellation is checked once per record after a successful read, so the record just
            // read is dropped rather than accumulated.
            if (cancellation.getCancel())
            {
                throw new CancellationException();
            }

            // No lock is needed because this accumulator belongs to this task alone. Weight sums
            // the record weights, while count counts the records.
            this.accumulator.weight += evidence.getWeight();
            this.accumulator.count++;

            // The evidence's maximum time is read once per record and passed to every slot.
            Integer maxTime = evidence.getMaxTime();

            for(int iNode = 0, nodeCount = this.accumulator.statistics.length; iNode < nodeCount; iNode++)
            {
                ParameterAccumulator[] nodeStatistics = this.accumulator.statistics[iNode];

                for(int iNodeDistribution = 0; iNodeDistribution < nodeStatistics.length; iNodeDistribution++)
                {
                    // A null slot is a distribution for which no statistics were created, so it is
                    // skipped.
                    ParameterAccumulator sa = nodeStatistics[iNodeDistribution];
                    if (sa == null)
                    {
                        continue;
                    }

                    sa.accumulate(evidence, maxTime);
                }
            }
        }
        return null;
    }
}
