package com.dravera.cloud.desktop;

/**
 * The environment to interact with
 */
public enum Environment {
    /**
     * Interact against the simulator which is used for development of the cloud.
     */
    SIMULATOR,
    /**
     * Interact against the local environment for development of the cloud.
     */
    LOCAL,
    /**
     * Interact against Minikube running locally for development of the cloud.
     */
    MINIKUBE,
    /**
     * Interact against the development testing environment.
     */
    DEV_TEST,
    /*
     * Interact against the first check application instance.
     */
    PASCHECK1,
    /*
     * Interact against the second check application instance.
     */
    PASCHECK2,
    /*
     * Interact against the third check application instance.
     */
    PASCHECK3,
    /**
     * Interact against the integration environment.
     */
    INTEGRATION,
    /**
     * Interact against the pre production environment.
     */
    PRE_PRODUCTION,
    /**
     * Interact against the production environment.
     */
    PRODUCTION;

    /*
     * Attributes
     */
    private static final String REQUEST_PATH = "/pascheck/client/assetTree";
    private static final String URL_TEMPLATE =
            "https://__env__cloud.vendor.example" + REQUEST_PATH;

    /**
     * Returns the environment specific URL needed to connect from the desktop.
     */
    public String getBaseUrl() {
        // A switch expression over the enum must cover every constant, so adding a constant
        // without a case fails to compile. Constant names are also the accepted --environment
        // values.
        return switch (this) {
            // Local targets use plain http on fixed localhost ports.
            case SIMULATOR -> "http://localhost:8080" + REQUEST_PATH;
            case LOCAL -> "http://localhost:3001" + REQUEST_PATH;
            case MINIKUBE -> "http://localhost" + REQUEST_PATH;
            case DEV_TEST -> URL_TEMPLATE.replace("__env__", "dev-test.");
            case PASCHECK1 -> URL_TEMPLATE.replace("__env__", "pascheck1.dev-test.");
            case PASCHECK2 -> URL_TEMPLATE.replace("__env__", "pascheck2.dev-test.");
            case PASCHECK3 -> URL_TEMPLATE.replace("__env__", "pascheck3.dev-test.");
            case INTEGRATION -> URL_TEMPLATE.replace("__env__", "integration.");
            case PRE_PRODUCTION -> URL_TEMPLATE.replace("__env__", "pre-prod.");
            case PRODUCTION -> URL_TEMPLATE.replace("__env__", "");
        };
    }
}
