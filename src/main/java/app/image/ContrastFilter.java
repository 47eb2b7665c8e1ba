/*
 * Contrast-only variant: brightness 0 keeps the scale at 1, and contrast * 255 is added to each
 * channel.
 */
package app.image;

public class ContrastFilter extends BrightContrastFilter {
    public ContrastFilter(float contrast) {
        super(0, contrast);
    }
}
