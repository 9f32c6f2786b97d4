/*
 * Dispatches requests that arrive at the local agent server. Only requests whose Action parameter
 * is "agent" are handled; PlayAction then selects start, stop, buffering or, for any other value,
 * a play request processed by a new RequestTask. updateState maps Message codes onto the same
 * start, buffering and stop handlers. All members are static, and the latest RequestTask is kept
 * in a shared field.
 */
package com.quadarix.middleware.agent;

import android.os.Message;
import android.util.Log;

import com.quadarix.middleware.agent.task.RequestTask;
import com.quadarix.middleware.http.HTTPRequest;
import com.quadarix.middleware.util.StringUtils;

public class RequestParser_New {

    public static final int MSG_PLAYSTART = 0;
    /**
     * MSG_PLAYBUFFERING and MSG_PLAYBUFFERSTART share the value 1, so updateState treats both as
     * buffering.
     */
    public static final int MSG_PLAYBUFFERING = 1;
    public static final int MSG_PLAYBUFFERSTART = 1;
    public static final int MSG_PLAYBUFFERSTOP = 2;
    public static final int MSG_PLAYSTOP = 3;

    // tag name
    static final String TAG = "RequestParser_New";

    // request Task

    private static RequestTask requestTask;

    // 只处理 Action=agent 的请求
    public static void GetResponse(HTTPRequest httpReq) {
        if (httpReq != null) {
            // Case-insensitive match; requests with any other Action value get no handling here.
            if (httpReq.getParameterValue("Action").equalsIgnoreCase("agent")) {
                getExternData(httpReq);
            }
        }
    }

    // 从外部获取数据过来
    static void getExternData(HTTPRequest httpReq) {

        
        Log.i(TAG, "=======> getExternData");
        

        String strPlayAction = httpReq.getParameterValue("PlayAction");

        if (strPlayAction.equalsIgnoreCase("start")) {
            StartAction();
        }  else if (strPlayAction.equalsIgnoreCase("stop")) {
            StopAction();
        }else if (strPlayAction.equalsIgnoreCase("buffering")) {
            String strRate = httpReq.getParameterValue("rate");
            // The rate parameter goes through StringUtils.StringToInt and is passed as cmd, with
            // duration fixed at 0.
            BufferingAction(StringUtils.StringToInt(strRate), 0);
        }else {
            // Any PlayAction other than start, stop or buffering falls through to a play request.
            PlayAction(httpReq);
        }
        Log.i(TAG, "<======= getExternData end");
    }


    private static void StartAction() {
        Log.i(TAG, "=======> StartAction");

        Log.i(TAG, "<======= StartAction end ");
    }

    // 处理播放请求
    private static void PlayAction(HTTPRequest httpReq) {

        Log.i(TAG, "=======> PlayAction");
        // Each play request replaces the static requestTask, and Process is called on the server's
        // request thread.
        requestTask = new RequestTask();
        requestTask.Process(httpReq);
        Log.i(TAG, "<======= PlayAction end ");
    }


    private static void BufferingAction(int cmd, int duration) {
        Log.i(TAG, "=======> BufferingAction cmd=" + cmd + ", duration="
                + duration);
        Log.i(TAG, "<======= BufferingAction end ");
    }

    private static void StopAction() {

        Log.i(TAG, "=======> StopAction");

        Log.i(TAG, "<======= StopAction end");
    }
    
    
    // 根据消息更新播放状态
    public static void updateState(Message msg) {
        if (msg != null) {

            // arg1 is passed as cmd and arg2 as duration; other what values are ignored.
            if (msg.what == MSG_PLAYBUFFERING) {

                BufferingAction(msg.arg1, msg.arg2);

            }  else if (msg.what == MSG_PLAYSTOP) {
                StopAction();
            } else if (msg.what == MSG_PLAYSTART) {
                StartAction();
            } 
        }
    }

}
