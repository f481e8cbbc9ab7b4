/*
 * Holds the resource id of the recyclerViewStyle theme attribute as an int constant.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static final int recyclerViewStyle = 2130903855;
}
