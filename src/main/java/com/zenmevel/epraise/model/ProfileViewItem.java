/*
 * Plain holder for one profile display item; the constructor stores every argument unchanged.
 */
package com.zenmevel.epraise.model;

import java.util.ArrayList;

public class ProfileViewItem {

    public String type;
    public String title;
    public String footer;
    public String value;
    /**
     * The list reference is stored as given, so later changes to the caller's list show through
     * this field.
     */
    public ArrayList<ChartData> chartData;
    public boolean showKey;
    public String chartValuePostfix;
    public ContentType contentType;

    public ProfileViewItem(String type, String title, String footer, String value, ArrayList<ChartData> chartData, boolean showKey, String chartValuePostfix, ContentType contentType) {
        this.type = type;
        this.title = title;
        this.footer = footer;
        this.value = value;
        this.chartData = chartData;
        this.showKey = showKey;
        this.chartValuePostfix = chartValuePostfix;
        this.contentType = contentType;
    }
}
