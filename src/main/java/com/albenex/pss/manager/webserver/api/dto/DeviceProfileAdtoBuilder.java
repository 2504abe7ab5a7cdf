/*
 * Fills a DeviceProfileAdto in place through a fluent chain: controlSet picks or creates the
 * control set for a list of device types, ControlSetBuilder adds or overwrites gesture mappings in
 * it, and GestureRuleBuilder appends rules to its rules list. The builders hold references to the
 * same DTO objects, so every call changes the profile passed to the outer constructor. A rule is
 * recorded only when then is called, combining the trigger given to on with the conditions
 * gathered by iff since the previous then.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAdto.DeviceProfileAction;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAdto.DeviceProfileConditionAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAdto.DeviceProfileControl;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAdto.DeviceProfileControlRuleAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAdto.DeviceProfileControlSetAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAdto.DeviceProfileDeviceType;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAdto.DeviceProfileGesture;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAdto.DeviceProfileGestureMappingAdto;
import com.albenex.pss.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

class DeviceProfileAdtoBuilder {
    DeviceProfileAdto profile;

    public DeviceProfileAdtoBuilder(DeviceProfileAdto profile) {
        this.profile = profile;
    }

    /**
     * Returns a builder for the first existing control set that CollectionUtil.matches pairs with
     * these device types; otherwise appends a new set. The list is created on first use when the
     * profile has none.
     */
    public ControlSetBuilder controlSet(List<DeviceProfileDeviceType> deviceTypes) {
        if (profile.controlSets == null) {
            profile.controlSets = new ArrayList<DeviceProfileAdto.DeviceProfileControlSetAdto>();
        }
        for (DeviceProfileControlSetAdto controlSet : profile.controlSets) {
            if (CollectionUtil.matches(controlSet.deviceTypes, deviceTypes)) {
                return new ControlSetBuilder(controlSet);
            }
        }
        DeviceProfileControlSetAdto controlSet = new DeviceProfileControlSetAdto();
        // The caller's list is stored by reference, so later changes to it show up in the profile.
        controlSet.deviceTypes = deviceTypes;
        profile.controlSets.add(controlSet);
        return new ControlSetBuilder(controlSet);
    }

    static class ControlSetBuilder {
        DeviceProfileControlSetAdto controlSet;
        
        public ControlSetBuilder(DeviceProfileControlSetAdto controlSet) {
            this.controlSet = controlSet;
            // Ensures both lists exist, so gesture and on can add to them without null checks.
            if (controlSet.gestures == null) {
                controlSet.gestures = new ArrayList<DeviceProfileAdto.DeviceProfileGestureMappingAdto>();
            }
            if (controlSet.rules == null) {
                controlSet.rules = new ArrayList<DeviceProfileAdto.DeviceProfileControlRuleAdto>();
            }
        }

        /**
         * Acts as an upsert: a mapping for the same control and gesture pair is updated in place,
         * so calling this twice keeps one entry holding the last action and allowedActions.
         */
        public void gesture(DeviceProfileControl control, DeviceProfileGesture gesture, 
                            DeviceProfileAction action, 
                            List<DeviceProfileAction> allowedActions) {
            DeviceProfileGestureMappingAdto mapping = findGesture(control, gesture);
            if (mapping == null) {
                mapping = new DeviceProfileGestureMappingAdto();
                mapping.control = control;
                mapping.gesture = gesture;
                controlSet.gestures.add(mapping);
            }
            mapping.allowedActions = allowedActions;
            mapping.action = action;
        }

        /**
         * Linear search comparing control and gesture with ==; returns the first match, or null
         * when none is found.
         */
        public DeviceProfileGestureMappingAdto findGesture(DeviceProfileControl control, 
                                                           DeviceProfileGesture gesture) {
            for (DeviceProfileGestureMappingAdto gestureMapping: controlSet.gestures) {
                if (gestureMapping.control == control
                    && gestureMapping.gesture == gesture) {
                    return gestureMapping;
                }
            }
            return null;
        }

        /**
         * The rules list is normally created already by the constructor; the check keeps rule
         * building from failing if it is null.
         */
        public GestureRuleBuilder on(DeviceProfileControl control, DeviceProfileGesture gesture, DeviceProfileAction action) {
            if (controlSet.rules == null) {
                controlSet.rules = new ArrayList<DeviceProfileAdto.DeviceProfileControlRuleAdto>();
            }
            return new GestureRuleBuilder(controlSet, control, gesture, action);
        }
    }

    static class GestureRuleBuilder {
        DeviceProfileControlSetAdto controlSet;
        DeviceProfileConditionAdto on;
        /**
         * Conditions collected by iff for the rule now being built; replaced with a fresh list
         * after each then.
         */
        List<DeviceProfileConditionAdto> conditions = new ArrayList<DeviceProfileAdto.DeviceProfileConditionAdto>();

        public GestureRuleBuilder(DeviceProfileControlSetAdto controlSet, 
                                  DeviceProfileControl control,
                                  DeviceProfileGesture gesture, 
                                  DeviceProfileAction action) {
            this.controlSet = controlSet;
            // This single trigger object becomes userChange of every rule this builder emits.
            on = cond(control, gesture, action);
        }

        /**
         * Adds one more condition to the pending rule; conditions pile up until then is called.
         */
        public GestureRuleBuilder iff(DeviceProfileControl control, DeviceProfileGesture gesture, DeviceProfileAction action) {
            conditions.add(cond(control, gesture, action));
            return this;
        }

        /**
         * Emits a rule and returns this, so chaining another iff or then adds a second rule with
         * the same trigger. Example: on(A).iff(B).then(C).then(D) yields two rules, [B] to C and
         * [] to D.
         */
        public GestureRuleBuilder then(DeviceProfileControl control, 
                                       DeviceProfileGesture gesture,
                                       DeviceProfileAction action) {
            DeviceProfileControlRuleAdto rule = new DeviceProfileControlRuleAdto();
            rule.userChange = on;
            rule.conditions = conditions;
            rule.action = cond(control, gesture, action);
            controlSet.rules.add(rule);
            // The list just handed to the rule must not be reused, or later iff calls would change
            // that rule's conditions.
            conditions = new ArrayList<DeviceProfileAdto.DeviceProfileConditionAdto>();
            return this;
        }
        
        /**
         * Packs a control, gesture and action into a condition DTO; used for triggers, conditions
         * and rule actions alike.
         */
        private static DeviceProfileConditionAdto cond(DeviceProfileControl control, 
                                                       DeviceProfileGesture gesture, 
                                                       DeviceProfileAction action) {
            DeviceProfileConditionAdto condition = new DeviceProfileConditionAdto();
            condition.control = control;
            condition.gesture = gesture;   
            condition.action = action;
            return condition;            
        }
    }
}
