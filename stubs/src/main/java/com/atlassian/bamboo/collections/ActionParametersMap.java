// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.collections;

import java.io.File;
import java.util.Map;

/**
 * A submitted form: its fields and its uploaded files.
 */
public class ActionParametersMap
{
    private final Map<String, String> parameters;
    private final Map<String, File> files;

    public ActionParametersMap(Map<String, String> parameters, Map<String, File> files)
    {
        this.parameters = parameters;
        this.files = files;
    }

    public String getString(String key)
    {
        return parameters.get(key);
    }

    public Map<String, File> getFiles()
    {
        return files;
    }
}
