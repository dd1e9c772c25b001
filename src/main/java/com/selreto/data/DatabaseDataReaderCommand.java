/*
 * Runs a SQL query over JDBC and offers its rows as a DataReader. executeReader opens a connection
 * from the URL and credentials, builds a forward-only, read-only statement with this command's
 * fetch size, timeout and auto-commit setting, and runs the query. The anonymous reader it returns
 * then owns the result set, statement and connection, and frees them in close. Its column indexes
 * are zero-based and are shifted by one to JDBC's one-based ones; SQL errors surface as
 * DataIOException.
 */
package com.selreto.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public final class DatabaseDataReaderCommand implements DataReaderCommand {

    private String queryText;
    /**
     * Seconds passed to Statement.setQueryTimeout; every constructor sets 0, which JDBC treats as
     * no limit.
     */
    private int queryTimeout;
    private String connectionUrl;
    /**
     * Null in the constructors that take no credentials; executeReader still passes both to
     * DriverManager.getConnection.
     */
    private String user;
    private String password;
    /**
     * Applied to each new connection before the query runs; false unless changed.
     */
    private boolean autoCommit = false;
    /**
     * Rows the driver is asked to fetch per round trip; 1000 unless changed.
     */
    private int fetchSize = 1000;

	public DatabaseDataReaderCommand(String connectionUrl, String queryText) {
        this.queryText = queryText;
        this.connectionUrl = connectionUrl;
        this.queryTimeout = 0;
    }
	
	public DatabaseDataReaderCommand(String connectionUrl, String queryText, String user, String password) {
        this.queryText = queryText;
        this.connectionUrl = connectionUrl;
        this.queryTimeout = 0;
        this.user = user;
		this.password = password;
    }

    public DatabaseDataReaderCommand(String connectionUrl, String queryText, int queryTimeout) {
        this.queryText = queryText;
        this.connectionUrl = connectionUrl;
        this.queryTimeout = queryTimeout;
    }

    /**
     * Each executeReader call reads these fields when it builds its statement, so changes apply to
     * later calls only.
     */
    public int getQueryTimeout() {
        return this.queryTimeout;
    }
    public void setQueryTimeout(int value) {
        this.queryTimeout = value;
    }

    public boolean getAutoCommit() {
        return this.autoCommit;
    }
    public void setAutoCommit(boolean value) {
        this.autoCommit = value;
    }

    public int getFetchSize() {
        return this.fetchSize;
    }
    public void setFetchSize(int value) {
        this.fetchSize = value;
    }

    @Override
    public DataReader executeReader()
    {
        // Declared outside the try so the catch can close whatever was opened before a failure.
        Connection connection = null;
        Statement statement = null;
        try
        {
            connection = DriverManager.getConnection(this.connectionUrl, this.user, this.password);
            connection.setAutoCommit(this.autoCommit);

            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
            statement.setFetchSize(this.fetchSize);
            statement.setQueryTimeout(this.queryTimeout);

            // The result set is captured as a final local so the anonymous reader below can keep
            // it.
            final ResultSet results = statement.executeQuery(this.queryText);
            final ResultSetMetaData metaData = results.getMetaData();

            // On success neither statement nor connection is closed here; the caller must call
            // close on this reader to free them.
            return new DataReader() {

                private ResultSet resultSet;
                private ResultSetMetaData resultSetMetaData;

                {
                    // An anonymous class has no constructor, so an instance initializer copies the
                    // captured locals into fields.
                    this.resultSet = results;
                    this.resultSetMetaData = metaData;
                }

                @Override
                public boolean read()
                {
                    try {
                        // Returns false after the last row; the forward-only cursor cannot go back
                        // to earlier rows.
                        return this.resultSet.next();
                    } catch (SQLException ex) {
                        throw new DataIOException(ex.getMessage(), ex);
                    }
                }

                @Override
                public void close() {
                    if (this.resultSet != null) {
                        Statement statement = null;
                        Connection connection = null;
                        try {

                            // Find connection so that we can close the local objects first.

                            try {
                                // The statement and connection are found through the result set
                                // rather than kept as fields; if either lookup fails, that object
                                // is simply not closed here.
                                statement = this.resultSet.getStatement();
                            }
                            catch (Exception ex)
                            {
                            }

                            if (statement != null)
                            {
                                try {
                                    connection = statement.getConnection();
                                }
                                catch (Exception ex)
                                {
                                }
                            }

                            // Now close resource in reverse order
                            try {
                                // Each close is guarded on its own so a failure on the result set
                                // still lets the statement and connection be closed.
                                this.resultSet.close();
                            }
                            catch (Exception ex)
                            {
                            }

                            if (statement != null)
                            {
                                try {
                                    statement.close();
                                }
                                catch (Exception ex)
                                {
                                }
                            }

                            if (connection != null)
                            {
                                try {
                                    connection.close();
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                        }
                        finally {
                        }
                    }
                }

                @Override
                public int getColumnIndex(String columnLabel)
                {
                    try {
                        // findColumn counts from 1, so one is subtracted: the first column gives
                        // 0, matching the indexes the getters take.
                        return this.resultSet.findColumn(columnLabel) -1;
                    } catch (SQLException ex) {
                        throw new DataIOException(ex.getMessage(), ex);
                    }
                }

                @Override
                public int getColumnCount()
                {
                    try {
                        return this.resultSetMetaData.getColumnCount();
                    } catch (SQLException ex) {
                        throw new DataIOException(ex.getMessage(), ex);
                    }
                }

                @Override
                public boolean isNull(int columnIndex)
                {
                    try {
                        // JDBC getObject returns null for SQL NULL, which is how NULL is told
                        // apart here.
                        Object value = this.resultSet.getObject(columnIndex + 1);
                        return value == null;
                    } catch (SQLException ex) {
                        throw new DataIOException(ex.getMessage(), ex);
                    }
                }

                @Override
                public Object getObject(int columnIndex)
                {
                    try {
                        return this.resultSet.getObject(columnIndex + 1);
                    } catch (SQLException ex) {
                        throw new DataIOException(ex.getMessage(), ex);
                    }
                }

                @Override
                public String getString(int columnIndex)
                {
                    try {
                        return this.resultSet.getString(columnIndex + 1);
                    } catch (SQLException ex) {
                        throw new DataIOException(ex.getMessage(), ex);
                    }
                }

                @Override
                public boolean getBoolean(int columnIndex)
                {
                    try {
                        // For SQL NULL the primitive getters return JDBC defaults (false or 0), so
                        // only isNull can tell a NULL from a real zero.
                        return this.resultSet.getBoolean(columnIndex + 1);
                    } catch (SQLException ex) {
                        throw new DataIOException(ex.getMessage(), ex);
                    }
                }

                @Override
                public int getInt(int columnIndex)
                {
                    try {
                        return this.resultSet.getInt(columnIndex + 1);
                    } catch (SQLException ex) {
                        throw new DataIOException(ex.getMessage(), ex);
                    }
                }

                @Override
                public long getLong(int columnIndex)
                {
                    try {
                        return this.resultSet.getLong(columnIndex + 1);
                    } catch (SQLException ex) {
                        throw new DataIOException(ex.getMessage(), ex);
                    }
                }

                @Override
                public double getDouble(int columnIndex)
                {
                    try {
                        return this.resultSet.getDouble(columnIndex + 1);
                    } catch (SQLException ex) {
                        throw new DataIOException(ex.getMessage(), ex);
                    }
                }

                @Override
                public float getFloat(int columnIndex)
                {
                    try {
                        return this.resultSet.getFloat(columnIndex + 1);
                    } catch (SQLException ex) {
                        throw new DataIOException(ex.getMessage(), ex);
                    }
                }

                @Override
                public String getColumnName(int columnIndex)
                {
                    try {
                        // Returns the column label, which may be an alias, the same name
                        // getColumnIndex searches on.
                        return this.resultSetMetaData.getColumnLabel(columnIndex + 1);
                    } catch (SQLException ex) {
                        throw new DataIOException(ex.getMessage(), ex);
                    }
                }

                @Override
                public Class<?> getColumnType(int columnIndex)
                {
                    String className;
                    try {
                        // The metadata gives a fully qualified class name for the Java type of the
                        // column's values.
                        className = this.resultSetMetaData.getColumnClassName(columnIndex + 1);
                    } catch (SQLException ex) {
                        throw new DataIOException(ex.getMessage(), ex);
                    }
                    try {
                        // Class.forName cannot load primitive names such as int, so on failure the
                        // name is checked against each primitive type; any other name throws
                        // UnsupportedOperationException that carries the lookup error.
                        return Class.forName(className);
                    } catch (ClassNotFoundException ex) {

                        if (boolean.class.getName().equals(className)) {
                            return boolean.class;
                        }
                        if (int.class.getName().equals(className)) {
                            return int.class;
                        }
                        if (long.class.getName().equals(className)) {
                            return long.class;
                        }
                        if (short.class.getName().equals(className)) {
                            return short.class;
                        }
                        if (byte.class.getName().equals(className)) {
                            return byte.class;
                        }
                        if (float.class.getName().equals(className)) {
                            return float.class;
                        }
                        if (double.class.getName().equals(className)) {
                            return double.class;
                        }

                        if (char.class.getName().equals(className)) {
                            return char.class;
                        }

                        throw new UnsupportedOperationException(String.format("Class name [%s] not supported", className), ex);
                    }
                }

            };
        }
        catch (SQLException ex)
        {
            // No reader owns the statement and connection yet, so close them here.
            try { if (statement != null) statement.close(); } catch (SQLException e) { }
            try { if (connection != null) connection.close(); } catch (SQLException e) { }
            // The SQLException is kept as the cause.
            throw new DataIOException(ex.getMessage(), ex);
        }
    }
}
