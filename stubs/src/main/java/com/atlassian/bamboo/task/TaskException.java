// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.task;

public class TaskException extends Exception
{
    public TaskException(String message)
    {
        super(message);
    }

    public TaskException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
