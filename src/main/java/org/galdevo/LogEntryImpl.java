package org.galdevo;

/**
 * One entry of the command log, as LogReader reads it.
 */
public abstract class LogEntryImpl
{
    public final LogEntryType type;

    protected LogEntryImpl(LogEntryType type)
    {
        this.type = type;
    }
}
