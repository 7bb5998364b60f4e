/*
 * Takes the volume keys in a panel's root view and turns each press into a raise or lower of the
 * stream set on this view, with the system volume UI shown; every other key goes through the
 * normal FrameLayout dispatch.
 */
package jp.co.welrirel.uiparts.optionmenu;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Root view of a panel that is added to the window manager as its own window (option menu, book
 * detail). Such a window has no activity to route the volume keys, so it adjusts the stream that
 * was set with {@link #setVolumeControlStream} itself.
 */
public class BaseDecorView extends FrameLayout
{
    /**
     * USE_DEFAULT_STREAM_TYPE leaves the choice of stream to the system until a caller sets one.
     */
    private int volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE;

    public BaseDecorView(Context context)
    {
        super(context);
    }

    public BaseDecorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setVolumeControlStream(int streamType)
    {
        volumeControlStream = streamType;
    }

    public int getVolumeControlStream()
    {
        return volumeControlStream;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            // Only ACTION_DOWN adjusts the volume; a held key steps once for each repeated down
            // event, and the release changes nothing.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                audio.adjustSuggestedStreamVolume(
                    keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    volumeControlStream, AudioManager.FLAG_SHOW_UI);
            }
            // Both the press and the release are consumed here, so neither reaches the child
            // views.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
