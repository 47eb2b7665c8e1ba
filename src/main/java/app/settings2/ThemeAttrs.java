/*
 * Holds fixed int arrays grouped under widget names: spinner, card, switch, toolbar, text, slider,
 * divider and chip. Each field is static and final, so the array reference cannot change. Every
 * array lists its values in ascending order.
 */
package app.settings2;

public abstract class ThemeAttrs {
    public static final int[] spinnerAttrs = new int[]{2130969710};
    public static final int[] cardAttrs = new int[]{2130968622, 2130968685, 2130968686, 2130968915, 2130968962, 2130969030, 2130969352, 2130969357, 2130969508, 2130969566, 2130969735, 2130969736};
    public static final int[] switchAttrs = new int[]{2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444};
    public static final int[] toolbarAttrs = new int[]{2130968917, 2130968918, 2130968988, 2130969158, 2130969789};
    public static final int[] textAttrs = new int[]{2130968576, 2130968577, 2130968614, 2130968615, 2130968631, 2130968680, 2130968936, 2130969160, 2130969539, 2130969555, 2130969589, 2130969645, 2130969703, 2130969711, 2130969712, 2130969714, 2130969715, 2130969716, 2130969717, 2130969718, 2130969794};
    public static final int[] sliderAttrs = new int[]{2130969654, 2130969655, 2130969656};
    public static final int[] dividerAttrs = new int[]{2130969819};
    public static final int[] chipAttrs = new int[]{2130968942, 2130969129, 2130969502, 2130969503};
}
