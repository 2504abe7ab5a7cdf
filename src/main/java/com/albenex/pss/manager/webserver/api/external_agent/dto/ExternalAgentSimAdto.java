/*
 * Describes one SIM entry (its iccid, card or eSIM type, readiness status and whether it is the
 * active one), with value equality over all four fields.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Objects;

public class ExternalAgentSimAdto
{
    public enum SimType
    {
        sim_card,
        esim
    }

    public enum ExternalAgentSimStatus
    {
        ready,
        not_ready,
        pin_required,
        puk_required,
        network_locked,
        perm_disabled,
        card_io_error,
        card_restricted
    }

    public String iccid;
    public SimType type;
    public ExternalAgentSimStatus status;
    /**
     * ExternalAgentGsmStatusAdto picks the first entry with this flag set as the active SIM.
     */
    public boolean active;
    /** PIN or PUK retries left; not part of equality */
    public Integer retriesRemaining;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        ExternalAgentSimAdto that = (ExternalAgentSimAdto) o;
        // Active takes part in equality, so the same card compares unequal once its active flag
        // flips.
        return active == that.active && Objects.equals(iccid, that.iccid) && type == that.type
                && status == that.status;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(iccid, type, status, active);
    }
}
