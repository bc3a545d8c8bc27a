// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.process;

import java.util.ArrayList;
import java.util.List;

public class CommandlineStringUtils
{
    /**
     * Splits a command line on white space; text in single or double quotes stays one argument,
     * without its quotes.
     */
    public static List<String> tokeniseCommandline(String commandLine)
    {
        List<String> arguments = new ArrayList<>();
        StringBuilder argument = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : commandLine.toCharArray())
        {
            if (quote != 0)
            {
                if (c == quote)
                    quote = 0;
                else
                    argument.append(c);
            }
            else if (c == '"' || c == '\'')
            {
                quote = c;
                inArgument = true;
            }
            else if (Character.isWhitespace(c))
            {
                if (inArgument)
                    arguments.add(argument.toString());
                argument.setLength(0);
                inArgument = false;
            }
            else
            {
                argument.append(c);
                inArgument = true;
            }
        }
        if (inArgument)
            arguments.add(argument.toString());
        return arguments;
    }
}
