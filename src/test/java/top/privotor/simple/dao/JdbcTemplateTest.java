/*
 * Exercises JdbcTemplate on a live test_user table reset before each test: execute returns what
 * its statement or connection callback returns, query feeds rows to a mapper or the whole result
 * to an extractor, update returns the row count, and failed SQL gives -1 or null from update and
 * query but an SQLException from execute.
 */
package top.privotor.simple.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

public class JdbcTemplateTest {
    /**
     * One pool serves all tests and is destroyed once, after the last.
     */
    private static final ConnectionPool pool = new ConnectionPool(ConnectionPoolTest.URL, "dao", "dao");
    private static final JdbcTemplate template = new JdbcTemplate(pool);

    static void createUserTable(JdbcTemplate template) throws Exception {
        template.execute("DROP TABLE IF EXISTS test_user");
        // Queries write user_name; MariaDB column names ignore case, so both spellings reach this
        // column.
        template.execute("CREATE TABLE test_user (id INT AUTO_INCREMENT PRIMARY KEY, User_Name VARCHAR(32))");
    }

    @Before
    public void setUp() throws Exception {
        // Dropping the table resets AUTO_INCREMENT, so every test starts with rows a, b and c at
        // ids 1 to 3.
        createUserTable(template);
        template.execute("INSERT INTO test_user (user_name) VALUES ('a'), ('b'), ('c')");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        pool.destroy();
    }

    @Test
    public void executeReturnsWhatTheCallbackComputed() throws Exception {
        assertEquals(Integer.valueOf(1), template.execute("DELETE FROM test_user WHERE id=1", ps -> ps.executeUpdate()));
        assertEquals("simpledao", template.execute(connection -> connection.getCatalog()));
    }

    @Test
    public void queryMapsMatchingRowsInOrder() {
        // Only ids 2 and 3 match, and row numbers count matched rows from 0, giving 0:b and 1:c.
        assertEquals(Arrays.asList("0:b", "1:c"), template.query("SELECT user_name FROM test_user WHERE id > ? ORDER BY id",
                ps -> ps.setInt(1, 1), (rs, rowNum) -> rowNum + ":" + rs.getString(1)));
    }

    @Test
    public void queryReturnsWhatTheExtractorRead() {
        assertEquals(Integer.valueOf(3), template.query("SELECT COUNT(*) FROM test_user", rs -> rs.next() ? rs.getInt(1) : null));
    }

    @Test
    public void updateReturnsCountAndChangeIsSeen() {
        assertEquals(2, template.update("UPDATE test_user SET user_name = ? WHERE id < 3", ps -> ps.setString(1, "z")));
        assertEquals(Arrays.asList("z", "z", "c"), template.query("SELECT user_name FROM test_user ORDER BY id",
                (rs, rowNum) -> rs.getString(1)));
    }

    @Test
    public void refusedSqlGivesMinusOneOrNull() {
        assertEquals(-1, template.update("UPDATE no_such_table SET x = 1"));
        assertNull(template.query("SELECT * FROM no_such_table", rs -> 0));
    }

    @Test
    public void refusedSqlInExecuteThrowsAndFreesTheConnection() throws Exception {
        ConnectionPool onePool = new ConnectionPool(ConnectionPoolTest.URL, "dao", "dao", 1, 1);
        JdbcTemplate one = new JdbcTemplate(onePool);
        assertThrows(SQLException.class, () -> one.execute("SELECT * FROM no_such_table"));
        // With one connection allowed, another thread succeeding here shows the failed execute
        // gave its connection back; DO 1 changes no rows, so the count is 0.
        assertEquals(Integer.valueOf(0), CompletableFuture.supplyAsync(() -> one.update("DO 1")).get());
        onePool.destroy();
    }
}
