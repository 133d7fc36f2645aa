/*
 * Runs the wrapped task while holding the FailQueueTimerTask class lock, so runs from any number
 * of instances and threads execute one at a time.
 */
package isc.vo;

/**
 * 同步执行传入任务的定时任务包装类
 */
public class FailQueueTimerTask implements Runnable {

//    要执行的任务
    private Runnable timerTask;

    public FailQueueTimerTask(Runnable timerTask){
        this.timerTask = timerTask;
    }

    @Override
    public void run(){
        synchronized (FailQueueTimerTask.class) {
            timerTask.run();
        }
    }

}
