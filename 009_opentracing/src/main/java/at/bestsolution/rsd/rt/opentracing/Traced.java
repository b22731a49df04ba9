package at.bestsolution.rsd.rt.opentracing;

import jakarta.enterprise.util.Nonbinding;
import jakarta.interceptor.InterceptorBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@InterceptorBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Traced {

    /**
     * Specifies whether the method or all methods in the class are traced. Defaults to {@literal true}.
     */
    @Nonbinding
    boolean value() default true;

    /**
     * The operation name used for the span representing the method call. Defaults to an empty string.
     */
    @Nonbinding
    String operationName() default "";

}
