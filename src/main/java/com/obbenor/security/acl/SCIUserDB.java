package com.obbenor.security.acl;

import com.obbenor.security.control.SCIMessageDigest;
import com.obbenor.woodstock.util.Base64;
import com.obbenor.woodstock.util.frame.log.LogService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This {@code SCIUserDB} class manages users-related operations including hash,
 * compare.
 */
public class SCIUserDB extends SCIDBConst {
    /**
     * This method will hash the message based on the different algorithm. Now it
     * only supports "SHA" algorithm.
     * 
     * @param value the text to hash
     * @return result in base 64 format.
     * @throws Exception
     */
    public static String hash(String value) throws Exception {
        try {
            SCIMessageDigest md = SCIMessageDigest.getInstance("SHA");
            md.update(value.getBytes("UTF-8"));
            return new String(Base64.encode(md.digest()));
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * This method hashes the credential input by the user and checks whether
     * it matches the credential stored in the ACL DB.
     * 
     * @param credential        the password input by the user.
     * @param storedCredential  the hashed password stored in ACL DB in base 64 format.
     * @return true, if the password matches; otherwise, false.
     */
    public static boolean compare(String credential, String storedCredential) {
        try {
            if (credential == null || storedCredential == null) {
                return false;
            }
            if (!hash(credential).equals(storedCredential)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * This method adds a new user into the ACL DB, that is, it will insert a
     * record in the ACL DB.
     * 
     * @param uctx   user information
     * @exception Exception.
     */
    public static void addUser(SCIUserContext uctx) throws Exception {
        String command = "INSERT INTO KEY_CERT_USER (KEY_CERT_USR_MAIN," + "KEY_CERT_USER_CRED,KEY_CERT_USER_ROLE) VALUES(?,?,?)";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = getDBConnection();
            stmt = con.prepareStatement(command);
            if (LogService.out.debug) {
                LogService.out.logDebug("Adding user " + command);
            }
            stmt.setString(1, uctx.getPrincipal().getName());
            stmt.setString(2, hash(uctx.getCredential().getCredential()));
            stmt.setString(3, uctx.getRole().getName());
            stmt.executeUpdate();
        } catch (SQLException sx) {
            sx.printStackTrace();
            throw sx;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sx) {
                    sx.printStackTrace();
                }
            }
            if (con != null) {
                freeDBConnection(con);
            }
        }
    }

    /**
     * This method updates the user role and password, given the user
     * information at the same time.
     * 
     * @param uctx user info in SCIUserContext format.
     * @exception Exception.
     */
    public static void updateUser(SCIUserContext uctx) throws Exception {
        String command = "UPDATE KEY_CERT_USER SET KEY_CERT_USER_CRED=?," + "KEY_CERT_USER_ROLE=? WHERE KEY_CERT_USR_MAIN=?";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = getDBConnection();
            stmt = con.prepareStatement(command);
            stmt.setString(1, hash(uctx.getCredential().getCredential()));
            stmt.setString(2, uctx.getRole().getName());
            stmt.setString(3, uctx.getPrincipal().getName());
            stmt.executeUpdate();
        } catch (SQLException sx) {
            sx.printStackTrace();
            throw sx;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sx) {
                    sx.printStackTrace();
                }
            }
            if (con != null) {
                freeDBConnection(con);
            }
        }
    }

    /**
     * This method deletes the user from the ACL DB, that is, it will delete
     * the record in the ACL DB.
     * 
     * @param uctx  user information
     * @exception Exception.
     */
    public static void deleteUser(SCIUserContext uctx) throws Exception {
        String command = "DELETE FROM KEY_CERT_USER WHERE KEY_CERT_USR_MAIN=?";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = getDBConnection();
            stmt = con.prepareStatement(command);
            stmt.setString(1, uctx.getPrincipal().getName());
            stmt.executeUpdate();
        } catch (SQLException sx) {
            sx.printStackTrace();
            throw sx;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sx) {
                    sx.printStackTrace();
                }
            }
            if (con != null) {
                freeDBConnection(con);
            }
        }
    }

    /**
     * This method returns the role of the user.
     * 
     * @param name  user name
     * @return the user role, or null if it can't be read.
     */
    public static SCIRole getUserRole(String name) {
        String command = "SELECT * FROM KEY_CERT_USER WHERE KEY_CERT_USR_MAIN = ?";
        Connection con = null;
        ResultSet resultSet = null;
        PreparedStatement stmt = null;
        String userRole;
        SCIRole role;

        try {
            con = getDBConnection();
            stmt = con.prepareStatement(command);
            stmt.setString(1, name);
            LogService.out.logDebug("The getRole command:" + command);
            resultSet = stmt.executeQuery();
            if (resultSet == null) {
                return null;
            }
            resultSet.next();
            userRole  = resultSet.getString("KEY_CERT_USER_ROLE");
            role = new SCIRole(userRole, getPermission(userRole));
            return role;
        } catch (SQLException e) {
            LogService.out.logException("SCIProvider Exception:", e);
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException sx) {
                    LogService.out.logException("SCIProvider Exception:", sx);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sx) {
                    LogService.out.logException("SCIProvider Exception:", sx);
                }
            }
            if (con != null) {
                freeDBConnection(con);
            }
        }
        return null;
    }
    /**
    * This method deletes a role from the ACL DB based on the role name passed
    * in, that is, it will delete the record from the ACL DB.
    *
    * @param role info in SCIRole format.
    * @exception Exception.
    */
    public static void deleteRole(SCIRole role) throws Exception {
        String command = "DELETE FROM KEY_CERT_ROLE WHERE KEY_CERT_ROLE_NAME=?";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = getDBConnection();
            stmt = con.prepareStatement(command);
            stmt.setString(1, role.getName());
            stmt.executeUpdate();
        } catch (SQLException sx) {
            sx.printStackTrace();
            throw sx;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sx) {
                    sx.printStackTrace();
                }
            }
            if (con != null) {
                freeDBConnection(con);
            }
        }
    }

    /**
     * This method updates a role in the ACL DB based on the role name provided
     * in SCIRole.
     *
     * @param role  a role with the information updated.
     * @exception Exception.
     */
    public static void updateRole(SCIRole role) throws Exception {
        String command = "UPDATE KEY_CERT_ROLE SET KEY_CERT_ROLE_PERM=? " +
            "WHERE KEY_CERT_ROLE_NAME=?";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = getDBConnection();
            stmt = con.prepareStatement(command);
            stmt.setLong(1, role.getPermission());
            stmt.setString(2, role.getName());
            stmt.executeUpdate();
        } catch (SQLException sx) {
            sx.printStackTrace();
            throw sx;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sx) {
                    sx.printStackTrace();
                }
            }
            if (con != null) {
                freeDBConnection(con);
            }
        }
    }

    /**
     * This method creates a new role in the ACL DB based on the role name and
     * permission provided in the SCIRole.
     *
     * @param role the info in role.
     * @exception Exception.
     */
    public static void addRole(SCIRole role) throws Exception {
        String command = "INSERT INTO KEY_CERT_ROLE (KEY_CERT_ROLE_NAME," +
                "KEY_CERT_ROLE_PERM) VALUES(?,?)";
        Connection con = null;
        PreparedStatement stmt = null;
        try {
            con = getDBConnection();
            stmt = con.prepareStatement(command);
            stmt.setString(1, role.getName());
            stmt.setLong(2, role.getPermission());
            stmt.executeUpdate();
        } catch (SQLException sx) {
            sx.printStackTrace();
            throw sx;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sx) {
                    sx.printStackTrace();
                }
            }
            if (con != null) {
                freeDBConnection(con);
            }
        }
    }

    /**
     * This method reads a role with its permission based on the role name
     * input.
     * @param role  role name
     * @return the role with the permission associated with it, or null.
     */
    public static SCIRole getRole(String role) {
        String command = "SELECT * FROM KEY_CERT_ROLE WHERE " +
                                      "KEY_CERT_ROLE_NAME=?";
        SCIRole sciRole = null;
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        try {
            con = getDBConnection();
            stmt = con.prepareStatement(command);
            stmt.setString(1, role);
            resultSet = stmt.executeQuery();
            if(resultSet != null) {
                resultSet.next();
                if (LogService.out.debug) {
                    LogService.out.logDebug("Getting role "+role+":"+command);
                }
                String roleName = resultSet.getString("KEY_CERT_ROLE_NAME");
                long permission = resultSet.getLong("KEY_CERT_ROLE_PERM");
                sciRole = new SCIRole(roleName,permission);
            }
            return sciRole;
        } catch (SQLException sx) {
            sx.printStackTrace();
        } finally {
            if(resultSet != null) {
                try {
                    resultSet.close();
                } catch(SQLException sx) {
                    sx.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sx) {
                    sx.printStackTrace();
                }
            }
            if (con != null) {
                freeDBConnection(con);
            }
        }
        return null;
    }

    /**
     * This method extracts the permission for a role based on the role name input.
     * @param role  role name
     * @return permisson  all the permission associated with the role, or -1.
     */
    public static long getPermission(String role) {
        String command = "SELECT * FROM KEY_CERT_ROLE WHERE KEY_CERT_ROLE_NAME=?";
        long permission = -1;
        
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        try {
            con = getDBConnection();
            stmt = con.prepareStatement(command);
            stmt.setString(1, role);
            resultSet = stmt.executeQuery();
            if(resultSet != null) {
                resultSet.next();
                permission = resultSet.getLong("KEY_CERT_ROLE_PERM");
            }
            return permission;
        } catch (SQLException sx) {
            sx.printStackTrace();
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch(SQLException sx) {
                    sx.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sx) {
                    sx.printStackTrace();
                }
            }
            if (con != null) {
                freeDBConnection(con);
            }
        }
        return -1;
    }

    /**
     * This method extracts the user information from the ACL DB, then it will
     * compare the user credential with the one in DB. If the user is legal, it
     * will return true. It also extracts the role of the user and updates the
     * user role in SCIUserContext.
     *
     * @param uctx  user info, including credential as well.
     * @return boolean, true if successful; otherwise, false.
     */
    public static boolean verifyUser(SCIUserContext uctx) {

        boolean verified = false;
        String userCredential;
        String userRole;
        
        String command = "SELECT * FROM KEY_CERT_USER WHERE KEY_CERT_USR_MAIN = ?";
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet resultSet = null;
        
        try {
            con = getDBConnection();
            stmt = con.prepareStatement(command);
            stmt.setString(1, uctx.getPrincipal().getName());
            if (LogService.out.debug) {
                LogService.out.logDebug("Thequery command is " + command);
            }
            resultSet = stmt.executeQuery();
            if (resultSet == null) {
                return false;
            }
            resultSet.next();
            userCredential = resultSet.getString("KEY_CERT_USER_CRED");
            userRole = resultSet.getString("KEY_CERT_USER_ROLE");
            uctx.setRole(new SCIRole(userRole, getPermission(userRole)));
            if (compare(uctx.getCredential().getCredential(), userCredential)) {
                verified = true;
            }
            LogService.out.logDebug("The verification result is " + verified);
            return verified;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException sx) {
                    sx.printStackTrace();
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException sx) {
                    sx.printStackTrace();
                }
            }
            if (con != null) {
                freeDBConnection(con);
            }
        }
    }
}
