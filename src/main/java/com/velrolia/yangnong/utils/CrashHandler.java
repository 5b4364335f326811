package com.velrolia.yangnong.utils;

import android.content.Context;

import io.sentry.Sentry;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Constructing it installs it as the default handler for all threads, in front of the previous
 * one, which still gets each exception. Only the context from the first getInstance call is kept.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private static CrashHandler sInstance;
    private Context mContext;
    //用来收集错误信息
    private StringBuffer errorInfo;
    private UncaughtExceptionHanlderListener mHanlderListener;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    public interface UncaughtExceptionHanlderListener
    {
        public void handlerUncaughtException(StringBuffer errorInfo);
    }
    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static CrashHandler getInstance(Context context)
    {
        if (sInstance == null)
        {
                sInstance = new CrashHandler(context);
        }
        return sInstance;
    }
    private CrashHandler(Context context)
    {
        mContext = context;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        //将UncaughtExceptionHandler实例设置为该CrashHandler实例
    }
    /**
     * 当UncaughtExceptionHandler接口的实现类被Thread.setDefaultUncaughtExceptionHandler方法指定时
     * 一旦有未捕获的异常出现，系统将会自动调用实现类的uncaughtException方法
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // Sentry reporting runs before the listener is notified, and the previous handler last.
        handleException(ex);

        if (mHanlderListener != null)
        {
            mHanlderListener.handlerUncaughtException(errorInfo);
        }
        if (mDefaultHandler != null)
        {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
    public void setHanlderListener(UncaughtExceptionHanlderListener hanlderListener)
    {
        mHanlderListener = hanlderListener;
    }

    private void handleException(Throwable ex){

        //这里集成sentry
        Sentry.captureMessage("异常来了--");

        if(ex==null)
            return;

        errorInfo = new StringBuffer(getErrorInfo(ex));
        Sentry.captureException(ex);
    }

    private String getErrorInfo(Throwable e)
    {
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        e.printStackTrace(pw);
        pw.close();
        return writer.toString();
    }
}
