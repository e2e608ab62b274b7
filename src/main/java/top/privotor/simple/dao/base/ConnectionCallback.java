package top.privotor.simple.dao.base;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The connection belongs to the pool, and JdbcTemplate frees it after the callback returns.
 */
public interface ConnectionCallback<T> {

    /**
     *
     * @param connection has been gained
     * @return the result data of connection if needed
     * @throws SQLException
     */
    T doInConnection(Connection connection) throws SQLException;
}
