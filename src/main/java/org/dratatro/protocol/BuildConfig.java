package org.dratatro.protocol;

/**
 * Definição das constantes de build.
 */

public final class BuildConfig {

    public static final String BUILD_TYPE = "debug";
    public static final String LIBRARY_PACKAGE_NAME = "org.dratatro.protocol";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
