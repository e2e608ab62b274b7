/*
 * Contract for a pool that ties connections to the calling thread, with a destroy that may run
 * only once.
 */
package top.privotor.simple.dao.base;

import java.sql.Connection;
import java.sql.SQLException;

public interface IConnectionPool {

    Connection getConnection() throws SQLException;

    /**
     * 从当前连接池释放当前线程被分配的连接资源，供其他线程使用
     */
    void freeConnection();

    /**
     * 关闭连接池中的所有连接，连接池只能销毁一次，
     * 推荐在程序结束时再调用，以确保所有连接都被释放
     */
    void destroy() throws SQLException;
}
