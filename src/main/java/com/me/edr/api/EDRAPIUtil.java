package com.me.edr.api;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

public class EDRAPIUtil {
    private static EDRAPIUtil edrapiUtil;

    private EDRAPIUtil() {

    }

    public static EDRAPIUtil getInstance() {
        if (edrapiUtil == null) {
            edrapiUtil = new EDRAPIUtil();
        }
        return edrapiUtil;
    }

    public long getCustomerIdFromRequestContext(ContainerRequestContext requestContext) {
        Long customerId;
        if (CustomerInfoUtil.getInstance().isMSP()) {
            String customerIDStr = (String) requestContext.getProperty("X-Customer");
            customerId = null;
            if (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) {
                customerId = Long.parseLong(customerIDStr);
            }
        } else {
            customerId = CustomerInfoUtil.getInstance().getDefaultCustomer();
        }
        return customerId;
    }

    public Long getUserIdFromReq(@Context ContainerRequestContext requestContext) {
        try {
            return ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        } catch (Exception e) {
            return null;
        }
    }

    public String getUserName(@Context ContainerRequestContext requestContext) {
        try {
            return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        } catch (Exception e) {
            return null;
        }
    }

    public Long getLoginIdFromReq(@Context ContainerRequestContext requestContext) {
        try {
            return ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        } catch (Exception e) {
            return null;
        }
    }

}
