package com.zenmevel.epraise.model;

import java.io.Serializable;

/**
 * One choice in a select list; a disabled option is shown but cannot be picked.
 */
public class SelectOption implements Serializable {
    public String value;
    public String label;
    public boolean disabled;

    public SelectOption(String value, String label, boolean disabled) {
        this.value = value;
        this.label = label;
        this.disabled = disabled;
    }
}
