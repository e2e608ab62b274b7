package top.privotor.simple.dao.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JdbcTemplate closes the result set after this returns, so the result must not depend on it.
 */
public interface ResultSetExtractor<T> {
    /**
     * 用以从ResultSet中提取数据并转换成目标结果
     * @param resultSet 从PreparedStatement中返回的ResultSet
     * @return 经过处理的结果
     * @throws SQLException
     */
    T extractData(ResultSet resultSet) throws SQLException;
}
