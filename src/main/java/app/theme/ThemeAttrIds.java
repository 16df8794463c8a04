/*
 * Holds three fixed int arrays of attribute ids, filled once by the static initializer.
 */
package app.theme;

/**
 * The class is abstract and has only static members, so it is used through its arrays and never
 * instantiated.
 */
public abstract class ThemeAttrIds {
  public static final int[] firstAttrIds;
  public static final int[] secondAttrIds;
  public static final int[] thirdAttrIds;

  static {
    firstAttrIds = new int[] {16843173, 16843551, 16844359, 2130968617, 2130968732};
    secondAttrIds = new int[] {2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968713};
    thirdAttrIds = new int[] {16844082, 16844083, 16844095, 16844143, 16844144, 2130968705, 2130968714, 2130968715,
        2130968716, 2130968852};
  }
}
