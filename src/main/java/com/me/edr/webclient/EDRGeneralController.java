/*
 * Narrows list-view queries by role-based access before the base view retriever runs them.
 * setCriteria passes the query through getRBCAQuery, which rewrites it only when
 * CustomerInfoUtil.isDC() is true. The rewrite uses the login id taken from the current request.
 */
package com.me.edr.webclient;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.edr.core.rbda.EDRRBCAUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class EDRGeneralController extends DMViewRetrieverAction {
        
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static EDRGeneralController instance=null;
    
    public static EDRGeneralController getInstance() {
        if(instance==null){
            instance=new EDRGeneralController();
        }
        return instance;
    }
    
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
        // Reassigning the parameter only changes which query object reaches the base class.
        selectQuery=getRBCAQuery(selectQuery,viewCtx.getRequest());
        super.setCriteria(selectQuery, viewCtx);
    }
    
     /**
      * Returns the input query unchanged unless isDC() is true. If anything throws, the exception
      * is logged at SEVERE and null is returned in place of a query.
      */
     public SelectQuery getRBCAQuery(SelectQuery selectQuery,HttpServletRequest httpServletRequest){
        SelectQuery rbcaQuery;
        try {
            rbcaQuery = selectQuery;
            if(CustomerInfoUtil.isDC()) {
                rbcaQuery = EDRRBCAUtil.getInstance().getEDRRBCAUsingCG(rbcaQuery,SYMClientUtil.getLoginId(httpServletRequest));
            }
        }
        catch (Exception exp) {
            Logger.getLogger(EDRGeneralController.class.getName()).log(Level.SEVERE, "Exception occurred : ",exp);
            rbcaQuery = null;
        }
        return rbcaQuery;
    }
}
