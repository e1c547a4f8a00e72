/*
 * Builds the set of JAX-RS classes for the EDR API. The set holds the shared object mapper
 * provider, the authentication and authorization filters, the exception mapper, the response
 * filter, every EDR controller and the framework's common controller. The class keeps no state,
 * and each call builds a new set from scratch.
 */
package com.me.edr.jersey;

import com.me.edr.api.v1.controller.EDRAddonController;
import com.me.edr.api.v1.controller.EDRAgentTokenController;
import com.me.edr.api.v1.controller.EDRDashBoardSummaryDetailsController;
import com.me.edr.api.v1.controller.EDRDeviceIsolationController;
import com.me.edr.api.v1.controller.EDRDomainsController;
import com.me.edr.api.v1.controller.EDREvalTrackerController;
import com.me.edr.api.v1.controller.EDRExclusionController;
import com.me.edr.api.v1.controller.EDRIncidentDetailsController;
import com.me.edr.api.v1.controller.EDRPolicyController;
import com.me.edr.api.v1.controller.EDRProcessEventController;
import com.me.edr.api.v1.controller.EDRProcessEventTreeController;
import com.me.edr.api.v1.controller.EDRProductMeta;
import com.me.edr.api.v1.controller.EDRSelectiveConfigController;
import com.me.edr.api.v1.controller.EDRSupEventDetailsController;
import com.me.edr.api.v1.controller.EDRSuspEventSettingController;
import com.me.edr.api.v1.controller.EDRSuspiciousEventCommandController;
import com.me.edr.api.v1.controller.EDRUserDetailsBeanController;
import com.me.edr.api.v1.controller.MEEDRExclusionController;
import com.me.ems.framework.common.api.filters.ObjectMapperProvider;
import com.me.ems.framework.common.api.filters.RestAuthenticationFilter;
import com.me.ems.framework.common.api.filters.RestAuthorizationFilter;
import com.me.ems.framework.common.api.filters.RestExceptionMapper;
import com.me.ems.framework.common.api.filters.RestResponseFilter;
import com.me.ems.framework.common.api.v1.controller.CommonController;

import java.util.HashSet;
import java.util.Set;

public class EDRJerseyController {

    /**
     * The private constructor stops anyone from creating an instance, so the class is used only
     * through its static method.
     */
    private EDRJerseyController() {
        
    }
    
    /**
     * This is a static method, not a constructor, even though it shares the class name, because it
     * declares a return type. Each call returns a new mutable HashSet, so a caller that changes
     * its copy does not affect later calls.
     */
    public static Set<Class<?>> EDRJerseyController() {
        Set<Class<?>> hashSet = new HashSet<>();
        // A HashSet keeps no insertion order, so the order of these add calls does not set any
        // registration order.
        hashSet.add(ObjectMapperProvider.class);

        /**
         * Common Jersey Controllers should be added here
         */
        //Added Authorization and Authentication Filters
        hashSet.add(RestAuthenticationFilter.class);
        // The order in which the filters run is not set by their place in this set.
        hashSet.add(RestAuthorizationFilter.class);
        //Added Exception Mapper
        hashSet.add(RestExceptionMapper.class);
        //Added Response Filter
        hashSet.add(RestResponseFilter.class);
        
         /**
         * EDR Jersey Controllers should be added here
         */
        
        hashSet.add(EDRAddonController.class);
        // A class must be added here to be part of the returned set. Adding a class that is
        // already present leaves the set unchanged.
        hashSet.add(EDRAgentTokenController.class);
        hashSet.add(EDRDomainsController.class);
        hashSet.add(EDREvalTrackerController.class);
        hashSet.add(EDRExclusionController.class);
        // EDRExclusionController and MEEDRExclusionController are separate classes, and both are
        // registered.
        hashSet.add(MEEDRExclusionController.class);
        hashSet.add(EDRSelectiveConfigController.class);
        hashSet.add(EDRIncidentDetailsController.class);
        hashSet.add(EDRPolicyController.class);
        hashSet.add(EDRProcessEventController.class);
        hashSet.add(EDRProcessEventTreeController.class);
        hashSet.add(EDRProductMeta.class);
        hashSet.add(EDRSupEventDetailsController.class);
        hashSet.add(EDRSuspEventSettingController.class);
        hashSet.add(EDRSuspiciousEventCommandController.class);
        hashSet.add(EDRUserDetailsBeanController.class);
        hashSet.add(EDRDashBoardSummaryDetailsController.class);
        hashSet.add(EDRDeviceIsolationController.class);

        // The framework's common controller is registered next to the EDR controllers.
        hashSet.add(CommonController.class);
        return hashSet;
    }
}
