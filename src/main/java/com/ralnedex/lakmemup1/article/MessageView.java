package com.ralnedex.lakmemup1.article;

/**
 * Implemented by screens that show operation results to the user as text.
 */
public interface MessageView {
    /**
     * Called to show user response to any activities.
     *
     * @param message String message
     */
    void showMessage(String message);

}
