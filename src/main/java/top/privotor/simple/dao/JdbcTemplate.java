/*
 * Runs SQL on connections from an IConnectionPool and pairs each getConnection with freeConnection
 * in a finally block. The execute methods hand the connection or a prepared statement to a
 * callback and let SQLException reach the caller. query and update build a statement through a
 * PreparedStatementCreator, fill its parameters through an optional PreparedStatementSetter, run
 * it and close it. The String-SQL overloads reach the creator-based query or update through
 * newPreparedStatementCreator, and the RowMapper overloads wrap the mapper in a
 * RowMapperResultSetExtractor.
 */
package top.privotor.simple.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import top.privotor.simple.dao.base.ConnectionCallback;
import top.privotor.simple.dao.base.IConnectionPool;
import top.privotor.simple.dao.base.PreparedStatementCallback;
import top.privotor.simple.dao.base.PreparedStatementCreator;
import top.privotor.simple.dao.base.PreparedStatementSetter;
import top.privotor.simple.dao.base.ResultSetExtractor;
import top.privotor.simple.dao.base.RowMapper;
import top.privotor.simple.dao.util.JdbcUtils;
import top.privotor.simple.dao.util.RowMapperResultSetExtractor;

public class JdbcTemplate {
    private final IConnectionPool connectionPool;

    public JdbcTemplate(IConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    public <T> T execute(ConnectionCallback<T> action) throws SQLException {
        // The callback receives the thread's pooled connection. The result is returned after the
        // connection is released, and the connection is released also when the callback throws.
        try {
            return action.doInConnection(connectionPool.getConnection());
        } finally {
            connectionPool.freeConnection();
        }
    }

    public void execute(String sql) throws SQLException {
        execute(sql, ps -> {
            // The boolean from ps.execute, telling whether a result set came back, is discarded.
            ps.execute();
            return null;
        });
    }

    public <T> T execute(String sql, PreparedStatementCallback<T> action) throws SQLException {
        return execute(connection -> {
            PreparedStatement ps = connection.prepareStatement(sql);
            try {
                return action.doInPreparedStatement(ps);
            } finally {
                // The statement is closed before the connection is released, also when the
                // callback throws.
                ps.close();
            }
        });
    }

    public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
        // A null setter means the SQL runs with no parameters bound.
        return query(sql, null, rowMapper);
    }

    public <T> List<T> query(String sql, PreparedStatementSetter pss, RowMapper<T> rowMapper) {
        return query(newPreparedStatementCreator(sql), pss, new RowMapperResultSetExtractor<>(rowMapper));
    }

    public <T> T query(String sql, ResultSetExtractor<T> rse) {
        return query(newPreparedStatementCreator(sql), null, rse);
    }

    public <T> List<T> query(PreparedStatementCreator psc, RowMapper<T> rowMapper) {
        return query(psc, null, new RowMapperResultSetExtractor<>(rowMapper));
    }

    public <T> T query(String sql, PreparedStatementSetter pss, ResultSetExtractor<T> rse) {
        return query(newPreparedStatementCreator(sql), pss, rse);
    }

    public <T> T query(PreparedStatementCreator psc, ResultSetExtractor<T> rse) {
        return query(psc, null, rse);
    }

    /**
     * Any SQLException is printed and swallowed, so a failed query returns null instead of
     * throwing; a RuntimeException from the creator, setter or extractor still propagates after
     * the finally block.
     */
    public <T> T query(PreparedStatementCreator psc,
                       PreparedStatementSetter pss, ResultSetExtractor<T> rse) {
        T result = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            // getConnection sits inside the try, so a busy pool also ends in a printed exception
            // and a null result, and freeConnection still runs.
            preparedStatement = psc.createPreparedStatement(connectionPool.getConnection());
            if (pss != null) {
                pss.setValues(preparedStatement);
            }
            resultSet = preparedStatement.executeQuery();
            // The extractor reads the rows itself, starting from a result set positioned before
            // its first row.
            result = rse.extractData(resultSet);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The result set and the statement are closed and the connection freed even when a
            // step fails.
            if (resultSet != null) {
                JdbcUtils.closeResultSet(resultSet);
            }
            if (preparedStatement != null) {
                JdbcUtils.closeStatement(preparedStatement);
            }
            connectionPool.freeConnection();
        }
        return result;
    }

    public int update(PreparedStatementCreator psc) {
        return update(psc, null);
    }

    public int update(String sql) {
        return update(sql, null);
    }

    public int update(String sql, PreparedStatementSetter pss) {
        return update(newPreparedStatementCreator(sql), pss);
    }

    public int update(PreparedStatementCreator psc, PreparedStatementSetter pss) {
        // -1 is returned when any step throws SQLException, which tells a failure apart from an
        // update that changed 0 rows.
        int count = -1;
        PreparedStatement preparedStatement = null;
        try {
            // As in query, a busy pool or a failed prepare is printed and yields -1.
            preparedStatement = psc.createPreparedStatement(connectionPool.getConnection());
            if (pss != null) {
                pss.setValues(preparedStatement);
            }
            count = preparedStatement.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (preparedStatement != null) {
                JdbcUtils.closeStatement(preparedStatement);
            }
            connectionPool.freeConnection();
        }
        return count;
    }

    private PreparedStatementCreator newPreparedStatementCreator(String sql) {
        // Only the SQL is captured and it is prepared on whichever connection the pool supplies,
        // so one creator can be reused across calls.
        return connection -> connection.prepareStatement(sql);
    }

}
