/*
 * Tests RuntimeAnnotationProcessor on the test_user table, recreated empty before each test:
 * mapping rows into annotated entities, inserting one or many, deleting by primary key, closing
 * statements, refusing objects that are not entities, and building SQL from the annotations. The
 * small entity classes after the test class cover table naming, key position, a missing key, an
 * ignored key and a doubled key.
 */
package top.privotor.simple.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import top.privotor.simple.dao.annotation.ColumnInfo;
import top.privotor.simple.dao.annotation.Entity;
import top.privotor.simple.dao.annotation.Ignore;
import top.privotor.simple.dao.annotation.PrimaryKey;
import top.privotor.simple.dao.util.RuntimeAnnotationProcessor;

public class RuntimeAnnotationProcessorTest {
    private static final ConnectionPool pool = new ConnectionPool(ConnectionPoolTest.URL, "dao", "dao");
    private static final JdbcTemplate template = new JdbcTemplate(pool);

    @Entity(tableName = "test_user")
    public static class User implements Serializable {
        private static final long serialVersionUID = 1L;
        @PrimaryKey(autoGenerate = true)
        int id;
        @ColumnInfo(name = "User_Name")
        String name;
        /**
         * Never read or written, so a mapped row keeps the initial value.
         */
        @Ignore
        String note = "kept";

        public User() {
        }

        User(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    @Before
    public void setUp() throws Exception {
        JdbcTemplateTest.createUserTable(template);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        pool.destroy();
    }

    /**
     * Names in id order, used to check what the inserts and deletes left behind.
     */
    private List<String> names() {
        return template.query("SELECT user_name FROM test_user ORDER BY id", (rs, rowNum) -> rs.getString(1));
    }

    @Test
    public void rowsMapToEntities() throws Exception {
        template.execute("INSERT INTO test_user (user_name) VALUES ('a'), ('b')");
        List<User> users = template.query("SELECT * FROM test_user ORDER BY id", RuntimeAnnotationProcessor.processEntity(User.class));
        // Both mappers must give the same result, so one loop checks both lists.
        List<User> rows = template.query("SELECT * FROM test_user ORDER BY id", RuntimeAnnotationProcessor.processRowEntity(User.class));
        for (List<User> list : Arrays.asList(users, rows)) {
            assertEquals(2, list.size());
            // The second row, b, got id 2 from AUTO_INCREMENT after a took 1.
            assertEquals(2, list.get(1).id);
            assertEquals("b", list.get(1).name);
            assertEquals("kept", list.get(1).note);
        }
    }

    @Test
    public void insertOneGetsGeneratedKey() {
        // An id of 0 becomes NULL through nullif, so the database picks the key and one row is
        // inserted.
        assertEquals(1, template.update(RuntimeAnnotationProcessor.insertCreator(new User(0, "a"))));
        List<User> users = template.query("SELECT * FROM test_user", RuntimeAnnotationProcessor.processEntity(User.class));
        assertEquals(1, users.size());
        assertTrue(users.get(0).id > 0);
        assertEquals("a", users.get(0).name);
    }

    @Test
    public void insertBatch() throws Exception {
        List<User> users = Arrays.asList(new User(0, "a"), new User(0, "b"), new User(0, "c"));
        // The callback returns the total rows inserted, here 3.
        assertEquals(Integer.valueOf(3), template.execute(RuntimeAnnotationProcessor.insertCallback(users)));
        assertEquals(Arrays.asList("a", "b", "c"), names());
    }

    @Test
    public void insertBatchAndDeleteCloseTheirStatements() throws Exception {
        List<Statement> statements = new ArrayList<>();
        template.execute(connection -> {
            // The proxy forwards every Connection call and records each Statement it returns, so
            // the statements can be checked afterward.
            Connection recording = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{Connection.class}, (proxy, method, args) -> {
                        Object result = method.invoke(connection, args);
                        if (result instanceof Statement) {
                            statements.add((Statement) result);
                        }
                        return result;
                    });
            RuntimeAnnotationProcessor.insertCallback(Collections.singletonList(new User(0, "a"))).doInConnection(recording);
            return RuntimeAnnotationProcessor.deleteCallback(new User(1, "a")).doInConnection(recording);
        });
        // Two statements for two callbacks means the batch uses one statement for all its rows,
        // and both are expected closed once the callbacks are done.
        assertEquals(2, statements.size());
        for (Statement statement : statements) {
            assertTrue(statement.isClosed());
        }
    }

    @Test
    public void deleteRemovesOnlyThatRow() throws Exception {
        template.execute("INSERT INTO test_user (user_name) VALUES ('a'), ('b')");
        // Deleting by the key of User 1 removes one row and leaves b.
        assertEquals(Integer.valueOf(1), template.execute(RuntimeAnnotationProcessor.deleteCallback(new User(1, "a"))));
        assertEquals(Collections.singletonList("b"), names());
    }

    @Test
    public void nonEntityAndEmptyBatchAreRefused() throws Exception {
        // insertCreator and deleteCallback refuse a non-entity when called, while insertCallback
        // inserts nothing and returns 0, as it does for an empty list.
        assertThrows(IllegalArgumentException.class, () -> RuntimeAnnotationProcessor.insertCreator("x"));
        assertThrows(IllegalArgumentException.class, () -> RuntimeAnnotationProcessor.deleteCallback("x"));
        assertEquals(Integer.valueOf(0), template.execute(RuntimeAnnotationProcessor.insertCallback(Collections.singletonList("x"))));
        assertEquals(Integer.valueOf(0), template.execute(RuntimeAnnotationProcessor.insertCallback(Collections.emptyList())));
    }

    @Test
    public void sqlIsBuiltFromAnnotations() throws Exception {
        List<Field> fields = RuntimeAnnotationProcessor.ignoreFilter(Arrays.stream(User.class.getDeclaredFields()))
                .collect(Collectors.toList());
        assertEquals("INSERT INTO test_user (id,user_name) VALUES (nullif(?,0),?)",
                RuntimeAnnotationProcessor.generateInsertSql(User.class, fields));
        // Columns follow field order, and nullif wraps the generated key even when it comes last.
        assertEquals("INSERT INTO keylastrow (name,id) VALUES (?,nullif(?,0))",
                RuntimeAnnotationProcessor.generateInsertSql(KeyLastRow.class, Arrays.asList(KeyLastRow.class.getDeclaredFields())));
        // Without a key every value is a plain ?, and a table name given in @Entity keeps its case
        // while one taken from the class name is lower-cased.
        assertEquals("INSERT INTO No_Key (id) VALUES (?)",
                RuntimeAnnotationProcessor.generateInsertSql(NoKeyRow.class, Arrays.asList(NoKeyRow.class.getDeclaredFields())));
        // PlainRow's second key is ignored, so only id counts and the delete matches on it.
        assertEquals("DELETE FROM plainrow WHERE id=?", RuntimeAnnotationProcessor.generateDeleteSql(new PlainRow()));
        // No key, or two keys, makes generateDeleteSql throw.
        assertThrows(IllegalArgumentException.class, () -> RuntimeAnnotationProcessor.generateDeleteSql(new NoKeyRow()));
        assertThrows(IllegalArgumentException.class, () -> RuntimeAnnotationProcessor.generateDeleteSql(new TwoKeyRow()));
    }
}

@Entity
class PlainRow {
    @PrimaryKey
    int id;
    @Ignore
    @PrimaryKey
    int ignored;
}

@Entity(tableName = "No_Key")
class NoKeyRow {
    int id;
}

@Entity
class KeyLastRow {
    String name;
    @PrimaryKey(autoGenerate = true)
    int id;
}

@Entity
class TwoKeyRow {
    @PrimaryKey
    int id;
    @PrimaryKey
    int other;
}
