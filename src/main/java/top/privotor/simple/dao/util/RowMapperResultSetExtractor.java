/*
 * Turns a per-row mapper into a whole-result extractor; the list and the counter live inside each
 * call, so one instance can serve successive result sets.
 */
package top.privotor.simple.dao.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import top.privotor.simple.dao.base.ResultSetExtractor;
import top.privotor.simple.dao.base.RowMapper;

/**
 * 遍历整个ResultSet，将每一行交由RowMapper转换，按顺序组成List，行号从0开始
 */
public class RowMapperResultSetExtractor<T> implements ResultSetExtractor<List<T>> {
    private final RowMapper<T> rowMapper;

    public RowMapperResultSetExtractor(RowMapper<T> rowMapper) {
        this.rowMapper = rowMapper;
    }

    @Override
    public List<T> extractData(ResultSet resultSet) throws SQLException {
        List<T> results = new ArrayList<>();
        int rowNum = 0;
        while (resultSet.next()) {
            // rowNum++ hands the mapper 0 for the first row; an empty result set returns an empty
            // list.
            results.add(rowMapper.mapRow(resultSet, rowNum++));
        }
        return results;
    }
}
