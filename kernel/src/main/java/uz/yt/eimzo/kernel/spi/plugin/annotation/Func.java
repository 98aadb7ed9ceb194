package uz.yt.eimzo.kernel.spi.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin method that a JSON call can reach; an empty name stands for the method's name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Func {

    /**
     * A call also has to send as many arguments as the method takes, or it reaches no function.
     */
    String name() default "";

    String version() default "1.0";

    String desc() default "";
}
