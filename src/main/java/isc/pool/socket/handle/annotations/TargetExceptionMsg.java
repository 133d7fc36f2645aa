/*
 * Kept at run time so the handler can read it from the target method by reflection.
 */
package isc.pool.socket.handle.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 目标方法抛出异常时返回的错误码；exceptionClass默认匹配所有异常
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TargetExceptionMsg {
    int value();

    /**
     * Several classes may be listed; the default Throwable covers every exception and error.
     */
    Class<? extends Throwable>[] exceptionClass() default Throwable.class;
}
