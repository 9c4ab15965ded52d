package com.dralelix.sdk.core;

import java.util.List;

/**
 * Receives the unit and object information that InfoRequester fetched.
 */
interface ObjectEventListener {
    /**
     * The ids come from the info's "hwModules" and "driverModules" arrays.
     */
    void onUnitInfoReceived(String serial, String objId, List<Integer> hwModuleIds, List<Integer> driverModuleIds);

    void onObjectInfoReceived(DQObject object);

    void onObjectError(String objectId, DQError error);
}
