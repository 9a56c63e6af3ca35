package com.dravera.cloud.desktop;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

@Getter
@Setter
/**
 * Contains various parameters for the Desktop API Session.
 */
public class SessionParams
{
    /**
     * Ten minutes; this also becomes the Jetty idle timeout and the wait for a first browser
     * connection.
     */
    private static final Duration DEFAULT_INACTIVITY_TIMEOUT = Duration.ofMinutes(10);
    private final Duration inactivityTimeout;
    private String prn;
    private String baseUploadUrl;
    private boolean headlessBrowser;
    private boolean maximizedBrowser;
    private boolean isRunningAgainstSimulator;
    private boolean isRunningLocally;
    private boolean validateOriginHeaders;
    private int browserDebugPort = -1;

    /**
     * Accepts "prn:<service>[:<type>]/<rest>". The slash part is required, so a PRN without one
     * never matches and adds no path.
     */
    private static final Pattern PRN_PATTERN = Pattern.compile("^prn:([a-zA-Z0-9]{1,128})(:([a-zA-Z0-9]{0,1024}))?(\\/(.{0,1024}))$");

    public SessionParams(final @NonNull Environment environment)
    {
        this(environment, DEFAULT_INACTIVITY_TIMEOUT);
    }

    /**
     * @param environment         The environment to use for this session.
     * @param inactivityTimeout   The duration for which the Session is allowed to stay open without any activity.
     */
    public SessionParams(final @NonNull Environment environment, final @NonNull Duration inactivityTimeout)
    {
        this.inactivityTimeout = inactivityTimeout;
        setBaseUploadUrl(environment.getBaseUrl());
        // Only the simulator skips Origin checks; LOCAL and MINIKUBE restrict allowed origins to
        // localhost.
        setValidateOriginHeaders(environment != Environment.SIMULATOR);
        setRunningLocally(environment == Environment.LOCAL || environment == Environment.MINIKUBE);
        setRunningAgainstSimulator(environment == Environment.SIMULATOR);
    }

    public String browserLaunchUrl(final int port, final @NonNull String webSocketPath) {
        var prnPath = "";
        if (getPrn() != null) {
            final var prnMatcher = PRN_PATTERN.matcher(getPrn());
            if (prnMatcher.matches()) {
                final var service = prnMatcher.group(1);
                // Group 3 is null when the ":type" part is absent; "asset".equals tolerates that.
                final var type = prnMatcher.group(3);
                // only assetmanagement PRNs of type 'asset' add a path segment to the URL
                if (service.equals("assetmanagement") && "asset".equals(type)) {
                    // For example, "prn:assetmanagement:asset/abc" gives "/abc", and an empty rest
                    // gives just "/".
                    prnPath = "/" + prnMatcher.group(5);
                }
            }
        }
        return getBaseUploadUrl() + prnPath + String.format("?mode=upload&port=%d&path=%s", port, webSocketPath);
    }
}
