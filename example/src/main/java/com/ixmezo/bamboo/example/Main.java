/*
 * Runs the plug-ins outside Bamboo from the command line. main registers an in-memory Bandana
 * store, then dispatches on the first argument: list detected capabilities, run an Ansible task or
 * the chain task with settings from a properties file, or start the web host with services built
 * from a data file. runTask saves a form as the task editor would, and execute runs a task and
 * prints its log, custom build data and outcome. The exit code is 0 for a successful task, 1 for a
 * failed one and 2 for a bad command line.
 */
package com.ixmezo.bamboo.example;

import com.atlassian.bamboo.build.LogEntry;
import com.atlassian.bamboo.build.logger.BuildLoggerImpl;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.deployments.InMemoryDeploymentStore;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.deployments.projects.DeploymentProject;
import com.atlassian.bamboo.deployments.versions.DeploymentVersion;
import com.atlassian.bamboo.plan.trigger.TriggerManagerImpl;
import com.atlassian.bamboo.process.EnvironmentVariableAccessorImpl;
import com.atlassian.bamboo.process.ProcessServiceImpl;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.CommonTaskContextImpl;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskException;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.user.BambooAuthenticationContextImpl;
import com.atlassian.bamboo.v2.build.CommonContext;
import com.atlassian.bamboo.v2.build.agent.capability.Capability;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;
import com.atlassian.bamboo.variable.VariableContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.bandana.BandanaManagerImpl;
import com.atlassian.event.api.EventPublisherImpl;
import com.atlassian.sal.api.auth.LoginUriProviderImpl;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManagerImpl;
import com.ixmezo.bamboo.ansible.AnsiblePlaybookCapabilityDefaultsHelper;
import com.ixmezo.bamboo.ansible.AnsiblePlaybookTask;
import com.ixmezo.bamboo.ansible.AnsiblePlaybookTaskConfigurator;
import com.ixmezo.bamboo.ansible.AnsibleTask;
import com.ixmezo.bamboo.ansible.AnsibleTaskConfigurator;
import com.ixmezo.bamboo.chain.ChainedBuildTask;
import com.ixmezo.bamboo.chain.TriggeringEvent;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Does Bamboo's part for the plug-ins: detects capabilities as an agent does, runs a task as an
 * agent does, and serves the plug-ins' pages as the server does (see WebHost).
 */
public class Main
{
    public static void main(String[] args) throws Exception
    {
        BandanaManagerImpl bandanaManager = new BandanaManagerImpl();
        // Registered before any command, so tasks and web pages find this one store through the
        // container and through the web services list.
        ContainerManager.registerComponent("bandanaManager", bandanaManager);
        // A task or web command without its file argument falls through to the usage line and exit
        // code 2, as does an empty or unknown command.
        String command = args.length > 0 ? args[0] : "";
        if (command.equals("capabilities"))
        {
            for (Capability capability : capabilities().getCapabilities())
                System.out.println(capability.getKey() + " = " + capability.getValue());
        }
        else if (command.equals("playbook") && args.length > 1)
            System.exit(runTask(new AnsiblePlaybookTaskConfigurator(), new AnsiblePlaybookTask(new ProcessServiceImpl(), new EnvironmentVariableAccessorImpl(), new CapabilityContext(capabilities())), args));
        else if (command.equals("ansible") && args.length > 1)
            System.exit(runTask(new AnsibleTaskConfigurator(), new AnsibleTask(new ProcessServiceImpl(), new EnvironmentVariableAccessorImpl(), new CapabilityContext(capabilities())), args));
        else if (command.equals("chain") && args.length > 1)
        {
            EventPublisherImpl eventPublisher = new EventPublisherImpl();
            // The listener prints each event's data sorted by key; it is registered before execute
            // because the task publishes while it runs.
            eventPublisher.register(event -> System.out.println("Event published: " + new TreeMap<>(((TriggeringEvent) event).getData())));
            ContainerManager.registerComponent("eventPublisher", eventPublisher);
            ConfigurationMap configuration = new ConfigurationMap();
            configuration.putAll(load(args[1]));
            System.exit(execute(new ChainedBuildTask(), configuration, args));
        }
        else if (command.equals("web") && args.length > 1)
        {
            WebHost host = new WebHost(webServices(args[1], bandanaManager, new PluginLicenseManagerImpl()));
            // The port defaults to 8080; start returns the port actually bound, which matters when
            // 0 asks for any free port.
            System.out.println("Serving on http://127.0.0.1:" + host.start(args.length > 2 ? Integer.parseInt(args[2]) : 8080) + "/");
            host.join();
        }
        else
        {
            System.err.println("usage: capabilities | playbook FORM [VARIABLES] | ansible FORM [VARIABLES] | chain CONFIG [VARIABLES] | web DATA [PORT]");
            System.exit(2);
        }
    }

    static CapabilitySet capabilities()
    {
        return new AnsiblePlaybookCapabilityDefaultsHelper().addDefaultCapabilities(new CapabilitySet());
    }

    /**
     * Fills the task's create form with its defaults, overlays the fields of FORM as a user types
     * them ("private_key" names a file to upload), saves it through the configurator and runs it.
     */
    static int runTask(AbstractTaskConfigurator configurator, CommonTaskType task, String[] args) throws IOException
    {
        Map<String, Object> form = new HashMap<>();
        configurator.populateContextForCreate(form);
        Map<String, String> fields = new HashMap<>();
        // String.valueOf turns a null default into the text null instead of failing.
        form.forEach((name, value) -> fields.put(name, String.valueOf(value)));
        Map<String, File> files = new HashMap<>();
        load(args[1]).forEach((name, value) -> {
            // A private_key line becomes an upload of the named file, for example
            // private_key=keys/id.pem; every other line overrides the default field of the same
            // name.
            if (name.equals("private_key"))
                files.put(name, new File(value));
            else
                fields.put(name, value);
        });
        ConfigurationMap configuration = new ConfigurationMap();
        configuration.putAll(configurator.generateTaskConfigMap(new ActionParametersMap(fields, files), null));
        return execute(task, configuration, args);
    }

    /**
     * Runs the task in the current directory with VARIABLES as its effective variables, then
     * prints its log, the result's custom build data and whether it succeeded.
     */
    static int execute(CommonTaskType task, ConfigurationMap configuration, String[] args) throws IOException
    {
        // Without a VARIABLES argument the task sees no variables.
        CommonContext commonContext = new CommonContext("Example build", "EXAMPLE-BUILD-1", new VariableContext(args.length > 2 ? load(args[2]) : Map.of()));
        BuildLoggerImpl buildLogger = new BuildLoggerImpl();
        String outcome;
        try
        {
            // The working directory is the process's current directory, so files the task writes
            // land there.
            TaskResult result = task.execute(new CommonTaskContextImpl(commonContext, new File(System.getProperty("user.dir")), configuration, buildLogger));
            outcome = result.isSuccessful() ? "SUCCESS" : "FAILED";
        }
        catch (TaskException e)
        {
            // Catching the exception still lets the log and custom data print below, with the
            // message and cause shown in the outcome line.
            outcome = "FAILED: " + e.getMessage() + ": " + e.getCause();
        }
        System.out.println("--- build log");
        for (LogEntry entry : buildLogger.getEntries())
            System.out.println(entry.getUnstyledLog());
        System.out.println("--- custom build data: " + new TreeMap<>(commonContext.getCurrentResult().getCustomBuildData()));
        System.out.println("--- task " + outcome);
        return outcome.equals("SUCCESS") ? 0 : 1;
    }

    /**
     * The services the web host hands the plug-ins, with the deployment projects, environments
     * and versions of the data file, and its signed-in user (see README).
     */
    static List<Object> webServices(String data, BandanaManager bandanaManager, PluginLicenseManager licenseManager) throws IOException
    {
        // A data path that is not a file gives empty data: no projects, environments or versions,
        // and no signed-in user.
        Map<String, String> values = new TreeMap<>(new File(data).isFile() ? load(data) : Map.of());
        InMemoryDeploymentStore store = new InMemoryDeploymentStore();
        // Projects are added in a first pass so every environment and version in the second pass
        // finds its project; key project.12 gives id 12, the text after the eight-character
        // prefix.
        values.forEach((key, value) -> {
            if (key.startsWith("project."))
                store.addProject(new DeploymentProject(Long.parseLong(key.substring(8)), value.trim()));
        });
        values.forEach((key, value) -> {
            // Values split into at most three comma-separated fields, the third keeping any
            // further commas. For example, version.3=12, release-a adds version 3 named release-a
            // to project 12.
            String[] fields = value.split(",", 3);
            if (key.startsWith("environment."))
            {
                // For example, environment.5=12, Staging, execute ready busy adds environment 5
                // named Staging to project 12 with the execute and ready flags set and edit clear,
                // then starts a deployment on it.
                long id = Long.parseLong(key.substring(12));
                List<String> flags = Arrays.asList(fields[2].trim().split("\\s+"));
                store.addEnvironment(Long.parseLong(fields[0].trim()), new Environment(id, fields[1].trim(), new Environment.Operations(flags.contains("execute"), flags.contains("ready"), flags.contains("edit"))));
                if (flags.contains("busy"))
                    store.startDeployment(id);
            }
            else if (key.startsWith("version."))
                store.addVersion(Long.parseLong(fields[0].trim()), new DeploymentVersion(Long.parseLong(key.substring(8)), fields[1].trim()));
        });
        // A blank or absent user line means nobody is signed in, otherwise the trimmed name is the
        // signed-in user. WebHost takes the first service in this list that matches a parameter
        // type.
        return List.of(bandanaManager, licenseManager, store, new BambooAuthenticationContextImpl(values.getOrDefault("user", "").isBlank() ? null : values.get("user").trim()), new LoginUriProviderImpl(), new TriggerManagerImpl());
    }

    static Map<String, String> load(String path) throws IOException
    {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(path))
        {
            properties.load(reader);
        }
        Map<String, String> values = new HashMap<>();
        // Copies into a plain map of strings; stringPropertyNames skips entries whose key or value
        // is not a String.
        properties.stringPropertyNames().forEach(name -> values.put(name, properties.getProperty(name)));
        return values;
    }
}
