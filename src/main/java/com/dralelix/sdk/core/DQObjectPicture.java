package com.dralelix.sdk.core;

import android.graphics.drawable.Drawable;

/**
 * Class representing a DQObjectPicture.
 * In particular, from this class is possible to ask for a specific small or original Picture of
 * the DQObject
 */
public class DQObjectPicture implements DQObjectPictureRequest.PictureRequestListener{

    /**
     * Picture metadata; url is derived from id and stays null when id is null.
     */
    String id;
    String dominantColor;
    String url;
    int width;
    int height;

    Drawable thumbDrawable;
    Drawable picDrawable;

    /**
     * Only one listener is held; a new request replaces the listener of any earlier one.
     */
    private DQObjectPictureListener pictureListener = null;

    /**
     * Creates the Picture object, but does not make any request to download the Drawables
     * @param id the image id
     * @param dominantColor the image dominant color
     * @param width the image width
     * @param height the image height
     */
    public DQObjectPicture(String id, String dominantColor, int width, int height) {
        this.id = id;
        this.dominantColor = dominantColor;
        this.width = width;
        this.height = height;
        this.thumbDrawable = null;
        this.picDrawable = null;

        // The url is built only when an id is present.
        if(id != null) {
            this.url = "http://server-api.sensorhub.example/api/v1/picture/" + id;
        }
    }

    /**
     * Request for the thumbDrawable version of the picture
     * @param listener a listener to retrieve downloaded Drawable version
     * @return true if the request has been made correctly, false otherwise
     */
    public boolean requestThumbDrawable(DQObjectPictureListener listener) {
        // Stored before the request starts so callbacks from this request reach the new listener.
        this.pictureListener = listener;

        // Builds a request for this picture with type 1 and this picture as the callback target.
        DQObjectPictureRequest pRequest = new DQObjectPictureRequest(this, 1, this);
        return pRequest.startRequest();
    }

    /**
     * Request for the Drawable version of the picture
     * @param listener a listener to retrieve downloaded Drawable version
     * @return true if the request has been made correctly, false otherwise
     */
    public boolean requestPicDrawable(DQObjectPictureListener listener) {
        this.pictureListener = listener;

        DQObjectPictureRequest pRequest = new DQObjectPictureRequest(this, 1, this);
        return pRequest.startRequest();
    }

    /**
     * Returns the dominant color
     * @return the dominantColor
     */
    public String getDominantColor() {
        return dominantColor;
    }

    /**
     * Returns the image width
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the image height
     * @return the height;
     */
    public int getHeight() {
        return height;
    }

    /**
     * Method called by a DQObjectPictureRequest when the Picture Drawable has been downloaded
     * @param p a pointer to the DQObjectPicture requested
     * @param image the Drawable of the picture
     */
    @Override
    public void onPictureReceived(DQObjectPicture p, Drawable image) {
        // Results always go to picDrawable and onPicReceived.
        this.picDrawable = image;
        if(this.pictureListener != null) this.pictureListener.onPicReceived(p, image);
    }

    /**
     * Method called by a DQObjectPictureRequest when an error is notified
     * @param p a pointer to the DQObjectPicture requested
     * @param r the request that produced the error
     * @param e the error returned by the request
     */
    @Override
    public void onRequestError(DQObjectPicture p, DQObjectPictureRequest r, DQError e) {
        if(this.pictureListener != null) {
            // Request type 0 goes to the thumbnail error callback; every other type goes to the
            // picture error callback.
            switch (r.getType()) {
                case 0:
                    this.pictureListener.onThumbRequestError(p, e);
                    break;
                default:
                    this.pictureListener.onPicRequestError(p, e);
                    break;
            }
        }
    }
}
