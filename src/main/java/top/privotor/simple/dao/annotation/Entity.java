/*
 * Runtime class annotation that marks a mapped entity; the default empty tableName() means the
 * lower-cased simple class name is used.
 */
package top.privotor.simple.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识Entity的注解，用来映射Entity类和数据库表字段，如果省略他，将使用类名的全小写字符串
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Entity {
    String tableName() default "";
}
