/*
 * Builds the managed ONVIF channel blocks from the stored RTSP outputs and their stored IP or
 * domain entries, and reports whether the stored configuration needs rewriting. initialise first
 * lets isConfigurationModified rebuild the IP list in place when the block size has changed. It
 * then has assignOutputsToBlocks turn each stored IP into a block filled with its range of
 * outputs. Any outputs left over go into newly created blocks through the AssignmentDriver. The
 * caller's managedBlocks list and the blockOutputCount counter are shared across these steps, and
 * outputs are consumed strictly by index.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.RtspOutputIpAdto;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

//this class is responsible for initialising multi-mode managed onvif configuration from the stored outputs and ips/domains
public class OnvifManagedMultiModeInitialiser {
  
  private static final Log LOG = Log.makeLog();

  private final Logic logic;
  private final OnvifChannelAssignmentManager manager;
  private final AssignmentDriver assignmentDriver;

  /**
   * Caller-owned list that assignOutputsToBlocks appends to; its size is compared with maxBlocks,
   * where a maxBlocks of 0 means no block limit and any positive value caps growth.
   */
  private final List<OnvifAssignedChannelBlock> managedBlocks;
  private final int maxBlocks;
  private final int maxChannelsPerBlock;
  
  
  private final int rtspOutputsPerIp;
  private final Map<String, String> mappings;
  
  public OnvifManagedMultiModeInitialiser(Logic logic, OnvifChannelAssignmentManager manager, AssignmentDriver assignmentDriver,
      List<OnvifAssignedChannelBlock> managedBlocks, int maxBlocks, int maxChannelsPerBlock) {
    
    this.logic = logic;
    this.manager = manager;
    this.assignmentDriver = assignmentDriver;
    
    this.managedBlocks = managedBlocks;
    this.maxBlocks = maxBlocks;
    this.maxChannelsPerBlock = maxChannelsPerBlock;
    
    // Read once at construction and used only when rebuilding the IP list in MULTI_IP mode.
    this.rtspOutputsPerIp = logic.getInitSettings().getRtspOutputsPerIp();
    this.mappings = logic.getInitSettings().getRtspIpMappings();

  }
  
  /**
   * Returns true when the incoming flag was true, the IP list was rebuilt, more IPs are stored
   * than maxBlocks allows, or a new block had to be created; outputs and outputIps are both
   * modified in place.
   */
  public boolean initialise(boolean modifiedConfiguration, List<RtspOutput> outputs, List<RtspOutputIp> outputIps) {

    //get the updated configuration - if the number of channels per block has changed, for example
    modifiedConfiguration = isConfigurationModified(modifiedConfiguration, outputs, outputIps);
    
    //if the current number of ips exceeds the max blocks then force a configuration update
    //this allows for a reduction in the number of usable onvif interfaces to be handled automatically
    if (maxBlocks > 0 && maxBlocks < outputIps.size()) {
      modifiedConfiguration = true;
    }
    
    //can track the outputs that we used for assignments
    AtomicInteger blockOutputCount = new AtomicInteger();
    
    //first we create and populate blocks up to max blocks according to the existing ips
    //return the total number of channel slots populated, including nulls, on ip boundaries
    int count = assignOutputsToBlocks(outputs, outputIps, blockOutputCount);
    
    //if outputs remain and there is room for more blocks, create new blocks for them
    if (count < outputs.size() && (maxBlocks == 0 || managedBlocks.size() < maxBlocks)) {
      
      // After assignOutputsToBlocks, blockOutputCount equals count, so i is the number of outputs
      // still unplaced and they are read from index count onward; for example, 10 outputs and two
      // IPs covering 0-3 and 4-7 give count 8, so outputs 8 and 9 are added here.
      int i = outputs.size() - count;
      
      OnvifAssignedChannelBlock block;
      // Counts slots filled in the current new block, not counting the last remaining output, so
      // another block is created only when at least one output is still waiting; with
      // maxChannelsPerBlock 4, the fifth leftover output starts a second new block.
      int channels = 0;
      
      try {
        block = manager.createOnvifChannelBlock();
        modifiedConfiguration = true;
      } catch (Exception e) {
        LOG.error(e, "Problem creating new block.");
        return modifiedConfiguration;
      }
      
      
      while (i-- > 0) {
        RtspOutput output = outputs.get(blockOutputCount.intValue());
        
        boolean ok;
        
        //try to assign the output. if that fails, we break
        if (output != null) {
          ok = assignmentDriver.tryToAdd(block, output.getDevice(), output.getOperator());
          
        } else {
          //null output - try to add a null anyway
          ok = assignmentDriver.tryToAdd(block, null, null);

        }
        
        //if the assignment failed, we break and do nothing with the remaining channels
        

        if (ok) {
          blockOutputCount.incrementAndGet();
          if (i > 0) {
            ++channels;
            if (channels >= maxChannelsPerBlock) {
              //stop if no more blocks can be added
              if (maxBlocks > 0 && managedBlocks.size() == maxBlocks) {
                break;
              }
              try {
                block = manager.createOnvifChannelBlock();
                modifiedConfiguration = true;

              } catch (Exception e) {
                LOG.error(e, "Problem creating new block.");
                return modifiedConfiguration;

              }
              channels = 0;
            }
          }
        } else {
          break;
        }
      }
    }
    
    // Reached when an add failed, the block limit was hit, or no new block was allowed, so some
    // outputs have no slot.
    if (blockOutputCount.intValue() < outputs.size()) {
      //not every output could be given a place in a block, so issue a warning
      
      manager.issueNoSpaceWarning();
      
      blockOutputCount.set(outputs.size());
    }
    
    modifiedConfiguration |= blockOutputCount.intValue() != outputs.size();
    
    return modifiedConfiguration;

  }
  
  //we will assign up to max blocks according to which assignment mode is selected
  //return the number of channels assigned to a "space" in a block, including those with null outputs
  int assignOutputsToBlocks(List<RtspOutput> outputs, List<RtspOutputIp> outputIps, AtomicInteger blockOutputCount) {
    
    // Includes slots past the end of outputs, so count can exceed outputs.size(), in which case
    // initialise creates no new blocks.
    int count = 0;
    
    for (RtspOutputIp rtspOutputIp: outputIps) {
      
      //stop reconfiguring when we reach max blocks
      if (maxBlocks > 0 &&  managedBlocks.size() == maxBlocks) {
        break;
      }
      
      // Each stored IP becomes a fresh block in list order and is linked to that IP.
      OnvifAssignedChannelBlock block = manager.getNewOnvifChannelBlock();
      managedBlocks.add(block);
      block.outputIp = rtspOutputIp;
      
      //this shoud be maxChannelsPerBlock unless there has been an rtspOutputsPerIp change, but handle this just in case
      for (int i = rtspOutputIp.getAssignedStart(); i <= rtspOutputIp.getAssignedEnd(); ++i) {
        
        ++count;
        if (i < outputs.size()) {
          RtspOutput output = outputs.get(i);
          //null out the opposite mode for this output
          
          if (output != null) {
            // Only one of device or operator is kept, depending on the assignment mode, so an
            // output is never matched both ways.
            switch (manager.getAssignmentMode()) {
              case ASSIGNED_OPERATOR:
                output.setDevice(null);
                break;
              case VISIBLE_DEVICE:
              case CONNECTED_VISIBLE_DEVICE:
                output.setOperator(null);
                break;
              default:
                break;
            }
          }
          
          // A placeholder null keeps each slot's position aligned with its output index when the
          // output carries neither a device nor an operator.
          block.addOutput(output != null && (output.isDeviceOutput() || output.isOperatorOutput()) ? output : null);
          blockOutputCount.incrementAndGet();
          
          if (output != null) {
            // Every non-null output in range is registered with the driver, including ones stored
            // in the block as a null placeholder.
            assignmentDriver.initAddOutput(output);
          }
          
        } else {
          //out of range
          block.addOutput(null);
          blockOutputCount.incrementAndGet();
        }
      }
    }
    return count;
  }
  
  
  //get the latest set of ips to be assigned if the number of outputs per ip has changed, using the ips or domains
  //that are available
  boolean isConfigurationModified(boolean modifiedConfiguration, List<RtspOutput> outputs,
      List<RtspOutputIp> outputIps) {
    // Only the first IP's span is checked, for example start 0 and end 3 gives 4, and it is
    // compared with maxChannelsPerBlock.
    if (!outputIps.isEmpty()) {
      //check that the block size is the same as maxChannelsPerBlock. if this is different, we need to adjust this
  
      RtspOutputIp outputIp = outputIps.getFirst();
      int channelsInBlock = outputIp.getAssignedEnd() - outputIp.getAssignedStart() + 1;
      if (channelsInBlock != maxChannelsPerBlock) {
  
        modifiedConfiguration = true;
  
        try {
          List<RtspOutputIpAdto> currentOutputIps;
          
          // MULTI_IP recomputes addresses from the local interfaces and keeps current assignments
          // where possible; any other mode builds one numbered domain block per group of channels.
          if (manager.getDeviceMode() == Settings.RtspMultiDeviceMode.MULTI_IP) {
            currentOutputIps = OnvifRtspUtil.getRtspLatestOutputIps(0, outputs.size(),
                outputIps.stream().map(RtspOutputIpAdto::new).collect(Collectors.toList()), this.rtspOutputsPerIp, mappings);
          } else {
            currentOutputIps = OnvifRtspUtil.getRtspLatestOutputDomains(0, outputs.size(), logic.getInitSettings().getRtspOutputsPerIp());
          }
          
          // The list is replaced in place so the caller sees the new entries; if the computation
          // throws first, the old list stays and only an error is logged, though the method still
          // returns true.
          outputIps.clear();
          outputIps.addAll(currentOutputIps.stream().map(o -> new RtspOutputIp(o.address, o.mac, o.assignedStart, o.assignedEnd, o.parentMac)).collect(Collectors.toList()));
        } catch (Exception e) {
          LOG.error(e, "Problem constructing output ip list");
        }
  
      }
    }
    
    return modifiedConfiguration;
  }

}
