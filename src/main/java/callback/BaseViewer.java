package callback;

/** The viewer's content view (BaseWebView) as a type of its own; nothing is called through it. */
public interface BaseViewer {
}
