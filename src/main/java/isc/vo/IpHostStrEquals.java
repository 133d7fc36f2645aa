/*
 * Matches a PoolSocketData whose getHostIpStr equals the held string; any other object compares
 * unequal, which lets an instance act as a list search key.
 */
package isc.vo;

import isc.pool.vo.PoolSocketData;

/**
 * 接收一个hostStr，重写equals()方法，将传入的key同传入的类中的hostIpStr进行比对
 * 如果符合时返回true,主要用来与集合结合使用
 */
public class IpHostStrEquals {
    private String hostStr;

    public IpHostStrEquals(String hostStr){
        this.hostStr=hostStr;
    }
    @Override
    public boolean equals(Object obj){
        if(!(obj instanceof PoolSocketData)){
            return false;
        }else{
            return hostStr.equals(((PoolSocketData) obj).getHostIpStr());
        }
    }
}
