/*
 * Provides static access to SyMUtil's two persistence handles and builds query criteria.
 * getNestedCriteria turns a list of values into one OR chain of matches on a single column. The
 * add*CriteriaToSQ methods merge a criterion into a SelectQuery's existing criteria, change that
 * query in place and return the same object.
 */
package com.me.edr.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;

/**
 * This class contains common DB operations used by EDR
 */

public class EDRDBUtil {
    
    private static EDRDBUtil edrdbUtil = null;
    
    /**
     * This method is used to get the instance of the EDRDBUtil
     * @return EDRDBUtil
     */
    public static EDRDBUtil getInstance() {
        if (edrdbUtil == null) {
            edrdbUtil = new EDRDBUtil();
        }
        return edrdbUtil; 
    }


    public static Persistence getPersistence() {
        return SyMUtil.getPersistence();
    }


    public static Persistence getPersistenceLite() {
        return SyMUtil.getPersistenceLite();
    }
    
    /**
     * Each element is cast to String, so a non-String element throws ClassCastException. An empty
     * list returns null, which callers must handle before passing the result on.
     */
    public Criteria getNestedCriteria(List processList, String table, String column) {
        Criteria baseUUIDCriteria = null;
        Criteria additionalCriteria = null;
        if(processList.size()>0){
            baseUUIDCriteria = new Criteria(new Column(table, column), (String) processList.get(0), 0, false);
            // Criteria are combined from left to right: for ["a","b","c"] the result is (col=a OR
            // col=b) OR col=c.
            for(int i=1; i<processList.size(); i++) {
                additionalCriteria = new Criteria(new Column(table, column), (String) processList.get(i), 0, false);
                baseUUIDCriteria = criteriaNester(baseUUIDCriteria, additionalCriteria);
            }
        }
        return baseUUIDCriteria;
    }
    
    private Criteria criteriaNester(Criteria nestedCriteria, Criteria additionalCriteria) {
        return nestedCriteria.or(additionalCriteria);
    }
    
    public SelectQuery addAndCriteriaToSQ(SelectQuery selectQuery, Criteria newCriteria) {
        Criteria existingCriteria = selectQuery.getCriteria();
        // With no existing criteria there is nothing to combine, so the new criterion becomes the
        // whole filter.
        if(existingCriteria != null) {
            selectQuery.setCriteria(existingCriteria.and(newCriteria));
        }
        else {
            selectQuery.setCriteria(newCriteria);
        }
        return selectQuery;
    }
    
    public SelectQuery addOrCriteriaToSQ(SelectQuery selectQuery, Criteria newCriteria) {
        Criteria existingCriteria = selectQuery.getCriteria();
        // ORing with the existing filter widens what the query already selected instead of
        // narrowing it.
        if(existingCriteria != null) {
            selectQuery.setCriteria(existingCriteria.or(newCriteria));
        }
        else {
            selectQuery.setCriteria(newCriteria);
        }
        return selectQuery;
    }
    
}
