/*
 * A StyleSpan that also carries a link label and target, both public and mutable.
 */
package com.belsaro.synthesis.common;

import android.text.style.StyleSpan;

public class StyledLinkSpan extends StyleSpan {
    public String label;
    public String target;

    public StyledLinkSpan(int style, String label, String target) {
        super(style);
        this.label = label;
        this.target = target;
    }
}
