/*
 * Forwards calls made through a dynamic proxy to one shared IscServiceImpl, wrapping each call
 * with getting and releasing a pooled device handle. For methods whose ISCMethodInfo asks to open
 * a device, invoke finds the ParamSocketData argument, gets a handle from the annotation's
 * strategy, puts that handle into the argument array and then calls the target by reflection.
 * handleException turns exceptions from the target into HandleResult values. callBack closes the
 * device and returns the handle to SocketPool. Per-call state lives only in locals of invoke, so
 * the shared instance holds just the target and the AuthClient.
 */
package isc.services.proxy;

import isc.authclt.AuthClient;
import isc.pool.SocketPool;
import isc.pool.socket.handle.annotations.ISCMethodInfo;
import isc.pool.socket.handle.annotations.TargetExceptionMsg;
import isc.pool.socket.handle.enums.SocketDataGetTypeEnum;
import isc.services.impl.IscServiceImpl;
import isc.vo.HandleResult;
import isc.vo.ParamSocketData;
import isc.vo.abstracts.SocketDataAbstract;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IscHandleProxy  implements InvocationHandler {

	private IscServiceImpl target = new IscServiceImpl();
	
	private AuthClient authClient = new AuthClient();
	
	/**
	 * Created eagerly and handed out by getIscHandleProxy, so every proxy using it shares one
	 * target and one AuthClient.
	 */
	private static final IscHandleProxy ISC_HANDLE_PROXY = new IscHandleProxy();
	
	public static IscHandleProxy getIscHandleProxy(){
		return ISC_HANDLE_PROXY;
	}
	
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		ISCMethodInfo iscMethodInfo = method.getAnnotation(ISCMethodInfo.class);
		
		String prefix = "";
		SocketDataAbstract socketData = null;
		ParamSocketData paramData = null;
		try {
			if (iscMethodInfo != null) {
				prefix = iscMethodInfo.value();
				if (iscMethodInfo.openDevice()) {
					Class<?>[] paramClasses = method.getParameterTypes();
					int paramLen = paramClasses.length; 
					try {
						//检查连接池实例
						if (SocketPool.getInstance() == null) {
							// Any Throwable raised in this block, including these deliberate
							// NullPointerExceptions, is caught below and becomes the network-error
							// result; the finally block still runs afterwards.
							throw new NullPointerException();
						}
						//获取isc.vo.ParamSocketData对象，以便之后填充连接服务而生成的对象值。
						int i, socketDataIndex = -1;
						for (i = 0; i < paramLen; i++) {
							// Matches the first parameter whose declared type can hold a
							// ParamSocketData, so a parameter declared as a supertype such as
							// Object also matches.
							if (paramClasses[i].isAssignableFrom(ParamSocketData.class)) {
								paramData = (ParamSocketData) args[i];
								socketDataIndex = i;
								break;
							}
						}
						if(paramData == null){
							throw new NullPointerException();
						}
						//获取连接服务设备句柄获取策略，并获得句柄对象
						socketData = iscMethodInfo.socketDataGetType().socketDataGetStrategy().getSocketData(method, args, paramData);
						//若获取到的连接服务设备句柄对象为空，则抛出指针异常。
						if(socketData == null){
							throw new NullPointerException();
						}
						//将socketData放回参数列表中
						args[socketDataIndex] = socketData;
					} catch (Throwable e) {
						//未获得连接服务设备句柄对象时，返回网络错误信息
						return returnNetErrResult(prefix);
					}
				}
			}else {
				prefix = "未知操作";
			}
			return method.invoke(target, args);
		} catch (InvocationTargetException targetException) {
			if(paramData != null){
				// A handle returned by stopClientHello is released here, because the finally block
				// only knows about socketData.
				SocketDataAbstract socketDataAbstract = paramData.stopClientHello();
				if(socketDataAbstract != null){
					callBack(socketDataAbstract);
				}
				if(socketData != null){
					callBack(socketData);
				}
				// Cleared so the finally block does not release the same handle a second time.
				socketData = null;
			}
			return handleException(method, targetException.getTargetException(), prefix);
		} finally{
			/*
			 * 	1.在paramData对象不为空且isHaveWork()为真时，不释放连接(call back)
			 *  2.在iscMethodInfo对象不为空且当前操作为ClientHello操作时，不释放连接(call back)
			 */
			if( !(paramData != null && paramData.isHaveWork()) &&
				!(iscMethodInfo != null && iscMethodInfo.socketDataGetType() == SocketDataGetTypeEnum.CLIENT_HELLO)) {
				// Skipped while the ParamSocketData reports pending work, or for CLIENT_HELLO
				// methods, so the handle is not given back here; otherwise it runs on normal
				// returns, the network-error return and propagated exceptions alike.
				callBack(socketData);
			}
		}
	}
	
	/**
	 * 返回网络出错结果
	 * @param errMsgPrefix   网络错误信息前缀
	 * @return    错误的处理结果信息实例
	 */
	private HandleResult returnNetErrResult(String errMsgPrefix){
		return new HandleResult(95, errMsgPrefix);
	}
	
	/**
	 * Returns a HandleResult from the annotation's value and errMsg only when a listed class is
	 * the thrown type or a supertype of it, and the method's return type can hold a HandleResult.
	 * Every other case gives null, which invoke passes back to the caller.
	 */
	private HandleResult handleException(Method method, Throwable throwable, String errMsg){
		TargetExceptionMsg targetExceptionMsg = method.getAnnotation(TargetExceptionMsg.class);
		if(targetExceptionMsg != null){
			Class<?> returnType = method.getReturnType();
			Class<?>[] exceptionClasses = targetExceptionMsg.exceptionClass();
			if(exceptionClasses != null && exceptionClasses.length > 0){
				if(exceptionClasses.length == 1 && exceptionClasses[0].isAssignableFrom(throwable.getClass())){
					if(returnType.isAssignableFrom(HandleResult.class)){
						return new HandleResult(targetExceptionMsg.value(), errMsg);
					}
				}else{
					for(Class<?> clazz : exceptionClasses){
						if(clazz.isAssignableFrom(throwable.getClass())){
							if(returnType.isAssignableFrom(HandleResult.class)){
								return new HandleResult(targetExceptionMsg.value(), errMsg);
							}
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * 释放连接
	 * @param socketDataAbstract 句柄对象
	 */
	private void callBack(SocketDataAbstract socketDataAbstract) {
		// The device is closed through AuthClient before the handle goes back to the pool. Nothing
		// happens when the handle is null or there is no pool instance.
		if (socketDataAbstract != null && SocketPool.getInstance() != null) {
			authClient.Crypt_CloseDevice(socketDataAbstract);
			SocketPool.getInstance().callBack(socketDataAbstract);
		}
	}
}
