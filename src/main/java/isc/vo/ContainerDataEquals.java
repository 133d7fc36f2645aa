/*
 * Matches a stored SocketDataAbstract by container name: equals is true only for a
 * SocketDataAbstract whose getContainerName equals the held name, so an instance can serve as a
 * search key in list lookups.
 */
package isc.vo;

import isc.vo.abstracts.SocketDataAbstract;

/**
 * 接收一个充值箱名，重写equals()方法，将传入的key同传入的类中的containerName进行比对
 * 如果符合时返回true,主要用来与集合结合使用
 */
public class ContainerDataEquals {
    private String container;
    public ContainerDataEquals(String container){
        this.container=container;
    }
    @Override
    public boolean equals(Object obj){
        if(!(obj instanceof SocketDataAbstract)){
            return false;
        }else{
            return container.equals(((SocketDataAbstract) obj).getContainerName());
        }
    }
}
