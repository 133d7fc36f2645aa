/*
 * Runs the wrapped check while holding the RecoveryCheckTimerTask class lock, so checks never
 * overlap each other but can overlap FailQueueTimerTask runs, which lock a different class.
 */
package isc.vo;

/**
 * 断线检测重连的定时任务
 */
public class RecoveryCheckTimerTask implements Runnable {

//    要执行的检测任务
    private Runnable runnable;

    public RecoveryCheckTimerTask(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        synchronized (RecoveryCheckTimerTask.class) {
            runnable.run();
        }
    }


}
