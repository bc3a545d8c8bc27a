/*
 * Serves the plug-ins found on the class path in one Jetty server. The constructor gathers the
 * top-level modules of every atlassian-plugin.xml and points FreeMarker at the same class loader;
 * start mounts one catch-all page servlet plus each descriptor servlet. handle routes page
 * requests to the start page, the task editor or a web action, and each builds plug-in classes
 * through create, which fills constructors from the services list and descriptor components. Saved
 * tasks live only in memory, numbered from 1.
 */
package com.ixmezo.bamboo.example;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.plugin.web.Condition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.xml.parsers.DocumentBuilderFactory;

import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does the Bamboo server's part for the plug-ins' pages: reads their descriptors, creates the
 * classes they name with the host's services, and serves their task editors, screens and
 * servlets on 127.0.0.1, rendering the plug-ins' own FreeMarker templates.
 */
public class WebHost
{
    /**
     * Searched in list order, so the first instance of a parameter's type wins.
     */
    private final List<Object> services;
    /**
     * Every direct child element of each descriptor's root, from all descriptors, in the order
     * read.
     */
    final List<Element> modules = new ArrayList<>();
    private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_34);
    /**
     * Insertion-ordered so the start page lists tasks by id; new ids are size()+1 and nothing
     * removes entries, so they run 1, 2, 3.
     */
    private final Map<Integer, SavedTask> tasks = new LinkedHashMap<>();
    private Server server;

    /**
     * A task definition kept as a plan would keep it, with its task type's descriptor element.
     */
    private record SavedTask(Element type, TaskDefinition definition)
    {
    }

    /**
     * services: what the host hands the plug-ins' constructors, matched by type.
     */
    public WebHost(List<Object> services) throws Exception
    {
        this.services = services;
        // getResources yields one URL per jar or directory that holds a descriptor, so every
        // plug-in on the class path is read.
        Enumeration<URL> descriptors = getClass().getClassLoader().getResources("atlassian-plugin.xml");
        while (descriptors.hasMoreElements())
        {
            try (InputStream in = descriptors.nextElement().openStream())
            {
                NodeList children = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getChildNodes();
                for (int i = 0; i < children.getLength(); i++)
                    if (children.item(i) instanceof Element)
                        modules.add((Element) children.item(i));
            }
        }
        // Template names resolve from the class-path root, so descriptor locations such as
        // templates/edit.ftl are used as given.
        freemarker.setClassLoaderForTemplateLoading(getClass().getClassLoader(), "/");
        // With the HTML output format, values interpolated into templates are HTML-escaped by
        // default.
        freemarker.setOutputFormat(HTMLOutputFormat.INSTANCE);
        // The computer format prints numbers without grouping, so id 1234 renders as 1234, not
        // 1,234, in links and fields.
        freemarker.setNumberFormat("computer");
    }

    /**
     * The descriptors' modules of one kind, such as "taskType" or "servlet".
     */
    List<Element> modules(String kind)
    {
        return modules.stream().filter(module -> module.getTagName().equals(kind)).collect(Collectors.toList());
    }

    static Element child(Element element, String name)
    {
        // getElementsByTagName searches all descendants, so a nested element of that name counts
        // too; the first in document order is returned, or null.
        NodeList children = element.getElementsByTagName(name);
        return children.getLength() > 0 ? (Element) children.item(0) : null;
    }

    public int start(int port) throws Exception
    {
        ServletContextHandler context = new ServletContextHandler();
        // Wraps handle so that reflection and template exceptions reach Jetty as ServletException,
        // while servlet and IO exceptions pass through unchanged.
        ServletHolder pages = new ServletHolder(new HttpServlet()
        {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
            {
                try
                {
                    handle(request.getRequestURI(), request, response);
                }
                catch (ServletException | IOException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    throw new ServletException(e);
                }
            }
        });
        // The multipart config lets getParts read file uploads from the task editor, buffering
        // parts in the system temporary directory.
        pages.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(pages, "/");
        for (Element servlet : modules("servlet"))
            context.addServlet(new ServletHolder((Servlet) create(servlet.getAttribute("class"))), "/plugins/servlet" + child(servlet, "url-pattern").getTextContent());
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
        // Reading the connector's local port gives the real port when 0 was requested.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void join() throws InterruptedException
    {
        server.join();
    }

    public void stop() throws Exception
    {
        server.stop();
    }

    /**
     * Creates a class the way the plug-in's container does: its widest public constructor gets,
     * for each parameter, the host's service of that type or a new instance of the descriptor
     * component of that class; anything else is left null.
     */
    Object create(String className) throws Exception
    {
        // When several public constructors tie for the most parameters, the first in
        // getConstructors order wins, and Java leaves that order unspecified; a class with no
        // public constructor makes orElseThrow throw NoSuchElementException.
        Constructor<?> constructor = Arrays.stream(Class.forName(className).getConstructors()).max(Comparator.comparingInt(Constructor::getParameterCount)).orElseThrow();
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++)
            arguments[i] = resolve(constructor.getParameterTypes()[i]);
        return constructor.newInstance(arguments);
    }

    private Object resolve(Class<?> type) throws Exception
    {
        // Services are tried before components, so a type matching both resolves to the service.
        for (Object service : services)
            if (type.isInstance(service))
                return service;
        // A component matches only when its class attribute names the exact parameter type, not an
        // interface it implements; each match is a new instance, and its own parameters are
        // resolved recursively.
        for (Element component : modules("component"))
            if (component.getAttribute("class").equals(type.getName()))
                return create(type.getName());
        return null;
    }

    private String render(String template, Map<String, Object> model) throws Exception
    {
        StringWriter out = new StringWriter();
        // Templates are found through the class loader set in the constructor; a missing name
        // throws.
        freemarker.getTemplate(template).process(model, out);
        return out.toString();
    }

    private static void page(HttpServletResponse response, String title, String body) throws IOException
    {
        response.setContentType("text/html;charset=utf-8");
        // title and body are written as given, so body must already be HTML.
        response.getWriter().write("<!DOCTYPE html>\n<html><head><title>" + title + "</title></head><body>\n<p><a href=\"/\">Bamboo (example host)</a></p>\n<h1>" + title + "</h1>\n" + body + "\n</body></html>\n");
    }

    private void handle(String path, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        if (path.equals("/"))
            startPage(response);
        else if (path.startsWith("/task/"))
            taskEditor(path, request, response);
        else if (path.endsWith(".action"))
            action(path, request, response);
        else
            response.sendError(404);
    }

    private void startPage(HttpServletResponse response) throws Exception
    {
        StringBuilder body = new StringBuilder("<h2>Task types</h2>\n<ul>\n");
        for (Element type : modules("taskType"))
        {
            body.append("<li>").append(type.getAttribute("name")).append(": ").append(child(type, "description").getTextContent());
            // Only task types with a configuration element get a create link, since the editor
            // needs their configurator.
            if (child(type, "configuration") != null)
                body.append(" <a href=\"/task/create?type=").append(type.getAttribute("key")).append("\">Create a task</a>");
            body.append("</li>\n");
        }
        body.append("</ul>\n<h2>Links</h2>\n<ul>\n");
        for (Element item : modules("web-item"))
        {
            Element condition = child(item, "condition");
            // A web-item with a condition is listed only when a new instance of its condition
            // class returns true for an empty context map; an item without a condition is always
            // listed.
            if (condition == null || ((Condition) create(condition.getAttribute("class"))).shouldDisplay(new HashMap<>()))
                body.append("<li><a href=\"").append(child(item, "link").getTextContent()).append("\">").append(child(item, "label").getTextContent()).append("</a></li>\n");
        }
        body.append("</ul>\n<h2>Saved tasks</h2>\n<ul>\n");
        tasks.forEach((id, task) -> body.append("<li><a href=\"/task/view?id=").append(id).append("\">").append(task.type().getAttribute("name")).append(" task ").append(id).append("</a></li>\n"));
        page(response, "Plug-ins", body + "</ul>");
    }

    /**
     * The task editor: the create and edit forms (the configurator's context in the task type's
     * edit template), their submission bound into the configurator, and the view of a saved task.
     */
    private void taskEditor(String path, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String id = request.getParameter("id");
        // An id that is not a number makes Integer.valueOf throw, which the servlet wrapper turns
        // into a ServletException.
        SavedTask saved = id == null ? null : tasks.get(Integer.valueOf(id));
        Element type = saved != null ? saved.type() : modules("taskType").stream().filter(t -> t.getAttribute("key").equals(request.getParameter("type"))).findFirst().orElse(null);
        // Answers 404 for an unknown type, a type without a configurator, or an id with no saved
        // task; when both id and type are given, the saved task's type wins.
        if (type == null || child(type, "configuration") == null || (id != null && saved == null))
        {
            response.sendError(404);
            return;
        }
        AbstractTaskConfigurator configurator = (AbstractTaskConfigurator) create(child(type, "configuration").getAttribute("class"));
        Map<String, String> templates = new HashMap<>();
        // Maps each resource name, such as edit or view, to its template location.
        NodeList resources = type.getElementsByTagName("resource");
        for (int i = 0; i < resources.getLength(); i++)
            templates.put(((Element) resources.item(i)).getAttribute("name"), ((Element) resources.item(i)).getAttribute("location"));
        Map<String, Object> context = new HashMap<>();
        String body;
        if (path.equals("/task/save") && request.getMethod().equals("POST"))
        {
            Map<String, String> fields = new HashMap<>();
            // Only the first value of each repeated parameter is kept.
            request.getParameterMap().forEach((name, values) -> fields.put(name, values[0]));
            ActionParametersMap params = new ActionParametersMap(fields, uploads(request));
            // Editing keeps the task's id and passes its previous definition to the configurator;
            // a new task takes the next id, for example 3 when two are saved.
            int taskId = saved != null ? Integer.parseInt(id) : tasks.size() + 1;
            tasks.put(taskId, new SavedTask(type, new TaskDefinition(configurator.generateTaskConfigMap(params, saved == null ? null : saved.definition()))));
            response.sendRedirect("/task/view?id=" + taskId);
            return;
        }
        else if (path.equals("/task/view") && saved != null)
        {
            configurator.populateContextForView(context, saved.definition());
            body = render(templates.get("view"), context) + "\n<p><a href=\"/task/edit?id=" + id + "\">Edit</a></p>";
        }
        else if (path.equals("/task/edit") && saved != null)
        {
            configurator.populateContextForEdit(context, saved.definition());
            // Edit and create both post to /task/save; the id or type query parameter tells the
            // save branch which task or type it is saving.
            body = form("/task/save?id=" + id, render(templates.get("edit"), context));
        }
        else if (path.equals("/task/create"))
        {
            configurator.populateContextForCreate(context);
            body = form("/task/save?type=" + type.getAttribute("key"), render(templates.get("edit"), context));
        }
        else
        {
            response.sendError(404);
            return;
        }
        page(response, type.getAttribute("name") + " task", body);
    }

    /**
     * A web action at namespace/name.action: a new instance gets the request's fields through its
     * setters, then the descriptor's method is called and the template of its result rendered with
     * the action as "action" and the request as "req".
     */
    private void action(String path, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        for (Element xwork : modules("xwork"))
        {
            NodeList actions = xwork.getElementsByTagName("action");
            for (int i = 0; i < actions.getLength(); i++)
            {
                Element declared = (Element) actions.item(i);
                // The action's parent element supplies the namespace, so action list under
                // namespace /deploy matches /deploy/list.action.
                if (!path.equals(((Element) declared.getParentNode()).getAttribute("namespace") + "/" + declared.getAttribute("name") + ".action"))
                    continue;
                Object action = create(declared.getAttribute("class"));
                for (Map.Entry<String, String[]> field : request.getParameterMap().entrySet())
                    bind(action, field.getKey(), field.getValue()[0]);
                // The method attribute names a public no-argument method whose String result picks
                // the result element; if no such method exists, NoSuchMethodException is thrown.
                String result = (String) action.getClass().getMethod(declared.getAttribute("method")).invoke(action);
                NodeList results = declared.getElementsByTagName("result");
                for (int j = 0; j < results.getLength(); j++)
                {
                    if (((Element) results.item(j)).getAttribute("name").equals(result))
                    {
                        response.setContentType("text/html;charset=utf-8");
                        response.getWriter().write(render(results.item(j).getTextContent().trim(), Map.of("action", action, "req", request)));
                        return;
                    }
                }
                // A result name with no matching result element is an error, not a 404; the action
                // has already run by this point.
                throw new ServletException("No template for result " + result + " of " + path);
            }
        }
        response.sendError(404);
    }

    /**
     * Sets a request field through the action's setter of that name, converting it to a Long
     * where the setter takes one.
     */
    private static void bind(Object action, String name, String value) throws Exception
    {
        // Field deployVersion maps to setDeployVersion; an empty parameter name makes charAt(0)
        // throw.
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : action.getClass().getMethods())
        {
            if (!method.getName().equals(setter) || method.getParameterCount() != 1)
                continue;
            // Setters of other types are skipped, and a Long setter given a non-numeric value
            // throws NumberFormatException.
            if (method.getParameterTypes()[0] == String.class)
                method.invoke(action, value);
            else if (method.getParameterTypes()[0] == Long.class)
                method.invoke(action, Long.valueOf(value));
        }
    }

    private static String form(String action, String fields)
    {
        // multipart/form-data lets file inputs in the templates upload, and uploads reads those
        // files from the same request.
        return "<form method=\"post\" enctype=\"multipart/form-data\" action=\"" + action + "\">\n" + fields + "\n<p><button type=\"submit\">Save</button></p>\n</form>";
    }

    /**
     * The files uploaded with a multipart form, each saved to a temporary file.
     */
    private static Map<String, File> uploads(HttpServletRequest request) throws Exception
    {
        Map<String, File> files = new HashMap<>();
        // Requests that are not multipart carry no files, and getParts would throw on them, so
        // they get an empty map.
        if (request.getContentType() == null || !request.getContentType().startsWith("multipart/"))
            return files;
        for (Part part : request.getParts())
        {
            // Parts without a submitted file name are plain text fields, already read through
            // getParameterMap, or file inputs left empty.
            if (part.getSubmittedFileName() == null || part.getSubmittedFileName().isEmpty())
                continue;
            File file = File.createTempFile("upload", null);
            // The file is deleted only when the JVM exits, so it outlives the request.
            file.deleteOnExit();
            try (InputStream in = part.getInputStream())
            {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Keyed by the form field name; a second file under the same field name replaces the
            // first.
            files.put(part.getName(), file);
        }
        return files;
    }
}
