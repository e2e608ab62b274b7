package top.privotor.simple.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识一个属性为主键，删除操作要求实体类有且只有一个主键。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PrimaryKey {

    /** 标识主键字段是否由数据库自动生成，插入时值为0则写入null交由数据库生成 */
    boolean autoGenerate() default false;
}
