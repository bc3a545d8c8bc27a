/*
 * Checks the global Ansible settings screens and the menu through a Browser whose only services
 * are a Bandana manager and a licence manager. Saving posts the six fields in SAVED, and reading
 * back the configure page or the Bandana manager shows whether they were stored.
 */
package com.ixmezo.bamboo.example;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bandana.BandanaManagerImpl;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManagerImpl;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GlobalSettingsTest
{
    /**
     * The test's own licence manager, holding a valid licence.
     */
    static final PluginLicenseManager LICENSED = () -> Optional.of(() -> true);

    private final BandanaManagerImpl bandana = new BandanaManagerImpl();
    private Browser browser;

    @After
    public void stop() throws Exception
    {
        browser.host.stop();
    }

    /**
     * Six fields and their values; after a licensed save each must come back in the form as
     * name="field" value="value".
     */
    private static final Map<String, String> SAVED = Map.of("forks", "5", "knownhosts", "true", "sshmux", "true", "ansibleglobals", "-v", "globalEnvironmentFilter", "Prod.*", "customExtraVars", "debug=1,dry=1");

    @Test
    public void savedSettingsShowAgainWithDefaultsForTheUnsetOnes() throws Exception
    {
        browser = new Browser(List.of(bandana, LICENSED));

        browser.post("/admin/ansible/saveAnsible.action", SAVED);
        String form = browser.get("/admin/ansible/configureAnsible.action").body();

        SAVED.forEach((name, value) -> assertTrue(name, form.contains("name=\"" + name + "\" value=\"" + value + "\"")));
        // Fields absent from SAVED show these defaults, leading and trailing spaces included.
        assertTrue(form.contains("name=\"sshopts\" value=\" -o TCPKeepAlive=yes -o ServerAliveInterval=10 -o ConnectTimeout=20 -o ConnectionAttempts=3 \""));
        assertTrue(form.contains("name=\"cypher\" value=\" aes128-gcm@openssh.com,aes128-ctr \""));
        assertTrue(form.contains("name=\"sedfilter\" value=\".*secret.*\""));
    }

    @Test
    public void withoutLicenceEveryFieldSaysSoAndSavingStoresNothing() throws Exception
    {
        browser = new Browser(List.of(bandana, new PluginLicenseManagerImpl()));

        browser.post("/admin/ansible/saveAnsible.action", SAVED);
        String form = browser.get("/admin/ansible/configureAnsible.action").body();

        // The limit -1 keeps trailing empty strings, so parts minus one counts every occurrence,
        // even at the end: "aXbX" split on X gives a, b and an empty string, three parts for two
        // matches.
        assertEquals(9, form.split("value=\"License not found\"", -1).length - 1);
        for (String key : List.of("ansible.plugin.forks", "com.ixmezo.ansible.environment.filter", "com.ixmezo.ansible.environment.extravars"))
            assertNull(bandana.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, key));
    }

    @Test
    public void licensedOnlyItemsShowOnlyWhileLicensed() throws Exception
    {
        browser = new Browser(List.of(bandana, new PluginLicenseManagerImpl()));
        String unlicensed = browser.get("/").body();
        // Stopped before the second host starts, since browser is replaced and the After method
        // stops only the licensed host.
        browser.host.stop();
        browser = new Browser(List.of(bandana, LICENSED));
        String licensed = browser.get("/").body();

        assertTrue(unlicensed.contains(">Ansible settings<"));
        assertFalse(unlicensed.contains(">Custom Deployments<"));
        assertTrue(licensed.contains(">Custom Deployments<"));
    }
}
