package com.albenex.pss.manager.webserver.testclient;

import com.albenex.devAgent.DevAgentCustomStatusHandler;
import com.albenex.devAgent.impl.dto.ExternalAgentDeviceDto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceStreamState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DiscoveryAdto;

import java.util.function.Consumer;

/**
 * Status handler of the load test's simulated devices: every status report is made by the given
 * filler, which sets the fields a simulated device reports (hardware, firmware capabilities,
 * discovery mode, stream state). The simulated devices keep no custom status of their own.
 */
public class LoacStatusHandler implements DevAgentCustomStatusHandler {

    /** The status report of a simulated device, with the fields real devices add. */
    public static class StatusDto extends ExternalAgentDeviceDto {
        public DiscoveryAdto discovery;
        public DeviceStreamState wsStream;
    }

    private final Consumer<StatusDto> filler;

    public LoacStatusHandler(Consumer<StatusDto> filler) {
        this.filler = filler;
    }

    @Override
    public ExternalAgentDeviceDto createDto() {
        StatusDto dto = new StatusDto();
        filler.accept(dto);
        return dto;
    }

    @Override
    public Object createCustomStatus() {
        return null;
    }

    @Override
    public boolean haveFieldsChanged(Object existingCustomStatus, Object newCustomStatus) {
        return false;
    }

    @Override
    public void copyStatusToDto(ExternalAgentDeviceDto targetDto, Object existingCustomStatus, Object newCustomStatus) {
    }
}
