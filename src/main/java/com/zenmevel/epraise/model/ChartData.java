/*
 * Holds one labelled float for a chart; entries sort ascending by value, and equal values compare
 * as 0 whatever their labels.
 */
package com.zenmevel.epraise.model;

import java.io.Serializable;

public class ChartData implements Comparable<ChartData>, Serializable {

    public String label;
    public float value;

    public ChartData(String label, float value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public int compareTo(ChartData chartData) {
        return Float.compare(value, chartData.value);
    }

}
