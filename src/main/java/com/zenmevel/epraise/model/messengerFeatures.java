/*
 * Enumerates three messenger feature levels: none, basic and full.
 */
package com.zenmevel.epraise.model;

public enum messengerFeatures {
    none,
    basic,
    full
}
