/*
 * Builds API notifications carrying a description, a priority and a single category bit, and
 * checks the category in build, the only public factory.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ExternalAgentNotificationAdto
{
    public static final int CATEGORY_API = 1;

    /**
     * Union of every valid category bit; a new category constant must be OR-ed in here, or build
     * rejects it.
     */
    private static final int CATEGORY_MASK = CATEGORY_API;

    public enum NotificationPriority
    {
        LOW, MEDIUM, HIGH
    }

    public String description;
    public NotificationPriority priority;
    public int category;

    private ExternalAgentNotificationAdto(String description, NotificationPriority priority, int category)
    {
        this.description = description;
        this.priority = priority;
        this.category = category;
    }

    protected ExternalAgentNotificationAdto()
    {
    }

    public static ExternalAgentNotificationAdto build(String description, NotificationPriority priority, int category) throws IllegalArgumentException
    {
        // Rejects bits outside the mask and any value without exactly one set bit: 1 passes, 0
        // fails the bit count, and 3 fails the mask.
        if ((category & ~CATEGORY_MASK) != 0 || Integer.bitCount(category) != 1)
        {
            throw new IllegalArgumentException("Invalid category: " + category);
        }

        return new ExternalAgentNotificationAdto(description, priority, category);
    }
}
