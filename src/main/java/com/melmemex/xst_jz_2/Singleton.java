package com.melmemex.xst_jz_2;

import android.content.Context;
import android.media.MediaPlayer;

public class Singleton {
    private static Singleton instance;//单例模式的核心
    MediaPlayer mMediaPlayer;//MediaPlayer实例

    private Singleton() {
    }

    /**
     * Created lazily on first call and not synchronized.
     */
    public static Singleton getInstance() {
        if (instance == null) {
            instance = new Singleton();
        }
        return instance;
    }
    //添加资源方法
    public void setRam(Context cx,int tag) {//@param tag 铃声资源id
        // Each call releases and replaces the held player. MediaPlayer.create returns null when
        // the resource cannot be prepared.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = MediaPlayer.create(cx, tag);
    }
    //开启播放
    public void start() {
        // Needs setRam first; unlike stop, there is no null check here.
        mMediaPlayer.start();
    }

    //关闭播放
    public void stop() {
        if (mMediaPlayer != null) {//加个判空来避免mediaPlayer空指针异常
            mMediaPlayer.stop();
        }
    }
}
