package com.dralelix.sdk.core;

import android.graphics.drawable.Drawable;

/**
 * DQObject picture listener protocol. Implement this interface to receive the drawable version
 * of an object picture
 */

public interface DQObjectPictureListener {
    /**
     * Notifies the successful retrieval of a thumbnail version of the object picture
     * @param dQObjectPicture the object Picture
     * @param drawable
     */
    void onThumbReceived (DQObjectPicture dQObjectPicture, Drawable drawable);

    /**
     * Notifies an error occurred while retrieving a thumbnail version of the object picture
     * @param dQObjectPicture the object Picture
     * @param error the exception occurred
     */
    public void onThumbRequestError(DQObjectPicture dQObjectPicture, DQError error);

    /**
     * Notifies the successful retrieval of an object picture
     * @param dQObjectPicture the object Picture
     * @param drawable
     */
    public void onPicReceived(DQObjectPicture dQObjectPicture, Drawable drawable);

    /**
     * Notifies an error occurred while retrieving the Object picture
     * @param dQObjectPicture the object Picture
     * @param error the exception occurred
     */
    public void onPicRequestError(DQObjectPicture dQObjectPicture, DQError error);
}
