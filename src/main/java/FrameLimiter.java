/**
 * 计算刷新速度的控制
 */
public final class FrameLimiter {
    private volatile long lastTick=0;
    public volatile boolean busy=false;
    
    // 忙碌时每50ms检查一次，最多等待到距上次1000ms为止
    public final void throttle(){
        // Leaves when busy is cleared elsewhere or startMillis, refreshed after each 50 ms sleep,
        // passes lastTick by 1000 ms.
        while(busy&&(GameApp.startMillis-lastTick)<1000){
            try{ Thread.sleep(50); }catch(Exception e){GameApp.hookResume();}
            GameApp.startMillis=System.currentTimeMillis();
        }
        
        // Claims the flag whether or not the wait timed out.
        busy=true;
        lastTick=GameApp.startMillis;
    }
}
