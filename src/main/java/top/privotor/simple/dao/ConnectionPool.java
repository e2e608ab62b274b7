/*
 * Hands out one JDBC connection per thread, opened lazily through DriverManager and reused through
 * a queue of released connections. getConnection returns the connection stored in the calling
 * thread's ThreadLocal while it still validates; otherwise it takes the head of the free queue, or
 * opens a new connection while fewer than the maximum are active. freeConnection takes the
 * thread's connection out of the active list and either queues it for reuse or closes it. The
 * active list, the free queue and the ThreadLocal are the state these methods share, and destroy
 * closes everything once.
 */
package top.privotor.simple.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import top.privotor.simple.dao.base.IConnectionPool;

public class ConnectionPool implements IConnectionPool {
    private final String url;
    private final String username;
    private final String password;
    private boolean destroy = false;
    private final int maxConnectionCount;
    private final int minConnectionCount;
    /**
     * Connections currently assigned to a thread; its size is what the maximum is checked against.
     */
    private final List<Connection> activeConnections = new CopyOnWriteArrayList<>();
    /**
     * Released connections kept open for reuse; freeConnection lets the queue reach at most one
     * more than minConnectionCount.
     */
    private final Queue<Connection> freeConnections = new ConcurrentLinkedQueue<>();
    private final ThreadLocal<Connection> connectionThreadLocal = new ThreadLocal<>();

    public ConnectionPool(String url, String username, String password) {
        // Defaults to a minimum of 5 and a maximum of 10 connections.
        this(url, username, password, 5, 10);
    }

    public ConnectionPool(String url, String username,
                          String password, int minConnectionCount, int maxConnectionCount) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.minConnectionCount = minConnectionCount;
        this.maxConnectionCount = maxConnectionCount;
    }

    @Override
    public synchronized Connection getConnection() throws SQLException {
        // A thread that calls twice before freeing gets the same connection back; checkValid
        // closes it and yields null once it no longer validates.
        Connection connection = checkValid(connectionThreadLocal.get());
        if (connection == null) {
            // Drop the dead reference so it is never handed out again nor counted toward the limit.
            activeConnections.remove(connectionThreadLocal.get());
            connectionThreadLocal.remove();
            // Only the head of the queue is tried; if it fails validation it is closed and the
            // code goes on to open a new connection.
            connection = checkValid(freeConnections.poll());
            if (connection != null) {
                connectionThreadLocal.set(connection);
                activeConnections.add(connection);
                return connection;
            }
            // With the default maximum of 10 and 10 connections already active, this test fails
            // and the call throws at once instead of waiting.
            if (activeConnections.size() < maxConnectionCount) {
                connection = newConnection();
                connectionThreadLocal.set(connection);
                activeConnections.add(connection);
                return connection;
            }
            throw new SQLException("数据库连接池处于忙碌状态。");
        }
        return connection;
    }

    /**
     * 从当前连接池释放当前线程被分配的连接资源，供其他线程使用
     */
    @Override
    public void freeConnection() {
        Connection connection = connectionThreadLocal.get();
        if (connection != null) {
            connectionThreadLocal.remove();
            activeConnections.remove(connection);
            try {
                // With minConnectionCount 5, a queue of 5 still takes the connection (size becomes
                // 6), while a queue of 6 makes it be closed.
                if (connection.isValid(5) && freeConnections.size() <= minConnectionCount) {
                    freeConnections.add(connection);
                } else {
                    connection.close();
                }
            } catch (SQLException e) {
                // Failures while validating or closing are printed and are not passed to the
                // caller.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void destroy() throws SQLException {
        if (!destroy) {
            if (connectionThreadLocal.get() != null) {
                connectionThreadLocal.get().close();
            }
            while (freeConnections.size() > 0) {
                freeConnections.poll().close();
            }
            // Walks from the end so removing by index never shifts the positions still to be
            // visited.
            for (int i = activeConnections.size() - 1; i > -1; i--) {
                activeConnections.remove(i).close();
            }
            destroy = true;
            return;
        }
        // A second call throws IllegalStateException instead of closing again.
        throw new IllegalStateException("不可以重复销毁连接池");
    }

    /**
     * 校验连接
     * @param connection jdbc连接
     * @return 有效的连接，不然返回null
     */
    private Connection checkValid(Connection connection) {
        try {
            if (connection == null) {
                return null;
            }
            // isValid waits at most 5 seconds for the driver's check.
            if (!connection.isValid(5)) {
                connection.close();
                return null;
            }
            return connection;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 新建一个连接
     * @return 新建的连接
     * @throws SQLException 当获取连接失败时抛出
     */
    private Connection newConnection() throws SQLException {
        return DriverManager.getConnection(url, username, password);
    }
}
