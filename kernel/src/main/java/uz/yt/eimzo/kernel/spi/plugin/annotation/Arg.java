package uz.yt.eimzo.kernel.spi.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names and describes one argument of a plugin function; an optional one may be blank.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Arg {

    String name();

    String desc() default "";

    /**
     * True lets the caller leave this argument blank or send null; a blank required argument is
     * refused.
     */
    boolean optional() default false;
}
