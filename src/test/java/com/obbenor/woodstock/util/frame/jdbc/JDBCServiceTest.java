/*
 * Exercises JDBCService's blob helpers against RAW_TRUSTED_CERT rows whose CERT column refers to a
 * blob kept through the CONFIGURATION_DATA blob table: setBlob writes it, getBlob reads it,
 * updateBlob replaces it and deleteBlob removes it. Each test takes a connection and returns it to
 * its pool in a finally block.
 */
package com.obbenor.woodstock.util.frame.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class JDBCServiceTest {

    private static final JDBCBlobTable T = JDBCBlobTable.CONFIGURATION_DATA;

    /** Inserts a RAW_TRUSTED_CERT row whose CERT column refers to a blob made from data. */
    private static String insertRow(Connection c, byte[] data) throws Exception {
        // A random UUID as OBJECT_ID keeps rows inserted by separate runs from colliding.
        String id = UUID.randomUUID().toString();
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO RAW_TRUSTED_CERT VALUES(?,?)")) {
            ps.setString(1, id);
            JDBCService.setBlob(c, ps, 2, data, T, "RAW_TRUSTED_CERT");
            ps.executeUpdate();
        }
        return id;
    }

    /**
     * Returns the result set already moved onto the single row, failing the test if no row matches
     * id.
     */
    private static ResultSet row(Connection c, String id) throws Exception {
        PreparedStatement ps = c.prepareStatement("SELECT * FROM RAW_TRUSTED_CERT WHERE OBJECT_ID = ?");
        ps.setString(1, id);
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        return rs;
    }

    @Test
    void blobIsStoredReadReplacedAndDeleted() throws Exception {
        Connection c = JDBCService.getConnection();
        try {
            assertTrue(c.getAutoCommit());
            String id = insertRow(c, new byte[] {1, 2, 3});
            ResultSet rs = row(c, id);
            assertArrayEquals(new byte[] {1, 2, 3}, JDBCService.getBlob(c, rs, 2, T));

            // updateBlob is given the reference read from CERT, so the row itself is unchanged and
            // a fresh read sees the new bytes.
            JDBCService.updateBlob(c, rs.getString("CERT"), new byte[] {9, 8}, T, "RAW_TRUSTED_CERT");
            assertArrayEquals(new byte[] {9, 8}, JDBCService.getBlob(c, row(c, id), "CERT", T));

            // A fresh result set is read before deleting, since the earlier one predates the
            // update.
            rs = row(c, id);
            JDBCService.deleteBlob(c, rs, 2, T);
            // After deleteBlob, the overload without a blob table reads the column as null.
            assertNull(JDBCService.getBlob(c, rs, 2));
        } finally {
            JDBCService.freeConnection(c);
        }
    }

    @Test
    void nullDataBindsNullAndReadsBackAsNull() throws Exception {
        // Takes the connection straight from the "dbNoTransPool" pool and frees it back under the
        // same name.
        Connection c = Conn.getConnection("dbNoTransPool");
        try {
            ResultSet rs = row(c, insertRow(c, null));
            assertNull(rs.getString(2));
            assertNull(JDBCService.getBlob(c, rs, 2, T));
        } finally {
            Conn.freeConnection(c, "dbNoTransPool");
        }
    }
}
