package com.quadarix.middleware.thirdImps;

/**
 * Utilities handed to the JavaScript core by its caller.
 */
public class UtilsImp {
}
