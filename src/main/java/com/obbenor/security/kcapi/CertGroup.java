/*
 * Keeps one certificate's group memberships in the CERT_GROUP table, one row per pair of
 * certificate id (OBJECT_ID) and group name. The constructor loads the stored names into groupList
 * and copies them into newGroupList. Callers then change newGroupList through addGroups or
 * setNewGroupList, and save replaces the stored rows: it deletes every row for the id and inserts
 * one row per pending name. The static lookups query by group or by certificate. Each statement
 * takes its own connection from Conn, and cleanupJDBCResources hands it back.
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
import java.util.List;

public class CertGroup {
    /**
     * save runs this once for each entry of newGroupList, so a name listed twice is sent twice.
     */
    private static final String ADD_MAPPING          = "INSERT INTO CERT_GROUP (OBJECT_ID, GROUPNAME) VALUES (?, ?)";
    /**
     * Only the row that matches both the certificate id and the old name is renamed. If no row
     * matches, executeUpdate changes zero rows and no error is raised.
     */
    private static final String UPDATE_MAPPING       = "UPDATE CERT_GROUP SET GROUPNAME = ? WHERE OBJECT_ID = ? AND GROUPNAME = ?";
    /**
     * LIKE lets deleteGroups pass "%" to match every group. deleteGroup escapes the % and _ of any
     * other name, so a real group name matches only itself.
     */
    private static final String DELETE_MAPPING       = "DELETE FROM CERT_GROUP WHERE OBJECT_ID = ? AND GROUPNAME like ? ESCAPE '\\'";
    private static final String GET_CERTS            = "SELECT OBJECT_ID FROM CERT_GROUP WHERE GROUPNAME = ?";
    private static final String GET_GROUPS           = "SELECT GROUPNAME FROM CERT_GROUP WHERE OBJECT_ID = ?";
    private static final String GET_UNIQUE_GROUPS    = "SELECT DISTINCT GROUPNAME FROM CERT_GROUP";

    /**
     * Bound as OBJECT_ID in every statement; if it is null, save throws before touching the table.
     */
    private String certID;
    /**
     * The names as last loaded or saved; save checks its size to decide whether a delete is
     * needed.
     */
    private List<String> groupList;
	/**
	 * The pending names that save writes.
	 */
	private List<String> newGroupList;

	public void setNewGroupList(List<String> newGroupList) {
		this.newGroupList = newGroupList;
	}
   
	public CertGroup(String certID) throws SQLException {
        this.certID = certID;
        init();
	}
    
    /**
     * getGroupsBy returns null for a null id, so a certificate with no id starts with empty lists.
     * newGroupList starts as a copy, so calling save with no edits rewrites the same rows.
     */
    private void init() throws SQLException {
        try {
			this.groupList = CertGroup.getGroupsBy(this.certID);
		} catch (SQLException e) {
			LogService.out.logException("Failed to load groups on init.", e);
			throw e;
		}
		
		if (this.groupList == null)
            this.groupList = new ArrayList<String>();
        
        this.newGroupList = new ArrayList<String>();
        this.newGroupList.addAll(this.groupList);
        
    }

	/**
	 * Drops pending edits and reloads both lists from the table.
	 */
	public void reset() throws SQLException {
    	init();
    }

	/**
	 * Changing the id does not reload the lists; call reset to load the new id's groups.
	 */
	public void setCertID(String id) {
        this.certID = id;
    }
	
    public String getCertID() {
        return this.certID;
    }
    
	/**
	 * Example: loaded [A, B] and pending [B, C] gives a delete of both rows, inserts of B and C,
	 * and groupList [B, C].
	 */
	public void save() throws SQLException {
        if (this.certID == null) {
            throw new SQLException("Set certID before save()");
        }
        try {
        	// With nothing loaded there are no rows to remove, so the delete is skipped.
        	if (this.groupList.size() > 0) {
        		deleteGroups();
        	}
        	
        	for (String group : this.newGroupList) {
        		insertGroup(group);
        	}
        	// A copy, so later edits to newGroupList do not change groupList.
        	this.groupList = new ArrayList<String>(this.newGroupList);
        	
		} catch (SQLException e) {
			LogService.out.logException("Caught exception while save(): ", e);
			throw e;
		}
	}

	/**
	 * The result set is closed before its statement. The connection is returned in finally even if
	 * a close fails, and close errors are logged but not thrown.
	 */
	private static void cleanupJDBCResources(Statement stmt, Connection conn, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } 
        catch (SQLException se) {
        	LogService.out.logException("Caught exception", se);
        } finally {
            if (conn != null) {
            	Conn.freeConnection(conn);
            }
        }
    }

	public void addGroups(List<String> groups) {
        if (groups == null) {
            throw new IllegalArgumentException("group list cannot be null");
        }

        // This replaces the pending names rather than adding to them, and it keeps the caller's
        // list itself.
        this.newGroupList = groups;
	}

	public List<String> getNewGroupList() {
        return this.newGroupList;
	}
    
	private void insertGroup(String groupName) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
	    
		try {
			conn = Conn.getConnection();
	    	stmt = conn.prepareStatement(ADD_MAPPING);
	        stmt.setString(1, this.certID);
	        stmt.setString(2, groupName);
	        stmt.execute();
		} catch (SQLException sqe) {
			LogService.out.logException("Caught exception", sqe);
			throw sqe;
		} finally {
			cleanupJDBCResources(stmt, conn, null);
		}
	}
	
	public void updateGroup(String groupName, String oldName) throws SQLException {
        if (groupName == null || oldName == null) {
        	throw new SQLException("new group name and existing group name cannot be null");
        }
        
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
        	conn = Conn.getConnection();
            stmt = conn.prepareStatement(UPDATE_MAPPING);
            stmt.setString(1, groupName);
            stmt.setString(2, this.certID);
            stmt.setString(3, oldName);            
            stmt.executeUpdate();
        } catch (SQLException sqe) {
        	LogService.out.logException("Caught exception", sqe);
        	throw sqe;
        } finally {
            cleanupJDBCResources(stmt, conn, null);
        }
	}
	
	/**
	 * "%" matches every group name, so this removes all rows for the certificate.
	 */
	public void deleteGroups() throws SQLException {
        deleteGroup("%");
	}
	
	public void deleteGroup(String groupName) throws SQLException {
        if (groupName == null) {
            throw new SQLException("groupName cannot be null");
        }

        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
        	conn = Conn.getConnection();
            stmt = conn.prepareStatement(DELETE_MAPPING);
            stmt.setString(1, this.certID);
            // Backslash, % and _ are each prefixed with a backslash, so "a_b" becomes "a\_b" and
            // the underscore matches only itself.
            stmt.setString(2, "%".equals(groupName) ? groupName : groupName.replaceAll("[\\\\%_]", "\\\\$0"));            
            stmt.executeUpdate();
        } catch (SQLException sqe) {
        	LogService.out.logException("Caught exception", sqe);
        	throw sqe;
        } finally {
            cleanupJDBCResources(stmt, conn, null);
        }            
	}

    
    public static List<String> getCertIDsBy(String groupName) throws SQLException {
        if (groupName == null) {
            throw new SQLException("groupName cannot be null");
        }
        return getListBy(groupName, GET_CERTS);
    }

    /**
     * Returns an empty list when no rows match. On an SQL error the exception is logged and
     * rethrown, so no partial list is returned.
     */
    private static List<String> getListBy(String val, String sql) throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> list = null;

        try {
        	conn = Conn.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, val);
            rs = stmt.executeQuery();
            list = new ArrayList<String>();            
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } catch (SQLException sqe) {
        	LogService.out.logException("Caught exception", sqe);
        	throw sqe;
        } finally {
            cleanupJDBCResources(stmt, conn, rs);
        }
        return list;
    }

    /**
     * A null id returns null without a query; init relies on this.
     */
    public static List<String> getGroupsBy(String cert) throws SQLException {
        if (cert == null) {
            return null;
        }

        return getListBy(cert, GET_GROUPS);
    }

    /**
     * Each group name used by any certificate, listed once.
     */
    public static List<String> getUniqueGroups() throws SQLException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> list = null;

        try {
        	conn = Conn.getConnection();
            stmt = conn.prepareStatement(GET_UNIQUE_GROUPS);
            rs = stmt.executeQuery();
            list = new ArrayList<String>();                        
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } catch (SQLException sqe) {
        	LogService.out.logException("Caught exception", sqe);
        	throw sqe;
        } finally {
            cleanupJDBCResources(stmt, conn, rs);
        }
        return list;
    }
    
	/**
	 * Returns the held list itself, not a copy.
	 */
	public List<String> getGroupList() {
        return this.groupList;
	}

}
