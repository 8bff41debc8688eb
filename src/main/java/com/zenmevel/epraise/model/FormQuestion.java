/*
 * Holds one question of a Form, built by Form's parser. Its definition is final, and answer is the
 * one mutable field, left for the user's reply.
 */
package com.zenmevel.epraise.model;

public class FormQuestion {

    public final Integer id;
    public final String type;
    public final String description;
    public final String settings;
    public final Integer display_index;
    public final boolean required;

    public String answer;

    FormQuestion(Integer id, String type, String description, String settings, Integer displayIndex, boolean required) {
        this.id = id;
        this.type = type;
        this.description = description;
        this.settings = settings;
        this.display_index = displayIndex;
        this.required = required;
    }
}
