/*
 * Pairs a Ground with two display strings: rank value and info text.
 */
package com.valdemex.groundhopper;

import com.valdemex.ghlib.Ground;

public class GroundListEntry {
    public Ground g;
    public String rankValue;
    public String infoValue;

    public GroundListEntry(Ground g) {
        this.g = g;
    }
}
