/*
 * Orders FormQuestion objects by ascending display_index, for sorting methods that take a
 * Comparator.
 */
package com.zenmevel.epraise.model;

import java.util.Comparator;

class  SortByIndex implements Comparator<FormQuestion> {
    @Override
    public int compare(FormQuestion p1, FormQuestion p2) {
        return p1.display_index-p2.display_index;
    }
}
