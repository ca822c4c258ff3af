package com.ixtenix.ads.utils.logging;

public class O7AdsLoggerFactory {

    /**
     * Method to create the O7AdsLogger instance with provided class name as the TAG default.
     *
     * @param clazz The class which wants to use the logging utility
     * @return An instance of O7AdsLogger
     */
    public static O7AdsLogger getO7AdsLogger(Class clazz) {

        // Uses the simple name, so the same class name in different packages gives the same tag.
        return new O7AdsLogger(clazz.getSimpleName());
    }

    /**
     * Method to create the O7AdsLogger instance with provided name as the TAG default.
     *
     * @param customTagName The custom tag that you want to be shown in the logs
     * @return An instance of O7AdsLogger
     */
    public static O7AdsLogger getO7AdsLogger(String customTagName) {

        return new O7AdsLogger(customTagName);
    }

    /**
     * Method to create the O7AdsLogger instance with objects class name as the TAG default.
     *
     * @param object The object which wants to use the logging utility
     * @return An instance of O7AdsLogger
     */
    public static O7AdsLogger getO7AdsLogger(Object object) {

        // Tags with the runtime class of the object, which may be a subclass of the declaring
        // type.
        return getO7AdsLogger(object.getClass());
    }

}
