/*
 * Builds JDBC callbacks from annotated entity classes by reflection: mappers and extractors that
 * fill new instances from matching columns, and a statement creator and connection callbacks that
 * insert or delete entities. Field selection is shared: ignoreFilter drops @Ignore and static
 * fields, resultSetFilter keeps those whose column name appears in the result set, and JdbcUtils
 * supplies column and table names. generateInsertSql and generateDeleteSql build the placeholder
 * SQL that the insert and delete paths fill from the same fields. Only fields declared on the
 * class itself count, not inherited ones.
 */
package top.privotor.simple.dao.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import top.privotor.simple.dao.annotation.Entity;
import top.privotor.simple.dao.annotation.Ignore;
import top.privotor.simple.dao.annotation.PrimaryKey;
import top.privotor.simple.dao.base.ConnectionCallback;
import top.privotor.simple.dao.base.PreparedStatementCreator;
import top.privotor.simple.dao.base.ResultSetExtractor;
import top.privotor.simple.dao.base.RowMapper;

public final class RuntimeAnnotationProcessor {

    /**
     * 整个工具类核心逻辑处理，根据注解信息判断对应的操作
     *
     * @param poClass 传递进来的Entity实体类
     * @param <T>     Entity实体类
     * @return 提供指定方法的RowMapper对象，实际处理逻辑取决于JdbcTemplate模板类的使用。
     */
    public static <T> RowMapper<T> processRowEntity(Class<T> poClass) {
        // The @Entity check and the field matching run again for each row; the caller must
        // position the row, since the mapper never calls next.
        return (rs, rowNum) -> {
            if (!checkEntity(poClass)) {
                throw new IllegalArgumentException("不是合法的Entity类，请确保加上注解@Entity，以及Class对象不为空");
            }
            try {
                // 进行字段过滤
                List<Field> fieldList = resultSetFilter(ignoreFilter(Arrays.stream(poClass.getDeclaredFields())), rs.getMetaData())
                        .collect(Collectors.toList());
                // When no field matches a column, the row maps to null instead of an empty
                // instance.
                if (fieldList.isEmpty()) {
                    return null;
                }
                // 构造泛型类并填充字段
                T po = poClass.newInstance();
                // getObject with the field type leaves the conversion of the column value to the
                // driver, which throws SQLException when it can't convert.
                for (Field field : fieldList) {
                    // 允许访问私有属性
                    field.setAccessible(true);
                    // 通过反射进行赋值
                    field.set(po, rs.getObject(JdbcUtils.getColumnName(field), field.getType()));
                }
                return po;
            } catch (InstantiationException | IllegalAccessException e) {
                // A missing no-argument constructor or an inaccessible class surfaces as a wrapped
                // SQLException.
                throw new SQLException(e);
            }
        };
    }

    /**
     * 基本和上面的逻辑一致，区别在于会遍历整个ResultSet并映射成List集合
     *
     * @param poClass 传递进来的Entity实体类
     * @param <T>     Entity实体类
     * @return 将ResultSet转换成Entity列表的ResultSetExtractor
     */
    public static <T> ResultSetExtractor<List<T>> processEntity(Class<T> poClass) {
        return resultSet -> {
            // The class is validated only when the extractor runs, not when it is created.
            if (!checkEntity(poClass)) {
                throw new IllegalArgumentException("不是合法的Entity类，请确保加上注解@Entity，以及Class对象不为空");
            }
            // Fields are matched against the metadata once and reused for every row.
            List<Field> fieldList = resultSetFilter(ignoreFilter(Arrays.stream(poClass.getDeclaredFields())), resultSet.getMetaData())
                    .collect(Collectors.toList());
            List<T> results = new ArrayList<>();
            // With no matching fields the rows are never read; both that case and an empty result
            // set give an empty list, never null.
            if (!fieldList.isEmpty()) {
                try {
                    // Each row yields a fresh instance, so a three-row result set gives three
                    // objects in row order.
                    while (resultSet.next()) {
                        // 构造泛型类并填充字段
                        T po = poClass.newInstance();
                        for (Field field : fieldList) {
                            // 允许访问私有属性
                            field.setAccessible(true);
                            // 通过反射进行赋值
                            field.set(po, resultSet.getObject(JdbcUtils.getColumnName(field), field.getType()));
                        }
                        results.add(po);
                    }
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new SQLException(e);
                }
            }

            return results;
        };
    }

    public static <T> PreparedStatementCreator insertCreator(T po) {
        // This check runs at once and throws before any connection is used.
        if (!checkEntity(po.getClass())) {
            throw new IllegalArgumentException("不是合法的Entity类，请确保加上注解@Entity");
        }
        // The same list drives the SQL's columns and the parameter indexes, so their orders agree
        // whatever order getDeclaredFields returns.
        List<Field> fieldList = ignoreFilter(Arrays.stream(po.getClass().getDeclaredFields())).collect(Collectors.toList());
        return con -> {
            PreparedStatement statement = con.prepareStatement(generateInsertSql(po.getClass(), fieldList));
            try {
                for (int i = 0; i < fieldList.size(); ++i) {
                    // 通过反射进行赋值
                    fieldList.get(i).setAccessible(true);
                    // JDBC parameters are 1-based, so field i fills placeholder i + 1.
                    statement.setObject(i + 1, fieldList.get(i).get(po));
                }
            } catch (IllegalAccessException e) {
                // A field that can't be read leaves the remaining parameters unset, yet the
                // statement is still returned.
                e.printStackTrace();
            }
            return statement;
        };
    }

    /**
     * 插入一个或一批对象的回调
     *
     * @param poList 一个或是一批Entity对象，但类型要一致
     * @param <T>    Entity对象类型
     * @return 回调到ConnectionCallback，返回受影响行数
     */
    public static <T> ConnectionCallback<Integer> insertCallback(List<T> poList) {
        return connection -> {
            // Null or empty input and a first element without @Entity both give 0 before any
            // statement is prepared.
            if (poList == null || poList.isEmpty()) {
                return 0;
            }
            if (!checkEntity(poList.get(0).getClass())) {
                return 0;
            }
            // Fields and SQL come from the first element's class, and every element must be an
            // instance of it, since Field.get on another class throws IllegalArgumentException.
            List<Field> fieldList = ignoreFilter(Arrays.stream(poList.get(0).getClass().getDeclaredFields())).collect(Collectors.toList());
            PreparedStatement statement = connection.prepareStatement(generateInsertSql(poList.get(0).getClass(), fieldList));
            int count = 0;
            try {
                for (int i = 0; i < poList.size(); ++i) {
                    // Clearing keeps the previous element's values from carrying over.
                    statement.clearParameters();
                    T po = poList.get(i);
                    for (int j = 0; j < fieldList.size(); ++j) {
                        // 通过反射进行赋值
                        fieldList.get(j).setAccessible(true);
                        try {
                            statement.setObject(j + 1, fieldList.get(j).get(po));
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    // Each element runs its own executeUpdate and the counts are summed, so three
                    // single-row inserts give 3.
                    count += statement.executeUpdate();
                }
            } finally {
                // Runs even when an update throws; the SQLException then reaches the caller.
                JdbcUtils.closeStatement(statement);
            }
            return count;
        };
    }

    public static <T> ConnectionCallback<Integer> deleteCallback(T po) {
        // The primary-key checks in generateDeleteSql run only when the callback executes, not
        // here.
        if (!checkEntity(po.getClass())) {
            throw new IllegalArgumentException("不是合法的Entity类，请确保加上注解@Entity");
        }
        return con -> {
            PreparedStatement statement = null;
            try {
                // For an entity class User whose only @PrimaryKey field id holds 3, this gives
                // DELETE FROM user WHERE id=? and 3 is bound below.
                String sql = generateDeleteSql(po);
                statement = con.prepareStatement(sql);
                // 主键值通过占位符设置
                for (Field field : ignoreFilter(Arrays.stream(po.getClass().getDeclaredFields())).collect(Collectors.toList())) {
                    // Keys are looked up among the same ignore-filtered fields the SQL was built
                    // from.
                    if (field.getAnnotation(PrimaryKey.class) != null) {
                        field.setAccessible(true);
                        statement.setObject(1, field.get(po));
                    }
                }
                // Returns the rows deleted, at most 1 when the key column is unique.
                return statement.executeUpdate();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } finally {
                if (statement != null) {
                    JdbcUtils.closeStatement(statement);
                }
            }
            // Reached only after a field read failure, which reports 0 rows.
            return 0;
        };
    }

    /**
     * 判断一个属性是否需要被忽略的
     *
     * @param fieldStream 一条原始属性的流式Stream
     * @return 进行过滤后的属性集
     */
    public static Stream<Field> ignoreFilter(Stream<Field> fieldStream) {
        // The stream is lazy, so nothing is filtered until a terminal operation runs. Static fields,
        // such as serialVersionUID, are no columns and are left out too.
        return fieldStream.filter(field -> field.getAnnotation(Ignore.class) == null
                && !Modifier.isStatic(field.getModifiers()));
    }

    /**
     * 对字段的再过滤，主要是根据数据库对应字段和对象的字段相匹配
     *
     * @param fieldStream 原始字段流式Stream
     * @param metaData    返回ResultSet的MetaData
     * @return 再过滤的字段(对应数据库的字段)
     * @throws SQLException
     */
    public static Stream<Field> resultSetFilter(Stream<Field> fieldStream, ResultSetMetaData metaData) throws SQLException {
        int columnCount = metaData.getColumnCount();
        // 注意，字段的顺序是从1开始的
        List<String> columnNames = new ArrayList<>(columnCount);
        for (int i = 1; i <= columnCount; ++i) {
            // Column names are lower-cased like the field names, so a column reported as "USERID"
            // matches field userId.
            columnNames.add(metaData.getColumnName(i).toLowerCase(Locale.ROOT));
        }
        // Fields are compared with the metadata's column names, not its labels; a field without a
        // matching column is dropped, and the stream stays lazy until collected.
        return fieldStream.filter(field -> columnNames.contains(JdbcUtils.getColumnName(field)));
    }

    /**
     * 判断传递进来的实体类是否有效
     *
     * @param tClass Entity对象
     * @param <T>    Entity实体类
     * @return 如果有效返回true，反之false
     */
    public static <T> boolean checkEntity(Class<T> tClass) {
        // Entity is not marked @Inherited, so a subclass of an annotated class fails unless it is
        // annotated itself.
        return tClass != null && tClass.getAnnotation(Entity.class) != null;
    }

    /**
     * 生成插入数据的Sql预编译语句
     *
     * @param tClass       Entity实体类
     * @param columnFields Entity合法对应列
     * @param <T>          Entity实体类
     * @return 配置好的插入语句，使用?占位
     */
    public static <T> String generateInsertSql(Class<T> tClass, List<Field> columnFields) {
        // For class User with fields id (@PrimaryKey(autoGenerate = true)) and name this builds
        // INSERT INTO user (id,name) VALUES (nullif(?,0),?).
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("INSERT INTO");
        sqlBuilder.append(" ");
        sqlBuilder.append(JdbcUtils.getTableNameFromEntity(tClass));
        sqlBuilder.append(" ");
        // 添加指定域
        sqlBuilder.append("(");
        // The placeholder list grows in step with the column list and is appended after VALUES.
        StringBuilder fillBuilder = new StringBuilder();
        fillBuilder.append("(");
        // All fields except the last add a column and a comma here. The last is added after the
        // loop, with the same placeholder rule.
        for (int i = 0; i < columnFields.size() - 1; ++i) {
            Field field = columnFields.get(i);
            sqlBuilder.append(JdbcUtils.getColumnName(field));
            sqlBuilder.append(",");
            // 自动生成的主键值为0时写入null，交由数据库生成
            PrimaryKey key = field.getAnnotation(PrimaryKey.class);
            // nullif(?,0) yields NULL when the bound value is 0, so an id of 0 lets the database
            // generate the key while an id of 7 is stored as 7.
            if (key != null && key.autoGenerate()) {
                fillBuilder.append("nullif(?,0)");
            } else {
                fillBuilder.append("?");
            }
            fillBuilder.append(",");
        }
        // A single field skips the loop and is handled only here; an empty list makes get(-1)
        // throw IndexOutOfBoundsException.
        PrimaryKey lastKey = columnFields.get(columnFields.size() - 1).getAnnotation(PrimaryKey.class);
        fillBuilder.append(lastKey != null && lastKey.autoGenerate() ? "nullif(?,0)" : "?");
        fillBuilder.append(")");
        sqlBuilder.append(JdbcUtils.getColumnName(columnFields.get(columnFields.size() - 1)));
        sqlBuilder.append(")");
        sqlBuilder.append(" ");
        // 添加values域
        sqlBuilder.append("VALUES");
        sqlBuilder.append(" ");
        sqlBuilder.append(fillBuilder);
        return sqlBuilder.toString();
    }

    /**
     * 生成删除数据的Sql预编译语句，主键值使用?占位，实体类只允许有一个主键，
     * 不然无法判断应该删除哪个对象而抛出异常
     *
     * @param po Entity对象
     * @return 删除操作的Sql语句
     */
    public static <T> String generateDeleteSql(T po) throws IllegalAccessException {
        StringBuilder builder = new StringBuilder();
        Class<?> poClass = po.getClass();
        // Set once a key clause is written, so a second key throws.
        boolean complete = false;
        builder.append("DELETE FROM");
        builder.append(" ");
        builder.append(JdbcUtils.getTableNameFromEntity(poClass));
        builder.append(" ");
        builder.append("WHERE");
        builder.append(" ");
        // A @PrimaryKey field that is also marked @Ignore is not treated as a key.
        List<Field> fieldList = ignoreFilter(Arrays.stream(poClass.getDeclaredFields())).collect(Collectors.toList());
        for (Field field : fieldList) {
            if (field.getAnnotation(PrimaryKey.class) != null) {
                if (complete) {
                    throw new IllegalArgumentException("实体类只能有一个主键");
                }
                // The key's column name goes into the SQL, while its value is left to the ?
                // placeholder.
                builder.append(JdbcUtils.getColumnName(field));
                builder.append("=");
                builder.append("?");
                complete = true;
            }
        }
        if (complete) {
            return builder.toString();
        }
        // An entity without any primary key fails here as well, before a statement is prepared.
        throw new IllegalArgumentException("实体类未指定主键");
    }
}
