/*
 * Matches a PoolSocketData by ip and container: the ip must be equal, and then either the
 * container names are equal or the element's name is empty or only whitespace. So a key for ip A
 * and container X also matches an element with ip A and name "  ".
 */
package isc.vo;

import isc.pool.vo.PoolSocketData;

/**
 * 接收一个ip和充值箱名，重写equals()方法，将传入的ip和充值箱名同传入的类中的ip和containerName进行比对，
 * 类中containerName为空时只比对ip
 * 如果符合时返回true,主要用来与集合结合使用
 */
public class IpAndContainerEquals {
    private String ip;
    private String container;

    public  IpAndContainerEquals(String ip,String container){
        this.ip=ip;
        this.container=container;
    }
    @Override
    public boolean equals(Object obj){
        if(!(obj instanceof PoolSocketData)){
            return false;
        }else{
            String containerName=((PoolSocketData) obj).getContainerName();
            return ip.equals(((PoolSocketData) obj).getIp())&&
                    (container.equals(((PoolSocketData) obj).getContainerName())||
                     "".equals(containerName)||containerName.trim().length()==0);
        }
    }
}
