package com.quadarix.middleware.thirdImps;

/**
 * The player handed to the JavaScript core by its caller.
 */
public class MediaPlayerImp {
}
