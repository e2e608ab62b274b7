/*
 * Static helpers for quietly closing JDBC resources and for the rules that turn entity fields and
 * classes into column and table names.
 */
package top.privotor.simple.dao.util;

import com.sun.istack.internal.Nullable;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import top.privotor.simple.dao.annotation.ColumnInfo;
import top.privotor.simple.dao.annotation.Entity;

public final class JdbcUtils {

    /**
     * Accepts null, and close failures are swallowed.
     */
    public static void closeResultSet(@Nullable ResultSet resultSet) {
        if (resultSet == null) {
            return;
        }
        try {
            resultSet.close();
        }
        catch (SQLException ignore) {}
    }

    /**
     * Unlike closeResultSet there is no null check, so callers test for null first.
     */
    public static void closeStatement(Statement statement) {
        try {
            statement.close();
        }
        catch (SQLException ignore) {}
    }

    /**
     * 获取字段对应的数据库列字段
     * @param field 传递进来的字段属性
     * @return 字段对应的数据库字段名，由ColumnInfo注解声明或者使用属性名全小写字符串代替
     */
    static String getColumnName(Field field) {
        ColumnInfo columnInfo = field.getAnnotation(ColumnInfo.class);
        if (columnInfo == null) {
            // Field userName without @ColumnInfo maps to column username; Locale.ROOT keeps the
            // lower-casing independent of the default locale.
            return field.getName().toLowerCase(Locale.ROOT);
        }
        // An annotated name is lower-cased too, so "User_Id" becomes user_id.
        return columnInfo.name().toLowerCase(Locale.ROOT);
    }

    /**
     * 从Entity对象中获取表名，同样使用Entity注解声明或者使用类名全小写字符串代替
     * @param poClass Entity实体类对象
     * @param <T> Entity实体类
     * @return 实体类对应的表名
     */
    static <T> String getTableNameFromEntity(Class<T> poClass) {
        Entity entity = poClass.getAnnotation(Entity.class);
        if (entity == null) {
            throw new IllegalArgumentException("缺少Entity注解，不是数据库表的映射实体类对象");
        }
        if (entity.tableName().isEmpty()) {
            // For a type name a.b.UserInfo the last dotted segment UserInfo becomes userinfo.
            String[] types = poClass.getTypeName().split("\\.");
            return types[types.length - 1].toLowerCase(Locale.ROOT);
        }
        // An explicit tableName is returned as written, without lower-casing.
        return entity.tableName();
    }
}
