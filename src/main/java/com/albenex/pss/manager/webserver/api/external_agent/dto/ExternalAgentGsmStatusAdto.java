/*
 * Holds a device's cellular identity and SIM layout and works out which SIM is active. Reports
 * come in two shapes: a sims list, or a single iccid plus a numeric activeSim. getActiveSim and
 * getActiveIccid check sims first and fall back to the single-SIM fields when it is null. Equality
 * and hashing cover all six fields.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.Objects;

public class ExternalAgentGsmStatusAdto
{
    public String iccid;
    public String imei1;
    public String imei2;
    public List<ExternalAgentSimAdto> sims;
    public Integer activeSim;
    public EsimInfoAdto eSimInfo;

    public ExternalAgentGsmStatusAdto()
    {
    }

    /**
     * With no sims list, a SIM is synthesised from activeSim and iccid: activeSim 1 gives a
     * sim_card, 2 gives an esim, and any other value leaves type null; a null activeSim yields
     * null.
     */
    public ExternalAgentSimAdto getActiveSim()
    {
        if (sims == null)
        {
            if (activeSim != null)
            {
                ExternalAgentSimAdto sim = new ExternalAgentSimAdto();

                sim.active = true;

                if (activeSim == 1)
                {
                    sim.type = ExternalAgentSimAdto.SimType.sim_card;
                }
                else if (activeSim == 2)
                {
                    sim.type = ExternalAgentSimAdto.SimType.esim;
                }

                sim.iccid = iccid;

                return sim;
            }

            return null;
        }

        // When several entries are marked active, the earliest in list order wins; if none is
        // active the result is null.
        return sims.stream().filter(s -> s.active).findFirst().orElse(null);
    }

    /**
     * Unlike getActiveSim, the fallback returns iccid even when activeSim is null.
     */
    public String getActiveIccid()
    {
        if (sims == null)
        {
            return iccid;
        }

        return sims.stream().filter(s -> s.active).map(s -> s.iccid).findFirst().orElse(null);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        if (getClass() != obj.getClass())
        {
            return false;
        }

        ExternalAgentGsmStatusAdto other = (ExternalAgentGsmStatusAdto) obj;

        return StringUtil.areEqual(iccid, other.iccid) && StringUtil.areEqual(imei1, other.imei1)
                && StringUtil.areEqual(imei2, other.imei2) && ObjectUtil.areEqual(sims, other.sims)
                && ObjectUtil.areEqual(activeSim, other.activeSim) && ObjectUtil.areEqual(eSimInfo, other.eSimInfo);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(iccid, imei1, imei2, sims, activeSim, eSimInfo);
    }
}
