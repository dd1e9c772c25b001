/*
 * Builds evidence readers from up to two data reader commands, one for non-temporal and one for
 * temporal data, each paired with its variable mappings and options. The constructors only store
 * their arguments, and nothing runs until executeReader is called. That method executes whichever
 * data commands are present and wraps the resulting data readers in a new DefaultEvidenceReader.
 * It then passes that same reader to the optional onExecuteReader handler. Either half may be
 * null, so one command can read non-temporal data, temporal data, or both.
 */
package com.selreto.data;

import java.util.List;

/**
 * An <see cref="EvidenceReaderCommand"/> that gives access to an <see cref="EvidenceReader"/>.
 */
public final class DefaultEvidenceReaderCommand implements EvidenceReaderCommand
{

    /**
     * Null when the temporal-only constructor was used; executeReader then passes a null data
     * reader for this half.
     */
    private DataReaderCommand command;
    private List<VariableReference> variables;
    private DataReaderCommand temporalCommand;
    private List<VariableReference> temporalVariables;
    private ReaderOptions readerOptions;
    private TemporalReaderOptions temporalReaderOptions;

    /**
     /// Event that occurs after <see cref="EvidenceReader"/> is executed.
   */ private
    ExecuteEvidenceReader onExecuteReader;
    public final ExecuteEvidenceReader getOnExecuteReader()
    {
        return onExecuteReader;
    }
    /**
     * Only one handler is held, so setting a new one replaces the previous one, and null turns the
     * notification off.
     */
    public final void setOnExecuteReader(ExecuteEvidenceReader value)
    {
        onExecuteReader = value;
    }


    /**
     /// Constructor.
   */
    /// <param name="command">The <see cref="DataReaderCommand"/> that provides the evidence to be read.</param>
    /// <param name="variables">A list of <see cref="VariableReference"/> specifying how evidence is read for each variable.</param>
    /// <param name="readerOptions">Indicates which case ID and weight columns to use. The case ID determines the case of a variable to be read into.</param>
   public DefaultEvidenceReaderCommand(DataReaderCommand command, List<VariableReference> variables, ReaderOptions readerOptions)
    
{
    // Leaves the temporal command, variables and options null, so only non-temporal evidence is
    // read.
    this(command, variables, readerOptions, null, null, null);
}

/**
 /// Constructor.
   */
    /// <param name="commandTemporal">The <see cref="DataReaderCommand"/> that provides the temporal evidence to be read.</param>
    /// <param name="variablesTemporal">A list of <see cref="VariableReference"/> specifying how temporal evidence is read for each temporal variable.</param>
    /// <param name="temporalReaderOptions">Indicates how temporal evidence is read.</param>
    public DefaultEvidenceReaderCommand(DataReaderCommand commandTemporal, List<VariableReference> variablesTemporal, TemporalReaderOptions temporalReaderOptions)
    
{
    // Leaves the non-temporal command, variables and options null, so only temporal evidence is
    // read.
    this(null,null,null,commandTemporal,variablesTemporal,temporalReaderOptions);
}

/**
 /// Constructor.
   */
    /// <param name="command">The <see cref="DataReaderCommand"/> that provides the non-temporal evidence to be read.</param>
    /// <param name="variables">A list of <see cref="VariableReference"/> specifying how non-temporal evidence is read for each non-temporal variable.</param>
    /// <param name="readerOptions">Indicates which case ID and weight columns to use. The case ID determines the case of a variable to be read into.</param>
    /// <param name="commandTemporal">The <see cref="DataReaderCommand"/> that provides the temporal evidence to be read.</param>
    /// <param name="variablesTemporal">A list of <see cref="VariableReference"/> specifying how temporal evidence is read for each temporal variable.</param>
    /// <param name="temporalReaderOptions">Indicates how temporal evidence is read.</param>
    public DefaultEvidenceReaderCommand(DataReaderCommand command, List<VariableReference> variables, ReaderOptions readerOptions, DataReaderCommand commandTemporal, List<VariableReference> variablesTemporal, TemporalReaderOptions temporalReaderOptions)
    
{
    this.command = command;
    this.variables = variables;
    this.readerOptions = readerOptions;
    this.temporalCommand = commandTemporal;
    this.temporalVariables = variablesTemporal;
    this.temporalReaderOptions = temporalReaderOptions;

}

/**
 /// See <see cref="EvidenceReaderCommand.executeReader"/>
   */
@Override
public
final EvidenceReader executeReader()
{
    // Each call executes the underlying data commands afresh, so every returned reader owns its
    // own data readers; a null command is never executed and yields a null data reader instead.
    DefaultEvidenceReader evidenceReader = new DefaultEvidenceReader(command == null ? null : command.executeReader(), variables, readerOptions, temporalCommand == null ? null : temporalCommand.executeReader(), temporalVariables, temporalReaderOptions);

    // The handler runs synchronously before the caller receives the reader, so it can inspect the
    // reader first; an exception from it propagates and the reader is not returned.
    if (getOnExecuteReader() != null)
    {
        EvidenceReaderEventArgs eventArgs = new EvidenceReaderEventArgs(evidenceReader);
        getOnExecuteReader().execute(eventArgs);
    }

    return evidenceReader;
}
}
