/*
 * Holds the resource id of the drawerLayoutStyle theme attribute as an int constant.
 */
package androidx.drawerlayout;

public abstract class R$attr {
    public static final int drawerLayoutStyle = 2130903391;
}
