/*
 * Implements the manager, object and picture listener interfaces in one object, so a test can
 * register it in all three places and read back a single ordered log. Object-level callbacks are
 * logged with an "object: " prefix to tell them from the manager's callbacks for the same event.
 * Error callbacks log the numeric code, and picture errors the description as well.
 */
package com.dralelix.sdk.core;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the app's listeners, recording every callback as one line.
 */
public class RecordingListener implements DQManagerListener, DQObjectListener, DQObjectPictureListener {

    /**
     * Returned as given; a null context is how DQManagerRegisterTest gets setListener refused.
     */
    private final Context context;
    public final List<String> events = new ArrayList<>();
    /**
     * Objects in discovery order; SdkTestCase takes the first one as the greenhouse.
     */
    public final List<DQObject> discovered = new ArrayList<>();
    /**
     * Last drawable delivered by onPicReceived; null until then, which is what JobsTest waits on.
     */
    public Drawable picture;

    public RecordingListener(Context context) {
        this.context = context;
    }

    @Override public Context provideApplicationContext() { return context; }
    @Override public void onNewObjectDiscovered(DQObject object) { discovered.add(object); events.add("discovered " + object.getName()); }
    @Override public void onObjectConnected(DQObject object) { events.add("connected " + object.getName()); }
    @Override public void onObjectConnectionFail(DQObject object, DQError error) { events.add("connectionFail " + error.code); }
    @Override public void onObjectPropertiesUpdated(DQObject object) { events.add("propertiesUpdated"); }
    @Override public void onObjectDisconnected(DQObject object) { events.add("disconnected " + object.getName()); }
    @Override public void onErrorOccurred(DQError error) { events.add("error " + error.code); }
    /**
     * The data is logged through its string form, which tests match as "25.0" or as hex bytes.
     */
    @Override public void onDataReceived(DQObject object, DQProperty property, DQData data) { events.add("data " + property.getName() + "=" + data); }
    @Override public void onDiscoveryError(DQError error) { events.add("discoveryError " + error.code); }

    @Override public void onConnectionEstablished() { events.add("object: connectionEstablished"); }
    @Override public void onConnectionFailed(DQError error) { events.add("object: connectionFailed " + error.code); }
    @Override public void onDisconnection() { events.add("object: disconnection"); }
    @Override public void onPropertiesUpdated() { events.add("object: propertiesUpdated"); }
    @Override public void onDataReceived(DQProperty property, DQData data) { events.add("object: data " + property.getName() + "=" + data); }

    @Override public void onThumbReceived(DQObjectPicture p, Drawable drawable) { events.add("thumb"); }
    @Override public void onThumbRequestError(DQObjectPicture p, DQError error) { events.add("thumbError " + error.code); }
    @Override public void onPicReceived(DQObjectPicture p, Drawable drawable) { picture = drawable; events.add("picture"); }
    @Override public void onPicRequestError(DQObjectPicture p, DQError error) { events.add("pictureError " + error.code + " " + error.description); }
}
