// Stand-in for Bamboo's API (the host): only what this project calls.
package com.atlassian.bamboo.bandana;

import com.atlassian.bandana.BandanaContext;

public class PlanAwareBandanaContext implements BandanaContext
{
    public static final PlanAwareBandanaContext GLOBAL_CONTEXT = new PlanAwareBandanaContext();
}
