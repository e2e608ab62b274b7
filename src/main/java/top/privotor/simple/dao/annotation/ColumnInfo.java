/*
 * Runtime field annotation whose name() sets the column a field maps to; JdbcUtils.getColumnName
 * lower-cases it.
 */
package top.privotor.simple.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识属性类的注解，用来映射Entity对象和数据库表字段，如果省略它，则使用属性名的全小写字符串
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnInfo {
    String name();
}
