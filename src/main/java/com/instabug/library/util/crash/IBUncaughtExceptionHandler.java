/*
 * Serves as a thread's uncaught-exception handler and turns each crash into a JSON object. The
 * object holds the thread's name, id, priority and state, its thread group, and a nested
 * description of the exception. The JSON is logged and passed as a string, together with the
 * thread and throwable, to Instabug.getInstance().reportCrash. A JSONException is only printed, so
 * a partly filled object is still reported.
 */
package com.instabug.library.util.crash;

import android.util.Log;

import com.instabug.library.Instabug;
import com.instabug.library.util.LL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IBUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        JSONArray exceptionArray = new JSONArray();
        JSONObject crashObject = new JSONObject();
        try {
            JSONObject threadJson = new JSONObject();
            threadJson.put("threadName", thread.getName());
            threadJson.put("threadId", thread.getId());
            threadJson.put("threadPriority", thread.getPriority());
            threadJson.put("threadState", thread.getState().toString());
            JSONObject tg = new JSONObject();
            tg.put("name", thread.getThreadGroup().getName());
            tg.put("maxPriority", thread.getThreadGroup().getMaxPriority());
            tg.put("activeCount", thread.getThreadGroup().activeCount());
            threadJson.put("threadGroup", tg);
            crashObject.put("thread", threadJson);
            crashObject.put("error", createExceptionJson(ex));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LL.d("Instabug Uncaught Exception", crashObject.toString());
        Instabug.getInstance().reportCrash(crashObject.toString(), thread, ex);
    }

    /**
     * Recurses along the getCause chain, nesting each cause under "cause" and omitting "message"
     * when it is null. For example, a RuntimeException caused by an IOException yields {exception,
     * message, stackTrace, cause: {exception, message, stackTrace}}.
     */
    private JSONObject createExceptionJson(Throwable ex) {
        JSONObject exception = new JSONObject();
        try {
            exception.put("exception", ex.toString());
            if (ex.getMessage() != null) {
                exception.put("message", ex.getMessage());
            }
            exception.put("stackTrace", throwableStackTrace(ex));
            if (ex.getCause() != null) {
                exception.put("cause", createExceptionJson(ex.getCause()));
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return exception;
    }

    private String throwableStackTrace(Throwable ex) {
        // Log.getStackTraceString includes the "Caused by" sections, so each nested level's
        // stackTrace repeats its causes' traces.
        return Log.getStackTraceString(ex);
    }
}
