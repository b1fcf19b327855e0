package com.dalradex.im;

/**
 * 屏幕状态监听接口
 */
public interface ScreenStateListener {

    /**
     * 屏幕点亮接收广播
     */
    void onScreenOn();


    /**
     * 关屏后接收广播
     */
    void onScreenOff();


    /**
     * 熄屏后用户解锁
     */
    void onUserPresent();
}
