/*
 * Runs DatabaseDataReaderCommand against an H2 in-memory database. Before each test an admin
 * connection creates and fills the cases table, and after each test the same connection drops it
 * and closes. One test shows that the caller's SQL decides column names, types and row order. The
 * other counts rows in INFORMATION_SCHEMA.SESSIONS to show that a reader holds one extra session
 * while open and gives it back on close, and that a failing query leaves none open.
 */
package com.selreto.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatabaseDataReaderCommandTest {

    /**
     * With DB_CLOSE_DELAY=-1, H2 keeps the named in-memory database until the JVM exits, instead
     * of discarding it when its last connection closes.
     */
    private static final String URL = "jdbc:h2:mem:data_reader;DB_CLOSE_DELAY=-1";

    /** Held open for the whole test, so the in-memory database lives and its sessions can be counted. */
    private Connection admin;

    @BeforeEach
    void createTable() throws SQLException {
        admin = DriverManager.getConnection(URL);
        try (Statement s = admin.createStatement()) {
            s.execute("CREATE TABLE cases (id INT PRIMARY KEY, x DOUBLE PRECISION, label VARCHAR(10))");
        }
        try (PreparedStatement insert = admin.prepareStatement("INSERT INTO cases VALUES (?, ?, ?)")) {
            // The rows are inserted out of id order, so only the query's ORDER BY can sort them;
            // id 2 has a null x.
            Object[][] rows = {{2, null, "b"}, {1, 1.5, "a"}, {3, 4.0, "c"}};
            for (Object[] row : rows) {
                for (int i = 0; i < 3; i++) {
                    // JDBC parameter indexes start at 1.
                    insert.setObject(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        }
    }

    @AfterEach
    void dropTable() throws SQLException {
        try (Statement s = admin.createStatement()) {
            // The database outlives the test, so the table must be dropped or the next CREATE
            // TABLE would fail.
            s.execute("DROP TABLE cases");
        }
        admin.close();
    }

    /**
     * The count includes the admin session itself, so callers compare against a baseline rather
     * than an absolute number.
     */
    private int sessions() throws SQLException {
        try (Statement s = admin.createStatement(); ResultSet r = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            r.next();
            return r.getInt(1);
        }
    }

    @Test
    void readsRowsOfTheCallersQueryThroughJdbc() {
        // the SQL runs as given: its aliases name the columns and its ORDER BY orders the rows
        DataReader reader = new DatabaseDataReaderCommand(URL,
                "SELECT id AS \"CaseId\", x AS \"X\", label FROM cases ORDER BY id").executeReader();
        assertEquals(3, reader.getColumnCount());
        assertEquals("CaseId", reader.getColumnName(0));
        assertEquals(1, reader.getColumnIndex("X"));
        // INT reads back as Integer and DOUBLE PRECISION as Double.
        assertEquals(Integer.class, reader.getColumnType(0));
        assertEquals(Double.class, reader.getColumnType(1));

        assertTrue(reader.read());
        assertEquals(1, reader.getInt(0));
        assertEquals(1.5, reader.getDouble(1));
        assertEquals("a", reader.getString(2));
        assertTrue(reader.read());
        // Id 2 comes second because of the ORDER BY, and its null x reads as null.
        assertEquals(2, reader.getObject(0));
        assertTrue(reader.isNull(1));
        assertTrue(reader.read());
        assertEquals(4.0, reader.getObject(1));
        assertFalse(reader.read());
        reader.close();
    }

    @Test
    void closesItsConnectionAfterReadingAndWhenTheQueryFails() throws SQLException {
        int before = sessions();
        DataReader reader = new DatabaseDataReaderCommand(URL, "SELECT id FROM cases").executeReader();
        // The open reader holds exactly one extra session until it is closed.
        assertEquals(before + 1, sessions());
        reader.close();
        assertEquals(before, sessions());

        DatabaseDataReaderCommand bad = new DatabaseDataReaderCommand(URL, "SELECT nothing FROM nowhere");
        // The SQL error is wrapped in DataIOException with the SQLException as its cause, and the
        // session count returns to the baseline.
        DataIOException thrown = assertThrows(DataIOException.class, bad::executeReader);
        assertTrue(thrown.getCause() instanceof SQLException);
        assertEquals(before, sessions());
    }
}
