/*
 * Groups attribute id arrays by styleable name. Obtaining styled attributes with one of these
 * arrays returns values in the same order, and the named int constant gives a position in that
 * array.
 */
package androidx.drawerlayout;

public abstract class R$styleable {
    public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130903084, 2130903581};
    public static final int[] DrawerLayout = new int[]{2130903399};
    /**
     * Index of the only entry in the DrawerLayout array, used to read the elevation value from the
     * obtained attributes.
     */
    public static final int DrawerLayout_elevation = 0;
    public static final int[] FontFamily = new int[]{2130903483, 2130903484, 2130903485, 2130903486, 2130903487, 2130903488, 2130903489};
    public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903481, 2130903490, 2130903491, 2130903492, 2130904113};
    public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] GradientColorItem = new int[]{16843173, 16844052};
}
