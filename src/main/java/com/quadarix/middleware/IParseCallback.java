package com.quadarix.middleware;

import com.quadarix.middleware.beans.MediaInfo;

/**
 * Results arrive through onParseEvent with EVENT_PARSE_SUCCESS or EVENT_PARSE_ERROR. VideoCrackImp
 * passes error code 0 on success, and a null MediaInfo on error.
 */
public interface IParseCallback{
    final  int  EVENT_PARSE_SUCCESS = 0;
    final  int  EVENT_PARSE_ERROR = 1;
    /**
     * callback
     * @param event
     * @param mediaInfo
     * @param errCode
     */
    void onParseEvent(int event, MediaInfo mediaInfo, int errCode);
    
    /**错误码*/
    final int ERROR_PARSER_NOERROR = -1;
    /**未知原因；*/
    final int ERROR_PARSER_UNKOWN = -2;
    /**解析超时;*/
    final int ERROR_PARSER_TIMEOUT = -3;
    /**解析规则缺失；*/
    final int ERROR_PARSER_RULE = -4;
    /**IO错误*/
    final int ERROR_PARSER_IO = -5;
    /**解析被拒绝;*/
    final int ERROR_PARSER_FORBIDDEN = -6;
    /**暂不支持此类视频解析;*/
    final int ERROR_PARSER_UNSUPPORT = -7;
    /**解析器初始化失败；*/
    final int ERROR_PARSER_INIT_FAIL = -8;
    /**lua 文件错误*/
    final int ERROR_PARSER_LUA = -9;
    /**runtime execpt*/
    final int ERROR_PARSER_RUNTIME = -10;
    /**解析器暂不可用；*/
    final int ERROR_PARSER_NOREADY = -11;
    /**解析无结果;*/
    final int ERROR_PARSER_NORESOURCE = -12;
    
}
