package com.albenex.pss.util;

/**
 * Gives the instance of a class that the application's dependency container holds.
 */
public interface DependencyResolver {

    <T> T getInstanceOf(Class<T> clazz);

    /** The instance held under the name. */
    <T> T getInstanceOf(String name, Class<T> clazz);
}
