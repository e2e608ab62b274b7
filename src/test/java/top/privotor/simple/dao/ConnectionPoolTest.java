/*
 * Checks the pool on a live MariaDB database: a thread keeps one connection until it frees it, a
 * freed connection goes to the next thread, a full pool refuses at once, destroy works only once,
 * and a closed bound connection is replaced.
 */
package top.privotor.simple.dao;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class ConnectionPoolTest {
    static final String URL = "jdbc:mariadb://localhost:3306/simpledao";

    @Test
    public void threadKeepsItsConnectionAndFreedOneIsReused() throws Exception {
        ConnectionPool pool = new ConnectionPool(URL, "dao", "dao");
        Connection connection = pool.getConnection();
        assertSame(connection, pool.getConnection());
        pool.freeConnection();
        // supplyAsync runs on another thread, so getting the same object there shows
        // freeConnection returned it for reuse.
        assertSame(connection, CompletableFuture.supplyAsync(() -> {
            try {
                return pool.getConnection();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }).get());
        pool.destroy();
    }

    @Test
    public void busyPoolFailsAtOnceAndDestroysOnce() throws Exception {
        ConnectionPool pool = new ConnectionPool(URL, "dao", "dao", 1, 2);
        for (int i = 0; i < 2; i++) {
            Thread thread = new Thread(() -> {
                try {
                    pool.getConnection();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });
            thread.start();
            // Joining each thread before starting the next makes sure both connections are taken,
            // and never freed, before the main thread asks.
            thread.join();
        }
        assertThrows(SQLException.class, pool::getConnection);
        pool.destroy();
        assertThrows(IllegalStateException.class, pool::destroy);
    }

    @Test
    public void deadBoundConnectionLeavesTheCount() throws Exception {
        ConnectionPool pool = new ConnectionPool(URL, "dao", "dao", 1, 1);
        Connection connection = pool.getConnection();
        connection.close();
        // Even with room for only one connection a new one is handed out, so the closed connection
        // no longer counts.
        assertNotSame(connection, pool.getConnection());
        pool.destroy();
    }
}
