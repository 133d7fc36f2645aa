/*
 * Binds each way of getting a connection to one strategy object, which callers fetch through
 * socketDataGetStrategy() instead of switching on the constant themselves.
 */
package isc.pool.socket.handle.enums;

import isc.pool.socket.handle.strategys.ClientAuthSocketDataGetStrategy;
import isc.pool.socket.handle.strategys.ClientHelloSocketDataGetStrategy;
import isc.pool.socket.handle.strategys.ContainerSocketDataGetStrategy;
import isc.pool.socket.handle.strategys.ServerRandomSocketDataGetStrategy;
import isc.pool.socket.handle.strategys.interfaces.SocketDataGetStrategy;

/**
 * 获取连接句柄的方式，每种方式对应一个获取策略
 */
public enum SocketDataGetTypeEnum {
    /** 按容器名取一个空闲连接(未指定方式的方法) */
    DEFAULT(new ContainerSocketDataGetStrategy()),
    /** 取空闲连接并保留给随后的ClientAuth */
    CLIENT_HELLO(new ClientHelloSocketDataGetStrategy()),
    /** 取回ClientHello保留的连接 */
    CLIENT_AUTH(new ClientAuthSocketDataGetStrategy()),
    /** 取生成服务器随机数的主机上的连接 */
    SERVER_RANDOM(new ServerRandomSocketDataGetStrategy());

    /**
     * Created once when the enum class loads and shared by every method that uses this constant,
     * so per-call data has to travel in the arguments, as it does in the strategies shown, rather
     * than in fields.
     */
    private final SocketDataGetStrategy socketDataGetStrategy;

    SocketDataGetTypeEnum(SocketDataGetStrategy socketDataGetStrategy) {
        this.socketDataGetStrategy = socketDataGetStrategy;
    }

    public SocketDataGetStrategy socketDataGetStrategy() {
        return socketDataGetStrategy;
    }
}
