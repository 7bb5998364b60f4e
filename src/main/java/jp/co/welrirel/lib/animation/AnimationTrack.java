/*
 * Binds a VectorKeyFrames sequence to a numbered property and holds the AnimationValue that times
 * it. The constructor rejects a sequence whose dimension differs from the value toSequenceType
 * gives for the property.
 */
package jp.co.welrirel.lib.animation;

public class AnimationTrack {
    public static final int INVALID = -1;
    public static final int TYPE_KIND_0 = 0;
    public static final int TYPE_KIND_1 = 1;
    public static final int TYPE_KIND_2 = 2;
    public static final int TYPE_KIND_3 = 3;
    public static final int TYPE_KIND_4 = 4;
    /**
     * The B, C and D names are aliases that share their values with the base kinds, so they cannot
     * add new case labels to toSequenceType.
     */
    public static final int TYPE_KIND_4B = TYPE_KIND_4;
    public static final int TYPE_KIND_1B = TYPE_KIND_1;
    public static final int TYPE_KIND_3B = TYPE_KIND_3;
    public static final int TYPE_KIND_3C = TYPE_KIND_3;
    public static final int TYPE_KIND_3D = TYPE_KIND_3;
    private VectorKeyFrames sequence = null;

    /**
     * Stays null until setValue is called. AnimationController.attach and setValues both call it.
     */
    private AnimationValue value = null;
    private int property;

    public AnimationTrack(VectorKeyFrames sequence, int property) {
        int sequenceType;
        if (sequence == null) {
            throw new NullPointerException("Animation sequence is null.");
        }
        sequenceType = toSequenceType(property);
        if (sequenceType == INVALID) {
            throw new IllegalArgumentException("Property can not be accepted.");
        }
        // For example, property 2 needs a sequence of dimension 3, and property 0 needs one of
        // dimension 4.
        if (sequenceType != sequence.getDimension()) {
            throw new IllegalArgumentException("Animation sequence is not compatible with " +
                    "property.");
        }
        this.sequence = sequence;
        this.property = property;
    }

    /**
     * Maps 0 to 4, 1 to 1, and 2, 3 and 4 to 3. Any other property gives INVALID.
     */
    public static int toSequenceType(int property) {
        int result = INVALID;
        switch (property) {
            case TYPE_KIND_0:
                result = TYPE_KIND_4;
                break;
            case TYPE_KIND_1:
                result = TYPE_KIND_1;
                break;
            case TYPE_KIND_2:
            case TYPE_KIND_3:
            case TYPE_KIND_4:
                result = TYPE_KIND_3;
                break;
        }
        return result;
    }

    public AnimationValue getValue() {
        return value;
    }

    public VectorKeyFrames getSequence() {
        return sequence;
    }

    public int getProperty() {
        return property;
    }

    public void setValue(AnimationValue value) {
        this.value = value;
    }
}
