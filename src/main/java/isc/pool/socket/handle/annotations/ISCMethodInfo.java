/*
 * Kept at run time so the handler can read it from the method by reflection; a method that gives
 * only value() gets the DEFAULT container strategy and opens the device.
 */
package isc.pool.socket.handle.annotations;

import isc.pool.socket.handle.enums.SocketDataGetTypeEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务方法信息：操作描述(错误信息前缀)，获取连接句柄的方式，是否需要打开设备(取连接)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ISCMethodInfo {
    String value();

    SocketDataGetTypeEnum socketDataGetType() default SocketDataGetTypeEnum.DEFAULT;

    boolean openDevice() default true;
}
