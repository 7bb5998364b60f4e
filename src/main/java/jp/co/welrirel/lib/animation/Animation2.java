/*
 * Contract for an animation built from AnimationTrack objects: tracks are added, removed and read
 * by index, start and reset control it, and an AnimationController is kept as its listener.
 */
package jp.co.welrirel.lib.animation;

/** Something that animates over time through tracks played by an AnimationController. */
public interface Animation2 {
    void start();

    void reset();

    /** Advances the animation to the time; returns whether anything is still moving. */
    boolean update(long currentTimeMillis);

    void addTrack(AnimationTrack track);

    void removeTrack(AnimationTrack track);

    AnimationTrack getTrack(int index);

    int getTrackCount();

    void setListener(AnimationController listener);

    AnimationController getListener();
}
