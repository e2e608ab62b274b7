package top.privotor.simple.dao.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * processRowEntity's mapper reads only the current row and never moves the cursor.
 */
public interface RowMapper<T> {
    /**
     * 用以从ResultSet中每一行提取数据并逐个转换成目标对象
     * @param resultSet 从PreparedStatement中返回的ResultSet
     * @param rowNum 当前resultSet中的第几行
     * @return 当前行转换成目标对象结果
     * @throws SQLException
     */
    T mapRow(ResultSet resultSet, int rowNum) throws SQLException;
}
