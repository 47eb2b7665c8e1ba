/*
 * Brightness-only variant: with contrast fixed at 0, channels are only scaled by brightness + 1.
 */
package app.image;

public class BrightnessFilter extends BrightContrastFilter {
    public BrightnessFilter(float brightness) {
        super(brightness, 0);
    }
}
