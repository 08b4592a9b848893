package com.obbenor.security.acl;

import com.obbenor.security.kcapi.CertificateInfoBase;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Database access shared by the ACL classes: connections come from the same no-transaction pool
 * ("dbNoTransPool") that CertificateInfoBase uses.
 */
public class SCIDBConst {

    /**
     * @return a connection from the no-transaction pool; release it with freeDBConnection.
     */
    public static Connection getDBConnection() throws SQLException {
        return CertificateInfoBase.getDBConnection();
    }

    /**
     * Returns a connection to the pool; null is ignored.
     */
    public static void freeDBConnection(Connection dbConnection) {
        CertificateInfoBase.freeDBConnection(dbConnection);
    }
}
