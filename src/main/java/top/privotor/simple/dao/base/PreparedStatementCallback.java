package top.privotor.simple.dao.base;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * JdbcTemplate prepares and closes the statement. The callback only runs it and builds the result.
 */
public interface PreparedStatementCallback<T> {

    /**
     *
     * @param preparedStatement the created PreparedStatement
     * @return the result data of PreparedStatement if needed
     * @throws SQLException
     */
    T doInPreparedStatement(PreparedStatement preparedStatement) throws SQLException;
}
