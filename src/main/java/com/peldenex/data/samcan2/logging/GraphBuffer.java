/*
 * Buffers time-value samples in two parallel lists that addSample grows together, so index i in
 * each list belongs to the same sample; the getters hand out the live lists themselves.
 */
package com.peldenex.data.samcan2.logging;

import java.util.LinkedList;

public class GraphBuffer {
    private final LinkedList<Double> timeStamps;
    private final LinkedList<Double> values;

    private final int MAX_NUM_LOGS;
    private final boolean isUploadedData;

    public GraphBuffer(boolean isUploadedData) {
        this.isUploadedData = isUploadedData;
        timeStamps = new LinkedList<>();
        values = new LinkedList<>();
        MAX_NUM_LOGS = 12000;
    }

    public LinkedList<Double> getTimeStamps() {
        return timeStamps;
    }

    public LinkedList<Double> getValues() {
        return values;
    }

    public void addSample(double value, double timeStamp) {
        timeStamps.add(timeStamp);
        values.add(value);
        // Live data is capped at 12000 pairs, so the 12001st add drops the oldest pair; uploaded
        // data is never trimmed.
        if(!isUploadedData && timeStamps.size() > MAX_NUM_LOGS) {
            timeStamps.removeFirst();
            values.removeFirst();
        }

    }

}
