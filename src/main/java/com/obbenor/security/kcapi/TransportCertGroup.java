/*
 * Keeps the group names linked to one transport ID in table SCI_TRANSP_CERT_GROUP. The constructor
 * loads the current names into groupList and copies them into newGroupList. Callers replace or
 * edit newGroupList and then call save, which deletes every row for the transport and inserts one
 * row per name in that list. Each SQL method takes its own connection from Conn and returns it
 * through cleanupJDBCResources, so the statements within save do not share a connection.
 * getAllCertsLinkedToTranspCrtGrp uses a fresh load to gather the certificate IDs of every linked
 * group.
 */
package com.obbenor.security.kcapi;

import com.obbenor.woodstock.util.frame.jdbc.Conn;
import com.obbenor.woodstock.util.frame.log.LogService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransportCertGroup
{
    private static final String ADD_MAPPING = "INSERT INTO SCI_TRANSP_CERT_GROUP (TRANSPORT_ID, GROUPNAME) VALUES (?, ?)";
    private static final String UPDATE_MAPPING = "UPDATE SCI_TRANSP_CERT_GROUP SET GROUPNAME = ? WHERE TRANSPORT_ID = ? AND GROUPNAME = ?";
    /**
     * LIKE lets deleteGroups pass "%" to remove every group of the transport. deleteGroup escapes
     * the "%" and "_" of any other name, so a real group name matches only itself.
     */
    private static final String DELETE_MAPPING = "DELETE FROM SCI_TRANSP_CERT_GROUP WHERE TRANSPORT_ID = ? AND GROUPNAME like ? ESCAPE '\\'";
    private static final String GET_GROUPS = "SELECT GROUPNAME FROM SCI_TRANSP_CERT_GROUP WHERE TRANSPORT_ID = ?";
    
    
    /**
     * Key for every query and write; changing it does not reload either list.
     */
    private String transportID;
    /**
     * Names as read at construction or reset; save does not update this list.
     */
    private List<String> groupList;
    /**
     * List that save writes; it starts as a copy of groupList, so editing it leaves groupList
     * unchanged.
     */
    private List<String> newGroupList;

    public void setNewGroupList(List<String> newGroupList) {
		this.newGroupList = newGroupList;
	}

	public TransportCertGroup(final String transportID) throws SQLException {
        this.transportID = transportID;
        init();
    }
    
    private void init() throws SQLException {
    	try {
    		this.groupList = getGroupsBy(this.transportID);
		} catch (SQLException e) {
			LogService.out.logException("Failed to load groups on init.", e);
			throw e;
		}
    	// getGroupsBy returns null only for a null transport ID, and in that case both lists start
    	// empty.
    	if(groupList==null) {
    		this.groupList =  new ArrayList<String>();
    	}
    	this.newGroupList = new ArrayList<String>();
    	this.newGroupList.addAll(this.groupList);
    }
    
    

    /**
     * Discards unsaved changes by reloading both lists from the database.
     */
    public void reset() throws SQLException {
        init();
    }

    /**
     * The lists are not reloaded, so a later save writes the current newGroupList under the new
     * ID.
     */
    public void setTransportID(final String id) {
        this.transportID = id;
    }

    public String getTransportID() {
        return this.transportID;
    }

    public void save() throws SQLException {
        if (this.transportID == null) {
            throw new SQLException("Set transportID before save()");
        }
        try
		{
	    	// The delete always runs, since rows may have been added after init took the snapshot.
	    	this.deleteGroups();
	    	// A name listed twice produces two inserts.
	    	for(String group : this.newGroupList) {
	    		this.insertGroup(group);
	    	}
		}
		catch(SQLException sqle)
		{
			// The exception is logged and rethrown; a failure after the delete leaves only the rows
			// inserted before it.
			LogService.out.logException("Caught exception while save(): ", sqle);
			throw sqle;
		}
    }
    
    /**
     * Errors while closing are logged instead of thrown, and the finally block returns the
     * connection to Conn in every case.
     */
    private static void cleanupJDBCResources(final Statement stmt, final Connection conn, final ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
        catch (SQLException e) {
        	LogService.out.logException("Caught exception", e);
        }
        finally {
            if (conn != null) {
                Conn.freeConnection(conn);
            }
        }
    }
    
    public void addGroups(List<String> groups) {
    	if (groups == null) {
            throw new IllegalArgumentException("group list cannot be null");
        }
    	// Stores the caller's list itself rather than a copy, so later changes the caller makes to
    	// it are what save writes.
    	this.newGroupList = groups;
    }
    
    public List<String> getNewGroupList() {
		return newGroupList;
	}

	private void insertGroup(String groupName) throws SQLException {
    	Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Conn.getConnection();
            stmt = conn.prepareStatement(ADD_MAPPING);
            stmt.setString(1, this.transportID);
            stmt.setString(2, groupName);
            stmt.execute();
        }
        catch (final SQLException sqe) {
        	LogService.out.logException("Caught exception", sqe);
            throw sqe;
        }
        finally {
            cleanupJDBCResources(stmt, conn, null);
        }
    }
    
    /**
     * Changes the database row directly and leaves groupList and newGroupList untouched; if no row
     * matches, nothing changes and no error is raised.
     */
    public void updateGroup(final String groupName, String oldName) throws SQLException {
        if (groupName == null || oldName == null) {
            throw new SQLException("new group name and existing group name cannot be null");
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Conn.getConnection();
            stmt = conn.prepareStatement(UPDATE_MAPPING);
            stmt.setString(1, groupName);
            stmt.setString(2, this.transportID);
            stmt.setString(3, oldName);
            stmt.executeUpdate();
        }
        catch (final SQLException sqe) {
        	LogService.out.logException("Caught exception", sqe);
            throw sqe;
        }
        finally {
            cleanupJDBCResources(stmt, conn, null);
        }
    }
    
    public void deleteGroups() throws SQLException {
        // The bare wildcard makes DELETE_MAPPING match every group name of this transport.
        this.deleteGroup("%");
    }
    
    public void deleteGroup(final String groupName) throws SQLException {
        if (groupName == null) {
            throw new SQLException("groupName cannot be null");
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = Conn.getConnection();
            stmt = conn.prepareStatement(DELETE_MAPPING);
            stmt.setString(1, this.transportID);
            // Each backslash, % and _ gets a backslash in front of it, so 50%_a becomes 50\%\_a; a
            // group named exactly % is passed unescaped and so deletes every group of the
            // transport.
            stmt.setString(2, "%".equals(groupName) ? groupName : groupName.replaceAll("[\\\\%_]", "\\\\$0"));
            stmt.executeUpdate();
        }
        catch (final SQLException sqe) {
        	LogService.out.logException("Caught exception", sqe);
            throw sqe;
        }
        finally {
            cleanupJDBCResources(stmt, conn, null);
        }
    }
    
    private static List<String> getListBy(final String val, final String sql) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> list = null;
        try {
            conn = Conn.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, val);
            rs = stmt.executeQuery();
            // The list is created before rows are read, so a query with no rows returns an empty
            // list, not null.
            list = new ArrayList<String>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        }
        catch (final SQLException sqe) {
        	LogService.out.logException("Caught exception", sqe);
            throw sqe;
        }
        finally {
            cleanupJDBCResources(stmt, conn, rs);
        }
        return list;
    }

    /**
     * A null transport returns null without running a query.
     */
    public static List<String> getGroupsBy(final String transport) throws SQLException {
        if (transport == null) {
            return null;
        }
        return getListBy(transport, GET_GROUPS);
    }

	public List getGroupList() {
		return this.groupList;
	}
	
	
	public static Set<String> getAllCertsLinkedToTranspCrtGrp(String transportID) throws SQLException {
		// The constructor queries the database, so the group names are the saved ones, not those
		// of any unsaved instance.
		TransportCertGroup tcGrp = new TransportCertGroup(transportID);
		List<String> tcGrpNmList = tcGrp.getGroupList();
		Set<String> objIdSet = new HashSet<String>();
		if(tcGrpNmList != null && !tcGrpNmList.isEmpty()) {
			for(String crtGrpNm : tcGrpNmList) {
				// The set keeps an ID only once, even when several groups share it.
				objIdSet.addAll(CertGroup.getCertIDsBy(crtGrpNm));
			}
		}
		return objIdSet;
	}
 
}
