/*
 * Builds evidence reader commands over in-memory tables, with an optional plain part (table,
 * variable references, options, partition column) and an optional temporal part made of the same
 * four pieces. Both short constructors pass through to the eight-argument one and leave the other
 * part null. createPartitioned wraps each present table in a table-backed reader command and adds
 * a partition filter when a partitioning is given. It then rebinds the stored variable references
 * by name to the supplied network and passes everything to a DefaultEvidenceReaderCommand.
 */
package com.selreto.data;

import com.selreto.Network;

import java.util.ArrayList;
import java.util.List;

public final class DataTableEvidenceReaderCommandFactory implements EvidenceReaderCommandFactory {

    private DataTable dataTable;
    private List<VariableReference> variables;
    private ReaderOptions readerOptions;
    private String partitionColumn;
    
    private DataTable temporalDataTable;
    private List<VariableReference> temporalVariables;
    private TemporalReaderOptions temporalReaderOptions;
    private String temporalPartitionColumn;
        
    /**
     * Plain data only: every temporal field stays null, so createPartitioned returns null for the
     * temporal command and the temporal references.
     */
    public DataTableEvidenceReaderCommandFactory(DataTable data, List<VariableReference> variables, ReaderOptions readerOptions, String partitionColumn)
    {
        this(data,
             variables,
             readerOptions,
             partitionColumn,
             null,
             null,
             null,
             null);
    }

    /**
     * Temporal data only: the plain table, references, options and partition column stay null, so
     * the plain command and references are null in the result.
     */
    public DataTableEvidenceReaderCommandFactory(DataTable temporalData, List<VariableReference> temporalVariables, TemporalReaderOptions temporalReaderOptions, String temporalPartitionColumn)
    {
        this(null,
             null,
             null,
             null,
             temporalData,
             temporalVariables,
             temporalReaderOptions,
             temporalPartitionColumn);
    }

    public DataTableEvidenceReaderCommandFactory(DataTable data, List<VariableReference> variables, ReaderOptions readerOptions, String partitionColumn, DataTable temporalData, List<VariableReference> temporalVariables, TemporalReaderOptions temporalReaderOptions,
            String temporalPartitionColumn)
    {
        this.dataTable = data;
        this.temporalDataTable = temporalData;

        this.partitionColumn = partitionColumn;
        this.variables = variables;
        this.temporalVariables = temporalVariables;
        this.readerOptions = readerOptions;

        this.temporalReaderOptions = temporalReaderOptions;      
        this.temporalPartitionColumn = temporalPartitionColumn;
    }

    @Override
    public EvidenceReaderCommand create(Network network) {
        // A null partitioning means neither table gets a filter and both are read in full; the
        // count of -1 is never used on this path.
        return this.createPartitioned(network, null, -1);
    }

    @Override
    public EvidenceReaderCommand createPartitioned(Network network, DataPartitioning dataPartitioning,
                                             int partitionCount) {

        DataReaderCommand dataCommand = null;
        if (this.dataTable != null) {
            dataCommand = new DataTableDataReaderCommand(this.dataTable);
            // The filter is added only when a partitioning is given; the temporal table below gets
            // the same partitioning and count but is filtered on its own partition column.
            if (dataPartitioning != null) {
                dataCommand = new DataReaderCommandFiltered(dataCommand,
                                                            new PartitionDataReaderFilter(
                                                                dataPartitioning,
                                                                partitionCount,
                                                                this.partitionColumn));
            }
        }

        DataReaderCommand temporalDataCommand = null;
        if (temporalDataTable != null) {
            temporalDataCommand = new DataTableDataReaderCommand(temporalDataTable);

            if (dataPartitioning != null) {
                temporalDataCommand = new DataReaderCommandFiltered(temporalDataCommand,
                                                                    new PartitionDataReaderFilter(
                                                                        dataPartitioning,
                                                                        partitionCount,
                                                                        this.temporalPartitionColumn));
            }
        }

        // A null list stays null rather than becoming empty, and the options fields are passed on
        // as stored.
        List<VariableReference> variableReferences = null;
        if (this.variables != null) {
            variableReferences = new ArrayList<VariableReference>();
            for (VariableReference reference : this.variables) {
                // The stored reference may point at a variable of another network, so a copy is
                // made that holds the variable of the same name taken from this network; the
                // original list and references are not changed.
                variableReferences.add(reference.copy(network.getVariables().get(reference.getVariable().getName(), true)));
            }
        }

        List<VariableReference> temporalVariableReferences = null;
        if (this.temporalVariables != null) {
            temporalVariableReferences = new ArrayList<VariableReference>();
            for (VariableReference reference : this.temporalVariables) {
                // Same rebinding as for the plain references, done for each temporal reference by
                // variable name.
                temporalVariableReferences.add(reference.copy(network.getVariables().get(reference.getVariable().getName(), true)));
            }
        }

        return new DefaultEvidenceReaderCommand(dataCommand,
                                                variableReferences,
                                                this.readerOptions,
                                                temporalDataCommand,
                                                temporalVariableReferences,
                                                this.temporalReaderOptions);
    }
}
