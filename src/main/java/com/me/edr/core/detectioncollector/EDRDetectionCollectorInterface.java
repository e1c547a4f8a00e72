package com.me.edr.core.detectioncollector;

/** Type of the EDR_DETECTION_COLLECTOR_API slot of EDRApiFactoryProvider; no member is called by the module. */
public interface EDRDetectionCollectorInterface {
}
