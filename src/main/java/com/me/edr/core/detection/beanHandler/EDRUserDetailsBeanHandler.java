/*
 * Collects user detail beans for accounts whose roles match given role names. It joins AaaRole
 * through AaaAuthorizedRole, AaaAccount and AaaLogin to AaaUser and UserToNotificationDeviceRel.
 * Each public list method builds an AaaRole.NAME criteria for its role names and passes it to
 * getUserDetails. getUserDetails applies that criteria to the joined query, fetches a DataObject
 * through SyMUtil's persistence and turns each AaaUser row into a bean. A single handler instance
 * is created lazily and shared through getInstance.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.common.EDRUserDetailsBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EDRUserDetailsBeanHandler {

	/**
	 * User status codes kept as strings in the bean; getUserDetails sets EDR_ACTIVE_USER on every
	 * user it returns.
	 */
	public static final String EDR_ACTIVE_USER = "1";
	public static final String EDR_INACTIVE_USER = "0";
	
	private static Logger logger = Logger.getLogger("EDRCommonLogger");
	
	private static EDRUserDetailsBeanHandler handler = null;
	public static EDRUserDetailsBeanHandler getInstance() {
		if (handler == null) {
			handler = new EDRUserDetailsBeanHandler();
		}
		return handler;
	}
	
	
	/**
	 * Limits the lookup to users holding the EDR_Write role.
	 */
	public List getEDRWriteUserDetails() {
		List rolesList = new ArrayList();
		rolesList.add("EDR_Write");
		Criteria roleIdsCri = new Criteria(new Column("AaaRole", "NAME"), rolesList.toArray(), 8, false);
		return getUserDetails(roleIdsCri);
	}
	
	/**
	 * Matches users holding any of the three EDR role names.
	 */
	public List getEDRUserDetails() {
		
		List rolesList = new ArrayList();
		rolesList.add("EDR_Read");
		rolesList.add("EDR_Write");
		rolesList.add("EDR_Admin");

		Criteria roleIdsCri = new Criteria(
				new Column("AaaRole", "NAME"), rolesList.toArray(),
				8, false);
		
		return getUserDetails(roleIdsCri);
		
	}
	
  /**
   * Returns one bean per AaaUser row in the result, holding the user id as text, FIRST_NAME as the
   * name and status "1"; a result with no rows gives an empty list. Any exception is logged and
   * the beans built so far are still returned, so a caller cannot tell a failure from a partial or
   * empty result.
   */
  public List getUserDetails(Criteria cri){

    List userDetailsBeanList = new ArrayList();
    
    try {
      SelectQuery sq = getEDRUserDetailsSelectQuery();

      // The caller's criteria is the only filter on the fresh query, so it must use columns of the
      // joined tables, such as AaaRole.NAME.
      sq.setCriteria(cri);
      
      
      DataObject DO = (DataObject)SyMUtil.getPersistence().get(sq);
      if (!DO.isEmpty()) {
        Iterator it1 = DO.getRows("AaaUser");
        while(it1.hasNext()) {
          
          Row aaaUserRow = (Row)it1.next();
          EDRUserDetailsBean userDetailsBean = new EDRUserDetailsBean();
          // String.valueOf turns a null USER_ID into the text "null" rather than failing.
          userDetailsBean.setUser_id(String.valueOf(aaaUserRow.get("USER_ID")));
          userDetailsBean.setUser_name((String)aaaUserRow.get("FIRST_NAME"));
          userDetailsBean.setUser_status(EDR_ACTIVE_USER);
          
          // Looks up this user's UserToNotificationDeviceRel row in the same DataObject by
          // USER_ID.
          DO.getRow("UserToNotificationDeviceRel", new Criteria(Column.getColumn("UserToNotificationDeviceRel", "USER_ID"), aaaUserRow.get("USER_ID"), 0));
          
          userDetailsBeanList.add(userDetailsBean);
          
        }
      }
    }
    catch (Exception e) {
      logger.log(Level.SEVERE, " Exception while getting EDR-ROLE-USERS details", e);
    }
    
    
    return userDetailsBeanList;
  }
  
  
  /**
   * Chains the role, authorization, account, login and user tables on their shared id columns and
   * adds the notification-device relation on USER_ID. Each table's key columns are selected so
   * that its rows come back in the DataObject.
   */
  private SelectQuery getEDRUserDetailsSelectQuery() throws Exception {
    Table table = new Table("AaaRole");
    SelectQuery sq = new SelectQueryImpl(table);

    sq.addSelectColumn(new Column("AaaRole", "ROLE_ID"));
    sq.addSelectColumn(new Column("AaaAuthorizedRole", "ACCOUNT_ID"));
    sq.addSelectColumn(new Column("AaaAuthorizedRole", "ROLE_ID"));
    sq.addSelectColumn(new Column("AaaAccount", "ACCOUNT_ID"));
    sq.addSelectColumn(new Column("AaaAccount", "LOGIN_ID"));
    sq.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
    sq.addSelectColumn(new Column("AaaLogin", "USER_ID"));
    sq.addSelectColumn(new Column("AaaUser", "USER_ID"));
    sq.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
    
    sq.addSelectColumn(new Column("UserToNotificationDeviceRel", "USER_ID"));
    
    sq.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));
    sq.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 1));
    sq.addJoin(new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1));
    sq.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
    
    sq.addJoin(new Join("AaaUser", "UserToNotificationDeviceRel", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
    
    
    return sq;
  }
  
  /**
   * Returns the ROLE_ID values of AaaRole rows whose NAME is in roleNameList, or an empty list
   * when none match or the query fails.
   */
  private List getEDRUsersRoleId(List roleNameList) {
    
    List roleIdsList = new ArrayList();
    
    try {
      SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaRole"));
      sq.addSelectColumn(new Column("AaaRole", "ROLE_ID"));
      Criteria cri = new Criteria(new Column("AaaRole","NAME"), roleNameList.toArray(), 8,false);
      sq.setCriteria(cri);
      
      DataObject DO = null;
      DO = (DataObject)SyMUtil.getPersistence().get(sq);
      
      if(!DO.isEmpty()) {
        Iterator rowItr = DO.getRows("AaaRole");
        Row rolesRow = null;
        while(rowItr.hasNext()) {
          rolesRow = (Row) rowItr.next();
          roleIdsList.add(rolesRow.get("ROLE_ID"));
        }
      }
      
    }catch (Exception ex) {
      logger.log(Level.SEVERE, "Exception while get the edrRoleId", ex);
    }
    return roleIdsList;
  }

}
