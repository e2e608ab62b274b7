/*
 * Callback that binds parameter values on an already prepared statement before JdbcTemplate
 * executes it.
 */
package top.privotor.simple.dao.base;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface PreparedStatementSetter {

    /**
     * 使用PreparedStatement的set方法设置数值
     * @param preparedStatement 要设置数值的PreparedStatement
     * @throws SQLException
     */
    void setValues(PreparedStatement preparedStatement) throws SQLException;
}
