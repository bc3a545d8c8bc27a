/*
 * Finds an executable by scanning each directory of the PATH environment variable, whose name is
 * matched case-insensitively. It returns the first existing, executable regular file, or null when
 * none matches.
 */
package com.ixmezo.bamboo.ansible;

import java.io.File;
import java.util.StringTokenizer;

public class CapabilityHelper {

    public static File getLocation(final String exe)
    {
		for (final String s : System.getenv ().keySet ())
		{
			if (s.equalsIgnoreCase ("path"))
			{
    			final StringTokenizer st = new StringTokenizer (System.getenv ().get (s), File.pathSeparator);
    			while (st.hasMoreTokens ())
    			{
                    final File f = new File (st.nextToken () + File.separator + exe);
    				if (f.exists () && f.canExecute () && f.isFile ())
                        return (f);
                }
            }
        }
        return null;
    }
}
