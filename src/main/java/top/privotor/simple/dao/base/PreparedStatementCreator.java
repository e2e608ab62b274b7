package top.privotor.simple.dao.base;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * JdbcTemplate closes the returned statement. Parameters may be set here, as insertCreator does,
 * or by a PreparedStatementSetter.
 */
public interface PreparedStatementCreator {

    /**
     * 用来执行{@link Connection#prepareStatement(String)}或其重载方法创建一个PreparedStatement
     * @param connection 从连接池获取到的可用连接
     * @return 根据提供的Connection创建的PreparedStatement
     * @throws SQLException
     */
    PreparedStatement createPreparedStatement(Connection connection) throws SQLException;
}
