/*
 * Matches a PoolSocketData by ip alone and ignores its container name; any object that is not a
 * PoolSocketData compares unequal.
 */
package isc.vo;

import isc.pool.vo.PoolSocketData;

/**
 * 接收一个ip，重写equals()方法，将传入的key同传入的类中的ip进行比对
 * 如果符合时返回true,主要用来与集合结合使用
 */
public class IpSocketDataEquals {
    private String ip;

    public IpSocketDataEquals(String ip){
        this.ip=ip;
    }
    @Override
    public boolean equals(Object o){
        if(!(o instanceof PoolSocketData)){
            return false;
        }else{
            return ip.equals(((PoolSocketData) o).getIp());
        }
    }
}
