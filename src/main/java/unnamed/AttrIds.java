/*
 * Holds one public static array of three integer constants.
 */
package unnamed;

public abstract class AttrIds {
    public static final int[] ATTR_IDS = {2130903195, 2130903339, 2130904117};
}
