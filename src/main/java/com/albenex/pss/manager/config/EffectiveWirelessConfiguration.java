/*
 * Builds an immutable snapshot of a device's wireless settings from a wifi profile, the user's own
 * networks and a static IP config. from() walks the profile's network list in order, copying
 * ordinary networks and expanding the user-networks placeholder into one entry per user network,
 * so user networks land at the placeholder's position. The query methods then combine the merged
 * list with the profile-wide flags. A null profile gives the same result as empty().
 */
package com.albenex.pss.manager.config;

import com.albenex.pss.manager.json.WifiMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * An immutable effective wireless config object that is exposed to the rest
 * of the manager.
 */
public class EffectiveWirelessConfiguration {

   /**
    * Merged list in the order from() built it; the constructor wraps it so callers of getNetworks
    * cannot change it.
    */
   private final List<WifiNetworkWithBehaviourAndStaticIpCdto>
      networks;
   private final boolean lteEnabled;
   private final boolean enableLiveStreaming;
   private final boolean enableWifiDownload;
   /**
    * True when the profile set a userNetworkPosition, even if no user networks were supplied, so
    * anyNetworkBehaviourMatches can still test userNetworkBehaviour.
    */
   private final boolean hasUserNetworkSlot;
   private final WifiNetworkBehaviourCdto userNetworkBehaviour;

   private EffectiveWirelessConfiguration(
      List<WifiNetworkWithBehaviourAndStaticIpCdto> networks,
      boolean lteEnabled, boolean enableLiveStreaming, boolean enableWifiDownload,
      boolean hasUserNetworkSlot, WifiNetworkBehaviourCdto userNetworkBehaviour) {
      // unmodifiableList wraps the list as a view rather than copying it; from() and empty() both
      // pass a freshly built list that nothing else keeps.
      this.networks = Collections.unmodifiableList(networks);
      this.lteEnabled = lteEnabled;
      this.enableLiveStreaming = enableLiveStreaming;
      this.enableWifiDownload = enableWifiDownload;
      this.hasUserNetworkSlot = hasUserNetworkSlot;
      this.userNetworkBehaviour = userNetworkBehaviour;
   }

   public static EffectiveWirelessConfiguration from(
      WifiProfileCdto wifiProfile, List<WifiNetworkWithStaticIpCdto> userNetworks,
      StaticIpAddressConfigCdto staticIpConfig) {
      if (wifiProfile == null) {
         return empty();
      }
      List<WifiNetworkWithBehaviourAndStaticIpCdto> mergedNetworks = new ArrayList<>();
      if (wifiProfile.networks != null) {
         for (WifiNetworkCdto network : wifiProfile.networks) {
            // Ordinary networks get the profile-wide static IP config and their own behaviour,
            // while a placeholder met with null userNetworks adds nothing; e.g. profile [A,
            // placeholder, B] with user networks [U1, U2] yields [A, U1, U2, B].
            if (!network.isUserNetworksPlaceholder) {
               mergedNetworks.add(new WifiNetworkWithBehaviourAndStaticIpCdto(
                  network, staticIpConfig, network.behaviour, WifiMode.infrastructure));
            } else if (userNetworks != null) {
               // the placeholder is expanded into the user's own networks
               for (WifiNetworkWithStaticIpCdto userNetwork : userNetworks) {
                  // Each user network keeps its own static IP config but takes the profile's
                  // shared userNetworkBehaviour; every merged entry uses infrastructure mode.
                  mergedNetworks.add(new WifiNetworkWithBehaviourAndStaticIpCdto(
                     userNetwork.wifiNetwork, userNetwork.staticIpAddressConfig,
                     wifiProfile.userNetworkBehaviour, WifiMode.infrastructure));
               }
            }
         }
      }
      // userNetworkPosition is used only as a presence flag here; its value is not read.
      return new EffectiveWirelessConfiguration(
         mergedNetworks, wifiProfile.lteEnabled, wifiProfile.enableLiveStreaming,
         wifiProfile.enableWifiDownload, wifiProfile.userNetworkPosition != null,
         wifiProfile.userNetworkBehaviour);
   }

   public static EffectiveWirelessConfiguration empty() {
      // No networks, every flag false and no user behaviour, so isDisabled returns true.
      return new EffectiveWirelessConfiguration(
         new ArrayList<>(), false, false, false, false, null);
   }

   public boolean hasNoWifiNetworks() {
      return networks.isEmpty();
   }

   public boolean isDisabled() {
      // LTE alone keeps the configuration enabled even with an empty network list.
      return !lteEnabled && hasNoWifiNetworks();
   }

   public boolean isLteEnabled() {
      return lteEnabled;
   }

   public boolean isLiveStreamingEnabled() {
      // True if the profile flag is set or any merged network's behaviour enables either streaming
      // kind; networks with a null behaviour are skipped.
      return enableLiveStreaming || networks.stream().anyMatch(
         n -> n.behaviour != null && (n.behaviour.streamingEnabled || n.behaviour.pss4StreamingEnabled));
   }

   public boolean isWifiDownloadEnabled() {
      return enableWifiDownload;
   }

   /**
    * Return whether any of the configured wifi network behaviours matches the given predicate.
    */
   public boolean anyNetworkBehaviourMatches(Predicate<WifiNetworkBehaviourCdto> predicate) {
      // Each merged network's behaviour is passed to the predicate without a null check.
      if (networks.stream().anyMatch(n -> predicate.test(n.behaviour))) {
         return true;
      }
      // Falls back to the user slot's behaviour, which counts even when no user network was
      // expanded, e.g. a placeholder present but userNetworks null or empty.
      return hasUserNetworkSlot && userNetworkBehaviour != null && predicate.test(
         userNetworkBehaviour);
   }

   /**
    * Returns the unmodifiable view, so add or remove calls throw UnsupportedOperationException.
    */
   public List<WifiNetworkWithBehaviourAndStaticIpCdto> getNetworks() {
      return this.networks;
   }

}
