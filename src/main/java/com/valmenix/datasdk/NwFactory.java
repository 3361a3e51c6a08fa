/*
 * Network abstraction for posting a JSON batch; NwMQTTManager implements it over MQTT.
 */
package com.valmenix.datasdk;

interface NwFactory {
    void postSensorData(String sensorData, NwCompletion completion);
}
