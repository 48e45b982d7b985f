package com.peldenex.connection.can;

/**
 * Raw CAN message holding a timestamp, an id and the data bytes
 */
public class RawMessage {
    /**
     * Immutable holder; the data array is stored and returned as the same reference, so callers
     * share it.
     */
    private final long timestamp;
    private final String id;
    private final byte[] data;

    public RawMessage(long timestamp, String id, byte[] data) {
        this.timestamp = timestamp;
        this.id = id;
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

   public String getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }
}
