/*
 * Adds no members to Service, so it only names the lifecycle contract for EDR.
 */
package com.me.edr.core.service;

import com.adventnet.mfw.service.Service;

public interface EDRServiceInterface extends Service {
}
