/*
 * Stores mirror region rows and the change-message queue in a MySQL-compatible database over JDBC.
 * Every data method goes through conn(), which reuses one connection and reopens it when it is
 * closed or fails a validity check, so callers never handle reconnection. init must run first to
 * create the two prefixed tables. Rows are keyed by server, dimension and region id, and messages
 * get auto-increment ids that readers page through with fetchMessagesAfter and latestMessageId.
 */
package com.tortavik.bsp_region_guard.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * MySQL/MariaDB backend. One database can be shared by several servers, so
 * {@code server_id} is what keeps their regions apart in it.
 *
 * {@code regions} holds the synced set and {@code messages} the queue of pending
 * changes. Both table names start with the configured prefix.
 *
 * A single connection is kept and re-established when it drops.
 */
public final class JdbcBackend implements MirrorBackend {

    /**
     * Built once in the constructor, it always contains a '?' because the query options are
     * appended, and describe relies on that.
     */
    private final String url;
    private final String user;
    private final String password;
    private final String prefix;
    /**
     * Shared by every call and replaced by conn(); null before first use and after close.
     */
    private Connection connection;

    public JdbcBackend(String host, int port, String database, String user, String password, String prefix) {
        this.url = "jdbc:mysql://" + host + ":" + port + "/" + database
                + "?sslMode=PREFERRED&characterEncoding=utf8"
                + "&connectTimeout=5000&socketTimeout=15000";
        this.user = user;
        this.password = password;
        this.prefix = prefix;
    }

    /** The live connection, re-established if it dropped or has gone stale. */
    private Connection conn() throws SQLException {
        // isValid takes its timeout in seconds, so probing a dead link costs at most about two
        // seconds before a fresh connection is opened.
        if (connection == null || connection.isClosed() || !connection.isValid(2)) {
            if (connection != null) {
                // Errors closing the old connection are ignored because it is being discarded
                // either way.
                try { connection.close(); } catch (SQLException ignored) { }
            }
            connection = DriverManager.getConnection(url, user, password);
        }
        return connection;
    }

    @Override
    public void init() throws SQLException {
        try (Statement st = conn().createStatement()) {
            // Deleted regions stay here as rows with deleted = 1 and a bumped version, so
            // fetchRegions can still report them.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "regions ("
                    + "server_id VARCHAR(64) NOT NULL, dimension VARCHAR(128) NOT NULL, region_id VARCHAR(64) NOT NULL, "
                    + "version INT NOT NULL, updated_at BIGINT NOT NULL, data MEDIUMBLOB, deleted TINYINT NOT NULL DEFAULT 0, "
                    + "PRIMARY KEY (server_id, dimension, region_id)"
                    + ")");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + prefix + "messages ("
                    + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, uid VARCHAR(36) NOT NULL DEFAULT '', "
                    + "created_at BIGINT NOT NULL, source VARCHAR(64) NOT NULL, kind VARCHAR(32) NOT NULL, "
                    + "dimension VARCHAR(128) NOT NULL, region_id VARCHAR(64) NOT NULL, payload TEXT"
                    + ")");
            // Migrate a message table created before the uid column existed.
            boolean hasUid;
            // CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so a messages table
            // lacking uid is detected here: the LIKE query returns a row only when the column
            // exists.
            try (ResultSet rs = st.executeQuery("SHOW COLUMNS FROM " + prefix + "messages LIKE 'uid'")) {
                hasUid = rs.next();
            }
            if (!hasUid) {
                // Existing rows take the empty-string default, which keeps the NOT NULL constraint
                // satisfied.
                st.executeUpdate("ALTER TABLE " + prefix + "messages ADD COLUMN uid VARCHAR(36) NOT NULL DEFAULT '' AFTER id");
            }
        }
    }

    @Override
    public void upsertRegion(RegionRow row) throws SQLException {
        // On an existing key the caller's version replaces the stored one as given, not
        // incremented, and deleted is reset to 0, so an upsert revives a deleted region.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "regions (server_id, dimension, region_id, version, updated_at, data, deleted) "
                        + "VALUES (?, ?, ?, ?, ?, ?, 0) "
                        + "ON DUPLICATE KEY UPDATE version = VALUES(version), updated_at = VALUES(updated_at), data = VALUES(data), deleted = 0")) {
            ps.setString(1, row.server());
            ps.setString(2, row.dimension());
            ps.setString(3, row.id());
            ps.setInt(4, row.version());
            ps.setLong(5, row.updatedAt());
            ps.setBytes(6, row.data());
            ps.executeUpdate();
        }
    }

    @Override
    public void markDeleted(String server, String dimension, String id, long when) throws SQLException {
        // A new key gets version 0; an existing row keeps its key with version incremented and
        // data cleared, so a live row at version 3 becomes a deleted row at version 4.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "regions (server_id, dimension, region_id, version, updated_at, data, deleted) "
                        + "VALUES (?, ?, ?, 0, ?, NULL, 1) "
                        + "ON DUPLICATE KEY UPDATE version = version + 1, updated_at = VALUES(updated_at), data = NULL, deleted = 1")) {
            ps.setString(1, server);
            ps.setString(2, dimension);
            ps.setString(3, id);
            ps.setLong(4, when);
            ps.executeUpdate();
        }
    }

    @Override
    public List<RegionRow> fetchRegions(String server, String dimension) throws SQLException {
        List<RegionRow> out = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT region_id, version, updated_at, data, deleted FROM " + prefix + "regions WHERE server_id = ? AND dimension = ?")) {
            ps.setString(1, server);
            ps.setString(2, dimension);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A NULL data column, as markDeleted writes, becomes an empty array so
                    // RegionRow.data is never null.
                    byte[] data = rs.getBytes(4);
                    out.add(new RegionRow(server, dimension, rs.getString(1), rs.getInt(2), rs.getLong(3),
                            data == null ? new byte[0] : data, rs.getInt(5) != 0));
                }
            }
        }
        return out;
    }

    @Override
    public List<RegionRow> fetchGlobals() throws SQLException {
        List<RegionRow> out = new ArrayList<>();
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT server_id, dimension, region_id, version, updated_at, data FROM " + prefix
                        + "regions WHERE region_id = ? AND deleted = 0")) {
            // Global regions are the rows whose id is this fixed marker; the query spans all
            // servers and skips deleted rows, so deleted is false in every result.
            ps.setString(1, "__global__");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    byte[] data = rs.getBytes(6);
                    out.add(new RegionRow(rs.getString(1), rs.getString(2), rs.getString(3),
                            rs.getInt(4), rs.getLong(5), data == null ? new byte[0] : data, false));
                }
            }
        }
        return out;
    }

    @Override
    public Map<String, Integer> countByServer() throws SQLException {
        // TreeMap keeps the result sorted by server id.
        Map<String, Integer> out = new TreeMap<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery("SELECT server_id, COUNT(*) FROM " + prefix + "regions WHERE deleted = 0 GROUP BY server_id")) {
            while (rs.next()) out.put(rs.getString(1), rs.getInt(2));
        }
        return out;
    }

    @Override
    public long publish(Message m) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + prefix + "messages (uid, created_at, source, kind, dimension, region_id, payload) VALUES (?, ?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, m.uid());
            ps.setLong(2, m.createdAt());
            ps.setString(3, m.source());
            ps.setString(4, m.kind());
            ps.setString(5, m.dimension());
            ps.setString(6, m.regionId());
            ps.setString(7, m.payload());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : 0;
            }
        }
    }

    @Override
    public List<Message> fetchMessagesAfter(long id, int limit) throws SQLException {
        List<Message> out = new ArrayList<>();
        // Ascending ids with a limit make this a cursor: passing the last id seen returns the next
        // page, and 0 starts from the beginning.
        try (PreparedStatement ps = conn().prepareStatement(
                "SELECT id, uid, created_at, source, kind, dimension, region_id, payload FROM " + prefix
                        + "messages WHERE id > ? ORDER BY id LIMIT ?")) {
            ps.setLong(1, id);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new Message(rs.getLong(1), rs.getString(2), rs.getLong(3),
                            rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8)));
                }
            }
        }
        return out;
    }

    @Override
    public long latestMessageId() throws SQLException {
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(id), 0) FROM " + prefix + "messages")) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    @Override
    public String describe() {
        // Cuts the URL at '?' so only host, port and database appear; the password is kept outside
        // the URL.
        return "mysql " + url.substring(0, url.indexOf('?')) + " as " + user + ", prefix " + prefix;
    }

    @Override
    public void close() throws SQLException {
        // Nulling the field means a later conn() opens a new connection rather than probing the
        // closed one.
        if (connection != null) { connection.close(); connection = null; }
    }
}
