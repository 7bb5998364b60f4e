/*
 * Checked exception carrying an int error code, a detail message and an optional dialog click
 * listener, built to delegate to a wrapped exception. Every constructor funnels into setFields.
 * setFields either copies all fields from a ViewerException passed in, or stores the given values
 * and uses the instance itself as the cause sentinel when no exception is given. The overridden
 * getCause, getStackTrace, getLocalizedMessage, getMessage, printStackTrace and toString report
 * the wrapped exception whenever the stored cause differs from this instance.
 */
package app.viewer.error;

import android.content.DialogInterface;

import app.viewer.callback.ContentEventListener;

public class ViewerException extends Exception {
    /**
     * Minimal exception sink used by notifyCallback.
     */
    public interface ErrorCallback {
        void onError(Exception ex);
    }

    private static final long serialVersionUID = -3103605754798354598L;
    /**
     * Holds the wrapped exception, or this instance when no exception was supplied; each override
     * compares it against this to choose between delegating and using its own data.
     */
    private Exception cause = null;
    private DialogInterface.OnClickListener listener;
    /**
     * Detail message returned by getDetailMessage and, when nothing is wrapped, by getMessage.
     */
    private String localMessage = "";
    private int errorCode;

    public ViewerException(int errorCode, String message, Exception exception, DialogInterface.OnClickListener listener) {
        setFields(errorCode, message, exception, listener);
    }

    /**
     * A throwable that is not a ViewerException is wrapped in a fresh RuntimeException that takes
     * it as cause and copies its stack trace, so getCause on this instance returns the original;
     * an IOException passed here comes back from getCause.
     */
    public ViewerException(int errorCode, String message, Throwable throwable) {
        Exception wrapped;
        if (throwable instanceof ViewerException) {
            wrapped = (ViewerException) throwable;
        } else {
            RuntimeException wrapper = new RuntimeException();
            wrapper.initCause(throwable);
            wrapper.setStackTrace(throwable.getStackTrace());
            wrapped = wrapper;
        }
        setFields(errorCode, message, wrapped, null);
    }

    /**
     * Resolves to the four-argument constructor with no exception, so the instance becomes its own
     * cause and reports its own message.
     */
    public ViewerException(int errorCode, String message) {
        this(errorCode, message, null, null);
    }

    /**
     * OutOfMemoryError is not an Exception, so it is wrapped in a RuntimeException with its stack
     * trace before being stored; the message is empty.
     */
    public ViewerException(int errorCode, OutOfMemoryError error) {
        RuntimeException wrapper = new RuntimeException();
        wrapper.initCause(error);
        wrapper.setStackTrace(error.getStackTrace());
        setFields(errorCode, "", wrapper, null);
    }

    public ViewerException(int errorCode, String message, OutOfMemoryError error) {
        RuntimeException wrapper = new RuntimeException();
        wrapper.initCause(error);
        wrapper.setStackTrace(error.getStackTrace());
        setFields(errorCode, message, wrapper, null);
    }

    public ViewerException(int errorCode, Throwable throwable) {
        this(errorCode, "", throwable);
    }

    /**
     * Chains through the two-argument constructor, leaving an empty message.
     */
    public ViewerException(int errorCode) {
        this(errorCode, "");
    }

    /**
     * Unlike the Throwable constructor, this stores the exception unwrapped, so getCause returns
     * that exception's own cause; an IOException with no cause yields null.
     */
    public ViewerException(int errorCode, String message, Exception exception) {
        this(errorCode, message, exception, null);
    }

    public ViewerException(int errorCode, Exception exception, DialogInterface.OnClickListener listener) {
        this(errorCode, "", exception, listener);
    }

    public ViewerException(int errorCode, DialogInterface.OnClickListener listener) {
        this(errorCode, "", null, listener);
    }

    public ViewerException(int errorCode, String message, DialogInterface.OnClickListener listener) {
        this(errorCode, message, null, listener);
    }

    public ViewerException(int errorCode, Exception exception) {
        this(errorCode, "", exception, null);
    }

    /**
     * Returns a RuntimeException unchanged; any other exception gets a RuntimeException wrapper
     * whose cause is that exception and whose stack trace is copied from it, so traces point at
     * the original throw site.
     */
    public static RuntimeException wrap(Exception exception) {
        if (exception instanceof RuntimeException) {
            return (RuntimeException) exception;
        }
        RuntimeException wrapper = new RuntimeException();
        wrapper.initCause(exception);
        wrapper.setStackTrace(exception.getStackTrace());
        return wrapper;
    }

    /**
     * When handed a ViewerException, copies its cause, listener, code and message and ignores the
     * arguments given here, so new ViewerException(5, "a", inner) keeps the code of inner, not 5.
     * If inner was its own cause, the copied cause is inner, so the new instance delegates to it.
     */
    private void setFields(int errorCode, String message, Exception exception, DialogInterface.OnClickListener listener) {
        if (exception != null && (exception instanceof ViewerException)) {
            ViewerException source = (ViewerException) exception;
            this.cause = source.getWrappedCause();
            this.listener = source.getListener();
            this.errorCode = source.getErrorCode();
            this.localMessage = source.getDetailMessage();
            return;
        }
        this.cause = exception;
        this.listener = listener;
        this.errorCode = errorCode;
        this.localMessage = message;
        // A null exception leaves nothing to delegate to; pointing the cause at this turns
        // delegation off in the overrides.
        if (exception == null) {
            this.cause = this;
        }
    }

    /**
     * When nothing was wrapped the cause is this checked exception, so the result is a
     * RuntimeException wrapping this instance.
     */
    public RuntimeException toRuntimeException() {
        return wrap(this.cause);
    }

    @Override
    public Throwable getCause() {
        // Returns the wrapped exception's own cause, one level deeper than the stored field; with
        // nothing wrapped it falls back to the cause kept by Throwable.
        Throwable actual = this.cause;
        if (actual == null || this == actual) {
            return super.getCause();
        }
        return actual.getCause();
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        // Because the wrappers built here copy their target's trace, delegating shows the original
        // throw site.
        Throwable actual = this.cause;
        if (actual == null || this == actual) {
            return super.getStackTrace();
        }
        return actual.getStackTrace();
    }

    @Override
    public String getLocalizedMessage() {
        Throwable actual = this.cause;
        if (actual == null || this == actual) {
            return super.getLocalizedMessage();
        }
        return actual.getLocalizedMessage();
    }

    /**
     * Read by setFields when copying from another ViewerException.
     */
    private Exception getWrappedCause() {
        return this.cause;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getDetailMessage() {
        return this.localMessage;
    }

    /**
     * With no listener the exception is rethrown unchecked inside a RuntimeException carrying the
     * same stack trace; otherwise it goes to onViewerException and this method returns normally.
     */
    public static void notifyViewer(Exception ex, ContentEventListener notifier) {
        if (notifier == null) {
            RuntimeException wrapper = new RuntimeException();
            wrapper.initCause(ex);
            wrapper.setStackTrace(ex.getStackTrace());
            throw wrapper;
        }
        notifier.onViewerException(ex);
    }

    /**
     * Same routing as notifyViewer, targeting an ErrorCallback.
     */
    public static void notifyCallback(Exception ex, ErrorCallback callback) {
        if (callback == null) {
            RuntimeException wrapper = new RuntimeException();
            wrapper.initCause(ex);
            wrapper.setStackTrace(ex.getStackTrace());
            throw wrapper;
        }
        callback.onError(ex);
    }

    public DialogInterface.OnClickListener getListener() {
        return listener;
    }

    @Override
    public String getMessage() {
        // The RuntimeException wrappers made by the constructors have no message, so for a wrapped
        // non-ViewerException this returns null and the supplied text is reachable only through
        // getDetailMessage.
        Throwable actual = this.cause;
        if (actual == null || this == actual) {
            return this.localMessage;
        }
        return actual.getMessage();
    }

    /**
     * Replaces the listener set by the constructor or copied from a source exception.
     */
    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void printStackTrace() {
        // Prints the wrapped exception's trace when one is stored, else the trace of this
        // instance.
        Throwable actual = this.cause;
        if (this != actual) {
            actual.printStackTrace();
        } else {
            super.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Example: code 12 with message "x" and nothing wrapped gives "ERR12:x"; with a wrapped
        // exception, that exception's own toString is returned instead.
        Exception actual = this.cause;
        if (actual != null && this != actual) {
            return actual.toString();
        }
        return "ERR" + Integer.toString(this.errorCode) + ":" + getMessage();
    }
}
