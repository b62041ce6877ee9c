/*
 * Static bridge between the Java player and the native library. build and setPlayer store the
 * renderer, event handler, host and HnPlayer that later static calls use, and the remaining static
 * methods serve as callbacks for EGL, buffer flips, event posting, progress and audio. Audio runs
 * on its own thread: audioInit creates a streaming AudioTrack, starts a thread that plays it and
 * enters nativeRunAudioThread, and hands back a sample buffer. The write methods push whole
 * buffers, and audioQuit joins the thread before stopping the track. LoadNativeLibraries must run
 * before any native call, and build must run before the getters or notify.
 */
package com.zenvevex.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import java.util.Locale;

/**
 * Simple nativeInit/nativeRun wrapper
 */
public class PlayUtil{
	/**
	 * Null until build runs, so calling notify before build throws NullPointerException.
	 */
	private static PlayEvent eventHandler=null;
	private static HnRenderer renderer;
	private static HnPlayer player;
	private static IHnPlayer hostPlayer =null;
	private static IHnPlayEvent eventListener;
	public static boolean ismanNext = false;
	
    private static Thread audioThread;
    private static AudioTrack audioTrack;
    /**
     * Holds a short[] for 16-bit audio and a byte[] for 8-bit audio.
     */
    private static Object audioBuffer;
    
	public static void init() {
        // The positional arguments give {user:"sample", id:1, data:"test"}, which is passed to
        // PlayerInit before nativeInit runs.
        String str = String.format(Locale.ENGLISH, "{user:\"%1$s\", id:%2$d, data:\"%3$s\"}",
        		"sample", 1, "test");
        PlayUtil.PlayerInit(str);
        PlayUtil.nativeInit(); // 视频解码线程
    }

    public static void build(IHnPlayer ihnp, IHnPlayEvent listener) {
		renderer=HnRenderer.create(ihnp);
		PlayUtil.hostPlayer = ihnp;
		// 解决Android中assets中的资源打不开的问题
		PlayUtil.initAssetsRes(ihnp.getBaseContext());
		eventListener = listener;
		// The handler binds to the Looper of the thread that calls build.
		eventHandler = new PlayEvent(eventListener, ihnp);
	}
    
    public static void setPlayer(HnPlayer hnp){
    	PlayUtil.player = hnp;
    }
    
    // new player Handler: Functions called by JNI
 	public static Handler getHandler(){
 	    return eventHandler;
 	}
 	
 	// Renderer
    public static HnRenderer getRenderer(){
    	return renderer;
    }

    // EGL functions
    public static boolean createGLContext(int majorVersion, int minorVersion) {
    	Log.v("PlayUtil","Starting up OpenGL ES " + majorVersion + "." + minorVersion);
    	// Only logs the requested version and always reports success.
    	return true;
    }
    
    public static void flipBuffers() {
    	// The swap result is discarded.
    	HnRenderer.getInstance().getRenderStatus();
    }
	
    public static void setActivityTitle(String title) {
    }
    
    public static void notify(int what, int arg0) {
        eventHandler.notify(what, arg0);
    }
    
    public static void notify(int what) {
        eventHandler.sendEmptyMessage(what);
    }

    public static void playedDuration(final long now, final long duration) {
        // Throws NullPointerException if setPlayer has not run.
        player.playedDuration(now, duration);
    }

    // Audio
    
    public static Object audioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {
        int channelConfig = isStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        // Bytes per frame: stereo 16-bit gives 2×2 = 4, and mono 8-bit gives 1.
        int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);
        
        Log.v("PlayUtil", "SDL audio: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit") + " " + (sampleRate / 1000f) + "kHz, " + desiredFrames + " frames buffer");
        
        // Let the user pick a larger buffer if they really want -- but ye
        // gods they probably shouldn't, the minimums are horrifyingly high
        // latency already
        desiredFrames = Math.max(desiredFrames, (AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);
        
        // The buffer size is given in bytes: frames times frame size.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channelConfig, audioFormat, desiredFrames * frameSize, AudioTrack.MODE_STREAM);
        
        // The thread starts before the sample buffer below exists and before this method returns
        // it.
        audioStartThread();
        
        Log.v("PlayUtil", "SDL audio: got " + ((audioTrack.getChannelCount() >= 2) ? "stereo" : "mono") + " " + ((audioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " " + (audioTrack.getSampleRate() / 1000f) + "kHz, " + desiredFrames + " frames buffer");
        
        if (is16Bit) {
            // The length counts samples, which is frames times channels: 883 stereo frames give
            // 1766 shorts.
            audioBuffer = new short[desiredFrames * (isStereo ? 2 : 1)];
        } else {
            audioBuffer = new byte[desiredFrames * (isStereo ? 2 : 1)];
        }
        return audioBuffer;
    }
    
    public static void audioStartThread() {
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                audioTrack.play();
                nativeRunAudioThread();
            }
        });
        audioThread.setPriority(Thread.MAX_PRIORITY);
        audioThread.start();
    }
    
    public static void audioWriteShortBuffer(short[] buffer) {
        for (int i = 0; i < buffer.length; ) {
            // write may accept only part of the rest. A positive count advances i, zero sleeps 1
            // ms and retries, and a negative code logs a warning and drops what remains.
            int result = audioTrack.write(buffer, i, buffer.length - i);
            if (result > 0) {
                i += result;
            } else if (result == 0) {
                try {
                    Thread.sleep(1);
                } catch(InterruptedException e) {
                }
            } else {
                Log.w("PlayUtil", "SDL audio: error return from write(short)");
                return;
            }
        }
    }
    
    public static void audioWriteByteBuffer(byte[] buffer) {
        for (int i = 0; i < buffer.length; ) {
            // Same loop as audioWriteShortBuffer, over bytes.
            int result = audioTrack.write(buffer, i, buffer.length - i);
            if (result > 0) {
                i += result;
            } else if (result == 0) {
                try {
                    Thread.sleep(1);
                } catch(InterruptedException e) {
                }
            } else {
                Log.w("PlayUtil", "SDL audio: error return from write(short)");
                return;
            }
        }
    }
    
    public static void audioQuit() {
        if (audioThread != null) {
            try {
                // Blocks until the audio thread ends, that is, until audioTrack.play and
                // nativeRunAudioThread have returned.
                audioThread.join();
            } catch(Exception e) {
                Log.v("PlayUtil", "Problem stopping audio thread: "+e);
            }
            audioThread = null;
        }
        
        // The track stops and is released only after its thread has ended, and both fields are
        // cleared so audioInit can build them again.
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    // Whether the native libraries are loaded
    private static boolean librariesLoaded = false;

    // Load the .so
    public static void LoadNativeLibraries() {
        // Later calls do nothing once both libraries have loaded; myutil is loaded before
        // hnplayer.
        if(!librariesLoaded) {
        	System.loadLibrary("myutil");
        	System.loadLibrary("hnplayer");
        	librariesLoaded = true;
        	Log.v("PlayUtil", "++++++LoadNativeLibraries++++++");
        }
    }

    /**
     * 下面包括一些jni的native实现
     */
    public static native void nativeInit();

    public static native void nativeQuit();

    public static native void nativePause();

    public static native void nativeResume();

    // 视频解码线程
    public static native void videoTrack(byte[] data, int length);

    // 音频解码线程
    public static native void audioTrack(byte[] data, int length);

    private static native int initAssetsRes(Context ctx);

    // C functions we call
    public static native void onNativeResize(int x, int y, int format);
    public static native void PlayerDone(); // 播放结束
    public static native void PlayerPause(); // 播放
    public static native void PlayerExit(); // 退出
    public static native void PlayerResize(int x, int y);// 播放器视图大小重置
    public static native int PlayerInit(String str);// 播放器初始化
    public static native String getCopyrightInfo(); // 版权信息
    public static native int PlayerOK(String url, String param); // 打开URL

    /**
     * Runs on the thread started by audioStartThread, after the track starts playing.
     */
    public static native void nativeRunAudioThread();

}
