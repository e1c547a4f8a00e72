/*
 * Builds and runs persistence queries that list computers and custom groups. Results can be split
 * by whether a resource has a matching EDRManagedResources row, and mixed resource lists can be
 * expanded into computer resource IDs. The computer and group member queries share two filter
 * builders: getDCManagedComputersCri adds the managed-status test, and
 * getApplicableOSVersionCriteria adds the OS version and non-server test. fetchCGsInfo runs its
 * group query first, then one member query covering all returned groups, and attaches the members
 * to each group. getComputersFromResources and getComputersList keep type 1 resources as they are
 * and replace type 101 resources with their members through getCGMembers.
 */
package com.me.edr.core.addon.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class EDRSelectiveEnableUtil {
	private static Logger logger = Logger.getLogger("EDRCommonLogger");
	/**
	 * Created on the first getInstance call. The class keeps no other per-instance state, so every
	 * caller gets equivalent behaviour from it.
	 */
	private static EDRSelectiveEnableUtil edrSelectiveEnableUtil = null;
	
	public static  EDRSelectiveEnableUtil getInstance()
	{
		if(edrSelectiveEnableUtil == null)
		{
			edrSelectiveEnableUtil = new EDRSelectiveEnableUtil();
		}
		return edrSelectiveEnableUtil;
	}
    
	/**
	 * Fetch the list of computers based on the search, sort and filter parameters
	 * 
	 * @param customerID		ID of the customer
	 * @param searchStr			Input String to search
	 * @param remoteOffice		Filter by Remote office name
	 * @param osName			Filter by the OS name
	 * @param domainFilter		Filter by the domain
	 * @param platform			Filter by platform
	 * @param rangeIndex		Range index for pagination
	 * @param limit				Limit of records of a page
	 * @param sortOrder			Sort order for for the search
	 * @param isManaged			true --> EDR managed / false --> Not EDR managed / null --> both
	 * @return					Computer info maps
	 */
    public List<Map<String, Object>> fetchEDRComputersInfo( Long customerID, String searchStr, List<String> remoteOffice, List<String> osName, List<String> domainFilter, List<String> platform, int rangeIndex, int limit, String sortOrder, Boolean isManaged ) {
        // Stays empty, or partly filled, if the query or row mapping throws, because the catch
        // below only logs and the list is still returned.
        List<Map<String, Object>> edrDisabledResourceList = new ArrayList<>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ManagedComputer"));
            sq.addJoin(new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            Criteria criteria = new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, 0);
            Criteria edrIDCri =null;
            // These three branches carry out the isManaged modes in the Javadoc. With null, the
            // EDRManagedResources join is added and no test on it, so managed state does not
            // filter rows. True and false each add a test of EDR_RES_ID against null, and they
            // differ in join type and comparator.
            if(isManaged == null)
            {
                sq.addJoin(new Join("ManagedComputer", "EDRManagedResources", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
            }
            else if(isManaged)
            {
            	sq.addJoin(new Join("ManagedComputer", "EDRManagedResources", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            	edrIDCri = new Criteria(Column.getColumn("EDRManagedResources", "EDR_RES_ID"), null, 1);
            }
            else
            {
            	sq.addJoin(new Join("ManagedComputer", "EDRManagedResources", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
            	edrIDCri = new Criteria(Column.getColumn("EDRManagedResources", "EDR_RES_ID"), null, 0);
            }
            sq.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            sq.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, 2));
            sq.addJoin(new Join("ManagedComputer", "Computer", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
            // Only set when isManaged is non-null, so the null mode adds no managed-state
            // condition.
            if (edrIDCri!=null) {
                criteria = criteria.and(edrIDCri);
            }
            // The "1" resource type is the one getComputersFromResources keeps as a computer
            // without expanding it.
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), "1", 0));
            // Empty and null search strings both skip the name filter, so every name matches.
            if (searchStr != null && !searchStr.equals("")) {
            	Criteria name = new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false);
                criteria = criteria.and(name);
            }
            if (remoteOffice != null && remoteOffice.size() != 0) {
            	Criteria remoteOfficeCri = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOffice.toArray(), 8);
                criteria = criteria.and(remoteOfficeCri);
            }
            if (osName != null && osName.size() != 0) {
                Criteria os = new Criteria(Column.getColumn("Computer", "OS_NAME"), osName.toArray(), 8, false);
                criteria = criteria.and(os);
            }
            if (domainFilter != null && domainFilter.size() != 0) {
            	Criteria domain = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainFilter.toArray(), 8);
                criteria = criteria.and(domain);
            }
            // Computer, managed-status and OS version conditions are appended last. That way all
            // filter lists and the search act inside the same set of eligible computers that
            // getWindowsResourcesFromCG uses for group members.
            criteria = criteria.and(new Criteria(new Column("Computer", "OS_PLATFORM"), 1, 0));
            criteria = getDCManagedComputersCri(criteria);
            criteria = criteria.and(getApplicableOSVersionCriteria());
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
			sq.addSelectColumn(Column.getColumn("Resource", "NAME"));
			sq.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
			sq.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
			sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID", "BR_ID"));
			sq.addSelectColumn(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID", "BO_ID"));
			sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			sq.addSelectColumn(Column.getColumn("Computer", "RESOURCE_ID", "CR_ID"));
			sq.addSelectColumn(Column.getColumn("Computer", "OS_PLATFORM"));
			sq.addSelectColumn(Column.getColumn("Computer", "OS_NAME"));
			// Only the text "desc", in any letter case, gives descending order. For example,
			// "DESC" sets isAsc to false, while null, empty or "down" keep ascending.
			boolean isAsc = true;
			if (StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc")) {
				isAsc = false;
			}
			sq.addSortColumn(new SortColumn("Resource", "NAME", isAsc));
			// Passing -1 for either argument returns every matching row with no range and no
			// distinct flag. Any other pair, for example 0 and 25, pages the sorted result.
			if (rangeIndex != -1 && limit != -1) {
				sq.setRange(new Range(rangeIndex, limit));
				sq.setDistinct(true);
			}
			DataObject dataObject = SyMUtil.getPersistence().get(sq);
			if (dataObject != null && !dataObject.isEmpty()) {
				// Each Resource row becomes one map. Branch office, OS name and platform are
				// looked up in the same DataObject by resource ID, because those values sit in
				// rows of the joined tables, not in the Resource row.
				Iterator edrDisabledComputerRowIterator = dataObject.getRows("Resource");
				while (edrDisabledComputerRowIterator.hasNext()) {
					Row edrDisabledComputerRow = (Row) edrDisabledComputerRowIterator.next();
					Map<String, Object> computerInfo = new LinkedHashMap<String, Object>();
					computerInfo.put("resourceId", edrDisabledComputerRow.get("RESOURCE_ID"));
					computerInfo.put("domain" , edrDisabledComputerRow.get("DOMAIN_NETBIOS_NAME"));
					computerInfo.put("resourceName", edrDisabledComputerRow.get("NAME"));
					computerInfo.put("resourceType", edrDisabledComputerRow.get("RESOURCE_TYPE"));
					// The office ID is read first, because BranchOfficeDetails rows are matched by
					// office ID, not by resource ID.
					Long officeID = (Long) dataObject.getValue("BranchMemberResourceRel", "BRANCH_OFFICE_ID",
							new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), edrDisabledComputerRow.get("RESOURCE_ID"), 0));
					computerInfo.put("remoteOffice", dataObject.getValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME",
							new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), officeID, 0)));
					computerInfo.put("osName", dataObject.getValue("Computer", "OS_NAME",
							new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), edrDisabledComputerRow.get("RESOURCE_ID"), 0)));
					computerInfo.put("platform", dataObject.getValue("Computer", "OS_PLATFORM",
							new Criteria(Column.getColumn("Computer", "RESOURCE_ID"), edrDisabledComputerRow.get("RESOURCE_ID"), 0)));
					edrDisabledResourceList.add(computerInfo);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while get EDRComputersInfo", e);
		}
		return edrDisabledResourceList;
	}

	/**
	 * Fetch Custom Group info of EDR managed and un managed based on the search, sort and filter parameters
	 * 
	 * @param searchStr			Input String to filter
	 * @param rangeIndex		Range index for pagination
	 * @param limit				Limit of records of a page
	 * @param sortOrder			Sort order for for the search
	 * @param groupCategory		Filter based on the group category
	 * @param groupType			Filter based on the group type
	 * @param customerID		ID of the customer
	 * @param isManaged			true --> EDR managed / false --> Not EDR managed / null --> both
	 * @return					Custom Group info maps
	 * @throws QueryConstructionException
	 * @throws DataAccessException
	 */
    public List<Map<String, Object>> fetchCGsInfo( String searchStr, int rangeIndex, int limit, String sortOrder, List<String> groupCategory, List<String> groupType, Long customerID, Boolean isManaged ) throws QueryConstructionException, DataAccessException {
        // Unlike fetchEDRComputersInfo, this method does not catch query failures.
        // QueryConstructionException and DataAccessException reach the caller.
        List<Map<String, Object>> edrUnManagedCGsList = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomGroup"));
        selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "NAME"));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "RESOURCE_ID", "CGR_ID"));
		selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("CustomGroup", "GROUP_CATEGORY"));
		selectQuery.addSelectColumn(Column.getColumn("EDRManagedResources", "EDR_RES_ID"));
		selectQuery.addSelectColumn(Column.getColumn("EDRManagedResources", "ADDED_TIME"));
		selectQuery.addSelectColumn(Column.getColumn("EDRManagedResources", "CUSTOMER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("EDRManagedResources", "RESOURCE_ID", "RS_ID"));
		selectQuery.addJoin(new Join("CustomGroup", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
		Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, 0);
		Criteria edrCGCri =null;
		// Same three-way isManaged handling as in fetchEDRComputersInfo, applied to the
		// CustomGroup table. Null means no managed-state filter.
		if(isManaged == null)
        {
			selectQuery.addJoin(new Join("CustomGroup", "EDRManagedResources", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
        }
        else if(isManaged)
        {
        	selectQuery.addJoin(new Join("CustomGroup", "EDRManagedResources", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 2));
        	edrCGCri = new Criteria(Column.getColumn("EDRManagedResources", "EDR_RES_ID"), null, 1);
        }
        else
        {
        	selectQuery.addJoin(new Join("CustomGroup", "EDRManagedResources", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, 1));
        	edrCGCri = new Criteria(Column.getColumn("EDRManagedResources", "EDR_RES_ID"), null, 0);
        }
		if (edrCGCri!=null) {
		    criteria = criteria.and(edrCGCri);
		}
		// Fixed conditions: resource type "101", group category 1 or 5, and group type 1. These
		// are always applied; the caller's groupCategory list can only narrow them further.
		criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), "101", 0));
		criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), new int[] { 1, 5 }, 8));
		criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), 1, 0));
		if (StringUtils.isNotEmpty(searchStr) && searchStr != null) {
		    criteria = criteria.and(new Criteria(Column.getColumn("Resource", "NAME"), searchStr, 12, false));
		}
		// The caller's categories are ANDed with the fixed {1, 5} test. For example, asking for
		// category 3 alone returns no rows.
		if (groupCategory != null && groupCategory.size() != 0) {
		    criteria = criteria.and(new Criteria(Column.getColumn("CustomGroup", "GROUP_CATEGORY"), groupCategory.toArray(), 8));
		}
		selectQuery.setCriteria(criteria);
		// Sorting and paging follow the same rules as fetchEDRComputersInfo: only "desc" sorts
		// descending, and -1 in either range argument returns all rows.
		boolean isAsc = true;
		if (StringUtils.isNotEmpty(sortOrder) && sortOrder.equalsIgnoreCase("desc")) {
		    isAsc = false;
		}
		selectQuery.addSortColumn(new SortColumn("Resource", "NAME", isAsc));
		if (rangeIndex != -1 && limit != -1) {
		    selectQuery.setRange(new Range(rangeIndex, limit));
		    selectQuery.setDistinct(true);
		}
		DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
		DataObject memberDo = null;
		// A first pass collects every returned group ID so that members for all groups are fetched
		// with one query instead of one query per group.
		List<Long> cgIds  = new ArrayList<>();
		if (dataObject != null && !dataObject.isEmpty()) {
			Iterator<Row> cgRowIterator = dataObject.getRows("Resource");
			while (cgRowIterator.hasNext()) {
				Row unManagedCGRow = cgRowIterator.next();
				cgIds.add((Long) unManagedCGRow.get("RESOURCE_ID"));
			}
			// Only runs when at least one group came back, so getWindowsResourcesFromCG never
			// receives an empty list from here.
			memberDo = getWindowsResourcesFromCG(cgIds);
		}	
		if (dataObject != null && !dataObject.isEmpty()) {
		    Iterator<Row> unManagedCGRowIterator = dataObject.getRows("Resource");
		    while (unManagedCGRowIterator.hasNext()) {
		        Row unManagedCGRow = unManagedCGRowIterator.next();
		        Map<String, Object> customGroupInfo = new LinkedHashMap<>();
		        customGroupInfo.put("resourceId", unManagedCGRow.get("RESOURCE_ID"));
		        customGroupInfo.put("domain" , unManagedCGRow.get("DOMAIN_NETBIOS_NAME"));
		        customGroupInfo.put("resourceName" , unManagedCGRow.get("NAME"));
		        customGroupInfo.put("resourceType", unManagedCGRow.get("RESOURCE_TYPE"));
		        Criteria cgCriteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), unManagedCGRow.get("RESOURCE_ID"), 0);
		        // The CustomGroup row is found again by resource ID, because category and type are
		        // columns of that table, not of Resource.
		        Row cgRow = dataObject.getRow("CustomGroup", cgCriteria);
		        customGroupInfo.put("groupCategory", cgRow.get("GROUP_CATEGORY"));
		        customGroupInfo.put("groupType", cgRow.get("GROUP_TYPE"));
		        // A group whose members all fail the member query's conditions, or that has no
		        // members, gets an empty list, not null.
		        List<Long> computerIds = new ArrayList<>();
		        if (memberDo != null && !memberDo.isEmpty()) {
		            // Members are picked out of the shared member DataObject by GROUP_RESOURCE_ID,
		            // which separates the batch result back into groups.
		            Criteria cdRelCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), unManagedCGRow.get("RESOURCE_ID"), 0);
		            Iterator memberIterator = memberDo.getRows("CustomGroupMemberRel" , cdRelCriteria);
		            while (memberIterator.hasNext()) {
		            	Row computerRow = (Row) memberIterator.next();
		                computerIds.add((Long) computerRow.get("MEMBER_RESOURCE_ID"));
		            }
		        }
		        customGroupInfo.put("members", computerIds);
		        edrUnManagedCGsList.add(customGroupInfo);
		    }
		}		
		return edrUnManagedCGsList;
	}

	/**
	 * Fetch the Windows computer resources from Custom Group
	 * 
	 * @param cdID				CG ID (Long) or list of CG IDs
	 * @return
	 * @throws DataAccessException
	 */
	public DataObject getWindowsResourcesFromCG(Object cdID) throws DataAccessException {
		// Runs one query for one group or many. cdID must be a Long or a List; any other value
		// leaves cgIDcri null, and the and call below then throws NullPointerException.
		SelectQuery sq = new SelectQueryImpl(new Table("CustomGroup"));
		sq.addSelectColumn(new Column("CustomGroup", "RESOURCE_ID"));
        sq.addSelectColumn(new Column("CustomGroup", "GROUP_TYPE"));
        sq.addSelectColumn(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
        sq.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
        sq.addSelectColumn(new Column("ManagedComputer", "RESOURCE_ID"));
    	sq.addSelectColumn(new Column("Computer", "RESOURCE_ID"));
    	sq.addSelectColumn(new Column("Computer", "OS_PLATFORM"));
        // The member, managed computer and computer tables are chained by resource ID, so each
        // result row links a group to a member computer and that computer's platform.
        sq.addJoin(new Join("CustomGroup", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"GROUP_RESOURCE_ID"}, 1));
        sq.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1));
        sq.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, 1)); 
		Criteria cgIDcri = null;
		if(cdID instanceof Long)
		{
			cgIDcri = new Criteria(new Column("CustomGroup", "RESOURCE_ID"), cdID, 0);
		}
		else if(cdID instanceof List)
		{
			// A List is passed as an array for a multi-value match on the group ID, which is how
			// fetchCGsInfo fetches all its groups at once.
			cgIDcri = new Criteria(new Column("CustomGroup", "RESOURCE_ID"), ((List)cdID).toArray(), 8);
		}
		cgIDcri = cgIDcri.and(new Criteria(new Column("CustomGroup", "GROUP_TYPE"), 1, 0));
		// Members are kept only when they pass the platform, managed-status and OS version
		// conditions, the same ones fetchEDRComputersInfo applies to single computers.
		cgIDcri = cgIDcri.and(new Criteria(new Column("Computer", "OS_PLATFORM"), 1, 0));
		cgIDcri = getDCManagedComputersCri(cgIDcri);
		cgIDcri = cgIDcri.and(getApplicableOSVersionCriteria());
        sq.setCriteria(cgIDcri);
		return SyMUtil.getPersistence().get(sq);
	}

	/**
	 * Get the list of resources which are EDR associated
	 * 
	 * @return
	 * @throws DataAccessException
	 */
	public List getAlreadyManagedResources() throws DataAccessException {
		// Holds the RESOURCE_ID of each EDRManagedResources row, whether that resource is a
		// computer or a group. No managed-status or type check is made.
		List oldResList = new ArrayList<>();
		SelectQuery sq = new SelectQueryImpl(new Table("EDRManagedResources"));
		sq.addSelectColumn(new Column("EDRManagedResources", "*"));
		DataObject dO = SyMUtil.getPersistence().get(sq);
		if (!dO.isEmpty()) {
			Iterator resIt = dO.getRows("EDRManagedResources");
			while (resIt.hasNext()) {
				Long resID = (Long) ((Row) resIt.next()).get("RESOURCE_ID");
				oldResList.add(resID);
			}
		}
		return oldResList;
	}

	/**
	 * Fetch the members of the Custom Group
	 * 
	 * @param cgID		CG Id
	 * @return
	 * @throws DataAccessException
	 */
	public List getCGMembers(Object cgID) throws DataAccessException {
		// Members come from getWindowsResourcesFromCG, so the list holds only members that pass
		// its platform, status and OS conditions, not every member of the group.
		List members = new ArrayList<>();
		DataObject membersDO = getWindowsResourcesFromCG(cgID);
		if (!membersDO.isEmpty()) {
			Iterator cgMembersRowIt = membersDO.getRows("CustomGroupMemberRel");
			while (cgMembersRowIt.hasNext()) {
				long memberResID = ((Long) ((Row) cgMembersRowIt.next()).get("MEMBER_RESOURCE_ID")).longValue();
				members.add(Long.valueOf(memberResID));
			}
		}
		return members;
	}

	/**
	 * Fetch the computer resources from the original resources DO
	 * 
	 * @param resourceDO		Original Resource data object
	 * @return					Computer resource list
	 * @throws DataAccessException
	 */
	public Set getComputersFromResources(DataObject resourceDO) throws DataAccessException {
		// A Set is used so a computer listed directly and also reached through a group, or through
		// two groups, appears once.
		Set computers = new HashSet();
		// resourceDO must contain Resource rows with RESOURCE_ID and RESOURCE_TYPE filled in. The
		// casts to Long and Integer fail on any other value.
		Iterator it = resourceDO.getRows("Resource");
		while (it.hasNext()) {
			Row resRow = (Row) it.next();
			long resID = ((Long) resRow.get("RESOURCE_ID")).longValue();
			int resType = ((Integer) resRow.get("RESOURCE_TYPE")).intValue();
			// Type 1 is kept as a computer and type 101 is expanded into its eligible members. All
			// other types are skipped without notice.
			if (resType == 1) {
			    computers.add(Long.valueOf(resID));
			}
			else if (resType == 101) {
			    computers.addAll(getInstance().getCGMembers(Long.valueOf(resID)));
			}
		}
		return computers;
	}

	/**
	 * Fetch the resource info based on the resource list
	 * 
	 * @param resourceIds		Input resource Ids
	 * @return
	 */
	public DataObject getResourceDetails(List <Long> resourceIds) {
		// Stays null if building or running the query throws, including when resourceIds is null.
		// Callers must allow for a null result.
		DataObject dO = null;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("Resource"));
			sq.addSelectColumn(new Column("Resource", "*"));
			sq.addSelectColumn(new Column("Computer", "*"));
			sq.setCriteria(new Criteria(new Column("Resource", "RESOURCE_ID"), resourceIds.toArray(), 8));
			// The Computer join keeps Resource rows that have no Computer row, so group resources
			// come back as well and can be told apart by RESOURCE_TYPE.
			sq.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"},
		                        new String[]{"RESOURCE_ID"}, 1));
			dO = SyMUtil.getPersistence().get(sq);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred in getResourceDetailsList", e);
		}
		return dO;
	}

	/**
	 * Find if the computer resource is added withe EDR through CG
	 * 
	 * @param computerResID		Computer resource ID
	 * @return
	 */
	public Boolean isCGRes(long computerResID) {
		// Only EDRCGMembers is checked, so a computer added directly is not reported here;
		// isComputerRes covers that case. A failed lookup is logged and reported as false, the
		// same as no match.
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("EDRCGMembers"));
			sq.addSelectColumn(new Column("EDRCGMembers", "*"));
			sq.setCriteria(new Criteria(new Column("EDRCGMembers", "MEMBER_RESOURCE_ID"), Long.valueOf(computerResID), 0));
			DataObject dO = SyMUtil.getPersistence().get(sq);
			if (!dO.isEmpty()) {
			   return true;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while finding isTheResourceAddedByCG", ex);
		}
		return false;
	}

	/**
	 * Find if the resource is itself added to the EDR managed resources
	 * 
	 * @param computerResID		Computer resource ID
	 * @return
	 */
	public Boolean isComputerRes(long computerResID) {
		// Checks only for a direct EDRManagedResources row with this resource ID, not membership
		// through a group. False also results when the lookup throws.
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("EDRManagedResources"));
			sq.addSelectColumn(new Column("EDRManagedResources", "*"));
			sq.setCriteria(new Criteria(new Column("EDRManagedResources", "RESOURCE_ID"), Long.valueOf(computerResID), 0));
			DataObject dO = SyMUtil.getPersistence().get(sq);
			if (!dO.isEmpty())
			{
				return true;
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while finding isTheResourceAddedByCG", ex);
		}
		return false;
	}

	/**
	 * Add the criteria for computers with managed status 61
	 * 
	 * @param criteria			Base criteria
	 * @return
	 */
	public Criteria getDCManagedComputersCri(Criteria criteria) {
		// With a null base criteria this condition alone is returned, so the method can also start
		// a criteria chain. The callers in this class always pass a non-null base.
		Criteria dcManagedCri = new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), Integer.valueOf(61), 0);
        if (criteria != null)
        {
            criteria = criteria.and(dcManagedCri);
        }
        else
        {
            criteria = dcManagedCri;
        }
		return criteria;
	}

	/**
	 * Fetch the computers from the input resource list
	 * 
	 * @param resourcesList		Resource list
	 * @return
	 */
	public List getComputersList(List resourcesList) {
		// Unlike getComputersFromResources, this uses a List. A computer given directly and also
		// reached through a group, or through two groups, is added more than once.
		List computers = new ArrayList();
		try {
			// If getResourceDetails returns null after a failure, the getRows call throws. The
			// catch below then logs it and returns the list built so far, which is empty.
			DataObject dO = getResourceDetails(resourcesList);
			Iterator resIt = dO.getRows("Resource");
			while (resIt.hasNext()) {
				Row resRow = (Row) resIt.next();
				int resType = ((Integer) resRow.get("RESOURCE_TYPE")).intValue();
				long resID = ((Long) resRow.get("RESOURCE_ID")).longValue();
				if (resType == 1) {
				    computers.add(Long.valueOf(resID));
				}
				else if (resType == 101) {
				    computers.addAll(getCGMembers(Long.valueOf(resID)));
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception occurred while getComputers from res", ex);
		}
		return computers;
	}
	
	/**
	 * Get the applicable OS Version SELECT Criteria
	 * 	
	 * @return criteria
	 */
	public Criteria getApplicableOSVersionCriteria()
	{
		// Matches OS_VERSION against the prefix patterns 6.2.*, 6.3.* and 10.0.* and requires
		// IS_SERVER_OS to be false.
		Criteria criteria = null;
		Criteria windows_8_Criteria = new Criteria(new Column("Computer", "OS_VERSION"), "6.2.*", 2);
		Criteria windows_8_1_Criteria = new Criteria(new Column("Computer", "OS_VERSION"), "6.3.*", 2);
		Criteria windows_10_and_11_Criteria = new Criteria(new Column("Computer", "OS_VERSION"), "10.0.*", 2);
		Criteria serviceOSCriteria = new Criteria(new Column("Computer", "IS_SERVER_OS"), false, 0);
		//Include criteria 
		criteria = windows_8_Criteria.or(windows_8_1_Criteria).or(windows_10_and_11_Criteria).and(serviceOSCriteria);
		return criteria;	
	}
}
