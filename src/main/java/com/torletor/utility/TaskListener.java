package com.torletor.utility;

/**
 * Callback for an API task: a start notice, then the raw response string.
 */
public interface TaskListener {

    /**
     * Called after task has been started
     */
    void onTaskStarted();

    /**
     * Response string  returned by the API
     *
     * @param response string response returned by the API
     */
    void onTaskFinished(String response);

}
