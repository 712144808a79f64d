package com.solronix.finecaddie;

public final class AttrIds {
    public static final int[] attributeIds = {
            2130969067,
            2130969068,
            2130969069
    };
}
