/*
 * Lists attribute id arrays by styleable name for reading styled attributes. The RecyclerView_
 * constants are positions in the RecyclerView array, so a typed-array lookup with one of them
 * returns that attribute's value. The other arrays here have no index constants of their own.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130903084, 2130903581};
    public static final int[] FontFamily = new int[]{2130903483, 2130903484, 2130903485, 2130903486, 2130903487, 2130903488, 2130903489};
    public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903481, 2130903490, 2130903491, 2130903492, 2130904113};
    public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] GradientColorItem = new int[]{16843173, 16844052};
    /**
     * Twelve ids whose order fixes the indices below. Reordering the array without renumbering the
     * constants would read the wrong attributes.
     */
    public static final int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130903446, 2130903447, 2130903448, 2130903449, 2130903450, 2130903590, 2130903860, 2130903904, 2130903915};
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    /**
     * Orientation is index 0, clipToPadding 1 and descendantFocusability 2. The nine constants
     * that follow take positions 3 through 11 in the order they are declared.
     */
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
}
