/*
 * A serializable label and value pair; the constructor takes the label before the value.
 */
package com.zenmevel.epraise.model;

import java.io.Serializable;

public class ValueWithLabel implements Serializable {
    public String value;
    public String label;

    public ValueWithLabel(String label, String value) {
        this.value = value;
        this.label = label;
    }
}
