/*
 * Holds three outline attribute ids in a fixed order, so index 0, 1 and 2 select outlined,
 * outlineColor and outlineWidth.
 */
package com.solronix.finecaddie;

public final class AttrIds {
    public static final int[] attributeIds = {
            R.attr.outlined,
            R.attr.outlineColor,
            R.attr.outlineWidth
    };
}
