// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.deployments.environments;

/**
 * A deployment environment, with what the signed-in user may do with it.
 */
public class Environment
{
    private final long id;
    private final String name;
    private final Operations operations;

    public Environment(long id, String name, Operations operations)
    {
        this.id = id;
        this.name = name;
        this.operations = operations;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Operations getOperations()
    {
        return operations;
    }

    /**
     * allowedToExecute: the user has the right to deploy; canExecute: the environment can run a
     * deployment now; canEdit: the user may edit it.
     */
    public static class Operations
    {
        private final boolean allowedToExecute;
        private final boolean canExecute;
        private final boolean canEdit;

        public Operations(boolean allowedToExecute, boolean canExecute, boolean canEdit)
        {
            this.allowedToExecute = allowedToExecute;
            this.canExecute = canExecute;
            this.canEdit = canEdit;
        }

        public boolean isAllowedToExecute()
        {
            return allowedToExecute;
        }

        public boolean isCanExecute()
        {
            return canExecute;
        }

        public boolean isCanEdit()
        {
            return canEdit;
        }
    }
}
