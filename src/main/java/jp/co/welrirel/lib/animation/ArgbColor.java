/*
 * Holds one packed 32-bit ARGB color with alpha in the top byte. It also holds three float arrays
 * for base, current and target red, green and blue, and a Matrix4 that animateFrom combines with
 * another color's matrix. No method here derives the packed value from the arrays or the arrays
 * from the packed value.
 */
package jp.co.welrirel.lib.animation;

/*
 ArgbColor
 <p>
 Holds a packed ARGB value, base, current and target RGB components, and a
 transform matrix.
 */
public class ArgbColor {
    public static final int SHIFT_ALPHA = 24;
    public static final int MASK_RGB = 0x00ffffff;
    public static final int OPAQUE_BLACK = 0xff000000;
    private boolean dirty = false;
    private float[] baseComponents = new float[3];
    private float[] currentComponents = new float[3];
    private float[] targetComponents = new float[3];
    private int argb = OPAQUE_BLACK;
    private Matrix4 animator = new Matrix4();

    /**
     * Restores opaque black and an identity matrix. The component arrays keep their values.
     */
    public final void reset() {
        this.argb = OPAQUE_BLACK;
        this.animator.setIdentity();
    }

    public final void animateFrom(ArgbColor color) {
        if (color != null) {
            this.animator.multiplyBy(color.getAnimator());
        }
    }

    public final int getAlpha() {
        // The unsigned shift keeps the result between 0 and 255. Opaque black gives 255.
        return argb >>> SHIFT_ALPHA;
    }

    public final int getArgb() {
        return this.argb;
    }

    /**
     * Returns the live matrix, so a caller's changes to it affect this color.
     */
    public final Matrix4 getAnimator() {
        return this.animator;
    }

    public final float getCurrentRed() {
        return currentComponents[0];
    }

    public final float getCurrentGreen() {
        return currentComponents[1];
    }

    public final float getCurrentBlue() {
        return currentComponents[2];
    }

    public final float getTargetRed() {
        return targetComponents[0];
    }

    public final float getTargetGreen() {
        return targetComponents[1];
    }

    public final float getTargetBlue() {
        return targetComponents[2];
    }

    public final float getBaseRed() {
        return baseComponents[0];
    }

    public final float getBaseGreen() {
        return baseComponents[1];
    }

    public final float getBaseBlue() {
        return baseComponents[2];
    }

    public final void setAlpha(int alpha) {
        // Keeps the RGB bits and replaces the top byte. Only the low eight bits of alpha survive
        // the shift.
        this.argb = ((argb & MASK_RGB) | (alpha << SHIFT_ALPHA));
    }

    public final void setArgb(int argb) {
        this.argb = argb;
    }

    public final void setArgbFromFloats(float[] argb) {
        // Reads alpha, red, green and blue in that order, scaling each by 255 and truncating it,
        // with no clamping. For example, {1, 0.5, 0, 0} packs to 0xff7f0000.
        this.argb = ((((int) (argb[0] * 0xff)) << SHIFT_ALPHA) |
                (((int) (argb[1] * 0xff)) << (SHIFT_ALPHA - 8)) |
                (((int) (argb[2] * 0xff)) << (SHIFT_ALPHA - 16)) |
                (((int) (argb[3] * 0xff))));
    }

    public final void setBaseComponents(float[] components) {
        // Copies the first three elements. A shorter array makes arraycopy throw.
        System.arraycopy(components, 0, baseComponents, 0, 3);
    }

    public final void setCurrentComponents(float[] components) {
        System.arraycopy(components, 0, currentComponents, 0, 3);
    }

    public final void setTargetComponents(float[] components) {
        System.arraycopy(components, 0, targetComponents, 0, 3);
    }
}
