/*
 * Holds the resource ids of the dimensions used for fast scrolling: default thickness, margin and
 * minimum range.
 */
package androidx.recyclerview;

public abstract class R$dimen {
    public static final int fastscroll_default_thickness = 2131099796;
    public static final int fastscroll_margin = 2131099797;
    public static final int fastscroll_minimum_range = 2131099798;
}
