/*
 * Finds and stops orphaned Ansible processes on the machine running the build. killOrphanPids
 * lists every process with ps and picks those whose command contains both python and ansible and
 * whose parent pid is 1. It passes each such pid to killProcess, which logs it to the build log
 * and runs kill through executeCommand. executeCommand is a static helper that runs a command and
 * collects its standard output lines.
 */
package com.ixmezo.bamboo.ansible;

import com.atlassian.bamboo.build.logger.BuildLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ProcessManagement {
    BuildLogger buildLogger = null;

    public ProcessManagement(BuildLogger buildLogger)
    {
        this.buildLogger = buildLogger;
    }
    public String killOrphanPids()
    {
        String result = "";
        String command = "ps -eo pid,ppid,command";

        try {
            Process p = Runtime.getRuntime().exec(command);

            BufferedReader input =
                    new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            // skip the header line of ps output
            input.readLine();

            while ((line = input.readLine()) != null) {
                line = line.trim();
                // The limit of 3 keeps spaces inside the command intact: "4321 1 /usr/bin/python
                // ansible-playbook site.yml" gives pid 4321, ppid 1 and the full command.
                String[] line_components = line.split("\\s+", 3);

                if (line_components.length < 3)
                    continue;
                // an ansible python process re-parented to init (ppid 1) is an orphan
                if ((line_components[2].contains("python") && line_components[2].contains("ansible"))) {
                    if (Integer.parseInt(line_components[1]) == 1) {
                        killProcess(line_components[0]);
                    }
                }
            }
            input.close();
        }
        catch (Exception err) {
            err.printStackTrace();
        }

        return result;
    }

    public void killProcess(String pid) throws Exception
    {
        buildLogger.addErrorLogEntry("Killing orphan ansible: " + pid);
        executeCommand("kill " + pid);
    }

    public static ArrayList<String> executeCommand(String cmd)
    {
        ArrayList<String> arr = new ArrayList<String>();
        String line = "";

        try {
            // Runtime.exec splits the string on whitespace and uses no shell, so quotes or pipes
            // in cmd are not interpreted. The method returns null if anything fails.
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while((line = input.readLine()) != null)
            {
                arr.add(line);
                System.out.println(line);
            }
            input.close();
            System.out.println(arr);
            return arr;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
