package com.elvator.support.net;

/**
 * Marks the classes that run a remote call for the user (AsyncTaskDialog and the request dialogs
 * built on it).
 */
public interface IRC {
}
