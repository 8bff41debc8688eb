package com.zenmevel.epraise.model;

import java.io.Serializable;

/**
 * A labelled value for a chart. Instances sort by value.
 */
public class ChartData implements Comparable<ChartData>, Serializable {

    public String label;
    public float value;

    public ChartData(String label, float value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public int compareTo(ChartData chartData) {
        // The difference is truncated to an int. Values less than 1 apart, such as 2.3 and 2.9,
        // compare as equal.
        return (int)(value - chartData.value);
    }

}
