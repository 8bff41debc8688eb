package com.zenmevel.epraise.model;

/**
 * A status text with the colour of its label, as "#RRGGBB".
 */
public class StatusWithLabel {
    public String label;
    public String colour;

    public StatusWithLabel(String label, String colour) {
        this.label = label;
        this.colour = colour;
    }
}
