package com.elvator.accessibility;

/**
 * The kind of a SingleTask; the code names none.
 */
public enum TaskType {
}
