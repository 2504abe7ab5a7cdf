/*
 * Describes a set of IVR buttons and the groups that gather them, as public-field data objects.
 * Each button has an identifier, a priority used by the two comparators, a label and up to two
 * optional actions: create an incident, and set media properties. Each action carries name/value
 * custom fields. Groups refer to buttons by identifier string, not by object.
 * createTestButtonsConfig builds a fixed five-button, two-group instance from these types.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.manager.logic.ivr.IvrButtonsConfigDto.IvrButtonDto.IvrCreateIncidentActionDto;
import com.albenex.pss.manager.logic.ivr.IvrButtonsConfigDto.IvrButtonDto.IvrCustomFieldDto;
import com.albenex.pss.manager.logic.ivr.IvrButtonsConfigDto.IvrButtonDto.IvrSetMediaPropsActionDto;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.webserver.api.dto.VariantAdto;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class IvrButtonsConfigDto
{
    /**
     * Group membership is held in IvrButtonGroupDto.buttons as strings that match
     * IvrButtonDto.identifier, so renaming a button identifier means updating the group lists as
     * well.
     */
    public List<IvrButtonGroupDto> groups;
    public List<IvrButtonDto> buttons;


    public static class IvrButtonGroupDto
    {
        public String name;
        public boolean exclusive;
        public List<String> buttons;

        /**
         * The no-argument constructors here leave every field at its default, null or false, so
         * callers must set the public fields themselves.
         */
        protected IvrButtonGroupDto()
        {
        }

        public IvrButtonGroupDto(String name, boolean exclusive, List<String> buttons)
        {
            this.name = name;
            this.exclusive = exclusive;
            this.buttons = buttons;
        }
    }

    public static class IvrButtonDto
    {
        /**
         * ASC_PRIORITY puts smaller priority numbers first, so priorities 3 and 1 sort as 1, 3;
         * DESC_PRIORITY swaps the arguments to give 3, 1. Integer.compare avoids the overflow a
         * subtraction could hit at extreme values.
         */
        public static Comparator<IvrButtonDto> ASC_PRIORITY = (o1,o2)->Integer.compare(o1.priority,o2.priority);
        public static Comparator<IvrButtonDto> DESC_PRIORITY = (o1,o2)->Integer.compare(o2.priority,o1.priority);
        public String identifier;
        public int priority;
        public String label;
        /**
         * Either action may be null: in createTestButtonsConfig, PURSUIT has no media-property
         * action and OTHER has no incident action.
         */
        public IvrCreateIncidentActionDto createIncidentAction;
        public IvrSetMediaPropsActionDto setMediaPropsAction;

        protected IvrButtonDto()
        {
        }

        public IvrButtonDto(String identifier, int priority, String label,
                IvrCreateIncidentActionDto createIncidentAction, IvrSetMediaPropsActionDto setMediaPropsAction)
        {
            this.identifier = identifier;
            this.priority = priority;
            this.label = label;
            this.createIncidentAction = createIncidentAction;
            this.setMediaPropsAction = setMediaPropsAction;
        }

        public static class IvrCreateIncidentActionDto
        {
            public boolean addComposite;
            public List<IvrCustomFieldDto> fieldValues;

            protected IvrCreateIncidentActionDto()
            {
            }

            /**
             * The varargs array is wrapped with Arrays.asList, so fieldValues is fixed-size:
             * entries can be replaced, but add and remove throw UnsupportedOperationException. A
             * call with no fields, as for COMPOSITE, gives an empty list, not null.
             */
            public IvrCreateIncidentActionDto(boolean addComposite, IvrCustomFieldDto... fieldValues)
            {
                this.addComposite = addComposite;
                this.fieldValues = Arrays.asList(fieldValues);
            }
        }

        public static class IvrSetMediaPropsActionDto
        {
            public List<IvrCustomFieldDto> fieldValues;

            protected IvrSetMediaPropsActionDto()
            {
            }

            /**
             * Uses the same fixed-size Arrays.asList wrapping as the incident action, so a call
             * with no fields gives an empty list.
             */
            public IvrSetMediaPropsActionDto(IvrCustomFieldDto... fieldValues)
            {
                this.fieldValues = Arrays.asList(fieldValues);
            }
        }

        public static class IvrCustomFieldDto
        {
            public String name;
            public VariantAdto value;

            protected IvrCustomFieldDto()
            {
            }

            /**
             * Takes a model Variant and stores it converted to a VariantAdto, so value always
             * holds the API form.
             */
            public IvrCustomFieldDto(String name, Variant value)
            {
                this.name = name;
                this.value = new VariantAdto(value);
            }
        }
    }

    /**
     * Builds five buttons with priorities 1 to 5 in list order. TRAFFIC gives should-be-boolean a
     * text value and should-be-date a boolean. SEARCH gives them a boolean and LocalDate.now(), so
     * the result depends on the current day. COMPOSITE sets addComposite and has no field values.
     */
    public static IvrButtonsConfigDto createTestButtonsConfig()
    {
        IvrButtonsConfigDto config = new IvrButtonsConfigDto();
        config.buttons = Arrays.asList(
                new IvrButtonDto("TRAFFIC", 1,"Bad Values",
                        new IvrCreateIncidentActionDto(false,
                                new IvrCustomFieldDto("ivr-recording", Variant.text("$recordingId")),
                                new IvrCustomFieldDto("title", Variant.text("Bad Values")),
                                new IvrCustomFieldDto("classification", Variant.text("TRAFFIC")),
                                new IvrCustomFieldDto("should-be-boolean", Variant.text("Orange")),
                                new IvrCustomFieldDto("should-be-date", Variant.bool(true))),
                        new IvrSetMediaPropsActionDto(
                                new IvrCustomFieldDto("ivr-recording", Variant.text("$recordingId")),
                                new IvrCustomFieldDto("ivr-value", Variant.text("TRAFFIC"))
                )),
                new IvrButtonDto("SEARCH", 2, "Good Values",
                        new IvrCreateIncidentActionDto(false,
                                new IvrCustomFieldDto("ivr-recording", Variant.text("$recordingId")),
                                new IvrCustomFieldDto("title", Variant.text("Good Values")),
                                new IvrCustomFieldDto("classification", Variant.text("SEARCH")),
                                new IvrCustomFieldDto("should-be-boolean", Variant.bool(true)),
                                new IvrCustomFieldDto("should-be-date", Variant.date(LocalDate.now()))),
                        new IvrSetMediaPropsActionDto(
                                new IvrCustomFieldDto("ivr-recording", Variant.text("$recordingId")),
                                new IvrCustomFieldDto("ivr-value", Variant.text("SEARCH"))
                )),
                new IvrButtonDto("PURSUIT", 3, "Inc only",
                        new IvrCreateIncidentActionDto(false,
                                new IvrCustomFieldDto("ivr-recording", Variant.text("$recordingId")),
                                new IvrCustomFieldDto("title", Variant.text("Incident Only")),
                                new IvrCustomFieldDto("classification", Variant.text("PURSUIT")),
                                new IvrCustomFieldDto("should-be-boolean", Variant.bool(true))),
                        null),
                new IvrButtonDto("OTHER", 4, "Props only", null,
                        new IvrSetMediaPropsActionDto(
                                new IvrCustomFieldDto("ivr-recording", Variant.text("$recordingId")),
                                new IvrCustomFieldDto("ivr-value", Variant.text("OTHER"))
                )),
                new IvrButtonDto("COMPOSITE", 5, "Add Composite", new IvrCreateIncidentActionDto(true), null)
        );

        // Both groups are exclusive and hold two buttons each by identifier; COMPOSITE is in no
        // group, and both lists are fixed-size.
        config.groups = Arrays.asList(
                new IvrButtonGroupDto("GROUP1", true, Arrays.asList("TRAFFIC","SEARCH")),
                new IvrButtonGroupDto("GROUP2", true, Arrays.asList("PURSUIT","OTHER"))
        );
        return config;
    }


}
