package org.galdevo.dr2;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.jni.ExecutionEngine;
import org.voltcore.logging.VoltLogger;

/**
 * Reads the binary DR log that the engine writes behind a buffer's header space. The log is a run
 * of transactions, each a BeginTxn header, records and an EndTxn header. A record is a 4-byte
 * length and its body; a row change's body is the operation byte, the table signature (4-byte
 * length, UTF-8) and the row bytes. An event buffer holds one record outside any transaction, with
 * the event's fields as its body; a swap table event is that record inside a transaction.
 */
public class DRBufferParser {
    public static final byte BEGIN_TXN = 1;
    public static final byte INSERT = 2;
    public static final byte DELETE = 3;
    public static final byte END_TXN = 4;

    /** [1-byte BEGIN_TXN][8-byte unique id][8-byte sequence number][4-byte length of the whole txn] */
    public static class BeginTxn {
        public static int getFixedHeaderSize() {
            return 1 + 8 + 8 + 4;
        }
    }

    /** [1-byte END_TXN][8-byte sequence number] */
    public static class EndTxn {
        public static int getFixedHeaderSize() {
            return 1 + 8;
        }
    }

    /** Where the lines of a parsed buffer go; at trace level unless a subclass says otherwise. */
    public static class LogWriter {
        protected final VoltLogger m_log;

        public LogWriter(VoltLogger log) {
            m_log = log;
        }

        public void writeLog(String logMsg) {
            m_log.trace(logMsg);
        }
    }

    /** Writes a buffer the engine hands over: its transactions, or the event it carries. */
    public static void debugLogBuffer(ExecutionEngine.EventType type, ByteBuffer buf, int offset,
            Map<String, String> signatureToTableNames, LogWriter writer) {
        if (type.ordinal() >= ExecutionEngine.EventType.CATALOG_UPDATE.ordinal()) {
            writer.writeLog("Event " + type + ": " + (buf.limit() - offset) + " bytes");
        } else {
            writeLogBuffer(buf, offset, signatureToTableNames, writer);
        }
    }

    /** Writes the transactions of the log starting at offset; the buffer itself is left as it was. */
    public static void writeLogBuffer(ByteBuffer buf, int offset, Map<String, String> signatureToTableNames,
            LogWriter writer) {
        ByteBuffer b = buf.duplicate();
        b.position(offset);
        try {
            while (b.hasRemaining()) {
                int txnStart = b.position();
                byte type = b.get();
                if (type != BEGIN_TXN) {
                    writer.writeLog("Expected BEGIN_TXN at " + txnStart + " but found record type " + type);
                    return;
                }
                long uniqueId = b.getLong();
                long sequenceNumber = b.getLong();
                int txnLength = b.getInt();
                writer.writeLog("BEGIN_TXN seq=" + sequenceNumber + " uniqueId="
                        + UniqueIdGenerator.toShortString(uniqueId) + " length=" + txnLength);
                int recordsEnd = txnStart + txnLength - EndTxn.getFixedHeaderSize();
                while (b.position() < recordsEnd) {
                    ByteBuffer record = b.slice();
                    int length = record.getInt();
                    record.limit(4 + length);
                    b.position(b.position() + 4 + length);
                    writer.writeLog("  " + describeRecord(record, signatureToTableNames));
                }
                type = b.get();
                long endSequenceNumber = b.getLong();
                if (type != END_TXN || endSequenceNumber != sequenceNumber) {
                    writer.writeLog("Transaction " + sequenceNumber + " does not end with its END_TXN");
                    return;
                }
                writer.writeLog("END_TXN seq=" + endSequenceNumber);
            }
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            writer.writeLog("Log data ends inside a record at " + b.position() + " of " + b.limit());
        }
    }

    private static String describeRecord(ByteBuffer record, Map<String, String> signatureToTableNames) {
        byte op = record.get();
        if (op != INSERT && op != DELETE) {
            return "record type " + op + ", " + record.limit() + " bytes";
        }
        String signature = DREvent.readString(record);
        String table = signatureToTableNames.get(signature);
        byte[] row = new byte[record.remaining()];
        record.get(row);
        return (op == INSERT ? "INSERT " : "DELETE ") + (table == null ? "table with signature " + signature : table)
                + " " + new String(row, StandardCharsets.UTF_8);
    }
}
