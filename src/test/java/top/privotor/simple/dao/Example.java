/*
 * Runs one full pass against a live table: it recreates the table, inserts one User through update
 * and two through a batch callback, reads all rows back as Users, deletes the first of them and
 * prints what is left.
 */
package top.privotor.simple.dao;

import java.util.Arrays;
import java.util.List;

import top.privotor.simple.dao.annotation.ColumnInfo;
import top.privotor.simple.dao.annotation.Entity;
import top.privotor.simple.dao.annotation.Ignore;
import top.privotor.simple.dao.annotation.PrimaryKey;
import top.privotor.simple.dao.util.RuntimeAnnotationProcessor;

/**
 * 示例：插入、查询、删除一个Entity，需先运行scripts/mariadb启动数据库
 */
public class Example {

    @Entity(tableName = "example_user")
    public static class User {
        @PrimaryKey(autoGenerate = true)
        private Integer id = 0;
        /**
         * The column is user_name, not name, so reading and writing this field depend on this
         * mapping.
         */
        @ColumnInfo(name = "user_name")
        private String name;
        /**
         * Left out of the generated SQL; users read back still print this initial value.
         */
        @Ignore
        private String note = "not stored";

        public User() {
        }

        User(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "User{id=" + id + ", name=" + name + ", note=" + note + "}";
        }
    }

    public static void main(String[] args) throws Exception {
        ConnectionPool pool = new ConnectionPool("jdbc:mariadb://localhost:3306/simpledao", "dao", "dao");
        JdbcTemplate template = new JdbcTemplate(pool);
        template.execute("DROP TABLE IF EXISTS example_user");
        template.execute("CREATE TABLE example_user (id INT AUTO_INCREMENT PRIMARY KEY, user_name VARCHAR(32))");

        System.out.println("insert one: " + template.update(RuntimeAnnotationProcessor.insertCreator(new User("alice"))));
        List<User> batch = Arrays.asList(new User("bob"), new User("carol"));
        System.out.println("insert batch: " + template.execute(RuntimeAnnotationProcessor.insertCallback(batch)));

        List<User> users = template.query("SELECT * FROM example_user ORDER BY id", RuntimeAnnotationProcessor.processEntity(User.class));
        System.out.println("read: " + users);
        // The first row read carries its database-assigned id, which the delete matches on.
        System.out.println("delete " + users.get(0) + ": " + template.execute(RuntimeAnnotationProcessor.deleteCallback(users.get(0))));
        System.out.println("left: " + template.query("SELECT * FROM example_user ORDER BY id", RuntimeAnnotationProcessor.processEntity(User.class)));
        pool.destroy();
    }
}
