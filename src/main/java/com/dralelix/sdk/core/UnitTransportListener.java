/*
 * Receives what a transport reports about its units: connection changes, errors, properties read
 * and decoded data, plus raw bytes the transport hands out to be sent.
 */
package com.dralelix.sdk.core;

import java.util.List;

interface UnitTransportListener {

    /*
        Callbacks
     */
    void onUnitConnected(UnitTransport transport, DQUnit dqUnit);

    void onUnitDisconnected(UnitTransport transport, DQUnit dqUnit);

    void onUnitError(UnitTransport transport, DQUnit dqUnit, DQError dqError);

    void onRawDataToSend(DQUnit dqUnit, byte [] data);

    void onPropertiesRead(UnitTransport transport, DQUnit dqUnit, List<DQProperty> properties);

    void onDataReceived(DQProperty dqProperty, DQData dqData);
}
