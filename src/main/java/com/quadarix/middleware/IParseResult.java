/*
 * Outcome of one parse: status, error code and the parsed MediaInfo.
 */
package com.quadarix.middleware;

import com.quadarix.middleware.beans.MediaInfo;

public interface IParseResult{
    int getParserStatus();
    int getErrCode();
    MediaInfo getMediaInfo();
}
