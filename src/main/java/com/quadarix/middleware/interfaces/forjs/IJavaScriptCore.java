package com.quadarix.middleware.interfaces.forjs;

/**
 * The JavaScript core object handed to scripts.
 */
public interface IJavaScriptCore {
}
