/*
 * Works out which address and MAC each block of RTSP output channels should use. Block i always
 * covers channel indices i*outputsPerIp through (i+1)*outputsPerIp-1. In domain mode, every block
 * sits on the base interface and gets its block number as its address. In multi-IP mode, the up
 * IPv4 non-loopback addresses are collected per MAC. calculateLatestRtspOutputIps then keeps
 * earlier assignments that still exist, gives free addresses the first open block index, and
 * closes gaps. Finally it flattens the per-MAC lists into one list. Configured address mappings
 * replace the published address while the real local address is still used for matching.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.RtspOutputIpAdto;
import com.albenex.pss.util.NetworkUtil;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

public class OnvifRtspUtil {

  /**
   * Resolves the address to the local interface that carries it and wraps that interface's
   * hardware address.
   */
  public static RtspNetworkInterface getRtspNetworkInterface(String baseAddress) throws SocketException, UnknownHostException {
    NetworkInterface netif = NetworkInterface.getByInetAddress(InetAddress.getByName(baseAddress));
    return new RtspNetworkInterface(netif.getHardwareAddress());
  }
  
  /**
   * The address is the 1-based block number; for example, blockIndex 2 with outputsPerIp 4 gives
   * address "3" and channels 8 to 11. The second argument is the parent MAC and the third is the
   * per-block MAC from iface.rotate.
   */
  public static RtspOutputIpAdto buildRtspOutputIpAdto(RtspNetworkInterface iface, int outputsPerIp, int blockIndex) {
    return new RtspOutputIpAdto(
        String.valueOf(blockIndex + 1), 
        iface.macAddress, 
        StringUtil.toMac(iface.rotate(blockIndex), "-"), 
        (blockIndex) * outputsPerIp, 
        (blockIndex + 1) * outputsPerIp - 1);
    
  }
    
  /**
   * Mutates addressMap lists and sets Addr.mac on every local address that ends up holding a
   * block, which is how later passes tell taken addresses from free ones.
   */
  public static List<RtspOutputIpAdto> calculateLatestRtspOutputIps(List<RtspOutputIpAdto> currentIps, RtspNetworkInterface baseInterface, RtspNetworkInterface.Addr baseAddr,
      Collection<RtspNetworkInterface> macInterfaces,
      Map<String, List<RtspOutputIpAdto>> addressMap, int outputsPerIp, int blockCount, Map<String, String> ipAddressMappings) {
    
    //the currently assigned ips tell us where to put things
    //ips whose block index is beyond the required block count are skipped
    for (RtspOutputIpAdto ip: currentIps) {
      if (ip.parentMac == null) {
        continue;
      }
      List<RtspOutputIpAdto> list = addressMap.get(ip.parentMac);
      if (list == null) {
        continue;
      }
      // Maps a stored entry back to its block index; for example, assignedStart 8 with 4 outputs
      // per IP gives index 2, and a later entry at the same index overwrites an earlier one.
      int index = ip.assignedStart / outputsPerIp;
      if (index >= blockCount) {
        continue;
      }
      list.set(index, ip);
    }
    
    //for each interface we step through our list by position, and ensure that the assigned ip is present on the interface
    //if it is not found then its position becomes null
    
    for (RtspNetworkInterface iface: macInterfaces) {
      List<RtspOutputIpAdto> list = addressMap.get(iface.macAddress);
      if (list != null) {
        for (int i = 0; i < list.size(); ++i) {
          RtspOutputIpAdto ip = list.get(i);
          if (ip == null) {
            continue;
          }
          //ip exists, try to find it. if not found, null out this element
          boolean found = false;
          for (RtspNetworkInterface.Addr addr: iface.addresses) {
            if (ip.address.equals(addr.address)) {
              //ip is found on this interface, keep its mac
              addr.mac = ip.mac;
              found = true;
              break;
            }
          }
          if (!found) {
            //ip was assigned but no longer exists on the interface
            list.set(i, null);
          }
          
        }
      }
    }
    
    for (RtspNetworkInterface iface: macInterfaces) {
      //get the list of assigned ips for the interface
      List<RtspOutputIpAdto> list = addressMap.computeIfAbsent(iface.macAddress, 
          s -> new ArrayList<RtspOutputIpAdto>(Collections.nCopies(blockCount, null)));
      	
      //if we are on the base interface, we try to fill an index with the base address (if it has no mac yet)
      if (baseInterface == iface && baseAddr.mac == null) {
        for (int i = 0; i < list.size(); ++i) {
          RtspOutputIpAdto ip = list.get(i);
          if (ip == null) {
            buildOutputIpAdto(outputsPerIp, iface, list, baseAddr, i, ipAddressMappings);
            break;
          }
        }
      }
      
      //for all the other addresses, proceed with assignments where there is not already a mac
      for (RtspNetworkInterface.Addr addr: iface.addresses) {
        if (addr.mac != null) {
          continue;
        }
        
        // Each untaken address takes the first empty index; when none is empty, the address gets
        // no block.
        for (int i = 0; i < list.size(); ++i) {
          RtspOutputIpAdto ip = list.get(i);
          if (ip == null) {
            buildOutputIpAdto(outputsPerIp, iface, list, addr, i, ipAddressMappings);
            break;
          }
        }
        
      }
      
      //tidy up any gaps in the assignments after everything is done
      boolean gapFound = true;
      // Moves the last filled entry into the first empty slot until none remain after a gap; for
      // example, [A, null, B] becomes [A, B', null].
      while (gapFound) {
        gapFound = false;
        int firstEmpty = -1;
        int lastFull = -1;
        for (int i = 0; i < list.size(); ++i) {
          if (firstEmpty < 0 && list.get(i) == null) {
            firstEmpty = i;
          }
          if (list.get(i) != null) {
            lastFull = i;
          }
        }
        if (firstEmpty >= 0 && lastFull > firstEmpty) {
          gapFound = true;
          //something to build. we create then null out the lastFull item
          RtspOutputIpAdto ip = list.get(lastFull);
          for (RtspNetworkInterface.Addr addr: iface.addresses) {
            if (addr.address.equals(ip.address)) {
              // The entry is rebuilt rather than moved, so its channel range and rotated MAC match
              // the new index.
              buildOutputIpAdto(outputsPerIp, iface, list, addr, firstEmpty, ipAddressMappings);
              list.set(lastFull, null);
              break;
            }
          }
        }

      }
      
     //finally, the remaining nulls (if any) will get eliminated from the map when we flatten it
      
      
    }
    

    
    // Because addressMap is a TreeMap, the result is ordered by parent MAC string and then by
    // block index, with empty slots dropped.
    return addressMap.values().stream().flatMap(List::stream).filter(Objects::nonNull).toList();

  }
  
  /**
   * The mapped address is what gets published, while addr.mac records the block MAC against the
   * real local address.
   */
  private static void buildOutputIpAdto(int outputsPerIp, RtspNetworkInterface iface, List<RtspOutputIpAdto> list, RtspNetworkInterface.Addr addr, int index, Map<String, String> ipAddressMappings) {
    String mappedAddress = ipAddressMappings.get(addr.address);
    
    RtspOutputIpAdto adto = new RtspOutputIpAdto(
        mappedAddress != null ? mappedAddress : addr.address, 
        iface.macAddress, 
        StringUtil.toMac(iface.rotate(index), "-"), 
        (index) * outputsPerIp, 
        (index + 1) * outputsPerIp - 1);
    list.set(index, adto);
    addr.mac = adto.mac;
  }
  
  
  /**
   * An outputsCount of zero or less falls back to the actual output count.
   */
  public static List<RtspOutputIpAdto> getRtspLatestOutputDomains(long outputsCount, int actualRtspOutputsCount, int outputsPerIp) throws Exception {
    if (outputsCount <= 0) {
      outputsCount = actualRtspOutputsCount;
    }
    
    String baseAddress = NetworkUtil.getPreferredBaseAddress();
    
    RtspNetworkInterface iface = getRtspNetworkInterface(baseAddress);
    
    // Rounds up to a whole number of blocks; for example, 10 outputs with 4 per IP gives 12
    // channels and 3 blocks.
    int roundedChannelCount = (int) (outputsCount + (outputsCount % outputsPerIp == 0 ? 0 : outputsPerIp - (outputsCount % outputsPerIp)));
    int blockCount = roundedChannelCount / outputsPerIp;
    
    List<RtspOutputIpAdto> outputIpAdtos = new ArrayList<RtspOutputIpAdto>(Collections.nCopies(blockCount, null));

    //one block per index on the base interface, with a rotated mac
    for (int index = 0; index < blockCount; ++index) {
      RtspOutputIpAdto adto = buildRtspOutputIpAdto(iface, outputsPerIp, index);
      outputIpAdtos.set(index, adto);
    }
    
    return outputIpAdtos;
    
  }


  public static List<RtspOutputIpAdto> getRtspLatestOutputIps(long outputsCount, int actualRtspOutputsCount, List<RtspOutputIpAdto> currentIps,
      int outputsPerIp, Map<String, String> ipAddressMappings) throws Exception {
    
    if (outputsCount <= 0) {
      outputsCount = actualRtspOutputsCount;
    }
    
    //try to generate a set of output ips, including a base outputip target where we found a preferred base address
    
    //recomputed on each call
    String baseAddress = NetworkUtil.getPreferredBaseAddress();
    if (baseAddress == null) {
      throw new IOException("Problem with base address");
    }
    
    RtspNetworkInterface baseInterface = null;
    RtspNetworkInterface.Addr baseAddr = null;
    
    //1 mac = 1x RtspNetworkInterface = x RtspNetworkInterface.Addr
    LinkedHashMap<String, RtspNetworkInterface> macInterfaceMap = new LinkedHashMap<>();
    
    //calculate number of required blocks
    int roundedChannelCount = (int) (outputsCount + (outputsCount % outputsPerIp == 0 ? 0 : outputsPerIp - (outputsCount % outputsPerIp)));
    int blockCount = roundedChannelCount / outputsPerIp;
    
    Map<String, List<RtspOutputIpAdto>> addressMap = new TreeMap<>();

    try {
      //enumerate the network interfaces of this machine
      Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

      while (networkInterfaces.hasMoreElements()) {
        NetworkInterface networkInterface = networkInterfaces.nextElement();

        //if the interface is down, drop it
        if (!networkInterface.isUp()) continue;

        // Interfaces whose MAC string comes back null are skipped and get no block list.
        String mac = StringUtil.toMac(networkInterface.getHardwareAddress(), "-");
        if (mac == null) {
          continue;
        }
        
        //create an empty block list for this mac
        addressMap.computeIfAbsent(
            mac, 
            s -> new ArrayList<>(Collections.nCopies(blockCount, null)));
        
        //check network interface is already in the list. otherwise we add it
        RtspNetworkInterface iface = macInterfaceMap.get(mac);
        if (iface == null) {
          iface = new RtspNetworkInterface(networkInterface.getHardwareAddress());
          macInterfaceMap.put(mac, iface);
        }
        
        // Only IPv4, non-loopback addresses can hold a block.
        for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
            //drop loopback and ipv6 addresses

            //if loopback then continue
            if (interfaceAddress.getAddress().isLoopbackAddress()) {
              continue;
            }
            //if ipv6 address, then continue
            if (interfaceAddress.getAddress() instanceof Inet6Address) {
              continue;
            }
            
            String address = interfaceAddress.getAddress().getHostAddress();
            
            RtspNetworkInterface.Addr addr = new RtspNetworkInterface.Addr(address);
            
            boolean newAddress = iface.addresses.add(addr);
            
            // The base address is recorded only when add reports it as new for this interface.
            if (newAddress) {
              //if this is the base address then remember the interface and address for it
              
              if (address.equals(baseAddress)) {
                baseInterface = iface;
                baseAddr = addr;
              }
            }
        }        
      }
    } catch (SocketException e) {
      throw e;
    }
    
    // The TreeSet sets the order in which interfaces are processed, following
    // RtspNetworkInterface's natural ordering.
    return calculateLatestRtspOutputIps(currentIps, baseInterface, baseAddr, new TreeSet<RtspNetworkInterface>(macInterfaceMap.values()), addressMap, outputsPerIp, 
        blockCount, ipAddressMappings);
    
  }

  

  /**
   * Converts the stored entries to transfer objects in stored order, showing the mapped address
   * where a mapping exists.
   */
  public static List<RtspOutputIpAdto> getRtspOutputIps(Settings settings, Map<String, String> ipAddressMappings) {
    List<RtspOutputIpAdto> outputIpAdtos = new ArrayList<>();
    for (RtspOutputIp outputIp : settings.getRtspOutputIps()) {
      
      String mappedAddress = ipAddressMappings.get(outputIp.getAddress());
      
      RtspOutputIpAdto adto = new RtspOutputIpAdto(mappedAddress != null ? mappedAddress : outputIp.getAddress(), outputIp.getParentMac(), outputIp.getMac(), outputIp.getAssignedStart(), outputIp.getAssignedEnd()); 
      
      outputIpAdtos.add(adto);
    }
    return outputIpAdtos;
  }
}
