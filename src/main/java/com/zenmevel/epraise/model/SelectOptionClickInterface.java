/*
 * Callback handed the SelectOption on which a click occurred.
 */
package com.zenmevel.epraise.model;

public interface SelectOptionClickInterface {
    void onClick(SelectOption selectOption);
}
