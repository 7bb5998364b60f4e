package jp.co.welrirel.exapps.deskapp.engine.common;

/**
 * A simple task interface.
 *
 */
public interface Task {
    /**
     * Executes the task.
     */
    public void execute();
}
