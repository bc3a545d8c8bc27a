/*
 * Checks the plug-in descriptor modules WebHost loads: every element naming a class must name a
 * loadable class of each type KINDS lists for its tag, every action's method must exist, and every
 * result and location must name a classpath resource. Each module is checked together with all
 * elements nested inside it.
 */
package com.ixmezo.bamboo.example;

import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.CommonTaskType;
import com.atlassian.bamboo.task.TaskRequirementSupport;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityDefaultsHelper;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.plugin.web.Condition;
import com.ixmezo.bamboo.ansible.conditions.ConditionEvaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class DescriptorTest
{
    /**
     * What the class named by each kind of descriptor element must be.
     */
    private static final Map<String, List<Class<?>>> KINDS = Map.of(
            "taskType", List.of(CommonTaskType.class),
            "configuration", List.of(AbstractTaskConfigurator.class, TaskRequirementSupport.class),
            "capabilityDefaultsHelper", List.of(CapabilityDefaultsHelper.class),
            "component", List.of(ConditionEvaluator.class),
            "action", List.of(BambooActionSupport.class),
            "condition", List.of(Condition.class),
            "servlet", List.of(HttpServlet.class));

    @Test
    public void everyClassAndTemplateNamedExistsAndIsOfItsKind() throws Exception
    {
        int classes = 0;
        // The host is built with no services, only to read its modules.
        for (Element module : new WebHost(List.of()).modules)
        {
            List<Element> elements = new ArrayList<>(List.of(module));
            // getElementsByTagName("*") returns every descendant in document order, not only
            // direct children.
            NodeList nested = module.getElementsByTagName("*");
            for (int i = 0; i < nested.getLength(); i++)
                elements.add((Element) nested.item(i));
            for (Element element : elements)
            {
                if (element.hasAttribute("class"))
                {
                    Class<?> named = Class.forName(element.getAttribute("class"));
                    for (Class<?> kind : KINDS.get(element.getTagName()))
                        assertTrue(named + " is no " + kind, kind.isAssignableFrom(named));
                    classes++;
                }
                if (element.getTagName().equals("action"))
                    Class.forName(element.getAttribute("class")).getMethod(element.getAttribute("method"));
                if (element.getTagName().equals("result"))
                    assertNotNull(element.getTextContent(), getClass().getResource(element.getTextContent().trim()));
                if (element.hasAttribute("location"))
                    assertNotNull(element.getAttribute("location"), getClass().getResource("/" + element.getAttribute("location")));
            }
        }
        // The lower bound fails the test when too few class-naming elements are found, so an empty
        // module list cannot pass.
        assertTrue(classes >= 13);
    }
}
